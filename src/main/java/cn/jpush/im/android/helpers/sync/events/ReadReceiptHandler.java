/*
 * Gathers read-receipt sync events by target, then marks the listed messages as read in the
 * matching local conversations. parse skips events sent from the current uid, decodes each JSON
 * payload, attaches the event's message id list, and folds later events for an already-seen target
 * into the first entity. execute then goes through the merged entities: type 3 targets are
 * resolved to a user name asynchronously and looked up as single conversations, and type 4 targets
 * are looked up as groups. Neither path creates a conversation, and results reach the caller
 * through complete.
 */
package cn.jpush.im.android.helpers.sync.events;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.callbacks.ImLogger;
import cn.jpush.im.android.callbacks.JsonUtils;
import cn.jpush.im.android.callbacks.UserEventNotifier;
import cn.jpush.im.android.conversation.ConversationImpl;
import cn.jpush.im.android.conversation.ConversationManager;
import cn.jpush.im.android.protocol.im.Messages;
import cn.jpush.im.android.tasks.JsonModels;
import cn.jpush.im.api.BasicCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReadReceiptHandler extends ReadTask {
    /**
     * Four strings filled by the static block: index 3 is logged for own-uid events, index 0 is
     * the completion message on the empty and group paths, and indexes 1 and 2 prefix debug logs.
     */
    private static final String[] messages;
    private static final String className;
    /**
     * Target id mapped to the first entity seen for it, whose id list gathers the ids of later
     * events; parse fills it before execute reads it.
     */
    private Map<Long, JsonModels.ReadReceiptEntity> receipts;

    // decodes the string table
    static {
        String[] decoded = new String[4];
        String encoded = "";
        int stage = -1;
        int slot = 0;
        // Stage goes -1, 0, 1, 2 while slot goes 0 to 3; stage 2 stores the last slot and ends the
        // loop.
        outer:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos;
            int decodeNow;
            if (length <= 1) {
                pos = 0;
                decodeNow = 1;
            } else {
                pos = 0;
                decodeNow = 0;
            }
            while (true) {
                if (decodeNow != 0) {
                    int index = pos;
                    while (true) {
                        char ch = chars[pos];
                        int key;
                        // Same per-character XOR as the read-count handler, cycling through five
                        // keys by index mod 5.
                        switch (index % 5) {
                            case 0:
                                key = 71;
                                break;
                            case 1:
                                key = 61;
                                break;
                            case 2:
                                key = 82;
                                break;
                            case 3:
                                key = 69;
                                break;
                            default:
                                key = 89;
                                break;
                        }
                        chars[pos] = (char) (ch ^ key);
                        index++;
                        if (length != 0) {
                            break;
                        }
                        pos = length;
                    }
                    pos = index;
                    decodeNow = 0;
                    continue;
                }
                if (length <= pos) {
                    String value = new String(chars).intern();
                    switch (stage) {
                        case 0:
                            decoded[slot] = value;
                            encoded = "";
                            stage = 1;
                            slot = 2;
                            continue outer;
                        case 1:
                            decoded[slot] = value;
                            slot = 3;
                            encoded = "";
                            stage = 2;
                            continue outer;
                        case 2:
                            decoded[slot] = value;
                            break outer;
                        default:
                            decoded[slot] = value;
                            encoded = "";
                            stage = 0;
                            slot = 1;
                            continue outer;
                    }
                }
                decodeNow = 1;
            }
        }
        messages = decoded;
        className = ReadReceiptHandler.class.getSimpleName();
    }

    public ReadReceiptHandler(List<Messages.SyncEvent> syncEventList) {
        super(syncEventList);
        this.receipts = new HashMap();
    }

    @Override
    public final void parse() {
        for (Messages.SyncEvent syncEvent : this.syncEvents) {
            // Receipts sent from this device's own uid are only logged and never merged, so
            // execute never acts on them.
            if (JCoreInterface.getUid() == syncEvent.getFromUid()) {
                ImLogger.warn(className, messages[3]);
            } else {
                JsonModels.ReadReceiptEntity entity = JsonUtils.fromJson(syncEvent.getContent().toStringUtf8(), JsonModels.ReadReceiptEntity.class);
                // Message ids come from the sync event's own id list rather than the JSON body, so
                // they must be attached before merging.
                entity.setMsgIds(syncEvent.getMsgIdsList());
                JsonModels.ReadReceiptEntity existing = this.receipts.get(entity.target);
                ImLogger.debug(className, messages[1] + entity);
                // merge receipts for the same target
                if (existing == null) {
                    this.receipts.put(entity.target, entity);
                } else {
                    // Two events for target 9 with ids [1,2] then [3] pass [3] to the first
                    // entity's addToMsgIdList; the second entity is not kept, so only the first
                    // one's other fields survive.
                    existing.addToMsgIdList(entity.getMsgIds());
                }
            }
        }
        ImLogger.debug(className, messages[2] + this.receipts);
    }

    @Override
    public final void execute(BasicCallback basicCallback) {
        // With nothing parsed, the caller still gets one completion with code 0.
        if (this.receipts.isEmpty()) {
            complete(basicCallback, 0, messages[0]);
            return;
        }
        for (JsonModels.ReadReceiptEntity receipt : this.receipts.values()) {
            // Held in a local so the asynchronous callback below can derive the app key from it.
            Long targetId = receipt.target;
            if (3 == receipt.type) {
                // The lookup turns the numeric target into user names; complete is called with its
                // code and message whether or not any messages were marked.
                UserEventNotifier.getUserInfo(receipt.target, new UserEventNotifier.UserInfoCallback() {
                    @Override
                    public final void gotResult(int responseCode, String responseMessage, List<String> userNames) {
                        // Messages are marked only when the lookup returned code 0 and at least
                        // one name.
                        if (responseCode == 0 && !userNames.isEmpty()) {
                            String unpackSingleTargetId = userNames.get(0);
                            String appKey = UserEventNotifier.getAppKey(targetId);
                            // findSingleConversation only looks up the conversation, so a receipt
                            // for a conversation not held locally is dropped.
                            ConversationImpl conv = ConversationManager.getInstance().findSingleConversation(unpackSingleTargetId, appKey);
                            if (conv != null) {
                                conv.markMessagesAsRead(receipt.getMsgIds());
                            }
                        }
                        ReadReceiptHandler.this.complete(basicCallback, responseCode, responseMessage);
                    }
                });
            } else if (4 == receipt.type) {
                // Group conversations are looked up by the numeric target directly and, as with
                // single ones, are not created if absent.
                ConversationImpl conv = ConversationManager.getInstance().findGroupConversation(receipt.target);
                if (conv != null) {
                    conv.markMessagesAsRead(receipt.getMsgIds());
                }
                // One completion with code 0 per group receipt; receipts of any type other than 3
                // or 4 are skipped without completing.
                complete(basicCallback, 0, messages[0]);
            }
        }
    }
}
