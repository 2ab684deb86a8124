package cn.jpush.im.android.callbacks;

import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.conversation.InternalMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The messages of each conversation held in memory.
 */
public final class MessageStore {
    private static final Map<String, List<InternalMessage>> messages = new ConcurrentHashMap<String, List<InternalMessage>>();

    /** @return the list of the conversation's messages, created empty on first use */
    public static synchronized List<InternalMessage> getMessages(ConversationType type, String targetId, String appKey) {
        String key = type + "\n" + targetId + "\n" + appKey;
        if (!messages.containsKey(key)) {
            messages.put(key, new ArrayList<InternalMessage>());
        }
        return messages.get(key);
    }

    public static void removeConversation(ConversationType type, String targetId, String appKey) {
        messages.remove(type + "\n" + targetId + "\n" + appKey);
    }
}
