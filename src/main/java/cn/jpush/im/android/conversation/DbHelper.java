/*
 * Gives the conversation code static access to the shared database session from DbManager. Each
 * operation first asks FeatureSwitch whether it is enabled, using a key built from a table entry
 * and, for most calls, the table name. It then forwards to DbSession and swallows
 * JMessageException, returning a neutral value instead: 0, null, false, or an already-completed
 * Task holding one of these. runInTransaction wraps a TransactionBlock in begin, mark-successful
 * and end calls, and runInTransactionAsync runs that same path on DbSession.taskExecutor and
 * delivers the result on DbSession.callbackExecutor.
 */
package cn.jpush.im.android.conversation;

import android.content.ContentValues;
import android.database.Cursor;

import cn.jpush.im.android.App;
import cn.jpush.im.android.api.exceptions.JMessageException;
import cn.jpush.im.android.db.core.DbManager;
import cn.jpush.im.android.db.core.DbSession;
import bolts.Continuation;
import bolts.Task;
import cn.jpush.im.android.callbacks.FeatureSwitch;
import cn.jpush.im.android.callbacks.ImLogger;

import java.util.concurrent.Callable;

public final class DbHelper {

    /**
     * Returns 0 both when the switch is off and when the session cannot insert, so callers cannot
     * tell the two apart.
     */
    protected static long insert(String tableName, ContentValues values) {
        if (!FeatureSwitch.isEnabled(strings[15] + tableName)) {
            return 0;
        }

        try {
            return DbManager.getInstance(App.context).getSession().insert(tableName, values);
        } catch (JMessageException e) {
            return 0;
        }
    }

    /**
     * May return null, either when disabled or when the query fails, so callers must null-check
     * before using the cursor.
     */
    protected static Cursor query(String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy, String orderBy) {
        if (!FeatureSwitch.isEnabled(strings[12] + tableName)) {
            return null;
        }

        Cursor cursor = null;
        try {
            DbSession dbSession = DbManager.getInstance(App.context).getSession();
            cursor = dbSession.query(tableName, columns, selection, selectionArgs, groupBy, orderBy);
        } catch (JMessageException e) {
        }
        return cursor;
    }

    /**
     * The switch key has no table suffix, because a raw SQL string names no single table;
     * rawQueryAsync checks the same key.
     */
    protected static Cursor rawQuery(String sql, String[] selectionArgs) {
        if (!FeatureSwitch.isEnabled(strings[13])) {
            return null;
        }
        
        Cursor cursor = null;
        try {
            DbSession dbSession = DbManager.getInstance(App.context).getSession();
            cursor = dbSession.rawQuery(sql, selectionArgs);
        } catch (JMessageException e) {
        }
        return cursor;

    }

    /**
     * Nothing is returned, so a disabled switch or a failed statement is not visible to the
     * caller.
     */
    protected static void execSql(String sql) {
        if (!FeatureSwitch.isEnabled(strings[3])) {
            return;
        }

        try {
            DbSession dbSession = DbManager.getInstance(App.context).getSession();
            dbSession.execSQL(sql);
        } catch (JMessageException ignored) {
        }

    }

    /**
     * Unlike the other single-call helpers this one is public; false covers a disabled switch, a
     * failure and whatever DbSession.update itself reports.
     */
    public static boolean update(String tableName, ContentValues values, String
            whereClause, String[] whereArgs) {
        if (!FeatureSwitch.isEnabled(strings[2] + tableName)) {
            return false;
        }

        try {
            DbSession dbSession = DbManager.getInstance(App.context).getSession();
            return dbSession.update(tableName, values, whereClause, whereArgs);
        } catch (JMessageException e) {
        }
        return false;
    }

    /**
     * Shares its switch key prefix with deleteAsync, so one switch controls both the blocking and
     * the task-based delete for a table.
     */
    protected static boolean delete(String table, String whereClause, String[] whereArgs) {
        if (!FeatureSwitch.isEnabled(strings[1] + table)) {
            return false;
        }

        try {
            DbSession dbSession = DbManager.getInstance(App.context).getSession();
            return dbSession.delete(table, whereClause, whereArgs);
        } catch (JMessageException e) {
        }
        return false;
    }

    /**
     * The prefix differs from the one insert uses, so the blocking and async inserts for the same
     * table are switched separately; updateAsync likewise differs from update.
     */
    protected static Task<Long> insertAsync(final String tableName, final ContentValues values) {
        if (!FeatureSwitch.isEnabled(strings[0] + tableName)) {
            return Task.forResult(0l);
        }

        try {
            DbSession dbSession = DbManager.getInstance(App.context).getSession();
            // The completed Task passed in is the antecedent the session chains its work onto, so
            // the work does not wait for any earlier task.
            return dbSession.insertAsync(Task.forResult(null), tableName, values);
        } catch (JMessageException e) {
        }
        // Reached only when obtaining the session throws; a failure inside the returned task is
        // not caught here.
        return Task.forResult(0l);
    }

    protected static Task<Boolean> updateAsync(final String tableName, final ContentValues values, final String whereClause, final String[] whereArgs) {
        if (!FeatureSwitch.isEnabled(strings[14] + tableName)) {
            return Task.forResult(false);
        }

        try {
            DbSession dbSession = DbManager.getInstance(App.context).getSession();
            return dbSession.updateAsync(Task.forResult(null), tableName, values, whereClause, whereArgs);
        } catch (JMessageException e) {
        }
        return Task.forResult(false);
    }

    protected static Task<Boolean> deleteAsync(final String tableName, final String whereClause, final String[] whereArgs) {
        if (!FeatureSwitch.isEnabled(strings[1] + tableName)) {
            return Task.forResult(false);
        }

        try {
            DbSession dbSession = DbManager.getInstance(App.context).getSession();
            return dbSession.deleteAsync(Task.forResult(null), tableName, whereClause, whereArgs);
        } catch (JMessageException e) {
        }
        return Task.forResult(false);
    }

    protected static Task<Cursor> rawQueryAsync(final String sql, final String[] selectionArgs) {
        if (!FeatureSwitch.isEnabled(strings[13])) {
            return Task.forResult(null);
        }

        try {
            DbSession dbSession = DbManager.getInstance(App.context).getSession();
            return dbSession.rawQueryAsync(Task.forResult(null), sql, selectionArgs);
        } catch (JMessageException e) {
        }

        return Task.forResult(null);
    }

    /**
     * Returns null when disabled, when no session can be obtained, or when the block throws
     * JMessageException. In those cases the transaction is never marked successful.
     */
    public static <T> T runInTransaction(TransactionBlock<T> block) {
        if (!FeatureSwitch.isEnabled(DbHelper.strings[9])) {
            return null;
        }

        DbSession dbSession = null;
        T result = null;
        try {
            dbSession = DbManager.getInstance(App.context).getSession();

            ImLogger.debug(strings[7], strings[5] + Thread.currentThread().getName() +
                    strings[11] + dbSession.describe());
            // The debug lines on either side log the thread name and the session description, so
            // nested or contended transactions can be traced in the log.
            dbSession.beginTransaction();
            ImLogger.debug(strings[7], strings[10] + Thread.currentThread().getName() +
                    strings[11] + dbSession.describe());
            result = block.execInTransaction(dbSession);

            ImLogger.debug(strings[7], strings[4] + Thread.currentThread().getName() +
                    strings[11] + dbSession.describe());
            // Reached only if the block returned normally; any exception skips it and leaves the
            // transaction unmarked.
            dbSession.setTransactionSuccessful();
        } catch (JMessageException e) {
            ImLogger.debug(strings[7], strings[6] + e.getMessage());
        } finally {
            // The session is null only when getSession threw, in which case there is no
            // transaction to end. Runtime exceptions from the block still pass through this
            // finally before they propagate.
            if (dbSession != null) {
                ImLogger.debug(strings[7], strings[8] + Thread.currentThread().getName() +
                        strings[11] + dbSession.describe());
                dbSession.endTransaction();
            }
        }
        // the result of the block is returned even if marking the transaction as successful failed
        return result;
    }

    /**
     * The blocking transaction runs on the session's task executor, and the continuation then
     * moves its result onto the callback executor. Callers waiting on the returned task are
     * therefore resumed there, not on the worker thread.
     */
    public static <T> Task<T> runInTransactionAsync(final TransactionBlock<T> block) {
        Task<T> task = Task.call(new Callable<T>() {
            private static final String[] strings;

            static {
                // Same scheme as the outer table but with its own key: offset -1 fills slot 0,
                // then offset 0 fills slot 1 and leaves the loop.
                String[] strs = new String[2];
                String encoded = "";
                int offset = -1;
                int index = 0;
                while (true) {
                    char[] data = encoded.toCharArray();
                    // the first character is decoded before the length is checked
                    int i = 0;
                    do {
                        int j = i;
                        data[i] = (char) (data[i] ^ (j % 5 == 0 ? 60 : (j % 5 == 1 ? 10 : (j % 5 == 2 ? 126 : (j % 5 == 3 ? 49 : 62)))));
                        i = j + 1;
                    } while (i < data.length);
                    java.lang.String y = new String(data).intern();
                    if (offset != 0) {
                        strs[index] = y;
                        encoded = "";
                        offset = 0;
                        index = 1;
                        continue;
                    }
                    strs[index] = y;
                    break;
                }
                strings = strs;
            }

            @Override
            public T call() {
                ImLogger.verbose(strings[1], strings[0] + Thread.currentThread().getName());
                return runInTransaction(block);
            }
        }, DbSession.taskExecutor);
        return task.continueWith(new Continuation() {

            @Override
            public Object then(Task task) throws Exception {
                // The antecedent's result is returned unchanged; this step exists only to switch
                // executors.
                return task.getResult();
            }
        }, DbSession.callbackExecutor);
    }

    /**
     * The block receives the same session whose transaction is open. Throwing JMessageException
     * from it stops runInTransaction before the transaction is marked successful.
     */
    public interface TransactionBlock<T> {

        T execInTransaction(DbSession session) throws JMessageException;
    }
    /**
     * Entries are used by position: table-specific switch prefixes, keys for raw SQL and
     * transactions, a log tag and the transaction log messages.
     */
    private static final String[] strings;

    static {
        String[] strs = new String[16];
        String encoded = "";
        int offset = -1;
        int index = 0;
        // Each pass XORs every character with a repeating five-value key and stores the result at
        // index. Offset -1 fills slot 0, offset k fills slot k+1, and offset 14 fills slot 15 and
        // breaks, so all sixteen slots are written in order.
        loop1: while (true) {
            char[] data = encoded.toCharArray();
            // the first character is decoded before the length is checked
            int i = 0;
            do {
                int j = i;
                data[i] = (char) (data[i] ^ (j % 5 == 0 ? 31 : (j % 5 == 1 ? 11 : (j % 5 == 2 ? 109 : (j % 5 == 3 ? 62 : 29)))));
                i = j + 1;
            } while (i < data.length);
            java.lang.String y = new String(data).intern();
            switch (offset) {
                case 0: {
                    strs[index] = y;
                    encoded = "";
                    offset = 1;
                    index = 2;
                    continue loop1;
                }
                case 1: {
                    strs[index] = y;
                    encoded = "";
                    offset = 2;
                    index = 3;
                    continue loop1;
                }
                case 2: {
                    strs[index] = y;
                    encoded = "";
                    offset = 3;
                    index = 4;
                    continue loop1;
                }
                case 3: {
                    strs[index] = y;
                    encoded = "";
                    offset = 4;
                    index = 5;
                    continue loop1;
                }
                case 4: {
                    strs[index] = y;
                    encoded = "";
                    offset = 5;
                    index = 6;
                    continue loop1;
                }
                case 5: {
                    strs[index] = y;
                    encoded = "";
                    offset = 6;
                    index = 7;
                    continue loop1;
                }
                case 6: {
                    strs[index] = y;
                    encoded = "";
                    offset = 7;
                    index = 8;
                    continue loop1;
                }
                case 7: {
                    strs[index] = y;
                    encoded = "";
                    offset = 8;
                    index = 9;
                    continue loop1;
                }
                case 8: {
                    strs[index] = y;
                    encoded = "";
                    offset = 9;
                    index = 10;
                    continue loop1;
                }
                case 9: {
                    strs[index] = y;
                    encoded = "";
                    offset = 10;
                    index = 11;
                    continue loop1;
                }
                case 10: {
                    strs[index] = y;
                    encoded = "";
                    offset = 11;
                    index = 12;
                    continue loop1;
                }
                case 11: {
                    strs[index] = y;
                    encoded = "";
                    offset = 12;
                    index = 13;
                    continue loop1;
                }
                case 12: {
                    strs[index] = y;
                    encoded = "";
                    offset = 13;
                    index = 14;
                    continue loop1;
                }
                case 13: {
                    strs[index] = y;
                    index = 15;
                    encoded = "";
                    offset = 14;
                    continue loop1;
                }
                case 14: {
                    strs[index] = y;
                    break loop1;
                }
                default: {
                    strs[index] = y;
                    encoded = "";
                    offset = 0;
                    index = 1;
                    continue loop1;
                }
            }
        }
        strings = strs;
    }
}
