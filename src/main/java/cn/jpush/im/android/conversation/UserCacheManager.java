/*
 * Keeps user profile rows in the local database and a process-wide in-memory cache of CachedUser
 * objects in step. Reads go through getUser, getUserByAppKey or getUsers, which check the cache
 * first, fall back to UserDao and cache whatever is found. The static query helpers go to UserDao
 * without touching the cache. Each update method builds ContentValues keyed by entries of
 * columnNames, writes them through UserDao or DbHelper, and only then patches the cached object if
 * that user is cached at that moment. The column names and note strings are built once when the
 * class loads, by two xor decoders, so array positions must match the indices used below.
 */
package cn.jpush.im.android.conversation;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import cn.jpush.im.android.api.exceptions.JMessageException;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.callbacks.ImLogger;
import cn.jpush.im.android.callbacks.JsonUtils;
import cn.jpush.im.android.callbacks.UserEventNotifier;
import cn.jpush.im.android.db.core.DbSession;
import cn.jpush.im.android.helpers.cache.memory.MemoryCache;
import cn.jpush.im.android.helpers.cache.memory.impl.LruCache;
import cn.jpush.im.android.tasks.JsonModels;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class UserCacheManager {
    /**
     * Looked up by position in every update method, so inserting or reordering entries changes
     * which column each method writes. Index 0 is always the first argument of DbHelper.update,
     * and indices 1, 9 and 16 serve as its third argument in the bulk clear methods.
     */
    private static final String[] columnNames = {
            decodeColumn(""),
            decodeColumn(""),
            decodeColumn(""),
            decodeColumn(""),
            decodeColumn(""),
            decodeColumn(""),
            decodeColumn(""),
            decodeColumn(""),
            decodeColumn(""),
            decodeColumn(""),
            decodeColumn(""),
            decodeColumn(""),
            decodeColumn(""),
            decodeColumn(""),
            decodeColumn(""),
            decodeColumn(""),
            decodeColumn(""),
            decodeColumn("")};

    // strings used while writing the note names of contacts
    private static final String[] noteStrings = {
            decodeNoteString(""),
            decodeNoteString(""),
            decodeNoteString(""),
            decodeNoteString(""),
            decodeNoteString("")};

    /**
     * Created lazily by getInstance; that method is synchronized so the null check and creation
     * happen together and only one instance is made.
     */
    private static UserCacheManager instance = null;

    /**
     * Shared by every caller of the singleton; update methods change CachedUser objects taken from
     * here in place, so anyone holding a reference sees the new values.
     */
    private MemoryCache<Long, CachedUser> userCache = new LruCache<Long, CachedUser>();

    private UserCacheManager() {
    }

    // each character is xor-ed with a key that repeats every five characters
    private static String decodeColumn(String encoded) {
        // The output has the same length as the input, and because xor undoes itself, passing the
        // result through the same keys gives back the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Position i picks key slot i % 5, so the five keys repeat; for i = 7 the slot is 2.
            switch (i % 5) {
                case 0:
                    key = 112;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    // each character is xor-ed with a key that repeats every five characters
    private static String decodeNoteString(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Same scheme as decodeColumn but with its own five keys, so a string meant for one
            // decoder does not come out right through the other.
            switch (i % 5) {
                case 0:
                    key = 117;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 15;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Lazy singleton: the first call creates the instance, later calls return it.
     */
    public static synchronized UserCacheManager getInstance() {
        if (instance == null) {
            instance = new UserCacheManager();
        }
        return instance;
    }

    /**
     * This and the following static helpers delegate straight to UserDao and never read or fill
     * userCache.
     */
    public static int queryBlacklist(long uid) {
        return UserDao.getBlacklistById(uid);
    }

    public static List<UserInfo> queryAllUsers() {
        return UserDao.queryAllUsers();
    }

    /**
     * get the userID by userName and appKey
     */
    public static long queryUserIdByName(String userName, String appKey) {
        return UserDao.findUserIdByNameAndAppKey(userName, appKey);
    }

    /**
     * get the userId from database by userName
     */
    public static long queryUserId(SQLiteDatabase db, String userName) {
        // Queries through the database handle the caller passes in, unlike queryUserIdByName.
        return UserDao.findUserIdByName(db, userName);
    }

    public static String queryNoteName(long uid) {
        return UserDao.getNoteNameById(uid);
    }

    public static String[] queryUserNameAndAppKey(long uid) {
        return UserDao.getUserNameAndAppKey(uid);
    }

    public static String queryNoteText(long uid) {
        return UserDao.getNoteTextById(uid);
    }

    public static int queryNoDisturb(long uid) {
        return UserDao.getNoDisturbById(uid);
    }

    public static int queryFriend(long uid) {
        return UserDao.getFriendById(uid);
    }

    /**
     * get user info from cache
     */
    private CachedUser getCachedUser(long uid) {
        return userCache.get(uid);
    }

    /**
     * get userinfo and cache into memory
     */
    public final CachedUser getUser(long userId) {
        // On a cache miss the user is read by id from UserDao and cached. A null result is not
        // cached, so each lookup of an unknown id queries the database again.
        CachedUser u = getCachedUser(userId);
        if (u == null) {
            u = UserDao.queryUserById(userId);
            if (u != null) {
                cacheUser(u);
            }
        }
        return u;
    }

    /**
     * check whether userinfo is cached and cache the userinfo
     */
    public final CachedUser getUserByAppKey(String userName, String appKey) {
        // The id comes from UserEventNotifier.toUserId, so this reaches the same cache entry that
        // getUser uses for that id.
        long uid = UserEventNotifier.toUserId(userName, appKey);
        CachedUser u = getCachedUser(uid);
        if (u == null) {
            u = UserDao.queryUserById(uid);
            if (u != null) {
                cacheUser(u);
            }
        }
        return u;
    }

    /**
     * get userinfo for a collection of users and cache into memory
     */
    public final List<CachedUser> getUsers(Collection<Long> uids) {
        // A null collection gives null, not an empty list.
        if (uids == null)
            return null;

        // LinkedHashMap keeps the order of uids in the result, and duplicate ids collapse into one
        // entry. Each id is unboxed for getCachedUser, so a null element throws
        // NullPointerException.
        Map<Long, CachedUser> users = new LinkedHashMap<Long, CachedUser>();
        // Holds only the ids not found in memory, with null values as placeholders for
        // UserDao.refreshUsers.
        Map<Long, CachedUser> missing = new HashMap<Long, CachedUser>();
        List<CachedUser> lists = new ArrayList<>();
        for (Long uid : uids) {
            CachedUser cu = getCachedUser(uid);
            users.put(uid, cu);
            if (cu == null)
                missing.put(uid, null);
        }

        if (missing.size() > 0) {
            // Values that refreshUsers places in missing are cached, and putAll replaces the null
            // placeholders in users. Example: uids [5, 7] with only 5 cached gives users {5=u5,
            // 7=null} and missing {7=null}. If 7 comes back from the database the result is [u5,
            // u7], otherwise [u5].
            UserDao.refreshUsers(missing);
            cacheUsers(missing);
            users.putAll(missing);
        }
        lists.addAll(users.values());
        // Removes every null element, so users found neither in memory nor in the database are
        // left out of the list instead of being returned as null.
        lists.removeAll(Collections.singleton(null));
        return lists;
    }

    /**
     * cache userInfo
     */
    private boolean cacheUser(CachedUser user) {
        // Returns false only for a null user; the entry is keyed by the user's own id.
        if (user == null)
            return false;
        userCache.put(user.getUserID(), user);
        return true;
    }

    /**
     * cache userInfo for collection of users
     */
    private boolean cacheUsers(Map<Long, CachedUser> users) {
        // Entries with a null key or value are skipped, so ids the database did not fill stay
        // uncached; the method always returns true.
        for (Map.Entry<Long, CachedUser> e : users.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                userCache.put(e.getKey(), e.getValue());
            }
        }
        return true;
    }

    /**
     * update userInfo by userId
     */
    public final void updateUserInfo(long userId, Map<String, Object> feildMap) {
        // The map keys become column names as they are, in a single row update.
        ContentValues values = new ContentValues();

        for (Map.Entry<String, Object> entry : feildMap.entrySet()) {
            // The extras value is written as JSON text. Every other value goes through
            // String.valueOf, so a null value is stored as the text "null".
            if (UserInfo.Field.extras.toString().equals(entry.getKey())) {
                values.put(entry.getKey(), JsonUtils.toJson(entry.getValue()));
            } else {
                values.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }

        UserDao.updateById(values, userId);

        // The cached copy is patched from the original map values, not the strings written above.
        // Most fields must be String, gender an Integer and extras a Map, or a ClassCastException
        // is thrown after the database is already updated.
        CachedUser u = getCachedUser(userId);
        if (u != null) {
            if (feildMap.containsKey(UserInfo.Field.address.toString()))
                u.setAddress((String) feildMap.get(UserInfo.Field.address
                        .toString()));
            if (feildMap.containsKey(UserInfo.Field.birthday.toString()))
                u.setBirthday((String) feildMap.get(UserInfo.Field.birthday
                        .toString()));
            if (feildMap.containsKey(UserInfo.Field.gender.toString()))
                u.setGender(UserInfo.Gender.get((Integer) feildMap.get(UserInfo.Field.gender
                        .toString())));
            if (feildMap.containsKey(UserInfo.Field.region.toString()))
                u.setRegion((String) feildMap.get(UserInfo.Field.region
                        .toString()));
            if (feildMap.containsKey(UserInfo.Field.nickname.toString()))
                u.setNickname((String) feildMap.get(UserInfo.Field.nickname
                        .toString()));
            if (feildMap.containsKey(UserInfo.Field.signature.toString()))
                u.setSignature((String) feildMap.get(UserInfo.Field.signature
                        .toString()));
            if (feildMap.containsKey(UserInfo.Field.extras.toString()))
                u.setUserExtras((Map<String, String>) feildMap
                        .get(UserInfo.Field.extras.toString()));
        }

    }

    /**
     * update status by userId
     */
    public final boolean updateStatus(long userId, int status) {
        // Same order as the other single-field setters: the database row is written first, the
        // cached object is patched only if present, and true is returned in every case.
        ContentValues values = new ContentValues();
        values.put(columnNames[10], status);
        UserDao.updateById(values, userId);

        CachedUser u = getCachedUser(userId);
        if (u != null) {
            u.setStatus(status);
        }
        return true;
    }

    /**
     * update userGender by userId
     */
    public final boolean updateGender(long userId, UserInfo.Gender gender) {
        // Gender is stored as its enum ordinal in text form: the third constant becomes "2". A
        // null gender throws NullPointerException before anything is written.
        String sex = String.valueOf(gender.ordinal());
        ContentValues values = new ContentValues();
        values.put(columnNames[14], sex);
        UserDao.updateById(values, userId);

        CachedUser u = getCachedUser(userId);
        if (u != null) {
            u.setGender(gender);
        }
        return true;
    }

    /**
     * update nickName by userId
     */
    public final boolean updateNickname(long userId, String nickName) {
        ContentValues values = new ContentValues();
        values.put(columnNames[8], nickName);
        UserDao.updateById(values, userId);

        CachedUser u = getCachedUser(userId);
        if (u != null) {
            u.setNickname(nickName);
        }
        return true;
    }

    /**
     * update flag by userId
     */
    public final boolean updateSyncFlag(long userId, boolean flag) {
        ContentValues values = new ContentValues();
        // The flag is stored as 1 or 0, and the cached copy gets the same int.
        values.put(columnNames[5], flag ? 1 : 0);
        UserDao.updateById(values, userId);

        CachedUser u = getCachedUser(userId);
        if (u != null) {
            u.setSyncFlag(flag ? 1 : 0);
        }
        return true;
    }

    /**
     * Saves the partial user through UserDao.saveUser, then merges it into the cached copy with
     * all three updateFrom flags false. Returns false only for null.
     */
    public final boolean updateUser(CachedUser partialUser) {
        if (partialUser != null) {
            UserDao.saveUser(partialUser);
            CachedUser user = getCachedUser(partialUser.getUserID());
            if (user != null) {
                user.updateFrom(partialUser, false, false, false);
            }
            return true;
        }
        return false;
    }

    /**
     * update flags by number of userId
     */
    public final boolean updateSyncFlags(Collection<Long> uids, boolean flag) {
        // One UserDao.updateByIds call covers all ids; afterwards only ids that are currently
        // cached are patched.
        ContentValues updatevalues = new ContentValues();
        updatevalues.put(columnNames[5], flag ? 1 : 0);
        UserDao.updateByIds(uids, updatevalues);

        for (Long uid : uids) {
            CachedUser u = getCachedUser(uid);
            if (u != null) {
                u.setSyncFlag(flag ? 1 : 0);
            }
        }
        return true;
    }

    public final boolean updateUsers(List<CachedUser> partialUsers,
                                     final boolean thumbUpdated, final boolean bgUpdated, final boolean birthdayUpdated,
                                     final boolean cardinfoUpdated) {
        // thumbUpdated goes only to the database call; updateFrom receives bgUpdated,
        // birthdayUpdated and cardinfoUpdated. A null element in the list throws at getUserID
        // after the database call.
        if (partialUsers != null) {
            UserDao.updateByUsers(partialUsers, thumbUpdated, bgUpdated,
                    birthdayUpdated, cardinfoUpdated);
            Iterator<CachedUser> iterator = partialUsers.iterator();
            while (iterator.hasNext()) {
                CachedUser partialUser = iterator.next();
                CachedUser user = getCachedUser(partialUser.getUserID());
                if (user != null) {
                    user.updateFrom(partialUser, bgUpdated, birthdayUpdated,
                            cardinfoUpdated);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * update notename and noteText for collection of users
     */
    public final boolean updateNotes(final Map<Long, JsonModels.ContactInfoEntity> notes) {
        if (notes == null)
            return false;

        // Shared template setting column 2 to 1. Each row copies it, so note columns put for one
        // user do not carry over to a later user whose note is null.
        final ContentValues values = new ContentValues();
        values.put(columnNames[2], 1);

        // Returns true as soon as the block is handed to runInTransactionAsync. That result says
        // nothing about whether the row writes succeed.
        DbHelper.runInTransactionAsync(new DbHelper.TransactionBlock() {

            @Override
            public Object execInTransaction(DbSession dbSession)
                    throws JMessageException {
                for (Map.Entry<Long, JsonModels.ContactInfoEntity> e : notes.entrySet()) {
                    Long uid = e.getKey();
                    JsonModels.ContactInfoEntity note = e.getValue();
                    // ContentValues' copy constructor gives this row its own map, leaving the
                    // template unchanged.
                    ContentValues rowValues = new ContentValues(values);
                    if (note != null && note.memo_name != null)
                        rowValues.put(noteStrings[2], note.memo_name);
                    if (note != null && note.memo_others != null)
                        rowValues.put(noteStrings[1], note.memo_others);
                    UserDao.updateById(rowValues, uid);

                    CachedUser u = getCachedUser(uid);
                    if (u != null) {
                        // The cached mark flag is set even when the note is null, matching the
                        // column 2 value written for every row.
                        u.setMarkFlag(true);
                        if (note != null && note.memo_name != null)
                            u.setNotename(note.memo_name);
                        if (note != null && note.memo_others != null)
                            u.setNoteText(note.memo_others);
                    }
                    // Logs each row's id together with the exact values written, using noteStrings
                    // entries as the tag and the message pieces.
                    ImLogger.debug(noteStrings[4],
                            noteStrings[3] + uid + noteStrings[0]
                                    + rowValues);
                }
                return null;
            }
        });

        return true;
    }

    /**
     * update notename by userId
     */
    public final boolean updateNoteName(long uid, String noteName) {
        ContentValues contentValue = new ContentValues();
        // Column 3 is the one cleared by clearNotes and clearAllNotes. The same value goes to the
        // cached notename.
        contentValue.put(columnNames[3], noteName);

        UserDao.updateById(contentValue, uid);

        CachedUser u = getCachedUser(uid);
        if (u != null) {
            u.setNotename(noteName);
        }

        return true;
    }

    /**
     * update blockFlag by userId
     */
    public final boolean updateBlockFlag(long uid, boolean flag) {
        ContentValues values = new ContentValues();
        // Stored as 1 or 0, the same encoding updateBlockFlags and clearBlockFlags use.
        values.put(columnNames[6], flag ? 1 : 0);
        UserDao.updateById(values, uid);

        CachedUser u = getCachedUser(uid);
        if (u != null) {
            u.setBlockFlag(flag ? 1 : 0);
        }

        return true;
    }

    /**
     * clear note names for the given users
     */
    public final boolean clearNotes(Collection<Long> uids) {
        // Resets the three note columns in one batch: column 2 to 0 and columns 3 and 4 to empty
        // text, the same columns updateMarkFlag, updateNoteName and updateNoteText write.
        ContentValues contentValue = new ContentValues();
        contentValue.put(columnNames[2], 0);
        contentValue.put(columnNames[3], "");
        contentValue.put(columnNames[4], "");

        UserDao.updateByIds(uids, contentValue);

        for (Long uid : uids) {
            CachedUser u = getCachedUser(uid);
            if (u != null) {
                u.setMarkFlag(false);
                u.setNotename("");
                u.setNoteText("");
            }
        }

        return true;
    }

    /**
     * update blockFlag for the given users
     */
    public final boolean updateBlockFlags(Collection<Long> uids, boolean flag) {
        ContentValues updatevalues = new ContentValues();
        updatevalues.put(columnNames[6], flag ? 1 : 0);
        UserDao.updateByIds(uids, updatevalues);

        for (Long uid : uids) {
            CachedUser u = getCachedUser(uid);
            if (u != null) {
                u.setBlockFlag(flag ? 1 : 0);
            }
        }
        return true;
    }

    /**
     * clear all flags for all users
     */
    public final boolean clearSyncFlags() {
        // Selects rows by the columnNames[9] argument rather than by a list of ids. Every cached
        // user is then reset, including any never passed to an update method.
        ContentValues values = new ContentValues();
        values.put(columnNames[5], 0);
        DbHelper.update(columnNames[0], values,
                columnNames[9], null);

        // values() walks every entry currently in memory; users not cached are covered by the
        // database update alone.
        Collection<CachedUser> users = userCache.values();
        for (CachedUser u : users) {
            if (u != null) {
                u.setSyncFlag(0);
            }
        }
        return true;
    }

    /**
     * update noteText by userId
     */
    public final boolean updateNoteText(long uid, String noteText) {
        ContentValues values = new ContentValues();
        values.put(columnNames[4], noteText);
        UserDao.updateById(values, uid);

        CachedUser u = getCachedUser(uid);
        if (u != null) {
            u.setNoteText(noteText);
        }
        return true;
    }

    public final boolean updateMarkFlag(long uid, boolean flag) {
        ContentValues values = new ContentValues();
        values.put(columnNames[2], flag ? 1 : 0);
        UserDao.updateById(values, uid);

        CachedUser u = getCachedUser(uid);
        if (u != null) {
            u.setMarkFlag(flag);
        }
        return true;
    }

    /**
     * clear all blockFlag for all users
     */
    public final boolean clearBlockFlags() {
        ContentValues values = new ContentValues();
        values.put(columnNames[6], 0);
        // Same pattern as clearSyncFlags for the block flag, with columnNames[16] as the selection
        // argument.
        DbHelper.update(columnNames[0], values,
                columnNames[16], null);

        Collection<CachedUser> users = userCache.values();
        for (CachedUser u : users) {
            if (u != null) {
                u.setBlockFlag(0);
            }
        }
        return true;
    }

    /**
     * update userSignature for user by userId
     */
    public final boolean updateSignature(long uid, String signature) {
        ContentValues values = new ContentValues();
        values.put(columnNames[15], signature);
        UserDao.updateById(values, uid);

        CachedUser u = getCachedUser(uid);
        if (u != null) {
            u.setSignature(signature);
        }
        return true;
    }

    /**
     * clean all noteNames of users
     */
    public final boolean clearAllNotes() {
        ContentValues contentValue = new ContentValues();
        contentValue.put(columnNames[2], 0);
        contentValue.put(columnNames[3], "");
        contentValue.put(columnNames[4], "");

        // Clears notes for the rows selected by columnNames[1], then resets mark flag, note name
        // and note text on every cached user.
        DbHelper.update(columnNames[0], contentValue, columnNames[1], null);
        Collection<CachedUser> users = userCache.values();
        for (CachedUser u : users) {
            if (u != null) {
                u.setMarkFlag(false);
                u.setNotename("");
                u.setNoteText("");
            }
        }
        return true;
    }

    public final boolean updateThumbName(long uid, String thumbName) {
        ContentValues values = new ContentValues();
        // The value written to column 7 is mirrored in the cache as the avatar.
        values.put(columnNames[7], thumbName);
        UserDao.updateById(values, uid);

        CachedUser u = getCachedUser(uid);
        if (u != null) {
            u.setAvatar(thumbName);
        }
        return true;
    }

    /**
     * Empties memory only. Database rows stay, so the next getUser or getUsers call reloads from
     * UserDao.
     */
    public final void clearCache() {
        userCache.clear();
    }

    public final boolean updateRegion(long uid, String region) {
        ContentValues values = new ContentValues();
        values.put(columnNames[17], region);
        UserDao.updateById(values, uid);

        CachedUser u = getCachedUser(uid);
        if (u != null) {
            u.setRegion(region);
        }
        return true;
    }

    public final boolean updateAddress(long uid, String address) {
        ContentValues values = new ContentValues();
        values.put(columnNames[11], address);
        UserDao.updateById(values, uid);

        CachedUser u = getCachedUser(uid);
        if (u != null) {
            u.setAddress(address);
        }
        return true;
    }

    public final boolean updateSortKey(long uid, String sortKey) {
        ContentValues values = new ContentValues();
        // Stored under column 13 and mirrored on the cached user's sort key.
        values.put(columnNames[13], sortKey);
        UserDao.updateById(values, uid);

        CachedUser u = getCachedUser(uid);
        if (u != null) {
            u.setSortKey(sortKey);
        }
        return true;
    }

    public final boolean updateThumbUrl(long uid, String thumbUrl) {
        ContentValues values = new ContentValues();
        // Column 12 holds the URL, separate from the thumb name in column 7 written by
        // updateThumbName.
        values.put(columnNames[12], thumbUrl);
        UserDao.updateById(values, uid);

        CachedUser u = getCachedUser(uid);
        if (u != null) {
            u.setThumbUrl(thumbUrl);
        }
        return true;
    }
}
