/*
 * Wraps one SQLiteDatabase. The plain methods run on the caller's thread and return directly. The
 * Async variants chain the same call onto a bolts Task with continueWith, so it runs whether the
 * earlier task succeeded, failed or was cancelled. Transactions take beginTransaction, then
 * setTransactionSuccessful, then endTransaction; ending without marking success rolls the work
 * back.
 */
package cn.jpush.im.android.db.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import bolts.Continuation;
import bolts.Task;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Work on the database; the async variants run one after another on the database thread once the given task is done.
 */
public final class DbSession {
    /**
     * A single thread, so async work queued here never overlaps; the field is static, so this
     * holds across all sessions too.
     */
    public static final Executor taskExecutor = Executors.newSingleThreadExecutor();
    /**
     * A shared cached pool that creates threads on demand and reuses idle ones.
     */
    public static final Executor callbackExecutor = Executors.newCachedThreadPool();
    private final SQLiteDatabase db;

    DbSession(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Returns the new row id, or -1 when SQLite reports an error.
     */
    public long insert(String table, ContentValues values) {
        return db.insert(table, null, values);
    }

    /**
     * Passes null for the HAVING clause, so grouped results cannot be filtered through this
     * method.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, null, orderBy);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    /**
     * True when at least one row changed; a where clause that matches nothing gives false, not an
     * error.
     */
    public boolean update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs) > 0;
    }

    public boolean delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs) > 0;
    }

    /**
     * An exception thrown by the insert faults the returned task instead of reaching the caller.
     */
    public Task<Long> insertAsync(Task<Object> after, final String table, final ContentValues values) {
        return after.continueWith(new Continuation<Object, Long>() {
            @Override
            public Long then(Task<Object> task) {
                return insert(table, values);
            }
        }, taskExecutor);
    }

    public Task<Boolean> updateAsync(Task<Object> after, final String table, final ContentValues values, final String whereClause,
                                     final String[] whereArgs) {
        return after.continueWith(new Continuation<Object, Boolean>() {
            @Override
            public Boolean then(Task<Object> task) {
                return update(table, values, whereClause, whereArgs);
            }
        }, taskExecutor);
    }

    public Task<Boolean> deleteAsync(Task<Object> after, final String table, final String whereClause, final String[] whereArgs) {
        return after.continueWith(new Continuation<Object, Boolean>() {
            @Override
            public Boolean then(Task<Object> task) {
                return delete(table, whereClause, whereArgs);
            }
        }, taskExecutor);
    }

    /**
     * The cursor is opened on the database thread, but whoever takes the task's result owns it and
     * must close it.
     */
    public Task<Cursor> rawQueryAsync(Task<Object> after, final String sql, final String[] selectionArgs) {
        return after.continueWith(new Continuation<Object, Cursor>() {
            @Override
            public Cursor then(Task<Object> task) {
                return rawQuery(sql, selectionArgs);
            }
        }, taskExecutor);
    }

    /** @return the database file and whether a transaction is open, for the log */
    public String describe() {
        return db.getPath() + (db.inTransaction() ? " in transaction" : "");
    }

    /**
     * Android binds the transaction to the calling thread, so the matching endTransaction must
     * come from that same thread.
     */
    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }
}
