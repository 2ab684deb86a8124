package cn.jpush.im.android.conversation.sql;

/**
 * The table that records which messages of a conversation have been synced.
 */
public final class SyncRecord {

    public static String createTableSql(String tableName) {
        return "CREATE TABLE IF NOT EXISTS " + tableName + " (msg_id INTEGER PRIMARY KEY, sync_time INTEGER)";
    }
}
