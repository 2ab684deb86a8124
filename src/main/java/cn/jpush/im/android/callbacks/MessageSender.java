/*
 * Turns message JSON delivered by the server into local `MessageImpl` objects and stores them in
 * their conversations. `parseMessage` is the shared core: it validates the JSON, fills defaults
 * and sets direction, status and receipt fields. `loadMessages` parses a whole batch, ties it to
 * one conversation, counts qualifying received messages and saves the batch asynchronously.
 * `fromPacket` and `fromSyncPacket` handle single messages and save them through `prepareMessage`.
 * Direction comes from comparing the sender uid with the current user's uid, and failures are
 * logged and often also reported through `MessageManager.postEvent`.
 */
package cn.jpush.im.android.callbacks;

import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import com.google.gson.JsonElement;
import cn.jpush.im.android.ClockUtil;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.options.MessageSendingOptions;
import cn.jpush.im.android.common.MessageManager;
import cn.jpush.im.android.conversation.ConversationImpl;
import cn.jpush.im.android.conversation.MessageImpl;
import cn.jpush.im.android.conversation.ConversationManager;
import cn.jpush.im.android.protocol.im.ImProtos.ChatMsg;
import cn.jpush.im.android.protocol.entity.receipt.ReceiptInfo;
import cn.jpush.im.android.protocol.im.MessageProtos.SyncMessage;
import bolts.Continuation;
import bolts.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 将服务器下发的消息解析为本地消息对象, 处理拉消息等操作.
 */
public final class MessageSender {

    /**
     * Decoded text filled by the static block; entry 0 is the first argument of every log call in
     * this class.
     */
    private static final String[] strings;

    /**
     * Returns a task yielding the parsed, sorted list, or null when nothing parsed, no
     * conversation was found, or the save did not report true.
     */
    public static Task<List<MessageImpl>> loadMessages(final long batchId, List<SyncMessage> messages, Map<Long, ReceiptInfo> receipts, Collection<Long> unreceipts, Collection<Long> receiptedMsgIds) {
        long myUid = ClockUtil.getMyUid();
        final List<MessageImpl> resultMessages = new ArrayList<MessageImpl>();
        ConversationImpl conversation = null;
        int unreceiptCount = 0;
        MessageImpl lastMessage = null;
        for (SyncMessage serverMessage : messages) {
            int receiptCount = 0;
            long unreceiptTime = 0;
            MessageSendingOptions options = new MessageSendingOptions();
            // Notification options are copied from each server message, so every message in the
            // batch carries its own options.
            options.setShowNotification(!serverMessage.getOption().getNoNotification());
            options.setCustomNotificationEnabled(serverMessage.getContent().getNotification().getCustomEnabled());
            options.setNotificationTitle(serverMessage.getContent().getNotification().getTitle().toStringUtf8());
            options.setNotificationText(serverMessage.getContent().getNotification().getAlert().toStringUtf8());
            options.setNotificationAtPrefix(serverMessage.getContent().getNotification().getAtPrefix().toStringUtf8());

            String msgContent = null;
            MessageDirect direct;
            long nid;
            // Receipt data is looked up only for messages sent by the current user; received
            // messages keep a count of 0 and a time of 0.
            if (serverMessage.getFromUid() == myUid) {
                direct = MessageDirect.send;
                ReceiptInfo receipt = receipts.get(serverMessage.getMsgId());
                if (receipt != null) {
                    receiptCount = receipt.getUnreceiptCount();
                    unreceiptTime = receipt.getUnreceiptMtime();
                    ImLogger.debug(strings[0], strings[9] + receiptCount + strings[7] + unreceiptTime);
                }
                msgContent = serverMessage.getContent().getBody().toStringUtf8();
                nid = serverMessage.getMsgId();
            } else {
                direct = MessageDirect.receive;
                msgContent = serverMessage.getContent().getBody().toStringUtf8();
                nid = serverMessage.getMsgId();
            }

            // Messages that fail to parse are skipped rather than ending the batch.
            MessageImpl message = parseMessage(msgContent, direct, serverMessage.getCtime(), nid, receiptCount, unreceiptTime, options, true);
            if (message == null) {
                continue;
            }
            resultMessages.add(message);
            // The conversation is resolved from the first message for which one can be found, and
            // later messages reuse it without checking their own target.
            if (conversation == null) {
                conversation = findConversation(message);
            }
            if (conversation != null) {
                if (message.getDirect() == MessageDirect.receive) {
                    if (message.getContentType() != ContentType.custom) {
                        // A message is counted only if it is received, not custom, newer than the
                        // last read time and listed in unreceipts; for example, with last read
                        // time 100, a message at 150 in unreceipts counts and one at 90 does not.
                        if (message.getCreateTime() > conversation.getLastReadTime() &&
                                unreceipts.contains(message.getServerMessageId())) {
                            unreceiptCount++;
                        }
                    }
                }
                message.setTargetInfo(conversation.getTargetInfo());
            }
            // A strictly greater test keeps the earliest-seen message when two share the newest
            // create time.
            if (lastMessage == null || message.getCreateTime() > lastMessage.getCreateTime()) {
                lastMessage = message;
            }
        }
        // Both early exits return a completed task with a null result, not a failed task.
        if (resultMessages.isEmpty()) {
            ImLogger.warnImportant(strings[0], strings[8]);
            return Task.forResult(null);
        }
        if (conversation == null) {
            ImLogger.warnImportant(strings[0], strings[1]);
            return Task.forResult(null);
        }

        // Sorting happens after `lastMessage` is chosen, so the sort does not affect which message
        // is treated as last.
        Collections.sort(resultMessages, new FeatureSwitch.MessageComparator());
        return conversation.saveMessages(batchId, resultMessages, unreceipts, receiptedMsgIds, lastMessage, unreceiptCount).continueWith(new Continuation() {
            @Override
            public Object then(Task task) throws Exception {
                // A null or false save result gives null, so callers cannot tell a failed save
                // from an empty batch.
                if (task.getResult() != null && ((Boolean) task.getResult()).booleanValue()) {
                    return resultMessages;
                } else {
                    return null;
                }
            }
        });
    }

    /**
     * Saves one parsed message into its conversation; it returns null when the message is null, no
     * conversation is found, or the save returns null.
     */
    private static Message prepareMessage(MessageImpl message) {
        if (message == null) {
            return null;
        }
        final ConversationImpl conv = findConversation(message);
        if (conv == null) {
            ImLogger.warnImportant(strings[0], strings[1]);
            return null;
        }


        // The flag uses the same test as the unread count in `loadMessages`, except that
        // membership in unreceipts is not checked.
        MessageImpl saved = conv.saveMessage(message,
                        message.getDirect() == MessageDirect.receive &&
                        message.getContentType() != ContentType.custom &&
                        message.getCreateTime() > conv.getLastReadTime()
        );
        if (saved != null) {
            saved.setTargetInfo(conv.getTargetInfo());
        }
        return saved;
    }

    /**
     * Handles one ChatMsg; a null packet, empty content or any exception during parsing or saving
     * is logged, reported as event 871315 and gives null.
     */
    public static Message fromPacket(ChatMsg packet, int receiptCount) {
        if (packet == null) {
            ImLogger.error(strings[0], strings[4]);
            MessageManager.getInstance();
            MessageManager.postEvent(871315, strings[2], null);
            return null;
        }
        MessageDirect direct;
        long myUid = ClockUtil.getMyUid();
        if (packet.getFromUid() == myUid) {
            direct = MessageDirect.send;
        } else {
            direct = MessageDirect.receive;
        }
        // Notification options are not read from this packet type, so the message is parsed with
        // null options.
        String msgContent = packet.getContent().toStringUtf8();
        if (TextUtils.isEmpty(msgContent)) {
            ImLogger.error(strings[0], strings[4]);
            MessageManager.getInstance();
            MessageManager.postEvent(871315, strings[2], null);
            return null;
        }

        try {
            ImLogger.debug(strings[0], strings[5] + msgContent);

            // The packet ctime is passed as both create time and receipt time, so a sent message
            // gets an unreceipt time equal to its create time.
            MessageImpl message = parseMessage(msgContent, direct, packet.getCtime(), packet.getMsgId(), receiptCount, packet.getCtime(), null, true);
            final Message parsedMessage = prepareMessage(message);
            ImLogger.debug(strings[0], strings[6] + parsedMessage);
            return parsedMessage;
        } catch (Exception e) {
            ImLogger.errorWithThrowable(strings[0], strings[3] + e.getMessage(), e);
            MessageManager.getInstance();
            MessageManager.postEvent(871315, strings[2], null);
        }
        return null;
    }


    /**
     * Sync counterpart of `fromPacket`; it differs by reading the body from nested content and by
     * building notification options from the packet.
     */
    public static Message fromSyncPacket(SyncMessage serverMessage, int receiptCount) {
        if (serverMessage == null) {
            ImLogger.error(strings[0], strings[4]);
            MessageManager.getInstance();
            MessageManager.postEvent(871315, strings[2], null);
            return null;
        }
        MessageDirect direct;
        long myUid = ClockUtil.getMyUid();
        if (serverMessage.getFromUid() == myUid) {
            direct = MessageDirect.send;
        } else {
            direct = MessageDirect.receive;
        }
        String msgContent = serverMessage.getContent().getBody().toStringUtf8();
        if (TextUtils.isEmpty(msgContent)) {
            ImLogger.error(strings[0], strings[4]);
            MessageManager.getInstance();
            MessageManager.postEvent(871315, strings[2], null);
            return null;
        }

        try {
            ImLogger.debug(strings[0], strings[5] + msgContent);
            MessageSendingOptions options = new MessageSendingOptions();
            options.setShowNotification(!serverMessage.getOption().getNoNotification());
            options.setCustomNotificationEnabled(serverMessage.getContent().getNotification().getCustomEnabled());
            options.setNotificationTitle(serverMessage.getContent().getNotification().getTitle().toStringUtf8());
            options.setNotificationText(serverMessage.getContent().getNotification().getAlert().toStringUtf8());
            options.setNotificationAtPrefix(serverMessage.getContent().getNotification().getAtPrefix().toStringUtf8());
            // Here too ctime is both create time and receipt time.
            MessageImpl message = parseMessage(msgContent, direct, serverMessage.getCtime(), serverMessage.getMsgId(), receiptCount, serverMessage.getCtime(), options, true);
            final Message parsedMessage = prepareMessage(message);
            ImLogger.debug(strings[0], strings[6] + parsedMessage);
            return parsedMessage;
        } catch (Exception e) {
            ImLogger.errorWithThrowable(strings[0], strings[3] + e.getMessage(), e);
            MessageManager.getInstance();
            MessageManager.postEvent(871315, strings[2], null);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static MessageImpl parseMessage(String msgContent, MessageDirect direct, long createTime, long nid, int receiptCount, long unreceiptTime, MessageSendingOptions options, boolean isNeedCheckTargetId) {
        // Unparseable JSON returns null without posting an event, even when the flag is set.
        MessageImpl message = JsonUtils.fromJson(msgContent, MessageImpl.class);

        if (message == null) {
            ImLogger.warnImportant(strings[0], strings[21]);
            return null;
        }
        int version = message.getVersion();
        String targetId = message.getTargetID();
        String fromId = message.getFromID();
        String jsonContentType = message.getJsonContentType();
        JsonElement content = message.getJsonContent();
        // Missing fields are checked before the exact version test, so version 0 or a negative
        // version is reported with event 871314.
        if (version <= 0 || StringUtils.isEmpty(targetId) || StringUtils.isEmpty(fromId) || jsonContentType == null || content == null) {
            String error = strings[20];
            ImLogger.error(strings[0], strings[12] + error +
                    strings[18] + version +
                    strings[10] + targetId +
                    strings[22] + fromId +
                    strings[11] + jsonContentType +
                    strings[16] + content);
            if (isNeedCheckTargetId) {
                MessageManager.getInstance();
                MessageManager.postEvent(871314, error, null);
            }
            return null;
        }

        // Only version 1 is accepted; for example, version 2 is logged and reported as event
        // 871313.
        if (1 != message.getVersion()) {
            String reason = strings[13];
            ImLogger.error(strings[0], strings[12] + reason + strings[18] + message.getVersion());
            if (isNeedCheckTargetId) {
                MessageManager.getInstance();
                MessageManager.postEvent(871313, reason, null);
            }
            return null;
        }
        // Group and chat-room targets must be numeric ids; a target id such as "g12" throws
        // NumberFormatException and the message is rejected with event 871315.
        if (ConversationType.group == message.getTargetType() || ConversationType.chatroom == message.getTargetType()) {
            try {
                Long.parseLong(targetId);
            } catch (NumberFormatException e) {
                String error = strings[2];
                ImLogger.error(strings[0], strings[19]);
                if (isNeedCheckTargetId) {
                    MessageManager.getInstance();
                    MessageManager.postEvent(871315, error, null);
                }
                return null;
            }
        }
        ConversationType targetType = message.getTargetType();
        String targetAppKey = message.getTargetAppKey();
        String fromAppKey = message.getFromAppKey();

        // The missing target type is defaulted to single before the app key test below, because
        // that test compares against single.
        if (targetType == null) {
            ImLogger.warn(strings[0], strings[15]);
            message.setTargetType(ConversationType.single);
            targetType = ConversationType.single;
        }
        if (targetType == ConversationType.single && StringUtils.isEmpty(targetAppKey)) {
            // An empty app key is filled from the local JCore app key, both for the target of a
            // single chat and for the sender.
            message.setTargetAppKey(JCoreInterface.getAppKey());
        }
        if (StringUtils.isEmpty(fromAppKey)) {
            ImLogger.warn(strings[0], strings[14]);
            message.setFromAppKey(JCoreInterface.getAppKey());
        }

        message.setCreateTime(createTime);
        message.setServerMessageId(nid);

        ContentType contentType;
        try {
            // An unrecognised content type name falls back to unknown and the full original JSON
            // is kept in `rawJson`.
            contentType = ContentType.valueOf(jsonContentType);
        } catch (IllegalArgumentException e) {
            ImLogger.warnImportant(strings[0], strings[17]);
            contentType = ContentType.unknown;
            message.rawJson = msgContent;
        }
        message.setContentType(contentType);
        message.setJsonContentType(jsonContentType);
        // The content is built from the JSON using the chosen type, so unknown content is built
        // with the unknown type.
        message.setContent(MessageContent.fromJson(content, contentType));

        message.setDirect(direct);
        message.setMessageSendingOptions(options);

        // Sent messages count as delivered; an unreceipt time of 0 falls back to the create time,
        // so time 0 with create time 5000 stores 5000.
        if (direct == MessageDirect.send) {
            message.setStatus(MessageStatus.send_success);
            message.setUnreceiptCnt(receiptCount);
            long unreceiptMillis;
            if (0 == unreceiptTime) {
                unreceiptMillis = createTime;
            } else {
                unreceiptMillis = unreceiptTime;
            }
            message.setUnreceiptMtime(unreceiptMillis);
        } else {
            // For a received single-chat message, the target fields are replaced with the
            // sender's, so `findConversation` keys the conversation by the peer rather than by the
            // current user.
            if (targetType == ConversationType.single) {
                message.setTargetAppKey(message.getFromAppKey());
                message.setTargetID(message.getFromID());
                message.setTargetName(message.getFromName());
            }
            // Content that asks for automatic download on receipt is marked `receive_fail` instead
            // of `receive_success`.
            if (message.getContent() != null && message.getContent().needAutoDownloadWhenRecv()) {
                message.setStatus(MessageStatus.receive_fail);
            } else {
                message.setStatus(MessageStatus.receive_success);
            }
        }
        return message;
    }

    /**
     * Creates or fetches the conversation from the message's target fields; single chats show the
     * sender's name and other types show the target name.
     */
    private static ConversationImpl findConversation(MessageImpl message) {
        String targetId = message.getTargetID();
        String targetName = message.getTargetName();
        String appKey = message.getTargetAppKey();
        ConversationType type = message.getTargetType();
        ConversationImpl conv = ConversationManager.getInstance().createConversation(type, targetId, appKey, targetName, message.getCreateTime());
        if (conv == null) {
            return null;
        }
        if (type == ConversationType.single) {
            conv.setDisplayName(message.getFromName());
        } else {
            conv.setDisplayName(targetName);
        }
        return conv;
    }

    static {
        // Decodes 23 entries with the same per-character scheme as the sibling class, but using a
        // different five-value key cycle.
        String[] decrypted = new String[23];
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", ""
        };
        for (int item = 0; item < encoded.length; item++) {
            char[] charValue = encoded[item].toCharArray();
            int position = 0;
            // 逐字符与五字节循环密钥异或解码, 至少处理首字符
            do {
                int key;
                // Key index is position % 5; for example position 6 gives 6 % 5 = 1, so key 84 is
                // used.
                switch (position % 5) {
                    case 0:
                        key = 38;
                        break;
                    case 1:
                        key = 84;
                        break;
                    case 2:
                        key = 6;
                        break;
                    case 3:
                        key = 3;
                        break;
                    default:
                        key = 19;
                        break;
                }
                charValue[position] = (char) (charValue[position] ^ key);
                position++;
            } while (position < charValue.length);
            decrypted[item] = new String(charValue).intern();
        }
        strings = decrypted;
    }
}
