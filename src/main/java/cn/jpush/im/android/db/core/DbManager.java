/*
 * Keeps one manager per Android context and, through it, one lazily opened writable SQLite session
 * on the file im.db at schema version 1. Call getInstance first. The first getSession call then
 * opens the database, and later calls return the same DbSession.
 */
package cn.jpush.im.android.db.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.jpush.im.android.api.exceptions.JMessageException;

/**
 * Opens the library's database; its tables are created by the DAOs that use them.
 */
public final class DbManager {
    private static DbManager instance;
    private final Context context;
    private DbSession session;

    private DbManager(Context context) {
        this.context = context;
    }

    public static synchronized DbManager getInstance(Context context) {
        // Contexts are compared by reference, so a call with a different context object replaces
        // the manager, and the new manager opens its own session on its next getSession.
        if (instance == null || instance.context != context) {
            instance = new DbManager(context);
        }
        return instance;
    }

    public synchronized DbSession getSession() throws JMessageException {
        if (context == null) {
            throw new JMessageException("library not initialised");
        }
        // The check and the open run under the same lock, so concurrent first calls open the
        // database only once for this manager.
        if (session == null) {
            session = new DbSession(new SQLiteOpenHelper(context, "im.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            }.getWritableDatabase());
        }
        return session;
    }
}
