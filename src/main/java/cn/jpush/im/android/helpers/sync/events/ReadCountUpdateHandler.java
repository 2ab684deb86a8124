/*
 * Collects read-count sync events into one entry per target, then moves each matching
 * conversation's last-message date to that entry's time. parse must run before execute. parse
 * skips events sent from the current uid, turns each JSON payload into an entity stamped with the
 * event's create time, and keeps the latest entity per target in the shared map. execute walks
 * that map: type 3 targets are resolved to a user name asynchronously and updated as single
 * conversations, type 4 targets are updated as group conversations, and both paths report through
 * complete.
 */
package cn.jpush.im.android.helpers.sync.events;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.callbacks.ImLogger;
import cn.jpush.im.android.callbacks.JsonUtils;
import cn.jpush.im.android.callbacks.UserEventNotifier;
import cn.jpush.im.android.conversation.ConversationManager;
import cn.jpush.im.android.protocol.im.Messages;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.tasks.JsonModels;
import cn.jpush.im.api.BasicCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReadCountUpdateHandler extends ReadTask {
    /**
     * Five strings filled by the static block: index 4 is logged for events from the current uid,
     * index 0 is the completion message on the empty and group paths, and indexes 1 to 3 prefix
     * debug logs.
     */
    private static final String[] messages;
    private static final String className;
    /**
     * Target id mapped to its newest entity; parse fills it and execute reads it, so execute sees
     * nothing unless parse ran first.
     */
    private Map<Long, JsonModels.ReadCntUpdateEntity> entities;

    // decodes the string table
    static {
        String[] decoded = new String[5];
        String encoded = "";
        int stage = -1;
        int slot = 0;
        // Each pass of the outer loop produces one string and stores it in the next slot: stage
        // goes -1, 0, 1, 2, 3 while slot goes 0 to 4, and stage 3 ends the loop after filling slot
        // 4.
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
                        // The key repeats every five characters, picked by index mod 5, and each
                        // character is XORed with it in place.
                        switch (index % 5) {
                            case 0:
                                key = 17;
                                break;
                            case 1:
                                key = 110;
                                break;
                            case 2:
                                key = 83;
                                break;
                            case 3:
                                key = 30;
                                break;
                            default:
                                key = 117;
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
                // Once pos reaches the array length, every character has been processed and the
                // array is interned as the stored value.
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
                            encoded = "";
                            stage = 2;
                            slot = 3;
                            continue outer;
                        case 2:
                            decoded[slot] = value;
                            slot = 4;
                            encoded = "";
                            stage = 3;
                            continue outer;
                        case 3:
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
        // Used as the log tag for every message this class writes.
        className = ReadCountUpdateHandler.class.getSimpleName();
    }

    public ReadCountUpdateHandler(List<Messages.SyncEvent> syncEventList) {
        super(syncEventList);
        entities = new HashMap();
    }

    @Override
    public final void parse() {
        for (Messages.SyncEvent syncEvent : this.syncEvents) {
            // Events sent from this device's own uid are only logged and never stored, so they
            // never reach execute.
            if (JCoreInterface.getUid() == syncEvent.getFromUid()) {
                ImLogger.warn(className, messages[4]);
            } else {
                JsonModels.ReadCntUpdateEntity entity = JsonUtils.fromJson(syncEvent.getContent().toStringUtf8(), JsonModels.ReadCntUpdateEntity.class);
                // Stamping the server create time lets the check below order updates: events at
                // times 100 and 250 for target 7 leave the 250 entry whichever arrives first, and
                // on equal times the earlier-parsed entry stays because the test is strict.
                entity.mTime = syncEvent.getCreateTime();
                JsonModels.ReadCntUpdateEntity existing = this.entities.get(entity.target);
                ImLogger.debug(className, messages[2] + entity);
                // keep only the newest update per target
                if (existing == null || existing.mTime < entity.mTime) {
                    this.entities.put(entity.target, entity);
                }
            }
        }
        ImLogger.debug(className, messages[3] + this.entities);
    }

    @Override
    public final void execute(BasicCallback basicCallback) {
        // With nothing parsed, the caller still gets one completion with code 0.
        if (this.entities.isEmpty()) {
            complete(basicCallback, 0, messages[0]);
            return;
        }
        for (JsonModels.ReadCntUpdateEntity entity : this.entities.values()) {
            ImLogger.debug(className, messages[1] + entity);
            // Type 3 is handled as a single conversation and type 4 as a group; any other type is
            // skipped without calling complete.
            switch (entity.type) {
                case 3:
                    // The numeric target is resolved to user names through an asynchronous lookup;
                    // the conversation is updated only when a non-empty name list comes back, but
                    // complete gets the lookup's code and message either way.
                    UserEventNotifier.getUserInfo(entity.target, new UserEventNotifier.UserInfoCallback(false) {
                        @Override
                        public final void gotResult(int responseCode, String responseMessage, List<String> userNames) {
                            if (!(userNames == null || userNames.isEmpty())) {
                                String unpackSingleTargetID = userNames.get(0);
                                // The app key is derived from the same numeric target, so the
                                // conversation is identified by name plus app key.
                                String appKey = UserEventNotifier.getAppKey(entity.target);
                                // getOrCreateConversation creates the single conversation if it is
                                // missing before its date is set; a null result skips the update.
                                if (ConversationManager.getInstance().getOrCreateConversation(ConversationType.single, unpackSingleTargetID, appKey) != null) {
                                    ConversationManager.getInstance().updateLastMsgDate(ConversationType.single, unpackSingleTargetID, appKey, entity.mTime);
                                }
                            }
                            ReadCountUpdateHandler.this.complete(basicCallback, responseCode, responseMessage);
                        }
                    });
                    break;
                case 4:
                    // Group conversations are keyed by the target's decimal string with an empty
                    // app key, e.g. target 12345 becomes "12345".
                    String targetKey = String.valueOf(entity.target);
                    if (ConversationManager.getInstance().getOrCreateConversation(ConversationType.group, targetKey, "") != null) {
                        ConversationManager.getInstance().updateLastMsgDate(ConversationType.group, targetKey, "", entity.mTime);
                    }
                    // One completion with code 0 is issued for each group entity handled.
                    complete(basicCallback, 0, messages[0]);
                    break;
                default:
                    break;
            }
        }
    }
}
