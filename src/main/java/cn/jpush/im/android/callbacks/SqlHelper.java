package cn.jpush.im.android.callbacks;

import java.util.Collection;

/**
 * Builds where clauses.
 */
public final class SqlHelper {

    /** @return "c1=? AND c2=?" for the columns, whose values go in the arguments */
    public static String buildWhere(String[] columns) {
        StringBuilder where = new StringBuilder();
        for (String column : columns) {
            where.append(where.length() == 0 ? "" : " AND ").append(column).append("=?");
        }
        return where.toString();
    }

    /**
     * @return "column IN (1,2)", the ids written into the clause (they are numbers; the callers pass no arguments),
     * or "" when there are none
     */
    public static String buildInClause(String column, Collection<Long> ids) {
        StringBuilder in = new StringBuilder();
        for (Long id : ids) {
            in.append(in.length() == 0 ? "" : ",").append(id.longValue());
        }
        return in.length() == 0 ? "" : column + " IN (" + in + ")";
    }
}
