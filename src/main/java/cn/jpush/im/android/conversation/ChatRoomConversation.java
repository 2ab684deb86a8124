/*
 * Gives chat-room conversations their own behaviour on top of ConversationImpl. Unread counts,
 * owner and table setters, single-message read marking and retraction are turned off: they only
 * log a warning and return false, zero or a completed task. Edits to messages, read flags and
 * receipts go through a FeatureSwitch check and then change only the in-memory Message objects.
 * persistMessage passes newer messages to ConversationManager as the last message. getTargetInfo
 * builds a ChatRoomDetails on first use and fills it from an async GetChatRoomInfoTask, which
 * updates the title and posts a ConversationRefreshEvent.
 */
package cn.jpush.im.android.conversation;

import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.ConversationRefreshEvent;
import cn.jpush.im.android.api.model.Message;
import bolts.Task;
import cn.jpush.im.android.callbacks.FeatureSwitch;
import cn.jpush.im.android.callbacks.ImLogger;
import org.greenrobot.eventbus.EventBus;
import cn.jpush.im.android.protocol.entity.receipt.ReceiptInfo;
import cn.jpush.im.android.tasks.GetChatRoomInfoTask;
import cn.jpush.im.api.BasicCallback;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChatRoomConversation extends ConversationImpl {

    /**
     * Indexed table of feature names for FeatureSwitch.isEnabled and of log fragments. Indices are
     * shared: strings[6] gates all three updateMessageExtra overloads, and strings[22] starts both
     * the status and the server-id argument logs.
     */
    private static final String[] strings;
    private static final String infoFetchFailedLog;
    /**
     * Assigned in the static block at the end of the class, which runs after the first block. The
     * first block never reads it.
     */
    static final String tag;

    static {
        // XOR-decode the string table with the repeating key 10, 66, 32, 56, 5.
        String[] encoded = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""};
        strings = new String[encoded.length];
        // Each entry is decoded on its own, so the key cycle restarts at position 0 for every
        // string. For example, position 7 gives 7 % 5 = 2, which selects key 32.
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 10;
                        break;
                    case 1:
                        key = 66;
                        break;
                    case 2:
                        key = 32;
                        break;
                    case 3:
                        key = 56;
                        break;
                    default:
                        key = 5;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
            }
            // Interning makes equal decoded texts share one pooled instance.
            strings[index] = new String(chars).intern();
        }

        // XOR-decode the log text used by the chat room info callback with the repeating key 96, 48, 76, 14, 19.
        char[] failedChars = "".toCharArray();
        // Uses its own five-value key cycle, separate from the table's key cycle.
        for (int position = 0; position < failedChars.length; position++) {
            int key;
            switch (position % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 14;
                    break;
                default:
                    key = 19;
                    break;
            }
            failedChars[position] = (char) (failedChars[position] ^ key);
        }
        infoFetchFailedLog = new String(failedChars).intern();
    }

    /**
     * Chat rooms keep no unread count. This method and the other unread overrides below only warn
     * and return false or 0, and they never touch counter state in ConversationImpl.
     */
    @Override
    public synchronized boolean setUnReadMessageCnt(int count) {
        ImLogger.warn(tag, strings[16]);
        return false;
    }

    /**
     * Owner and table name cannot be changed here. The argument is dropped after the warning.
     */
    @Override
    public final void setOwnerUsername(String username) {
        ImLogger.warn(tag, strings[9]);
    }

    @Override
    public final void setTableName(String tableName) {
        ImLogger.warn(tag, strings[3]);
    }

    @Override
    protected final boolean addUnreadCount(int count) {
        ImLogger.warn(tag, strings[13]);
        return false;
    }

    @Override
    public synchronized boolean resetUnreadCount() {
        ImLogger.warn(tag, strings[20]);
        return false;
    }

    @Override
    public final synchronized int computeUnreadCount() {
        ImLogger.warn(tag, strings[11]);
        return 0;
    }

    @Override
    public int getUnReadMsgCnt() {
        ImLogger.warn(tag, strings[14]);
        return 0;
    }

    /**
     * Returns the raw title field. The getTargetInfo callback can rewrite this field later.
     */
    @Override
    protected final String resolveDisplayName() {
        return title;
    }

    /**
     * A message older than the current last-message date is returned unchanged. An equal or newer
     * one becomes the last message. Example: with a last date of 1000, a create time of 999 is
     * skipped and 1000 updates. This method stores nothing else.
     */
    @Override
    protected final Message persistMessage(InternalMessage message) {
        if (message.getCreateTime() < getLastMsgDate()) {
            return message;
        }

        ConversationManager.getInstance().updateLastMessage(type, targetId, appKey, message);
        return message;
    }

    @Override
    public final boolean markMessagesAsRead(Collection<Long> serverMessageIds) {
        if (!FeatureSwitch.isEnabled(strings[18], null)) {
            return false;
        } else {
            // Each id is compared only with the current latest message, so only that message can
            // ever be marked. Non-matching ids, and every id while there is no latest message, are
            // skipped. The method returns true once the collection is used up, including when it
            // is empty.
            Iterator iterator = serverMessageIds.iterator();

            while (true) {
                Long serverMessageId;
                InternalMessage latestMessage;
                do {
                    do {
                        if (!iterator.hasNext()) {
                            return true;
                        }

                        serverMessageId = (Long) iterator.next();
                        latestMessage = (InternalMessage) this.getLatestMessage();
                    } while (latestMessage == null);
                } while (!serverMessageId.equals(latestMessage.getServerMessageId()));

                // The read flag is set on the in-memory latest message object.
                latestMessage.updateReadFlag(1);
            }
        }
    }

    /**
     * Nothing is sent or stored. Callers get an already-completed task whose result is 0.
     */
    @Override
    public final Task<Long> markMessageRead(long messageId, long timestamp) {
        ImLogger.warn(tag, strings[15]);
        return Task.forResult(0L);
    }

    /**
     * The extra is written only onto the message's content object. A disabled switch returns false
     * silently. A null message, content, key or value logs all four values and returns false.
     */
    @Override
    public boolean updateMessageExtra(Message message, String key, String value) {
        if (!FeatureSwitch.isEnabled(strings[6], null)) {
            return false;
        } else if (message != null && message.getContent() != null && key != null && value != null) {
            message.getContent().setStringExtra(key, value);
            return true;
        } else {
            ImLogger.invalidArgument(tag, strings[5] + message + strings[7] + key + strings[4] + value);
            return false;
        }
    }

    /**
     * Same gate and validation as the String overload. Only the typed setter on the content
     * differs.
     */
    @Override
    public boolean updateMessageExtra(Message message, String key, Boolean value) {
        if (!FeatureSwitch.isEnabled(strings[6], null)) {
            return false;
        } else if (message != null && message.getContent() != null && key != null && value != null) {
            message.getContent().setBooleanExtra(key, value);
            return true;
        } else {
            ImLogger.invalidArgument(tag, strings[5] + message + strings[7] + key + strings[4] + value);
            return false;
        }
    }

    /**
     * Same gate and validation as the String overload, storing a Number extra.
     */
    @Override
    public boolean updateMessageExtra(Message message, String key, Number value) {
        if (!FeatureSwitch.isEnabled(strings[6], null)) {
            return false;
        } else if (message != null && message.getContent() != null && key != null && value != null) {
            message.getContent().setNumberExtra(key, value);
            return true;
        } else {
            ImLogger.invalidArgument(tag, strings[5] + message + strings[7] + key + strings[4] + value);
            return false;
        }
    }

    /**
     * The message must be an InternalMessage because it is cast directly. The new time replaces
     * the create time that persistMessage later compares.
     */
    @Override
    public final boolean updateMessageTime(Message message, long time) {
        if (!FeatureSwitch.isEnabled(strings[8], null)) {
            return false;
        } else {
            ((InternalMessage) message).updateCreateTime(time);
            return true;
        }
    }

    @Override
    public final boolean updateMessageStatus(Message message, MessageStatus status) {
        if (!FeatureSwitch.isEnabled(strings[21], null)) {
            return false;
        } else if (message != null && status != null) {
            ((InternalMessage) message).updateStatus(status);
            return true;
        } else {
            ImLogger.invalidArgument(tag, strings[22] + message + strings[23] + status);
            return false;
        }
    }

    @Override
    public final boolean updateMessageServerId(Message message, Long serverMessageId) {
        // Only server ids greater than 0 are accepted. Zero or a negative id is logged and
        // rejected.
        if (!FeatureSwitch.isEnabled(strings[27], null)) {
            return false;
        } else if (message != null && 0L < serverMessageId) {
            ((InternalMessage) message).updateServerMessageId(serverMessageId);
            return true;
        } else {
            ImLogger.invalidArgument(tag, strings[22] + message + strings[28] + serverMessageId);
            return false;
        }
    }

    @Override
    public boolean updateMessageExtras(final Message message, final Map<String, String> extras) {
        // The whole extras map goes to the content in one call. A null map is rejected like a null
        // message.
        if (!FeatureSwitch.isEnabled(strings[25], null)) {
            return false;
        } else if (message != null && message.getContent() != null && extras != null) {
            message.getContent().setExtras(extras);
            return true;
        } else {
            ImLogger.invalidArgument(tag, strings[26] + message + strings[24] + extras);
            return false;
        }
    }

    /**
     * A disabled switch returns null rather than a task. Otherwise receipts are matched against
     * the latest message the same way markMessagesAsRead matches ids, and a completed task with a
     * null result is returned.
     */
    @Override
    public final Task<Void> updateReceiptStatus(final Collection<ReceiptInfo> receipts) {
        if (!FeatureSwitch.isEnabled(strings[12], null)) {
            return null;
        } else {
            Iterator iterator = receipts.iterator();

            while (true) {
                ReceiptInfo receipt;
                InternalMessage latestMessage;
                do {
                    do {
                        if (!iterator.hasNext()) {
                            return Task.forResult(null);
                        }

                        receipt = (ReceiptInfo) iterator.next();
                        latestMessage = (InternalMessage) this.getLatestMessage();
                    } while (latestMessage == null);
                } while (receipt.getMsgId() != latestMessage.getServerMessageId().longValue());

                // Count and timestamp are copied together so they always describe the same
                // receipt.
                latestMessage.setUnreceiptCnt(receipt.getUnreceiptCount());
                latestMessage.setUnreceiptMtime(receipt.getUnreceiptMtime());
            }
        }
    }

    @Override
    public final boolean updateMessageReceipt(Message message, int unreceiptCount, long unreceiptMtime) {
        if (!FeatureSwitch.isEnabled(strings[17], null)) {
            return false;
        } else {
            InternalMessage internalMessage = (InternalMessage) message;
            // Only a strictly newer timestamp overwrites, so late or repeated receipts are
            // ignored. Example: with 500 stored, 500 returns false and 600 stores the new count
            // and time.
            if (unreceiptMtime > internalMessage.getUnreceiptMtime()) {
                internalMessage.setUnreceiptCnt(unreceiptCount);
                internalMessage.setUnreceiptMtime(unreceiptMtime);
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public final boolean updateMessageContent(Message message, MessageContent content) {
        if (!FeatureSwitch.isEnabled(strings[2], null)) {
            return false;
        } else if (message != null && content != null) {
            InternalMessage internalMessage = (InternalMessage) message;
            // The type and the type name are both taken from the new content's ContentType before
            // the content itself is swapped in, so the three stay consistent.
            internalMessage.updateContentType(content.getContentType());
            internalMessage.updateContentTypeName(content.getContentType().toString());
            internalMessage.updateContent(content);
            return true;
        } else {
            ImLogger.invalidArgument(tag, strings[0] + message + strings[1] + content);
            return false;
        }
    }

    /**
     * Retraction is not supported for chat rooms. The callback is never called.
     */
    @Override
    public void retractMessage(Message message, BasicCallback callback) {
        ImLogger.warn(tag, strings[19]);
    }

    @Override
    public Object getTargetInfo() {
        if (!FeatureSwitch.isEnabled(strings[10], null)) {
            return null;
        } else {
            if (this.targetInfo == null) {
                // targetId must parse as a long, or Long.parseLong throws NumberFormatException.
                // The placeholder carries only the room id until the fetch returns.
                this.targetInfo = new ChatRoomDetails(Long.parseLong(this.targetId));
                // The title is used as a provisional name only when it differs from targetId. The
                // callback below falls back to targetId when no name is known.
                if (!this.targetId.equals(this.title)) {
                    ((ChatRoomDetails) this.targetInfo).setName(this.title);
                }

                (new GetChatRoomInfoTask(Collections.singleton(Long.parseLong(this.targetId)), new RequestCallback() {
                    @Override
                    public final void gotResult(int responseCode, String responseMessage, Object result) {
                        // Runs when the fetch completes, after getTargetInfo has already returned
                        // the placeholder. The result is assumed to be a list of ChatRoomDetails.
                        List infos = (List) result;
                        // Success needs both response code 0 and at least one entry.
                        if (responseCode == 0 && infos.size() > 0) {
                            ChatRoomDetails details = (ChatRoomDetails) ChatRoomConversation.this.targetInfo;
                            // Fills the same placeholder object in place, so anyone holding the
                            // reference returned earlier sees the server data.
                            details.copyFrom((ChatRoomDetails) infos.get(0));
                            // A null server name makes the title fall back to the room id.
                            ChatRoomConversation.this.title = details.getName() == null ? ChatRoomConversation.this.targetId : details.getName();
                            ConversationRefreshEvent event = new ConversationRefreshEvent(ChatRoomConversation.this,
                                    ConversationRefreshEvent.Reason.CONVERSATION_INFO_UPDATED);
                            // Notifies subscribers that this conversation's info has changed so
                            // they can re-read it.
                            EventBus.getDefault().post(event);
                        } else {
                            // Clearing the field makes the next getTargetInfo call build a new
                            // placeholder and fetch again. References handed out earlier keep the
                            // unfilled object.
                            ChatRoomConversation.this.targetInfo = null;
                            ImLogger.error(tag, infoFetchFailedLog);
                        }
                    }
                }, false)).execute();
            }

            // Returns at once. On the first call this is the placeholder, before any server data
            // has arrived.
            return this.targetInfo;
        }
    }

    static {
        // Runs after the first static block, because static initializers execute in textual order.
        tag = ChatRoomConversation.class.getSimpleName();
    }
}
