/*
 * Turns sync events of types 56, 57 and 58 into app events. onEvents collects every sender and
 * target uid. syncEvents fetches user info for all of them in one batch, and its callback runs
 * processEvent on each event before reporting success. processEvent checks a feature switch and a
 * processed-event store, then builds an event from the sync fields. Types 56 and 57 are handed to
 * callbacks after the sender's user info is fetched, and type 58 is posted straight to EventBus.
 * Each event that gets past the feature switch and the duplicate check is then recorded as
 * processed.
 */
package cn.jpush.im.android.helpers.sync;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.event.GroupApprovalEvent;
import cn.jpush.im.android.api.event.GroupApprovalRefuseEvent;
import cn.jpush.im.android.api.event.GroupApprovedNotificationEvent;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.callbacks.FeatureSwitch;
import cn.jpush.im.android.callbacks.ImLogger;
import cn.jpush.im.android.callbacks.JsonUtils;
import cn.jpush.im.android.callbacks.UserEventNotifier;
import cn.jpush.im.android.conversation.EventRecordStore;
import org.greenrobot.eventbus.EventBus;
import cn.jpush.im.android.protocol.im.Messages;
import cn.jpush.im.api.BasicCallback;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 处理群审批相关的sync协议.
 */
public class GroupApprovalSyncHelper extends BaseSyncHelper {
    private static final String TAG = GroupApprovalSyncHelper.class.getSimpleName();
    private static final String[] STRINGS;
    /**
     * A set, so a uid that appears in several events is requested only once.
     */
    private final Set<Long> eventUids = new LinkedHashSet<Long>();

    // Decodes the obfuscated string table.
    static {
        String[] encoded = {"", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int length = chars.length;
            int pos = 0;
            boolean decodeNext = length <= 1;
            while (true) {
                if (decodeNext) {
                    int key;
                    switch (pos % 5) {
                        case 0:
                            key = 120;
                            break;
                        case 1:
                            key = 14;
                            break;
                        case 2:
                            key = 62;
                            break;
                        case 3:
                            key = 74;
                            break;
                        default:
                            key = 116;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ key);
                    pos++;
                    decodeNext = false;
                    continue;
                }
                if (length <= pos) {
                    break;
                }
                decodeNext = true;
            }
            decoded[index] = new String(chars).intern();
        }
        STRINGS = decoded;
    }

    /**
     * True for exactly the three types handled by processEvent's switch.
     */
    static boolean isGroupApprovalAction(int action) {
        return action == 56 || action == 57 || action == 58;
    }

    @Override
    protected final void onEvents(String syncKey, List<Messages.SyncEvent> events, int posType) {
        for (Messages.SyncEvent evt : events) {
            eventUids.add(evt.getFromUid());
            eventUids.addAll(evt.getToUidList());
        }
    }

    @Override
    protected final void syncEvents(final List<Messages.SyncEvent> events,
                                    final BasicCallback callback) {
        UserEventNotifier.getUserInfoList(eventUids, new GetUserInfoListCallback(false) {
            // Fixed success message, set once per callback instance in the initializer below.
            private final String resultMessage;

            // Decodes the obfuscated result message.
            {
                char[] chars = "".toCharArray();
                int length = chars.length;
                int pos = 0;
                if (length <= 1 || length > pos) {
                    do {
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 55;
                                break;
                            case 1:
                                key = 100;
                                break;
                            case 2:
                                key = 101;
                                break;
                            case 3:
                                key = 39;
                                break;
                            default:
                                key = 33;
                                break;
                        }
                        chars[pos] = (char) (chars[pos] ^ key);
                        pos++;
                    } while (length > pos);
                }
                resultMessage = new String(chars).intern();
            }

            @Override
            public void gotResult(int responseCode, String responseMessage, List<UserInfo> userList) {
                for (Messages.SyncEvent evt : events) {
                    processEvent(GroupApprovalSyncHelper.this, evt);
                }
                FeatureSwitch.invokeCallback(callback, 0, resultMessage);
            }
        });
    }

    static void processEvent(GroupApprovalSyncHelper helper, Messages.SyncEvent evt) {
        // When the feature is off, this returns before markEventProcessed, so the event is left
        // unrecorded.
        if (!FeatureSwitch.isEnabled(STRINGS[4])) {
            ImLogger.warn(TAG, STRINGS[3]);
            return;
        }

        ImLogger.verbose(TAG, STRINGS[2] + evt.getEventId());

        // Guards against handling the same event twice. The store is queried under the same 0L key
        // used when recording.
        if (EventRecordStore.getInstance().isEventProcessed(0L, evt.getEventId())) {
            ImLogger.debug(TAG, STRINGS[1] + evt.getEventId());
            return;
        }

        int type = evt.getEventType();

        // Stays 0 when the description is empty or has no matching field.
        long descValue = 0l;

        JsonObject jsonObj;

        switch (type) {
            case 56:
                GroupApprovalEvent.Builder builder = new GroupApprovalEvent.Builder();
                // A type 56 event with no targets builds nothing, but it is still marked processed
                // below.
                if (evt.getToUidList() == null || evt.getToUidList().isEmpty()){
                    break;
                }

                builder.setcTime(evt.getCTime())
                        .setDesc(evt.getDescription().toStringUtf8())
                        .setEventId(evt.getEventId())
                        .setEventType(evt.getEventType())
                        .setExtra(evt.getExtra())
                        .setGid(evt.getGid())
                        .setFromUid(evt.getFromUid())
                        .setToUidList(evt.getToUidList())
                        .setFromGid(evt.getFromGid())
                        .setReturnCode(evt.getReturnCode());

                // Delivery is deferred: the builder goes to GroupApprovalCallback along with the
                // sender's user info lookup.
                UserEventNotifier.getUserInfo(evt.getFromUid(),
                        new GroupApprovalCallback(helper, builder));
                break;
            case 57:
                // Copies the same fields as type 56, but without the empty-target check.
                GroupApprovalRefuseEvent.Builder refuseBuilder = new GroupApprovalRefuseEvent.Builder();
                refuseBuilder.setcTime(evt.getCTime())
                        .setDesc(evt.getDescription().toStringUtf8())
                        .setEventId(evt.getEventId())
                        .setEventType(evt.getEventType())
                        .setExtra(evt.getExtra())
                        .setGid(evt.getGid())
                        .setFromUid(evt.getFromUid())
                        .setToUidList(evt.getToUidList())
                        .setFromGid(evt.getFromGid())
                        .setReturnCode(evt.getReturnCode());

                UserEventNotifier.getUserInfo(evt.getFromUid(),
                        new GroupApprovalRefuseCallback(helper, refuseBuilder));
                break;
            case 58:
                String desc = evt.getDescription().toStringUtf8();
                if (!TextUtils.isEmpty(desc)) {
                    // Type 58 reads an optional long from the JSON description and posts its event
                    // synchronously.
                    jsonObj = JsonUtils.fromJson(desc, JsonObject.class);
                    if (jsonObj.has(STRINGS[5])) {
                        descValue = jsonObj.getAsJsonPrimitive(STRINGS[5]).getAsLong();
                    }
                }
                GroupApprovedNotificationEvent event = new GroupApprovedNotificationEvent(false, descValue, evt.getFromGid(), evt.getFromUid(), evt.getToUidList());

                EventBus.getDefault().post(event);
                break;
            default:
                ImLogger.warn(TAG, STRINGS[0] + evt.getEventType());
                break;
        }
        // Runs right after dispatch, so types 56 and 57 are recorded before their callbacks fire.
        // Unknown types are recorded too.
        EventRecordStore.getInstance().markEventProcessed(0L, evt.getEventId(), evt.getCTime());
    }
}
