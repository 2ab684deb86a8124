/*
 * Keeps user profiles in one SQLite table through DbHelper, turning CachedUser objects into
 * ContentValues rows and rows back into CachedUser objects. Writes come in a blocking form and in
 * Bolts Task forms. The save paths first count rows matching the user name and app key, then
 * either update that row or insert a new one. Each successful write goes through
 * notifyUserChanged, which pushes title, avatar, target-info and no-disturb changes to
 * ConversationManager and App and then fires a user-updated event. Many reads and writes are gated
 * by a FeatureSwitch key and return false, 0 or null without touching the database when it is off.
 */
package cn.jpush.im.android.conversation;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.App;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.UserInfo;
import bolts.Continuation;
import bolts.Task;
import cn.jpush.im.android.callbacks.FeatureSwitch;
import cn.jpush.im.android.callbacks.ImLogger;
import cn.jpush.im.android.callbacks.SqlHelper;
import cn.jpush.im.android.callbacks.UserEventNotifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class UserDao {
    /**
     * Table name, column names, SQL fragments and log texts, looked up by index everywhere below;
     * filled once when the class loads.
     */
    private static final String[] STRINGS;

    static {
        // Literals are stored obfuscated and decoded here with a cyclic XOR
        String[] encoded = new String[]{
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", ""};
        // Each entry is turned back into its text by XOR-ing every char with a mask chosen by its
        // position modulo 5, so the five masks repeat along the string; for example, position 7
        // gives 7 % 5 = 2 and uses 38.
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int position = 0;
            do {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 90;
                        break;
                    case 1:
                        mask = 98;
                        break;
                    case 2:
                        mask = 38;
                        break;
                    case 3:
                        mask = 19;
                        break;
                    default:
                        mask = 13;
                        break;
                }
                chars[position] = (char) (chars[position] ^ mask);
                position++;
            } while (position < chars.length);
            // Interning lets equal texts share one String instance for the life of the process.
            decoded[n] = new String(chars).intern();
        }
        STRINGS = decoded;
    }

    /**
     * Sets the gender enum from the stored gender string, testing the branches in order; the first
     * match wins, and a string that matches none leaves the gender as it was.
     */
    private static void applyGender(CachedUser user) {
        String genderString = user.getGenderString();
        if (genderString.equals("")) {
            user.setGender(UserInfo.Gender.unknown);
        } else if (genderString.equals("")) {
            user.setGender(UserInfo.Gender.male);
        } else if (genderString.equals("")) {
            user.setGender(UserInfo.Gender.female);
        }
    }

    /**
     * Always puts the core profile columns (ID, name, nickname, signature, gender string,
     * birthday, region, avatar, app key, star, address, mtime, extra). The three flags add the
     * blacklist column, the no-disturb column, and the friend/note-name/note-text group. A key
     * left out of the map keeps its stored value on update, which is how callers do partial
     * writes.
     */
    private static ContentValues toContentValues(CachedUser user, boolean updateBlacklist, boolean updateNoDisturb, boolean updateNote) {
        ContentValues values = new ContentValues();
        values.put(STRINGS[0], Long.valueOf(user.getUserID()));
        values.put(STRINGS[2], user.getUserName());
        values.put(STRINGS[18], user.getNickname());
        values.put(STRINGS[26], user.getSignature());
        values.put(STRINGS[23], user.getGenderString());
        values.put(STRINGS[29], user.getBirthday());
        values.put(STRINGS[27], user.getRegion());
        values.put(STRINGS[31], user.getAvatar());
        values.put(STRINGS[3], user.getAppKey());
        values.put(STRINGS[25], Integer.valueOf(user.getStar()));
        values.put(STRINGS[30], user.getAddress());
        values.put(STRINGS[33], Integer.valueOf(user.getmTime()));
        values.put(STRINGS[32], user.getExtra());
        if (updateBlacklist) {
            values.put(STRINGS[10], Integer.valueOf(user.getBlacklist()));
        }
        if (updateNoDisturb) {
            values.put(STRINGS[1], Integer.valueOf(user.getNoDisturb()));
        }
        if (updateNote) {
            // The friend flag is stored as 1 or 0, and readUser maps only 1 back to true.
            values.put(STRINGS[24], Integer.valueOf(user.isFriend() ? 1 : 0));
            values.put(STRINGS[11], user.getNotename());
            values.put(STRINGS[9], user.getNoteText());
        }
        return values;
    }

    /**
     * Inserts a full row with every flag on. It notifies listeners only when the returned row id
     * is positive, and returns the insert task unchanged so the caller still sees that id.
     */
    protected static Task<Long> insertUser(final CachedUser user) {
        final ContentValues values = toContentValues(user, true, true, true);
        return DbHelper.insertAsync(STRINGS[6], values).continueWithTask(new Continuation<Long, Task<Long>>() {
            @Override
            public Task<Long> then(Task<Long> task) throws Exception {
                if (task.getResult().longValue() > 0) {
                    UserDao.notifyUserChanged(user, values);
                }
                return task;
            }
        });
    }

    /**
     * Updates the row matched by user name and app key, writing only the column groups whose flags
     * are set. It returns false at once when the update switch is off or the user is null. When
     * notify is false, the row still changes but listeners are not told.
     */
    protected static Task<Boolean> updateUserAsync(final CachedUser user, final boolean notify, boolean updateBlacklist, boolean updateNoDisturb, boolean updateNote) {
        if (FeatureSwitch.isEnabled(STRINGS[5]) && user != null) {
            final ContentValues values = toContentValues(user, updateBlacklist, updateNoDisturb, updateNote);
            return DbHelper.updateAsync(STRINGS[6], values, SqlHelper.buildWhere(new String[]{STRINGS[2], STRINGS[3]}), new String[]{user.getUserName(), user.getAppKey()}).continueWith(new Continuation<Boolean, Boolean>() {
                @Override
                public Boolean then(Task<Boolean> task) throws Exception {
                    boolean updated = task.getResult().booleanValue();
                    if (updated && notify) {
                        UserDao.notifyUserChanged(user, values);
                    }
                    return Boolean.valueOf(updated);
                }
            });
        }
        return Task.forResult(false);
    }

    /**
     * Blocking save. A null user is logged and gives false. Otherwise it counts rows with the same
     * user name and app key: if one exists it does a flag-limited update, else a full insert.
     * Returns whether a row was changed or added.
     */
    static boolean saveUserSync(CachedUser user, boolean notify, boolean updateBlacklist, boolean updateNoDisturb, boolean updateNote) {
        boolean inserted;
        boolean updated;
        if (user == null) {
            ImLogger.error(STRINGS[17], STRINGS[41]);
            return false;
        }
        // Resolved before building values so the in-memory gender enum agrees with the gender
        // string being stored.
        applyGender(user);
        String userName = user.getUserName();
        String appKey = user.getAppKey();
        boolean isUserIdExist;
        // With the lookup switch off the row is treated as absent, so the method always falls
        // through to the insert.
        if (!FeatureSwitch.isEnabled(STRINGS[38])) {
            isUserIdExist = false;
        } else {
            StringBuilder selection = new StringBuilder(STRINGS[39]);
            selection.append(SqlHelper.buildWhere(new String[]{STRINGS[2], STRINGS[3]}));
            // STRINGS[39] is a query prefix that the name/app-key WHERE clause is appended to;
            // readCount turns its single count result into true or false.
            isUserIdExist = readCount(DbHelper.rawQuery(selection.toString(), new String[]{userName, appKey}));
        }
        if (isUserIdExist) {
            if (!FeatureSwitch.isEnabled(STRINGS[5]) || user == null) {
                updated = false;
            } else {
                ContentValues values = toContentValues(user, updateBlacklist, updateNoDisturb, updateNote);
                updated = DbHelper.update(STRINGS[6], values, SqlHelper.buildWhere(new String[]{STRINGS[2], STRINGS[3]}), new String[]{user.getUserName(), user.getAppKey()});
                if (updated && notify) {
                    notifyUserChanged(user, values);
                }
            }
            return updated;
        }
        // A new row has no earlier values to keep, so the insert writes every column group
        // whatever the flags say.
        ContentValues values = toContentValues(user, true, true, true);
        long rowId = DbHelper.insert(STRINGS[6], values);
        if (rowId > 0) {
            notifyUserChanged(user, values);
        }
        if (rowId > 0) {
            inserted = true;
        } else {
            inserted = false;
        }
        return inserted;
    }

    /**
     * Writes the profiles of the partial users to their rows: the avatar (thumb), birthday and note
     * (card info) columns only when their flag is set. No column keeps the background.
     */
    static void updateByUsers(List<CachedUser> users, boolean thumbUpdated, boolean bgUpdated, boolean birthdayUpdated, boolean cardinfoUpdated) {
        for (CachedUser user : users) {
            applyGender(user);
            // Starts from the core columns only, so the blacklist, no-disturb and friend values in
            // the database are left alone.
            ContentValues values = toContentValues(user, false, false, false);
            // Removing the avatar and birthday keys when their flags are off keeps the stored
            // values for those two columns.
            if (!thumbUpdated) {
                values.remove(STRINGS[31]);
            }
            if (!birthdayUpdated) {
                values.remove(STRINGS[29]);
            }
            // Note name and text are written here without the friend column, unlike the note group
            // in toContentValues.
            if (cardinfoUpdated) {
                values.put(STRINGS[11], user.getNotename());
                values.put(STRINGS[9], user.getNoteText());
            }
            // Each user gets its own async update by ID; the returned task is not awaited, so the
            // loop returns before the writes finish.
            updateById(values, user.getUserID());
        }
    }

    /**
     * Applies one set of values to every listed ID in a single UPDATE with an IN clause. A null or
     * empty collection, or the switch being off, gives false without a query.
     */
    static Task<Boolean> updateByIds(final Collection<Long> userIds, final ContentValues values) {
        if (!FeatureSwitch.isEnabled(STRINGS[5]) || userIds == null || userIds.isEmpty()) {
            return Task.forResult(false);
        }
        String selection = SqlHelper.buildInClause(STRINGS[0], userIds);
        return DbHelper.updateAsync(STRINGS[6], values, selection, null).continueWith(new Continuation<Boolean, Boolean>() {
            @Override
            public Boolean then(Task<Boolean> task) throws Exception {
                boolean result = task.getResult().booleanValue();
                if (result) {
                    // Each ID's user comes from UserCacheManager; an ID not in the cache yields
                    // null, and notifyUserChanged returns early for it.
                    for (Long userId : userIds) {
                        UserDao.notifyUserChanged(UserCacheManager.getInstance().getUser(userId.longValue()), values);
                    }
                }
                return task.getResult();
            }
        });
    }

    /**
     * Updates the single row with this user ID. On success it notifies with the cached user for
     * that ID, so no notification goes out if the cache has none.
     */
    static Task<Boolean> updateById(final ContentValues values, final long userId) {
        if (!FeatureSwitch.isEnabled(STRINGS[5])) {
            return Task.forResult(false);
        }
        return DbHelper.updateAsync(STRINGS[6], values, SqlHelper.buildWhere(new String[]{STRINGS[0]}), new String[]{String.valueOf(userId)}).continueWith(new Continuation<Boolean, Boolean>() {
            @Override
            public Boolean then(Task<Boolean> task) throws Exception {
                boolean result = task.getResult().booleanValue();
                if (result) {
                    UserDao.notifyUserChanged(UserCacheManager.getInstance().getUser(userId), values);
                }
                return task.getResult();
            }
        });
    }

    /**
     * Runs on a database the caller passes in and matches on user name alone, ignoring app key. It
     * returns the first matching row's ID, or 0 when there is no match or the switch is off. The
     * cursor is closed on both paths.
     */
    static long findUserIdByName(SQLiteDatabase db, String userName) {
        long ret = 0L;
        if (!FeatureSwitch.isEnabled(STRINGS[7])) {
            return 0L;
        }
        String[] columns = {STRINGS[0]};
        String whereClause = SqlHelper.buildWhere(new String[]{STRINGS[2]});
        String[] selectionArgs = {userName};
        Cursor cursor = db.query(STRINGS[6], columns, whereClause, selectionArgs, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            try {
                if (cursor.moveToNext()) {
                    ret = cursor.getLong(cursor.getColumnIndex(STRINGS[0]));
                }
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return ret;
    }

    /**
     * Like findUserIdByName but also matches the app key and goes through DbHelper; 0 means no row
     * or the switch is off.
     */
    static long findUserIdByNameAndAppKey(String userName, String appKey) {
        if (!FeatureSwitch.isEnabled(STRINGS[8])) {
            return 0L;
        }
        String[] columns = {STRINGS[0]};
        String whereClause = SqlHelper.buildWhere(new String[]{STRINGS[2], STRINGS[3]});
        String[] selectionArgs = {userName, appKey};
        Cursor cursor = DbHelper.query(STRINGS[6], columns, whereClause, selectionArgs, null, null);
        return readUserId(cursor);
    }

    /**
     * Async form of saveUserSync with every column group written. A count query decides between
     * update and insert, and the second step is chained so it runs only after the count is known.
     */
    public static Task<Boolean> saveUser(final CachedUser user) {
        if (user == null) {
            ImLogger.error(STRINGS[17], STRINGS[40]);
            return Task.forResult(false);
        }
        applyGender(user);
        final String userName = user.getUserName();
        final String appkey = user.getAppKey();
        Task<Boolean> existTask;
        if (!FeatureSwitch.isEnabled(STRINGS[38])) {
            existTask = Task.forResult(false);
        } else {
            StringBuilder selection = new StringBuilder(STRINGS[39]);
            selection.append(SqlHelper.buildWhere(new String[]{STRINGS[2], STRINGS[3]}));
            existTask = DbHelper.rawQueryAsync(selection.toString(), new String[]{userName, appkey}).continueWith(new Continuation<Cursor, Boolean>() {
                @Override
                public Boolean then(Task<Cursor> task) throws Exception {
                    return Boolean.valueOf(readCount(task.getResult()));
                }
            });
        }
        return existTask.continueWithTask(new Continuation<Boolean, Task<Boolean>>() {
            @Override
            public Task<Boolean> then(Task<Boolean> task) throws Exception {
                if (task.getResult().booleanValue()) {
                    // If the row exists but the update switch is off or the user is null, the
                    // result is false and no insert is tried.
                    if (FeatureSwitch.isEnabled(STRINGS[5]) && user != null) {
                        final ContentValues values = UserDao.toContentValues(user, true, true, true);
                        return DbHelper.updateAsync(STRINGS[6], values, SqlHelper.buildWhere(new String[]{STRINGS[2], STRINGS[3]}), new String[]{userName, appkey}).continueWith(new Continuation<Boolean, Boolean>() {
                            @Override
                            public Boolean then(Task<Boolean> updateTask) throws Exception {
                                boolean result = updateTask.getResult().booleanValue();
                                if (result) {
                                    UserDao.notifyUserChanged(user, values);
                                }
                                return Boolean.valueOf(result);
                            }
                        });
                    }
                    return Task.forResult(false);
                }
                final ContentValues values = UserDao.toContentValues(user, true, true, true);
                // Success is a positive row id; the Long is turned into a Boolean for the caller.
                return DbHelper.insertAsync(STRINGS[6], values).continueWithTask(new Continuation<Long, Task<Boolean>>() {
                    @Override
                    public Task<Boolean> then(Task<Long> insertTask) throws Exception {
                        long id = insertTask.getResult().longValue();
                        if (id > 0) {
                            UserDao.notifyUserChanged(user, values);
                        }
                        return Task.forResult(Boolean.valueOf(id > 0));
                    }
                });
            }
        });
    }

    /**
     * Reads the count column from each row and keeps the last one read. It returns true only when
     * that count is above zero, and false for a null or empty cursor.
     */
    private static boolean readCount(Cursor cursor) {
        int count = 0;
        if (cursor != null && cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    count = cursor.getInt(cursor.getColumnIndex(STRINGS[4]));
                }
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return count > 0;
    }

    /**
     * Returns the ID column of the first row, or 0 when the cursor is null or empty; the cursor is
     * closed either way.
     */
    private static long readUserId(Cursor cursor) {
        long ret = 0L;
        if (cursor != null && cursor.getCount() > 0) {
            try {
                if (cursor.moveToNext()) {
                    ret = cursor.getLong(cursor.getColumnIndex(STRINGS[0]));
                }
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return ret;
    }

    /**
     * Returns the stored friend int (1 means friend) for the ID, or 0 when there is no such row.
     */
    static int getFriendById(long userId) {
        return queryIntWhere(STRINGS[0], new String[]{String.valueOf(userId)}, STRINGS[24]);
    }

    /**
     * Fills the map from the database for its keys: each row found replaces the map's entry for
     * that ID, and IDs with no row keep whatever the map held.
     */
    static void refreshUsers(Map<Long, CachedUser> userMap) {
        if (!FeatureSwitch.isEnabled(STRINGS[34])) {
            return;
        }
        Set<Long> ids = userMap.keySet();
        String selectionForIn = SqlHelper.buildInClause(STRINGS[0], ids);
        String sql = null;
        // TextUtils.isEmpty is true for both null and an empty IN clause; sql then stays null and
        // only log lines are written, with no query.
        if (TextUtils.isEmpty(selectionForIn)) {
            ImLogger.debug(STRINGS[17], STRINGS[37]);
        } else {
            StringBuilder selection = new StringBuilder(STRINGS[36]);
            selection.append(selectionForIn);
            sql = selection.toString();
        }
        if (sql == null) {
            ImLogger.info(STRINGS[17], STRINGS[35]);
        } else {
            fillUserMap(DbHelper.rawQuery(sql, null), userMap);
        }
    }

    /**
     * Puts each row's user under its own ID. It does nothing for a null or empty cursor, though it
     * still closes an empty one.
     */
    private static void fillUserMap(Cursor cursor, Map<Long, CachedUser> userMap) {
        if (cursor == null || cursor.getCount() <= 0) {
            if (cursor != null) {
                cursor.close();
                return;
            }
            return;
        }
        try {
            while (cursor.moveToNext()) {
                CachedUser user = readUser(cursor);
                userMap.put(Long.valueOf(user.getUserID()), user);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads every row matching the fixed selection STRINGS[19]. Returns null when the switch is
     * off and an empty list when nothing matches.
     */
    static List<UserInfo> queryAllUsers() {
        List<UserInfo> ret;
        if (FeatureSwitch.isEnabled(STRINGS[20])) {
            Cursor cursor = DbHelper.query(STRINGS[6], null, STRINGS[19], null, null, null);
            ret = readUserList(cursor);
        } else {
            ret = null;
        }
        return ret;
    }

    /**
     * Same lookup as getFriendById but for the no-disturb column; 0 when there is no row.
     */
    static int getNoDisturbById(long userId) {
        return queryIntWhere(STRINGS[0], new String[]{String.valueOf(userId)}, STRINGS[1]);
    }

    /**
     * Stored blacklist int for the ID, or 0 when there is no row.
     */
    static int getBlacklistById(long userId) {
        return queryIntWhere(STRINGS[0], new String[]{String.valueOf(userId)}, STRINGS[10]);
    }

    /**
     * Returns the note name, "" when there is no row, and null when the row's column is SQL NULL,
     * since Cursor.getString returns null for it.
     */
    static String getNoteNameById(long userId) {
        return queryStringWhere(STRINGS[0], new String[]{String.valueOf(userId)}, STRINGS[11]);
    }

    /**
     * Same lookup as getNoteNameById but for the note-text column.
     */
    static String getNoteTextById(long userId) {
        return queryStringWhere(STRINGS[0], new String[]{String.valueOf(userId)}, STRINGS[9]);
    }

    /**
     * Returns a two-element array, [0] the user name and [1] the app key. Both elements are null
     * when no row matches, and the whole result is null when the switch is off.
     */
    static String[] getUserNameAndAppKey(long userId) {
        if (!FeatureSwitch.isEnabled(STRINGS[42])) {
            return null;
        }
        String[] columns = {STRINGS[2], STRINGS[3]};
        String[] selectionArgs = {String.valueOf(userId)};
        Cursor cursor = DbHelper.query(STRINGS[6], columns, SqlHelper.buildWhere(new String[]{STRINGS[0]}), selectionArgs, null, null);
        return readNameAndAppKey(cursor);
    }

    /**
     * Loads the full row for an ID into a CachedUser; null when the switch is off or there is no
     * row.
     */
    protected static CachedUser queryUserById(long userId) {
        String whereClause = SqlHelper.buildWhere(new String[]{STRINGS[0]});
        String[] selectionArgs = {String.valueOf(userId)};
        if (!FeatureSwitch.isEnabled(STRINGS[38])) {
            return null;
        }
        Cursor cursor = DbHelper.query(STRINGS[6], null, whereClause, selectionArgs, null, null);
        return readFirstUser(cursor);
    }

    /**
     * Selection is the column name plus the STRINGS[21] fragment, with the ID bound through
     * selectionArgs rather than built into the SQL.
     */
    private static String queryStringWhere(String columnId, String[] selectionArgs, String columnTarget) {
        StringBuilder selection = new StringBuilder(columnId);
        selection.append(STRINGS[21]);
        Cursor cursor = DbHelper.query(STRINGS[6], new String[]{columnTarget}, selection.toString(), selectionArgs, null, null);
        return queryStringColumn(cursor, columnTarget);
    }

    /**
     * Same selection as queryStringWhere, but the target column is read as an int.
     */
    private static int queryIntWhere(String columnId, String[] selectionArgs, String columnTarget) {
        StringBuilder selection = new StringBuilder(columnId);
        selection.append(STRINGS[21]);
        Cursor cursor = DbHelper.query(STRINGS[6], new String[]{columnTarget}, selection.toString(), selectionArgs, null, null);
        return queryIntColumn(cursor, columnTarget);
    }

    /**
     * Reads the named column of the first row as an int; 0 when there is no row. The cursor is
     * always closed.
     */
    private static int queryIntColumn(Cursor cursor, String columnTarget) {
        int value = 0;
        if (cursor != null && cursor.getCount() > 0) {
            try {
                if (cursor.moveToNext()) {
                    value = cursor.getInt(cursor.getColumnIndex(columnTarget));
                }
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return value;
    }

    /**
     * Returns the named column of the first row as a string, or "" when there is no row. The
     * cursor is always closed.
     */
    private static String queryStringColumn(Cursor cursor, String columnTarget) {
        String value = "";
        if (cursor != null && cursor.getCount() > 0) {
            try {
                if (cursor.moveToNext()) {
                    value = cursor.getString(cursor.getColumnIndex(columnTarget));
                }
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return value;
    }

    /**
     * Builds one user per row. It never returns null: a null or empty cursor gives an empty list.
     */
    private static List<UserInfo> readUserList(Cursor cursor) {
        List<UserInfo> users = new ArrayList<>();
        if (cursor != null && cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    UserInfo user = readUser(cursor);
                    users.add(user);
                }
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return users;
    }

    /**
     * Reads every row and keeps the last one. For a lookup by ID this is the single match; it
     * returns null when there are no rows.
     */
    private static CachedUser readFirstUser(Cursor cursor) {
        CachedUser ret = null;
        if (cursor != null && cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    ret = readUser(cursor);
                }
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return ret;
    }

    /**
     * Maps one cursor row into a new CachedUser without moving or closing the cursor, which stays
     * the caller's job. Gender is set from the stored string and then resolved into the enum.
     * Friend becomes true only when the stored int is 1.
     */
    private static CachedUser readUser(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        CachedUser user = new CachedUser();
        user.setUserID(cursor.getLong(cursor.getColumnIndex(STRINGS[0])));
        user.setUserName(cursor.getString(cursor.getColumnIndex(STRINGS[2])));
        user.setNickname(cursor.getString(cursor.getColumnIndex(STRINGS[18])));
        user.setNotename(cursor.getString(cursor.getColumnIndex(STRINGS[11])));
        user.setNoteText(cursor.getString(cursor.getColumnIndex(STRINGS[9])));
        user.setSignature(cursor.getString(cursor.getColumnIndex(STRINGS[26])));
        user.setBirthday(cursor.getString(cursor.getColumnIndex(STRINGS[29])));
        user.setRegion(cursor.getString(cursor.getColumnIndex(STRINGS[27])));
        user.setAddress(cursor.getString(cursor.getColumnIndex(STRINGS[30])));
        int star = cursor.getInt(cursor.getColumnIndex(STRINGS[25]));
        user.setStar(star);
        int blacklistOrder = cursor.getInt(cursor.getColumnIndex(STRINGS[10]));
        user.setBlacklist(blacklistOrder);
        int noDisturbOrder = cursor.getInt(cursor.getColumnIndex(STRINGS[1]));
        user.setNoDisturb(noDisturbOrder);
        String gender = cursor.getString(cursor.getColumnIndex(STRINGS[23]));
        int friend = cursor.getInt(cursor.getColumnIndex(STRINGS[24]));
        user.setFriend(friend == 1);
        user.setExtra(cursor.getString(cursor.getColumnIndex(STRINGS[32])));
        user.setGenderString(gender);
        applyGender(user);
        user.setAvatar(cursor.getString(cursor.getColumnIndex(STRINGS[31])));
        user.setMTime(cursor.getInt(cursor.getColumnIndex(STRINGS[33])));
        String userAppKey = cursor.getString(cursor.getColumnIndex(STRINGS[3]));
        if (TextUtils.isEmpty(userAppKey)) {
            // Rows without an app key get the current one, also written back to the database
            user.setAppKey(JCoreInterface.getAppKey());
            final String userName = user.getUserName();
            // With this switch off, the missing app key is filled only in memory and nothing is
            // written back.
            if (FeatureSwitch.isEnabled(STRINGS[28])) {
                if (userName != null) {
                    ContentValues values = new ContentValues();
                    values.put(STRINGS[3], JCoreInterface.getAppKey());
                    String whereClause = SqlHelper.buildWhere(new String[]{STRINGS[2]});
                    String[] selectionArgs = {userName};
                    // The write-back runs async and is not awaited; the user is returned at once
                    // with the current app key already set.
                    DbHelper.updateAsync(STRINGS[6], values, whereClause, selectionArgs);
                    return user;
                }
                // Without a user name there is no row to match, so a warning is logged and the row
                // is left unchanged.
                ImLogger.warn(STRINGS[17], STRINGS[22]);
            }
            Task.forResult(false);
        } else {
            user.setAppKey(userAppKey);
        }
        return user;
    }

    private static String[] readNameAndAppKey(Cursor cursor) {
        // Starts as two nulls so callers always get an array of length 2, even when no row
        // matched.
        String[] ret = new String[2];
        if (cursor != null && cursor.getCount() > 0) {
            try {
                if (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndex(STRINGS[2]));
                    String appKey = cursor.getString(cursor.getColumnIndex(STRINGS[3]));
                    ret[0] = name;
                    ret[1] = appKey;
                }
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return ret;
    }

    /**
     * Turns a finished write into UI and event updates; a null user does nothing. It picks the
     * single-conversation title from the written values and the stored row as it stands after the
     * write.
     */
    private static void notifyUserChanged(CachedUser user, ContentValues values) {
        if (user == null) {
            return;
        }
        String username = user.getUserName();
        String appKey = user.getAppKey();
        long id = user.getUserID();
        String title = null;
        boolean needUpdateTitle = false;
        String valueNickname = values.getAsString(STRINGS[18]);
        String valueNoteName = values.getAsString(STRINGS[11]);
        // A non-empty note name in the values always wins; for example, a written note name of
        // "Bob" sets the title to "Bob".
        if (TextUtils.isEmpty(valueNoteName)) {
            if (!TextUtils.isEmpty(valueNickname)) {
                String[] selectionArgs = {String.valueOf(id)};
                // With only a nickname written, the stored note name is checked, and the nickname
                // becomes the title only if no note name is stored; for example, nickname "Ann"
                // with an empty stored note name gives the title "Ann".
                String oldNoteName = queryStringWhere(STRINGS[0], selectionArgs, STRINGS[11]);
                if (TextUtils.isEmpty(oldNoteName)) {
                    ImLogger.debug(STRINGS[17], STRINGS[15]);
                    title = valueNickname;
                    needUpdateTitle = true;
                }
            } else if (valueNoteName != null) {
                String[] selectionArgs = {String.valueOf(id)};
                String oldNickname = queryStringWhere(STRINGS[0], selectionArgs, STRINGS[18]);
                if (!TextUtils.isEmpty(oldNickname)) {
                    ImLogger.debug(STRINGS[17], STRINGS[16]);
                    title = oldNickname;
                    needUpdateTitle = true;
                }
            }
        } else {
            ImLogger.debug(STRINGS[17], STRINGS[14]);
            title = valueNoteName;
            needUpdateTitle = true;
        }
        if (needUpdateTitle) {
            ImLogger.debug(STRINGS[17], new StringBuilder(STRINGS[12]).append(title).toString());
            ConversationManager.getInstance().updateTitle(ConversationType.single, username, appKey, title);
        }
        // When the user holds an avatar file, its absolute path goes into the conversation extras.
        if (user.getAvatarFile() != null) {
            ImLogger.debug(STRINGS[17], STRINGS[13] + user.getAvatarFile());
            ConversationManager.getInstance().updateExtras(ConversationType.single, username, appKey, user.getAvatarFile().getAbsolutePath());
        }
        // The target info gets the same values that were written, so partial writes pass on only
        // the changed columns.
        ConversationManager.getInstance().updateTargetInfo(username, appKey, values);
        // The no-disturb key is present only when that column was part of the write, so the
        // refresh runs only then.
        if (values.containsKey(STRINGS[1])) {
            App.refreshNoDisturb();
        }
        UserEventNotifier.notifyUserUpdated(username, appKey, id);
    }
}
