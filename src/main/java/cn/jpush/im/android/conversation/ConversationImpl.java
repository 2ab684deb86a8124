package cn.jpush.im.android.conversation;

import android.text.TextUtils;

import bolts.Task;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.callbacks.FeatureSwitch;
import cn.jpush.im.android.callbacks.MessageStore;
import cn.jpush.im.android.protocol.entity.receipt.ReceiptInfo;
import cn.jpush.im.api.BasicCallback;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A conversation with a user or a group: its state, its messages (kept in the message store) and its latest message.
 */
public class ConversationImpl extends Conversation {
    protected ConversationType type;
    protected String targetId;
    protected String appKey;
    protected String title;
    protected Object targetInfo;
    private String id = UUID.randomUUID().toString();
    private String tableName;
    private String ownerUsername;
    private String avatarPath;
    private String extra;
    private String displayName;
    private int unReadMsgCnt;
    private long lastMsgDate;
    private long lastReadMsgId;
    private long lastReadTime;
    private ContentType latestType;
    private String latestText;
    private Message latestMessage;

    public String getId() {
        return id;
    }

    public void setConversationId(String id) {
        this.id = id;
    }

    public ConversationType getType() {
        return type;
    }

    public void setType(ConversationType type) {
        this.type = type;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTargetInfo(Object targetInfo) {
        this.targetInfo = targetInfo;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getOwnerUsername() {
        return ownerUsername;
    }

    public void setOwnerUsername(String ownerUsername) {
        this.ownerUsername = ownerUsername;
    }

    public File getAvatarFile() {
        return avatarPath == null ? null : new File(avatarPath);
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public long getLastMsgDate() {
        return lastMsgDate;
    }

    public void setLastMsgDate(long lastMsgDate) {
        this.lastMsgDate = lastMsgDate;
    }

    public long getLastReadMsgId() {
        return lastReadMsgId;
    }

    public void setLastReadMsgId(long lastReadMsgId) {
        this.lastReadMsgId = lastReadMsgId;
    }

    public long getLastReadTime() {
        return lastReadTime;
    }

    public void setLatestType(ContentType latestType) {
        this.latestType = latestType;
    }

    public void setLatestText(String latestText) {
        this.latestText = latestText;
    }

    public Message getLatestMessage() {
        return latestMessage;
    }

    /** Keeps the message as the latest one, with its type and date. */
    public void setLatestMessage(Message message) {
        latestMessage = message;
        latestType = message.getContentType();
        lastMsgDate = message.getCreateTime();
    }

    public int getUnReadMsgCnt() {
        return unReadMsgCnt;
    }

    public void setUnReadMsgCnt(int unReadMsgCnt) {
        this.unReadMsgCnt = unReadMsgCnt;
    }

    public synchronized boolean setUnReadMessageCnt(int count) {
        unReadMsgCnt = count;
        return true;
    }

    protected boolean addUnreadCount(int count) {
        synchronized (this) {
            unReadMsgCnt += count;
        }
        return true;
    }

    public synchronized boolean resetUnreadCount() {
        unReadMsgCnt = 0;
        return true;
    }

    /** Counts the received messages newer than the last read one. */
    public synchronized int computeUnreadCount() {
        int count = 0;
        for (InternalMessage message : messages()) {
            if (message instanceof MessageImpl && ((MessageImpl) message).getDirect() == MessageDirect.receive
                    && message.getCreateTime() > lastReadTime) {
                count++;
            }
        }
        unReadMsgCnt = count;
        return count;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    protected String resolveDisplayName() {
        return TextUtils.isEmpty(displayName) ? title : displayName;
    }

    /** @return the user or group the conversation is with */
    public Object getTargetInfo() {
        if (targetInfo == null) {
            if (type == ConversationType.single) {
                targetInfo = UserCacheManager.getInstance().getUserByAppKey(targetId, appKey);
            } else if (type == ConversationType.group) {
                targetInfo = GroupCache.getInstance().getGroup(Long.parseLong(targetId));
            }
        }
        return targetInfo;
    }

    private List<InternalMessage> messages() {
        return MessageStore.getMessages(type, targetId, appKey);
    }

    /** Stores the message; a message newer than the conversation's last one becomes its latest. */
    protected Message persistMessage(InternalMessage message) {
        messages().add(message);
        if (message.getCreateTime() >= getLastMsgDate()) {
            ConversationManager.getInstance().updateLastMessage(type, targetId, appKey, message);
        }
        return message;
    }

    public MessageImpl saveMessage(MessageImpl message, boolean countAsUnread) {
        Message saved = persistMessage(message);
        if (countAsUnread) {
            addUnreadCount(1);
        }
        return (MessageImpl) saved;
    }

    public Task<Boolean> saveMessages(long batchId, List<MessageImpl> messages, Collection<Long> unreceiptMsgIds,
                                      Collection<Long> receiptedMsgIds, MessageImpl lastMessage, int unreadCount) {
        for (MessageImpl message : messages) {
            persistMessage(message);
        }
        addUnreadCount(unreadCount);
        return Task.forResult(true);
    }

    public boolean markMessagesAsRead(Collection<Long> serverMessageIds) {
        for (InternalMessage message : messages()) {
            if (serverMessageIds.contains(message.getServerMessageId())) {
                message.updateReadFlag(1);
            }
        }
        return true;
    }

    /** Marks the conversation read up to the message. */
    public Task<Long> markMessageRead(long serverMessageId, long createTime) {
        if (createTime > lastReadTime) {
            lastReadMsgId = serverMessageId;
            lastReadTime = createTime;
            computeUnreadCount();
        }
        return Task.forResult(lastReadMsgId);
    }

    public boolean updateMessageExtra(Message message, String key, String value) {
        if (message == null || message.getContent() == null || key == null || value == null) {
            return false;
        }
        message.getContent().setStringExtra(key, value);
        return true;
    }

    public boolean updateMessageExtra(Message message, String key, Boolean value) {
        if (message == null || message.getContent() == null || key == null || value == null) {
            return false;
        }
        message.getContent().setBooleanExtra(key, value);
        return true;
    }

    public boolean updateMessageExtra(Message message, String key, Number value) {
        if (message == null || message.getContent() == null || key == null || value == null) {
            return false;
        }
        message.getContent().setNumberExtra(key, value);
        return true;
    }

    public boolean updateMessageExtras(Message message, Map<String, String> extras) {
        if (message == null || message.getContent() == null || extras == null) {
            return false;
        }
        message.getContent().setExtras(extras);
        return true;
    }

    public boolean updateMessageTime(Message message, long time) {
        ((InternalMessage) message).updateCreateTime(time);
        return true;
    }

    public boolean updateMessageStatus(Message message, MessageStatus status) {
        if (message == null || status == null) {
            return false;
        }
        ((InternalMessage) message).updateStatus(status);
        return true;
    }

    public boolean updateMessageServerId(Message message, Long serverMessageId) {
        if (message == null || serverMessageId <= 0L) {
            return false;
        }
        ((InternalMessage) message).updateServerMessageId(serverMessageId);
        return true;
    }

    public boolean updateMessageContent(Message message, MessageContent content) {
        if (message == null || content == null) {
            return false;
        }
        InternalMessage internalMessage = (InternalMessage) message;
        internalMessage.updateContentType(content.getContentType());
        internalMessage.updateContentTypeName(content.getContentType().toString());
        internalMessage.updateContent(content);
        return true;
    }

    /** Takes the newer of the receipt counts. */
    public boolean updateMessageReceipt(Message message, int unreceiptCount, long unreceiptMtime) {
        InternalMessage internalMessage = (InternalMessage) message;
        if (unreceiptMtime <= internalMessage.getUnreceiptMtime()) {
            return false;
        }
        internalMessage.setUnreceiptCnt(unreceiptCount);
        internalMessage.setUnreceiptMtime(unreceiptMtime);
        return true;
    }

    public Task<Void> updateReceiptStatus(Collection<ReceiptInfo> receipts) {
        for (ReceiptInfo receipt : receipts) {
            for (InternalMessage message : messages()) {
                if (receipt.getMsgId() == message.getServerMessageId()) {
                    updateMessageReceipt(message, receipt.getUnreceiptCount(), receipt.getUnreceiptMtime());
                }
            }
        }
        return Task.forResult(null);
    }

    /** Takes the message out of the conversation. */
    public void retractMessage(Message message, BasicCallback callback) {
        messages().remove(message);
        FeatureSwitch.invokeCallback(callback, 0, "");
    }
}
