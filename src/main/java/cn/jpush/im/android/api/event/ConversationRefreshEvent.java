package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.Conversation;

/**
 * Posted on the event bus when the info shown for a conversation has changed.
 */
public class ConversationRefreshEvent {
    private final Conversation conversation;
    private final Reason reason;

    public ConversationRefreshEvent(Conversation conversation, Reason reason) {
        this.conversation = conversation;
        this.reason = reason;
    }

    public enum Reason {
        CONVERSATION_INFO_UPDATED
    }
}
