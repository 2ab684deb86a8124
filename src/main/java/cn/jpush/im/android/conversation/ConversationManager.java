package cn.jpush.im.android.conversation;

import android.content.ContentValues;
import android.text.TextUtils;

import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.callbacks.FeatureSwitch;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The conversations in use. Conversations with users and groups are loaded from and written to the conversation
 * table; chat room conversations live in memory only.
 */
public final class ConversationManager {
    private static ConversationManager instance;
    private final Map<String, ConversationImpl> conversations = new ConcurrentHashMap<String, ConversationImpl>();

    public static synchronized ConversationManager getInstance() {
        if (instance == null) {
            instance = new ConversationManager();
        }
        return instance;
    }

    private static String key(ConversationType type, String targetId, String appKey) {
        return type + "\n" + targetId + (type == ConversationType.single ? "\n" + appKey : "");
    }

    public ConversationImpl findConversation(ConversationType type, String targetId, String appKey) {
        ConversationImpl conversation = conversations.get(key(type, targetId, appKey));
        if (conversation == null && type != ConversationType.chatroom) {
            conversation = ConversationDb.getConversation(type, targetId, appKey);
            if (conversation != null) {
                conversations.put(key(type, targetId, appKey), conversation);
            }
        }
        return conversation;
    }

    public ConversationImpl findSingleConversation(String userName, String appKey) {
        return findConversation(ConversationType.single, userName, appKey);
    }

    public ConversationImpl findGroupConversation(long groupId) {
        return findConversation(ConversationType.group, String.valueOf(groupId), "");
    }

    public ConversationImpl getOrCreateConversation(ConversationType type, String targetId, String appKey) {
        return createConversation(type, targetId, appKey, null, FeatureSwitch.currentTime());
    }

    /** @return the conversation, created with the title and date when there is none yet */
    public synchronized ConversationImpl createConversation(ConversationType type, String targetId, String appKey, String title,
                                                            long lastMsgDate) {
        ConversationImpl conversation = findConversation(type, targetId, appKey);
        if (conversation != null) {
            return conversation;
        }
        if (type == ConversationType.chatroom) {
            conversation = new ChatRoomConversation();
            conversation.setType(type);
            conversation.setTargetId(targetId);
            conversation.setTitle(TextUtils.isEmpty(title) ? targetId : title);
            conversation.setLastMsgDate(lastMsgDate);
        } else {
            conversation = ConversationDb.getOrCreateConversation(type, targetId, appKey, title, lastMsgDate, true);
        }
        if (conversation != null) {
            conversations.put(key(type, targetId, appKey), conversation);
        }
        return conversation;
    }

    public void updateLastMsgDate(ConversationType type, String targetId, String appKey, long lastMsgDate) {
        ConversationImpl conversation = findConversation(type, targetId, appKey);
        if (conversation != null) {
            conversation.setLastMsgDate(lastMsgDate);
        }
    }

    public void updateTitle(ConversationType type, String targetId, String appKey, String title) {
        ConversationImpl conversation = findConversation(type, targetId, appKey);
        if (conversation != null) {
            conversation.setTitle(title);
            if (type != ConversationType.chatroom) {
                ConversationDb.updateTitle(type, targetId, appKey, title);
            }
        }
    }

    /** Takes the new avatar file of the user or group as the conversation's avatar. */
    public void updateExtras(ConversationType type, String targetId, String appKey, String avatarPath) {
        ConversationImpl conversation = findConversation(type, targetId, appKey);
        if (conversation != null) {
            conversation.setAvatarPath(avatarPath);
            if (type != ConversationType.chatroom) {
                ConversationDb.updateAvatar(type, targetId, appKey, avatarPath);
            }
        }
    }

    /** Reads again the user a single conversation is with, after the user's info changed. */
    public void updateTargetInfo(String userName, String appKey, ContentValues changedValues) {
        ConversationImpl conversation = findSingleConversation(userName, appKey);
        if (conversation != null) {
            conversation.setTargetInfo(UserCacheManager.getInstance().getUserByAppKey(userName, appKey));
        }
    }

    public void updateLastMessage(ConversationType type, String targetId, String appKey, Message message) {
        ConversationImpl conversation = findConversation(type, targetId, appKey);
        if (conversation != null) {
            conversation.setLatestMessage(message);
            if (type != ConversationType.chatroom) {
                ConversationDb.updateLatestMessage(type, targetId, appKey, message);
            }
        }
    }
}
