/*
 * Stores chat conversations as rows in one local table through DbHelper, and rebuilds
 * ConversationImpl objects from the cursors it reads back. Each row is matched by conversation
 * type and target id, plus the app key for types other than group and chatroom; typeSelection and
 * buildArgs always produce column and argument lists in the same order. getOrCreateConversation is
 * the main path: under the shared lock it asks ConversationManager for a cached conversation, and
 * only when there is none it builds one, creates its per-conversation tables, fills its title and
 * avatar, and then inserts or updates its row either right away or through a bolts Task chain. The
 * readers (loadAll, getConversation, listKeys, getUnreadCount, count) hand their cursors to small
 * helpers that close them. Every column name, selection fragment, SQL piece and log text is taken
 * from stringTable, which is filled once in the static initializer.
 */
package cn.jpush.im.android.conversation;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import bolts.Continuation;
import bolts.Task;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.callbacks.FeatureSwitch;
import cn.jpush.im.android.callbacks.ImLogger;
import cn.jpush.im.android.callbacks.MessageStore;
import cn.jpush.im.android.callbacks.SqlHelper;
import cn.jpush.im.android.conversation.sql.SyncRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static, so the only shared state is stringTable and the lock; the class exists
 * to group the database operations for the conversation table named by stringTable[5].
 */
public final class ConversationDb {
    /**
     * Holds 61 entries that serve as column names, SQL fragments, feature-switch keys and log
     * text. Each index is fixed by the static initializer, so a given index means the same thing
     * everywhere in this class; changing an index at one call site changes which column or clause
     * that site uses.
     */
    private static final String[] stringTable;
    /**
     * Serialises getOrCreateConversation. Without it, two callers asking for the same target could
     * both miss in ConversationManager, and each would create tables and insert a row.
     */
    private static final Object lock = new Object();
    /**
     * Counts matching rows. stringTable[33] plus the selection is appended only when the selection
     * is non-empty, so a null or empty selection runs the unfiltered query. args must supply one
     * value per placeholder in the selection. readCount reads the result and closes the cursor,
     * and returns 0 when the query gives no cursor or no rows.
     */
    public static int count(String selection, String[] args) {
        String sql = stringTable[32];
        if (!TextUtils.isEmpty(selection)) {
            sql = sql + stringTable[33] + selection;
        }
        Cursor cursor = DbHelper.rawQuery(sql, args);
        return readCount(cursor);

    }

    /**
     * Builds a full row for a new conversation. The avatar column is written only when the avatar
     * file exists on disk, so a row written from these values carries no avatar path otherwise.
     * The latest-message columns come from the latest message when there is one. For example, a
     * text message "hi" created at time 1000 gives type text, text "hi" and time 1000; an image
     * message gives its type, an empty text and its time. With no latest message the row gets type
     * text, empty text and the conversation's last message date.
     */
    private static ContentValues toContentValues(ConversationImpl conversation) {
        ContentValues values = new ContentValues();
        values.put(stringTable[42], conversation.getId());
        values.put(stringTable[10], conversation.getType().toString());
        values.put(stringTable[9], conversation.getTargetId());
        values.put(stringTable[15], conversation.getUnReadMsgCnt());
        values.put(stringTable[30], conversation.getTableName());
        values.put(stringTable[31], conversation.getTitle());
        values.put(stringTable[11], conversation.getTargetAppKey());
        values.put(stringTable[39], conversation.getLastReadMsgId());
        values.put(stringTable[1], conversation.getExtra());
        File avatarFile = conversation.getAvatarFile();
        if(avatarFile != null && avatarFile.exists()) {
            values.put(stringTable[0], avatarFile.getAbsolutePath());
        }

        // The cast requires getLatestMessage to return a MessageImpl or null; any other Message
        // implementation would throw ClassCastException here.
        MessageImpl latestMessage = (MessageImpl)conversation.getLatestMessage();
        if(latestMessage != null) {
            values.put(stringTable[36], latestMessage.getContentType().toString());
            // For enums, compareTo returning 0 means the same constant, so only plain text content
            // has its text copied. Prompt messages get an empty string here, unlike in
            // updateLatestMessage.
            if(latestMessage.getContentType().compareTo(ContentType.text) == 0) {
                TextContent content = (TextContent)latestMessage.getContent();
                values.put(stringTable[37], content.getText());
            } else {
                values.put(stringTable[37], "");
            }

            values.put(stringTable[43], latestMessage.getCreateTime());
        } else {
            values.put(stringTable[36], ContentType.text.toString());
            values.put(stringTable[37], "");
            values.put(stringTable[43], conversation.getLastMsgDate());
        }

        return values;
    }

    /**
     * Asynchronous partial update of the row matched by type, target id and (when the type uses
     * it) app key. When the feature switch stringTable[44] is off, or targetId is null, it returns
     * an already-completed Task of false and the database is not touched. Otherwise the Task
     * result is whatever DbHelper.updateAsync reports.
     */
    protected static Task<Boolean> update(ConversationType type, String targetId, String appKey, ContentValues values) {
        if(!FeatureSwitch.isEnabled(stringTable[44])) {
            return Task.forResult(Boolean.valueOf(false));
        } else if(targetId == null) {
            ImLogger.warn(stringTable[2], stringTable[45] + type + stringTable[6] + targetId);
            return Task.forResult(Boolean.valueOf(false));
        } else {
            String selection = typeSelection(type);
            String[] args = buildArgs(type, targetId, appKey);
            return DbHelper.updateAsync(stringTable[5], values, selection, args);
        }
    }
    /**
     * Rewrites only the latest-message columns. Unlike toContentValues, prompt messages store
     * their prompt text. When message is null, the type is reset to text and the text is cleared,
     * but the time column is left out, so the stored last-message time stays as it was.
     */
    protected static Task<Boolean> updateLatestMessage(ConversationType type, String targetId, String appKey, Message message) {
        ContentValues values = new ContentValues();
        if(message != null) {
            values.put(stringTable[36], message.getContentType().toString());
            String text = "";
            if(ContentType.text == message.getContentType()) {
                text = ((TextContent)message.getContent()).getText();
            } else if(ContentType.prompt == message.getContentType()) {
                text = ((PromptContent)message.getContent()).getPromptText();
            }

            values.put(stringTable[37], text);
            values.put(stringTable[43], message.getCreateTime());
        } else {
            values.put(stringTable[36], ContentType.text.toString());
            values.put(stringTable[37], "");
        }

        return update(type, targetId, appKey, values);
    }
    /**
     * Shortcut for a conversation with no preset title, the current time from FeatureSwitch as its
     * last message date, and an asynchronous row write.
     */
    protected static ConversationImpl getOrCreate(ConversationType type, String targetId, String appKey) {
        return getOrCreateConversation(type, targetId, appKey, null, FeatureSwitch.currentTime(), true);
    }
    /**
     * Returns the cached conversation, or creates, registers on disk and returns a new one. It
     * returns null when the switch stringTable[60] is off, when type is null or targetId is empty,
     * or when a group or chatroom id is not numeric. For single chats an empty appKey is replaced
     * by the app key from JCoreInterface, so "alice" with a null key is looked up and stored under
     * the current app's key. With async true, the method can return before the row has been
     * written.
     */
    protected static ConversationImpl getOrCreateConversation(final ConversationType type, final String targetId, String appKey, String title, long lastMsgDate, final boolean async) {
        if(!FeatureSwitch.checkEnabled(stringTable[60], null)) {
            return null;
        } else if(type != null && !TextUtils.isEmpty(targetId)) {
            // Group and chatroom ids must parse as a long. fillDisplayInfo later calls
            // Long.parseLong on group ids, so rejecting bad ids here keeps that later call from
            // throwing.
            if(type == ConversationType.group || type == ConversationType.chatroom) {
                try {
                    Long.parseLong(targetId);
                } catch (NumberFormatException e) {
                    ImLogger.logException(stringTable[2], stringTable[55], e);
                    return null;
                }
            }

            if(ConversationType.single == type && TextUtils.isEmpty(appKey)) {
                appKey = JCoreInterface.getAppKey();
            }

            // Lookup and creation share this lock, so a conversation is created at most once per
            // key by callers that go through this method.
            synchronized(lock) {
                ConversationManager manager = ConversationManager.getInstance();
                ConversationImpl conversation = manager.findConversation(type, targetId, appKey);
                if(conversation == null) {
                    // Only single and group conversations get their own message and sync tables. A
                    // chatroom gets a ChatRoomConversation with no app key and no tables.
                    if(type != ConversationType.single && type != ConversationType.group) {
                        if(type == ConversationType.chatroom) {
                            conversation = new ChatRoomConversation();
                            conversation.setType(type);
                            conversation.setTargetId(targetId);
                            conversation.setLastMsgDate(lastMsgDate);
                        }
                    } else {
                        conversation = new ConversationImpl();
                        conversation.setType(type);
                        conversation.setTargetId(targetId);
                        conversation.setLastMsgDate(lastMsgDate);
                        conversation.setAppKey(appKey);
                        // Both names come from the same hash of target id plus app key, using the
                        // values as stored on the conversation. The table name is stringTable[57]
                        // followed by the hash, and the owner name is stringTable[34] followed by
                        // the same hash. readConversation rebuilds the owner name the same way, so
                        // the two always agree.
                        String tableKey = hashKey(conversation.getTargetId(), conversation.getTargetAppKey());
                        String ownerKey = hashKey(conversation.getTargetId(), conversation.getTargetAppKey());
                        conversation.setTableName(stringTable[57] + tableKey);
                        conversation.setOwnerUsername(stringTable[34] + ownerKey);
                        ImLogger.debug(stringTable[2], stringTable[50] + conversation.getOwnerUsername());
                        String tableName = conversation.getTableName();
                        // Runs the SQL built around the per-conversation table name, then the
                        // sync-record table SQL for the owner name. Both run synchronously while
                        // the lock is held.
                        String sql = stringTable[53] + tableName + stringTable[51];
                        DbHelper.execSql(sql);
                        sql = SyncRecord.createTableSql(conversation.getOwnerUsername());
                        DbHelper.execSql(sql);
                    }

                    // Title and avatar are filled in before toContentValues runs, so the written
                    // row carries the resolved title and any existing avatar path.
                    fillDisplayInfo(conversation, title);
                    ContentValues values;
                    // In the asynchronous branch, the existence check and the write both run
                    // outside the lock, in Task continuations. onSuccess runs only when the
                    // existence Task completes normally, so a failed query means neither an update
                    // nor an insert happens.
                    if(async) {
                        values = toContentValues(conversation);
                        // 查询数据库中是否存在
                        ConversationType conversationType = conversation.getType();
                        String conversationTargetId = conversation.getTargetId();
                        String targetAppKey = conversation.getTargetAppKey();
                        Task<Boolean> existsTask;
                        // When the switch stringTable[58] is off, the row is treated as absent and
                        // is always inserted.
                        if(!FeatureSwitch.isEnabled(stringTable[58])) {
                            existsTask = Task.forResult(Boolean.valueOf(false));
                        } else if(conversationType != null && conversationTargetId != null) {
                            String selection = typeSelection(conversationType);
                            String[] args = buildArgs(conversationType, conversationTargetId, targetAppKey);
                            String sql = stringTable[32];
                            if (!TextUtils.isEmpty(selection)) {
                                sql = sql + stringTable[33] + selection;

                            }
                            // The async query result goes through readCount, which closes the
                            // cursor, and then is turned into "at least one matching row".
                            existsTask = DbHelper.rawQueryAsync(sql, args).continueWith(new Continuation<Cursor, Integer>() {
                                @Override
                                public Integer then(Task<Cursor> task) throws Exception {
                                    return ConversationDb.readCount(task.getResult());
                                }
                            }).continueWith(new Continuation<Integer, Boolean>() {
                                @Override
                                public Boolean then(Task<Integer> task) throws Exception {
                                    return task.getResult() > 0;
                                }
                            });
                        } else {
                            ImLogger.warn(stringTable[2], stringTable[54] + conversationType + stringTable[29] + conversationTargetId + stringTable[25] + targetAppKey);
                            existsTask = Task.forResult(Boolean.valueOf(false));
                        }

                        // A separate final reference is needed so that the anonymous continuation
                        // can use the newly created conversation.
                        final ConversationImpl created = conversation;
                        existsTask.onSuccess(new Continuation<Boolean, Object>() {

                            @Override
                            public Object then(Task<Boolean> task) throws Exception {
                                if (Boolean.TRUE.equals(task.getResult())) {
                                    // An existing row is updated by matching the column
                                    // stringTable[56] against the conversation id, not by the type
                                    // and target selection used in the existence check.
                                    DbHelper.update(stringTable[5], values, stringTable[56], new String[]{created.getId()});
                                } else {
                                    DbHelper.insert(stringTable[5], values);
                                }
                                return null;
                            }
                        });
                    } else {
                        // In the synchronous branch, the same insert-or-update decision is made
                        // with a blocking count. It happens while the lock is still held, so the
                        // row exists before another caller can look up this target.
                        values = toContentValues(conversation);
                        // 查询数据库中是否存在
                        ConversationType conversationType = conversation.getType();
                        String conversationTargetId = conversation.getTargetId();
                        String targetAppKey = conversation.getTargetAppKey();
                        boolean exists = false;
                        // This path is gated by stringTable[49], a different switch from
                        // stringTable[58] in the async path. When the switch is off, exists stays
                        // false and the row is inserted.
                        if(FeatureSwitch.isEnabled(stringTable[49])) {
                            if(conversationType != null && conversationTargetId != null) {
                                String selection = typeSelection(conversationType);
                                String[] args = buildArgs(conversationType, conversationTargetId, targetAppKey);
                                int rows = count(selection, args);
                                if(rows > 0) {
                                    exists = true;
                                }
                            } else {
                                ImLogger.warn(stringTable[2], stringTable[59] + conversationType + stringTable[29] + conversationTargetId + stringTable[25] + targetAppKey);
                                exists = false;
                            }
                        }

                        if(exists) {
                            DbHelper.update(stringTable[5], values, stringTable[56], new String[]{conversation.getId()});
                        } else {
                            DbHelper.insert(stringTable[5], values);
                        }
                    }
                }

                // A conversation found in ConversationManager is returned as it is, without any
                // database write or display refresh.
                return conversation;
            }
        } else {
            // Reached when type is null or targetId is empty; the call is logged as an error and
            // yields null.
            ImLogger.error(stringTable[2], stringTable[52] + type + stringTable[29] + targetId);
            return null;
        }
    }
    /**
     * Builds the WHERE clause used to find a conversation row. Group and chatroom rows match on
     * the type column and the target-id column only. All other types also match on the app-key
     * column. buildArgs produces values in the same order; for example, a single chat with target
     * "alice" and key "k" gives {type.toString(), "alice", "k"}.
     */
    private static String typeSelection(ConversationType type) {
        String[] columns;
        if(ConversationType.group != type && ConversationType.chatroom != type) {
            columns = new String[]{stringTable[10], stringTable[9], stringTable[11]};
        } else {
            columns = new String[]{stringTable[10], stringTable[9]};
        }

        return SqlHelper.buildWhere(columns);
    }
    /**
     * Joins target id and app key and returns the absolute value of their hashCode as a decimal
     * string. There is no separator, so ("12","3") and ("1","23") give the same key. A null
     * argument is joined as "null". If hashCode is Integer.MIN_VALUE, Math.abs leaves it negative
     * and the key starts with "-".
     */
    public static String hashKey(String targetId, String appKey) {
        ImLogger.debug(stringTable[2], stringTable[48] + targetId + stringTable[46] + appKey);
        ImLogger.debug(stringTable[2], stringTable[47] + String.valueOf(Math.abs((targetId + appKey).hashCode())));
        return String.valueOf(Math.abs((targetId + appKey).hashCode()));
    }
    /**
     * Reads only the column that toContentValues fills from getTableName, returning one entry per
     * row in database order.
     */
    public static List<String> listKeys() {
        String tableName = stringTable[5];
        String[] columns = new String[]{stringTable[30]};
        String selection = null;
        String[] args = null;
        String orderBy = null;
        String limit = null;
        Cursor cursor = DbHelper.query(tableName, columns, selection, args, orderBy, limit);
        return readKeys(cursor);
    }
    /**
     * Appends every row, with all columns and ordered by stringTable[28], to the caller's list and
     * returns that same list, so existing entries are kept ahead of the loaded ones.
     */
    protected static <T extends Conversation> List<T> loadAll(List<T> list) {
        String tableName = stringTable[5];
        String[] columns = null;
        String selection = null;
        String[] args = null;
        String orderBy = stringTable[28];
        String limit = null;
        Cursor cursor = DbHelper.query(tableName, columns, selection, args, orderBy, limit);
        return fillList(cursor, list);
    }
    /**
     * Turns each row into a conversation and appends it to the list. A null cursor returns the
     * list unchanged. An empty cursor falls through to close and also returns the list unchanged.
     * If a row fails to convert, the cursor is closed before the exception is rethrown. The cast
     * to T is unchecked and always adds a ConversationImpl.
     */
    private static <T extends Conversation> List<T> fillList(Cursor cursor, List<T> list) {
        if(cursor != null && cursor.getCount() > 0) {
            try {
                while(cursor.moveToNext()) {
                    ConversationImpl conversation = readConversation(cursor);
                    list.add((T) conversation);
                }
            } catch (Throwable e) {
                cursor.close();
                throw e;
            }
        } else if(cursor == null) {
            return list;
        }

        cursor.close();
        return list;
    }

    /**
     * Sets the display title and avatar path on a conversation. For single chats, the order is:
     * explicit title, then the cached user's note name, then the nickname, then the target id;
     * with no cached user, the explicit title or else the target id. For groups, the order is:
     * explicit title, then the cached group name, then the target id when the group is not cached;
     * a cached group with an empty name uses resolveTitle. Chatrooms use the title or the target
     * id. The avatar path is only ever set, never cleared.
     */
    private static void fillDisplayInfo(ConversationImpl conversation, String title) {
        ConversationType type = conversation.getType();
        String targetId = conversation.getTargetId();
        String appKey = conversation.getTargetAppKey();
        File avatarFile = null;
        if(ConversationType.single == type) {
            UserInfo userInfo = UserCacheManager.getInstance().getUserByAppKey(targetId, appKey);
            if(userInfo != null) {
                avatarFile = userInfo.getAvatarFile();
                if(!TextUtils.isEmpty(title)) {
                    ImLogger.debug(stringTable[2], stringTable[17] + title);
                    conversation.setTitle(title);
                } else if(!TextUtils.isEmpty(userInfo.getNotename())) {
                    ImLogger.debug(stringTable[2], stringTable[22] + userInfo.getNotename());
                    title = userInfo.getNotename();
                    conversation.setTitle(title);
                } else if(TextUtils.isEmpty(userInfo.getNickname())) {
                    ImLogger.debug(stringTable[2], stringTable[19]);
                    conversation.setTitle(targetId);
                } else {
                    ImLogger.debug(stringTable[2], stringTable[23] + userInfo.getNickname());
                    title = userInfo.getNickname();
                    conversation.setTitle(title);
                }
            } else if(!TextUtils.isEmpty(title)) {
                ImLogger.debug(stringTable[2], stringTable[17] + title);
                conversation.setTitle(title);
            } else {
                ImLogger.debug(stringTable[2], stringTable[16]);
                conversation.setTitle(targetId);
            }
        } else if(ConversationType.group == type) {
            // Group target ids must be numeric here. getOrCreateConversation checks this before
            // calling, but rows read back through readConversation are parsed as stored.
            long groupId = Long.parseLong(conversation.getTargetId());
            GroupInfoImpl groupInfo = GroupCache.getInstance().getGroup(groupId);
            if(null != groupInfo) {
                avatarFile = groupInfo.getAvatarFile();
            }

            if(!TextUtils.isEmpty(title)) {
                ImLogger.debug(stringTable[2], stringTable[17] + title);
                conversation.setTitle(title);
            } else if(groupInfo != null && !TextUtils.isEmpty(groupInfo.getGroupName())) {
                ImLogger.debug(stringTable[2], stringTable[18] + groupInfo.getGroupName());
                title = String.valueOf(groupInfo.getGroupName());
                conversation.setTitle(title);
            } else if(groupInfo == null) {
                ImLogger.debug(stringTable[2], stringTable[21]);
                conversation.setTitle(targetId);
            } else {
                ImLogger.debug(stringTable[2], stringTable[20]);
                title = groupInfo.resolveTitle(title);
                conversation.setTitle(title);
            }
        } else if(ConversationType.chatroom == type) {
            if(TextUtils.isEmpty(title)) {
                conversation.setTitle(targetId);
            } else {
                ImLogger.debug(stringTable[2], stringTable[17] + title);
                conversation.setTitle(title);
            }
        }

        if(avatarFile != null && avatarFile.exists()) {
            ImLogger.debug(stringTable[2], stringTable[24] + avatarFile.getAbsolutePath());
            conversation.setAvatarPath(avatarFile.getAbsolutePath());
        }

    }

    /**
     * Synchronous counterpart of the async updates. It writes only the extra column and returns
     * the boolean from updateValues.
     */
    protected static boolean updateExtra(ConversationType type, String targetId, String appKey, String extra) {
        ContentValues values = new ContentValues();
        values.put(stringTable[1], extra);
        return updateValues(type, targetId, appKey, values);
    }

    /**
     * Returns 0 when no row matches. If several rows match, the value from the last row read is
     * returned. The type must be non-null, because buildArgs calls toString on it.
     */
    protected static int getUnreadCount(ConversationType type, String targetId, String appKey) {
        String tableName = stringTable[5];
        String[] columns = new String[]{stringTable[15]};
        String selection = typeSelection(type);
        String[] args = buildArgs(type, targetId, appKey);
        String orderBy = null;
        String limit = null;
        Cursor cursor = DbHelper.query(tableName, columns, selection, args, orderBy, limit);
        return readUnreadCount(cursor);
    }

    /**
     * Writes the given path as it is, without the file-exists check that toContentValues and
     * fillDisplayInfo apply.
     */
    protected static Task<Boolean> updateAvatar(ConversationType type, String targetId, String appKey, String avatarPath) {
        ContentValues values = new ContentValues();
        values.put(stringTable[0], avatarPath);
        return update(type, targetId, appKey, values);
    }
    /**
     * Rebuilds a conversation from the cursor's current row. The title is read from the row only
     * for chatrooms; single and group titles are recomputed from the user and group caches by
     * fillDisplayInfo. The table name is taken from the row, while the owner name is recomputed
     * with hashKey. ConversationType.valueOf and ContentType.valueOf throw
     * IllegalArgumentException if a stored name matches no constant.
     */
    private static ConversationImpl readConversation(Cursor cursor) {
        if (cursor == null) {
            return null;
        }else {
            String targetId = cursor.getString(cursor.getColumnIndex(stringTable[9]));
            String typeName = cursor.getString(cursor.getColumnIndex(stringTable[10]));
            ConversationType type = ConversationType.valueOf(typeName);
            ConversationImpl conversation = null;
            String title = null;
            if(type != ConversationType.single && type != ConversationType.group) {
                if(type == ConversationType.chatroom) {
                    conversation = new ChatRoomConversation();
                    title = cursor.getString(cursor.getColumnIndex(stringTable[31]));
                }
            } else {
                conversation = new ConversationImpl();
            }

            String conversationId = cursor.getString(cursor.getColumnIndex(stringTable[42]));
            conversation.setConversationId(conversationId);
            conversation.setTargetId(targetId);
            conversation.setType(type);
            String latestTypeName = cursor.getString(cursor.getColumnIndex(stringTable[36]));
            ContentType latestType = ContentType.valueOf(latestTypeName);
            conversation.setLatestType(latestType);
            String latestText = cursor.getString(cursor.getColumnIndex(stringTable[37]));
            long lastMsgDate = cursor.getLong(cursor.getColumnIndex(stringTable[43]));
            conversation.setLatestText(latestText);
            conversation.setLastMsgDate(lastMsgDate);
            int unreadCount = cursor.getInt(cursor.getColumnIndex(stringTable[15]));
            conversation.setUnReadMsgCnt(unreadCount);
            String tableName = cursor.getString(cursor.getColumnIndex(stringTable[30]));
            conversation.setTableName(tableName);
            String extra = cursor.getString(cursor.getColumnIndex(stringTable[1]));
            conversation.setExtra(extra);
            String appKey = cursor.getString(cursor.getColumnIndex(stringTable[11]));
            // A single-chat row with an empty app key gets the current app key from JCoreInterface
            // in memory. When the switch stringTable[38] is on, that key is also written back
            // asynchronously to every single row with this target id. The selection leaves out the
            // app-key column because the stored value is empty.
            if(TextUtils.isEmpty(appKey) && type == ConversationType.single) {
                appKey = JCoreInterface.getAppKey();
                conversation.setAppKey(appKey);
                if(FeatureSwitch.isEnabled(stringTable[38])) {
                    if(targetId != null) {
                        ContentValues values = new ContentValues();
                        values.put(stringTable[11], JCoreInterface.getAppKey());
                        String selection = SqlHelper.buildWhere(new String[]{stringTable[10], stringTable[9]});
                        DbHelper.updateAsync(stringTable[5], values, selection, new String[]{ConversationType.single.toString(), targetId});
                    } else {
                        ImLogger.warn(stringTable[2], stringTable[35]);
                        Task.forResult(Boolean.valueOf(false));
                    }
                } else {
                    Task.forResult(Boolean.valueOf(false));
                }
            } else {
                conversation.setAppKey(appKey);
            }

            fillDisplayInfo(conversation, title);
            String conversationTargetId = conversation.getTargetId();
            String targetAppKey = conversation.getTargetAppKey();
            // Recomputed in the same way getOrCreateConversation built the name, so it matches the
            // sync-record table created for this conversation.
            String ownerKey = hashKey(conversationTargetId, targetAppKey);
            String ownerUsername = stringTable[34] + ownerKey;
            conversation.setOwnerUsername(ownerUsername);
            long lastReadMsgId = cursor.getLong(cursor.getColumnIndex(stringTable[39]));
            conversation.setLastReadMsgId(lastReadMsgId);
            ImLogger.debug(stringTable[2], stringTable[41] + conversation.getOwnerUsername());
            ImLogger.debug(stringTable[2], stringTable[40] + conversation);
            return conversation;
        }

    }

    /**
     * Blocking update of the matching row. It returns false without touching the database when the
     * switch stringTable[13] is off or targetId is null; otherwise it returns DbHelper.update's
     * result.
     */
    protected static boolean updateValues(ConversationType type, String targetId, String appKey, ContentValues values) {
        if(!FeatureSwitch.isEnabled(stringTable[13])) {
            return false;
        } else if(targetId == null) {
            ImLogger.warn(stringTable[2], stringTable[12] + type + stringTable[6] + targetId);
            return false;
        } else {
            ImLogger.debug(stringTable[2], stringTable[14] + values);
            String tableName = stringTable[5];
            String selection = typeSelection(type);
            String[] args = buildArgs(type, targetId, appKey);
            return DbHelper.update(tableName, values, selection, args);
        }
    }

    /**
     * Reads the unread column from every row and keeps the last value. It returns 0 for a null or
     * empty cursor, closes any non-null cursor, and rethrows read errors after closing it.
     */
    private static int readUnreadCount(Cursor cursor) {
        int unreadCount = 0;
        if(cursor != null && cursor.getCount() > 0) {
            try {
                while(cursor.moveToNext()) {
                    unreadCount = cursor.getInt(cursor.getColumnIndex(stringTable[15]));
                }
            } catch (Throwable e) {
                cursor.close();
                throw e;
            }
        } else if(cursor == null) {
            return unreadCount;
        }

        cursor.close();
        return unreadCount;
    }

    /**
     * Sets the stored unread count to zero through the async update path, so the feature switch
     * and null-target rules of update apply.
     */
    protected static Task<Boolean> clearUnreadCount(ConversationType type, String targetId, String appKey) {
        ContentValues values = new ContentValues();
        values.put(stringTable[15], Integer.valueOf(0));
        return update(type, targetId, appKey, values);
    }

    /**
     * Stores the title as given. A later readConversation still recomputes single and group titles
     * from the caches, so only chatroom titles are read back from this column.
     */
    protected static Task<Boolean> updateTitle(ConversationType type, String targetId, String appKey, String title) {
        ContentValues values = new ContentValues();
        values.put(stringTable[31], title);
        return update(type, targetId, appKey, values);
    }

    /**
     * Deletes the matching row asynchronously. Only when the delete reports true and tableName is
     * non-null does the continuation clean up files for that table name and drop the conversation
     * from MessageStore. The delete's result is passed on as the Task result. With a null type or
     * target, it logs and returns a completed false.
     */
    static Task<Boolean> deleteConversation(final ConversationType type, final String targetId, final String appKey, final String tableName) {
        if(type != null && targetId != null) {
            return DbHelper.deleteAsync(stringTable[5], typeSelection(type), buildArgs(type, targetId, appKey)).continueWith(new Continuation<Boolean, Boolean>() {
                @Override
                public Boolean then(Task<Boolean> task) throws Exception {
                    if(task.getResult().booleanValue() && tableName != null) {
                        FileCleaner.clean(tableName);
                        MessageStore.removeConversation(type, targetId, appKey);
                    }

                    return task.getResult();
                }
            });
        } else {
            ImLogger.warn(stringTable[2], stringTable[8] + type + stringTable[6] + targetId + stringTable[7] + appKey);
            return Task.forResult(Boolean.valueOf(false));
        }
    }

    /**
     * Converts only the first row. It returns null for a null or empty cursor, and closes the
     * cursor on every non-null path, including after a conversion error.
     */
    private static ConversationImpl readFirst(Cursor cursor) {
        ConversationImpl conversation = null;
        if(cursor != null && cursor.getCount() > 0) {
            try {
                if(cursor.moveToFirst()) {
                    conversation = readConversation(cursor);
                }
            } catch (Throwable e) {
                cursor.close();
                throw e;
            }
        } else if(cursor == null) {
            return conversation;
        }

        cursor.close();
        return conversation;
    }
    /**
     * Looks up a conversation in the database only, without consulting ConversationManager. It
     * returns null when type or target is null, when the switch stringTable[26] is off, or when no
     * row matches. If several rows match, the first one in stringTable[28] order is used.
     */
    protected static ConversationImpl getConversation(ConversationType type, String targetId, String appKey) {
        if(type != null && targetId != null) {
            String selection = typeSelection(type);
            String[] args = buildArgs(type, targetId, appKey);
            if(!FeatureSwitch.isEnabled(stringTable[26])) {
                return null;
            } else {
                String tableName = stringTable[5];
                String[] columns = null;
                String orderBy = stringTable[28];
                String limit = null;
                Cursor cursor = DbHelper.query(tableName, columns, selection, args, orderBy, limit);
                return readFirst(cursor);
            }
        } else {
            ImLogger.warn(stringTable[2], stringTable[27] + type + stringTable[29] + targetId + stringTable[25] + appKey);
            return null;
        }
    }
    /**
     * Collects the table-name column of every row, including nulls. It returns an empty list for a
     * null or empty cursor and closes the cursor afterwards.
     */
    private static List<String> readKeys(Cursor cursor) {
        ArrayList keys = new ArrayList();
        if(cursor != null && cursor.getCount() > 0) {
            try {
                while(cursor.moveToNext()) {
                    String key = cursor.getString(cursor.getColumnIndex(stringTable[30]));
                    keys.add(key);
                }
            } catch (Throwable e) {
                cursor.close();
                throw e;
            }
        } else if(cursor == null) {
            return keys;
        }

        cursor.close();
        return keys;
    }
    /**
     * Produces selection arguments in the same order as the columns from typeSelection. The type
     * must not be null, since toString is called on it. For single chats, a null appKey is placed
     * in the array as it is.
     */
    private static String[] buildArgs(ConversationType type, String targetId, String appKey) {
        String[] args;
        if(ConversationType.group != type && ConversationType.chatroom != type) {
            args = new String[]{type.toString(), targetId, appKey};
        } else {
            args = new String[]{type.toString(), targetId};
        }

        return args;
    }
    /**
     * Reads the count column stringTable[3] from each row and keeps the last value, closing the
     * cursor in finally even if a read fails. A null or empty cursor gives 0. The result is logged
     * before it is returned.
     */
    static int readCount(Cursor cursor) {
        int result = 0;
        if(cursor != null && cursor.getCount() > 0) {
            try {
                while(cursor.moveToNext()) {
                    result = cursor.getInt(cursor.getColumnIndex(stringTable[3]));
                }
            } finally {
                cursor.close();
            }
        }else if(cursor != null) {
            cursor.close();
        }
        ImLogger.debug(stringTable[2], stringTable[4] + result);
        return result;
    }

    static {
        // Fills the 61 slots in one pass of a small state machine. step starts at -1, so the
        // default branch stores slot 0; after that, case k stores slot k + 1. Each loop pass first
        // transforms the current text, then stores it in the current slot.
        String[] table = new String[61];
        String text = "";
        int step = -1;
        int index = 0;

        decode:
        while(true) {
            char[] chars = text.toCharArray();
            // each character is XOR-ed with a rotating five-value key
            for(int pos = 0; pos < chars.length; pos++) {
                // The key value is chosen by pos % 5: 69 for 0, 97 for 1, 58 for 2, 25 for 3 and
                // 84 for 4. Applying the same XOR a second time gives back the original
                // characters.
                chars[pos] ^= pos % 5 != 0?(pos % 5 != 1?(pos % 5 != 2?(pos % 5 != 3?84:25):58):97):69;
            }

            // Interning makes equal entries share one String instance.
            text = new String(chars).intern();
            // Each case stores the decoded text in the current slot, then moves index to the next
            // slot and clears text for the next pass.
            switch(step) {
                case 0:
                    table[index] = text;
                    step = 1;
                    text = "";
                    index = 2;
                    break;
                case 1:
                    table[index] = text;
                    step = 2;
                    text = "";
                    index = 3;
                    break;
                case 2:
                    table[index] = text;
                    step = 3;
                    text = "";
                    index = 4;
                    break;
                case 3:
                    table[index] = text;
                    step = 4;
                    text = "";
                    index = 5;
                    break;
                case 4:
                    table[index] = text;
                    step = 5;
                    text = "";
                    index = 6;
                    break;
                case 5:
                    table[index] = text;
                    step = 6;
                    text = "";
                    index = 7;
                    break;
                case 6:
                    table[index] = text;
                    step = 7;
                    text = "";
                    index = 8;
                    break;
                case 7:
                    table[index] = text;
                    step = 8;
                    text = "";
                    index = 9;
                    break;
                case 8:
                    table[index] = text;
                    step = 9;
                    text = "";
                    index = 10;
                    break;
                case 9:
                    table[index] = text;
                    step = 10;
                    text = "";
                    index = 11;
                    break;
                case 10:
                    table[index] = text;
                    step = 11;
                    text = "";
                    index = 12;
                    break;
                case 11:
                    table[index] = text;
                    step = 12;
                    text = "";
                    index = 13;
                    break;
                case 12:
                    table[index] = text;
                    step = 13;
                    text = "";
                    index = 14;
                    break;
                case 13:
                    table[index] = text;
                    step = 14;
                    text = "";
                    index = 15;
                    break;
                case 14:
                    table[index] = text;
                    step = 15;
                    text = "";
                    index = 16;
                    break;
                case 15:
                    table[index] = text;
                    step = 16;
                    text = "";
                    index = 17;
                    break;
                case 16:
                    table[index] = text;
                    step = 17;
                    text = "";
                    index = 18;
                    break;
                case 17:
                    table[index] = text;
                    step = 18;
                    text = "";
                    index = 19;
                    break;
                case 18:
                    table[index] = text;
                    step = 19;
                    text = "";
                    index = 20;
                    break;
                case 19:
                    table[index] = text;
                    step = 20;
                    text = "";
                    index = 21;
                    break;
                case 20:
                    table[index] = text;
                    step = 21;
                    text = "";
                    index = 22;
                    break;
                case 21:
                    table[index] = text;
                    step = 22;
                    text = "";
                    index = 23;
                    break;
                case 22:
                    table[index] = text;
                    step = 23;
                    text = "";
                    index = 24;
                    break;
                case 23:
                    table[index] = text;
                    step = 24;
                    text = "";
                    index = 25;
                    break;
                case 24:
                    table[index] = text;
                    step = 25;
                    text = "";
                    index = 26;
                    break;
                case 25:
                    table[index] = text;
                    step = 26;
                    text = "";
                    index = 27;
                    break;
                case 26:
                    table[index] = text;
                    step = 27;
                    text = "";
                    index = 28;
                    break;
                case 27:
                    table[index] = text;
                    step = 28;
                    text = "";
                    index = 29;
                    break;
                case 28:
                    table[index] = text;
                    step = 29;
                    text = "";
                    index = 30;
                    break;
                case 29:
                    table[index] = text;
                    step = 30;
                    text = "";
                    index = 31;
                    break;
                case 30:
                    table[index] = text;
                    step = 31;
                    text = "";
                    index = 32;
                    break;
                case 31:
                    table[index] = text;
                    step = 32;
                    text = "";
                    index = 33;
                    break;
                case 32:
                    table[index] = text;
                    step = 33;
                    text = "";
                    index = 34;
                    break;
                case 33:
                    table[index] = text;
                    step = 34;
                    text = "";
                    index = 35;
                    break;
                case 34:
                    table[index] = text;
                    step = 35;
                    text = "";
                    index = 36;
                    break;
                case 35:
                    table[index] = text;
                    step = 36;
                    text = "";
                    index = 37;
                    break;
                case 36:
                    table[index] = text;
                    step = 37;
                    text = "";
                    index = 38;
                    break;
                case 37:
                    table[index] = text;
                    step = 38;
                    text = "";
                    index = 39;
                    break;
                case 38:
                    table[index] = text;
                    step = 39;
                    text = "";
                    index = 40;
                    break;
                case 39:
                    table[index] = text;
                    step = 40;
                    text = "";
                    index = 41;
                    break;
                case 40:
                    table[index] = text;
                    step = 41;
                    text = "";
                    index = 42;
                    break;
                case 41:
                    table[index] = text;
                    step = 42;
                    text = "";
                    index = 43;
                    break;
                case 42:
                    table[index] = text;
                    step = 43;
                    text = "";
                    index = 44;
                    break;
                case 43:
                    table[index] = text;
                    step = 44;
                    text = "";
                    index = 45;
                    break;
                case 44:
                    table[index] = text;
                    step = 45;
                    text = "";
                    index = 46;
                    break;
                case 45:
                    table[index] = text;
                    step = 46;
                    text = "";
                    index = 47;
                    break;
                case 46:
                    table[index] = text;
                    step = 47;
                    text = "";
                    index = 48;
                    break;
                case 47:
                    table[index] = text;
                    step = 48;
                    text = "";
                    index = 49;
                    break;
                case 48:
                    table[index] = text;
                    step = 49;
                    text = "";
                    index = 50;
                    break;
                case 49:
                    table[index] = text;
                    step = 50;
                    text = "";
                    index = 51;
                    break;
                case 50:
                    table[index] = text;
                    step = 51;
                    text = "";
                    index = 52;
                    break;
                case 51:
                    table[index] = text;
                    step = 52;
                    text = "";
                    index = 53;
                    break;
                case 52:
                    table[index] = text;
                    step = 53;
                    text = "";
                    index = 54;
                    break;
                case 53:
                    table[index] = text;
                    step = 54;
                    text = "";
                    index = 55;
                    break;
                case 54:
                    table[index] = text;
                    step = 55;
                    text = "";
                    index = 56;
                    break;
                case 55:
                    table[index] = text;
                    step = 56;
                    text = "";
                    index = 57;
                    break;
                case 56:
                    table[index] = text;
                    step = 57;
                    text = "";
                    index = 58;
                    break;
                case 57:
                    table[index] = text;
                    step = 58;
                    text = "";
                    index = 59;
                    break;
                case 58:
                    table[index] = text;
                    step = 59;
                    text = "";
                    index = 60;
                    break;
                case 59:
                    table[index] = text;
                    // The field is assigned only here, after slot 60 is filled, so the class never
                    // publishes a partly filled table.
                    stringTable = table;
                    break decode;
                // Runs only on the first pass, while step is still -1, storing slot 0 and starting
                // the numbered cases at index 1.
                default:
                    table[index] = text;
                    step = 0;
                    text = "";
                    index = 1;
            }
        }
    }

}
