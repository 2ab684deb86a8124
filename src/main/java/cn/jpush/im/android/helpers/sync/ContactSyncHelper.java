/*
 * Gathers contact-related sync events into pending change sets, asks the server for the affected
 * users and groups, and then writes the changes to the local cache. onEvents runs first. In
 * full-sync mode it only records an action code taken from the sync key. Otherwise it orders
 * events by creation time, skips events sent by the current user, and uses applyChange to move
 * each event's target uids into paired add/remove sets or into contactInfos. syncEvents then
 * either starts a list-refresh task chosen by action, or sends the info requests and calls
 * persistChanges once they all succeed. The sets and action are instance state shared by all three
 * steps, so they must run in that order.
 */
package cn.jpush.im.android.helpers.sync;

import android.content.ContentValues;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.ClockUtil;
import cn.jpush.im.android.callbacks.FeatureSwitch;
import cn.jpush.im.android.callbacks.ImLogger;
import cn.jpush.im.android.callbacks.JsonUtils;
import cn.jpush.im.android.callbacks.UserEventNotifier;
import cn.jpush.im.android.conversation.ContactDao;
import cn.jpush.im.android.conversation.EventRecordStore;
import cn.jpush.im.android.conversation.UserCacheManager;
import cn.jpush.im.android.protocol.im.Messages;
import cn.jpush.im.android.tasks.GetBlackListTask;
import cn.jpush.im.android.tasks.GetBlockedGroupsTask;
import cn.jpush.im.android.tasks.GetFriendListTask;
import cn.jpush.im.android.tasks.GetGroupInfoListTask;
import cn.jpush.im.android.tasks.GetGroupInfoListTaskMng;
import cn.jpush.im.android.tasks.GetNoDisturbListTask;
import cn.jpush.im.android.tasks.JsonModels;
import cn.jpush.im.api.BasicCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 处理联系人相关的sync协议.
 */
public class ContactSyncHelper extends BaseSyncHelper {
    private static final String TAG = ContactSyncHelper.class.getSimpleName();
    private static final String[] STRINGS;
    /**
     * The pairs friendUids/unfriendUids and blacklistUids/unblacklistUids start empty. applyChange
     * moves a uid into one set of a pair and out of the other, so the two sets of a pair never
     * overlap, and the last event for a uid decides which set holds it.
     */
    private final Set<Long> friendUids = new LinkedHashSet<Long>();
    private final Set<Long> unfriendUids = new LinkedHashSet<Long>();
    /**
     * Memo data keyed by target uid. Sub-action 7 parses it from the event description and
     * sub-action 6 removes it. For action 100 it is passed to updateNotes in persistChanges.
     */
    private final Map<Long, JsonModels.ContactInfoEntity> contactInfos
            = new HashMap<Long, JsonModels.ContactInfoEntity>();
    private final Set<Long> blacklistUids = new LinkedHashSet<Long>();
    private final Set<Long> unblacklistUids = new LinkedHashSet<Long>();
    /**
     * In incremental sync this holds the type of the last applied event, so the newest event in
     * creation-time order wins. In full sync it is parsed from the sync key. It selects the
     * refresh task in syncEvents and the cache writes in persistChanges.
     */
    private int action;

    // Decodes the obfuscated string table.
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""};
        // Runs once at class load and interns each rebuilt entry. Log texts and the column keys in
        // persistChanges are read from STRINGS by index.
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
                            key = 105;
                            break;
                        case 1:
                            key = 35;
                            break;
                        case 2:
                            key = 6;
                            break;
                        case 3:
                            key = 98;
                            break;
                        default:
                            key = 18;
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
     * Returns false only for 103. Sub-actions 1 and 2 use it so that, under action 103, their uids
     * go to the blacklist pair instead of the friend pair.
     */
    private static boolean isNotBlockedGroupsAction(int action) {
        return 103 != action;
    }

    /**
     * The two flags pick one of four moves. Example: (true, false) with toUids [7] adds 7 to
     * friendUids and removes it from unfriendUids. (false, true) adds 7 to unblacklistUids and
     * removes it from blacklistUids.
     */
    private void applyChange(boolean isUnfriendAction, boolean isUnBlackAction,
                             List<Long> toUids) {
        if (isUnfriendAction && isUnBlackAction) {
            friendUids.removeAll(toUids);
            unfriendUids.addAll(toUids);
        } else if (isUnfriendAction) {
            friendUids.addAll(toUids);
            unfriendUids.removeAll(toUids);
        } else if (isUnBlackAction) {
            blacklistUids.removeAll(toUids);
            unblacklistUids.addAll(toUids);
        } else {
            blacklistUids.addAll(toUids);
            unblacklistUids.removeAll(toUids);
        }
    }

    @Override
    protected final void onEvents(String syncKey, List<Messages.SyncEvent> events, int posType) {
        // In full sync, events are not applied one by one. Only action is set, and the method
        // returns before the summary log.
        if (fullSync) {
            ImLogger.info(TAG, STRINGS[0]);
            if (syncKey != null) {
                try {
                    // If the parsed part of the key is not a number, the error is logged and
                    // action keeps its previous value.
                    action = Integer.parseInt(syncKey.split("")[1]);
                } catch (NumberFormatException e) {
                    ImLogger.error(TAG, STRINGS[7]);
                }
            }
            return;
        }
        // 保证顺序
        Map<Long, Messages.SyncEvent> syncEventMap
                = new TreeMap<Long, Messages.SyncEvent>();
        // Keying by creation time sorts events in ascending order. Two events with the same cTime
        // collapse to the one that comes later in the list.
        for (Messages.SyncEvent evt : events) {
            syncEventMap.put(evt.getCTime(), evt);
        }
        for (Messages.SyncEvent evt : syncEventMap.values()) {
            // Events sent by the current user are only traced. They change no sets and do not
            // update action.
            if (JCoreInterface.getUid() == evt.getFromUid()) {
                ImLogger.trace(TAG, STRINGS[2]);
            } else {
                ImLogger.info(TAG, STRINGS[8] +
                        evt.getEventId() + STRINGS[14] + evt.getCTime() + STRINGS[10]
                        + evt.getEventType() + STRINGS[11] + evt.getExtra() + STRINGS[1]
                        + evt.getDescription().toStringUtf8() + STRINGS[13] + evt.getToUidList());
                boolean isUnfriendAction;
                boolean isUnBlackAction;
                final List<Long> toUids = evt.getToUidList();
                JsonModels.ContactInfoEntity entity;
                long toUid;
                action = evt.getEventType();
                int subAction = evt.getExtra();
                // The event's extra field selects the change. Example: extra 2 under event type
                // 100 adds the targets to friendUids. Under type 103 it adds them to blacklistUids
                // instead.
                switch (subAction) {
                    case 5:
                    case 31:
                        isUnfriendAction = true;
                        isUnBlackAction = true;
                        applyChange(isUnfriendAction, isUnBlackAction, toUids);
                        break;
                    case 2:
                        isUnfriendAction = isNotBlockedGroupsAction(action);
                        isUnBlackAction = false;
                        applyChange(isUnfriendAction, isUnBlackAction, toUids);
                        break;
                    case 1:
                        isUnfriendAction = isNotBlockedGroupsAction(action);
                        isUnBlackAction = true;
                        applyChange(isUnfriendAction, isUnBlackAction, toUids);
                        break;
                    case 6:
                        isUnfriendAction = true;
                        isUnBlackAction = false;
                        applyChange(isUnfriendAction, isUnBlackAction, toUids);
                        // Sub-action 6 also drops any memo data gathered earlier for these uids.
                        for (long uid : toUids) {
                            contactInfos.remove(uid);
                        }
                        break;
                    case 7:
                        isUnfriendAction = true;
                        isUnBlackAction = true;
                        applyChange(isUnfriendAction, isUnBlackAction, toUids);
                        // The memo update applies only to the first target uid, so the event needs
                        // at least one target.
                        toUid = toUids.get(0);
                        entity = JsonUtils.fromJson(evt.getDescription()
                                .toStringUtf8(), JsonModels.ContactInfoEntity.class);
                        JsonModels.ContactInfoEntity currentEntity = contactInfos.get(toUid);
                        // Only non-null memo fields overwrite an existing entry, so a field
                        // missing from this event keeps its earlier value. An uid with no entry
                        // yet stores the parsed entity as it is.
                        if (currentEntity != null) {
                            if (entity.memo_name != null) {
                                currentEntity.memo_name = entity.memo_name;
                            }
                            if (entity.memo_others != null) {
                                currentEntity.memo_others = entity.memo_others;
                            }
                        } else {
                            contactInfos.put(toUid, entity);
                        }
                        break;
                    case 35:
                        // No-disturb changes take effect at once through ClockUtil instead of
                        // waiting for persistChanges.
                        ClockUtil.setNoDisturbGlobal(1);
                        break;
                    case 36:
                        ClockUtil.setNoDisturbGlobal(0);
                        break;
                    case 32:
                        isUnfriendAction = true;
                        isUnBlackAction = false;
                        applyChange(isUnfriendAction, isUnBlackAction, toUids);
                        break;
                    case 33:
                        isUnfriendAction = false;
                        isUnBlackAction = true;
                        applyChange(isUnfriendAction, isUnBlackAction, toUids);
                        break;
                    case 34:
                        isUnfriendAction = false;
                        isUnBlackAction = false;
                        applyChange(isUnfriendAction, isUnBlackAction, toUids);
                        break;
                    default:
                        break;
                }
            }
        }
        ImLogger.info(TAG, STRINGS[4] + posType
                + STRINGS[15] + action
                + STRINGS[12] + unfriendUids + STRINGS[5] + friendUids
                + STRINGS[9] + unblacklistUids + STRINGS[6] + blacklistUids + STRINGS[3]);
    }

    @Override
    protected final void syncEvents(List<Messages.SyncEvent> events,
                                    final BasicCallback callback) {
        // Full sync starts the refresh task for action and reports success at once, without
        // waiting for the task. Action codes outside 100–103 start no task.
        if (fullSync) {
            ImLogger.info(TAG, STRINGS[18] + action);
            switch (action) {
                case 100:
                    new GetFriendListTask(null, false).execute();
                    break;
                case 101:
                    new GetBlackListTask(null, false).execute();
                    break;
                case 102:
                    new GetNoDisturbListTask(false).execute();
                    break;
                case 103:
                    new GetBlockedGroupsTask(null, false).execute();
                    break;
                default:
                    break;
            }
            FeatureSwitch.invokeCallback(callback, 0, STRINGS[19]);
        } else {
            // Each request list merges both sets of a pair. The per-set split is kept in the
            // fields for persistChanges.
            final List<Long> unfriends = new ArrayList<Long>(unfriendUids);
            unfriends.addAll(friendUids);
            final List<Long> unblacklist = new ArrayList<Long>(unblacklistUids);
            unblacklist.addAll(blacklistUids);
            // With nothing to fetch, success is reported at once. This return also skips
            // markEventsProcessed below.
            if (unfriends.isEmpty() && unblacklist.isEmpty()) {
                FeatureSwitch.invokeCallback(callback, 0, STRINGS[19]);
                return;
            }
            // 两个请求都成功后才保存并回调一次; 失败只回调一次
            final AtomicInteger pending = new AtomicInteger(unfriends.isEmpty() || unblacklist.isEmpty() ? 1 : 2);
            if (!unfriends.isEmpty()) {
                UserEventNotifier.requestUserInfo(unfriends, new UserEventNotifier.UserInfoCallback() {
                    @Override
                    public void gotResult(int responseCode, String responseMessage,
                                          List<String> infoList) {
                        // On failure, getAndSet(0) returns a positive value only the first time,
                        // so the error is reported once. Any later result sees 0 or goes negative
                        // and is ignored, and nothing is persisted.
                        if (responseCode != 0 ? pending.getAndSet(0) > 0 : pending.decrementAndGet() == 0) {
                            if (responseCode == 0) {
                                persistChanges(ContactSyncHelper.this);
                            }
                            FeatureSwitch.invokeCallback(callback, responseCode, responseMessage);
                        }
                    }
                });
            }
            if (!unblacklist.isEmpty()) {
                // The ids in unblacklist are sent as group ids with no info attached. The
                // LinkedHashMap keeps their order.
                Map<Long, GetGroupInfoListTaskMng.GroupEntity> map
                        = new LinkedHashMap<Long, GetGroupInfoListTaskMng.GroupEntity>();
                for (Long gid : unblacklist) {
                    GetGroupInfoListTaskMng.GroupEntity sEntity
                            = new GetGroupInfoListTaskMng.GroupEntity(gid, null);
                    map.put(gid, sEntity);
                }

                new GetGroupInfoListTask(ClockUtil.getMyUid(), map,
                        new GetGroupInfoListTask.GetGroupInfoInBatchCallback() {

                            @Override
                            public void gotResult(int responseCode, String responseMessage,
                                                  Map<Long, GetGroupInfoListTaskMng.GroupEntity> ret) {
                                if (responseCode != 0 ? pending.getAndSet(0) > 0 : pending.decrementAndGet() == 0) {
                                    if (responseCode == 0) {
                                        persistChanges(ContactSyncHelper.this);
                                    }
                                    FeatureSwitch.invokeCallback(callback, responseCode, responseMessage);
                                }
                            }
                        }, false).execute();
            }
        }
        // Events are marked processed as soon as the requests are started, not after their
        // callbacks.
        EventRecordStore.getInstance().markEventsProcessed(0L, events);
    }

    /**
     * Writes the accumulated sets to the cache according to helper.action. Codes outside 100–103
     * write nothing.
     */
    static void persistChanges(ContactSyncHelper helper) {
        ContentValues cv = new ContentValues();
        switch (helper.action) {
            case 100:
                UserCacheManager.getInstance().updateNotes(helper.contactInfos);
                UserCacheManager.getInstance().clearNotes(helper.friendUids);
                break;
            case 101:
                UserCacheManager.getInstance().updateSyncFlags(helper.unfriendUids, true);
                UserCacheManager.getInstance().updateSyncFlags(helper.friendUids, false);
                break;
            case 102:
                UserCacheManager.getInstance().updateBlockFlags(helper.unfriendUids, true);
                UserCacheManager.getInstance().updateBlockFlags(helper.friendUids, false);
                cv.put(STRINGS[16], 1);
                ContactDao.updateByIds(helper.unblacklistUids, cv);
                // ContentValues is reused, so this put replaces the value under the same key. The
                // second update therefore writes 0.
                cv.put(STRINGS[16], 0);
                ContactDao.updateByIds(helper.blacklistUids, cv);
                break;
            case 103:
                cv.put(STRINGS[17], 1);
                ContactDao.updateByIds(helper.unblacklistUids, cv);
                cv.put(STRINGS[17], 0);
                ContactDao.updateByIds(helper.blacklistUids, cv);
                break;
            default:
                break;
        }
    }

    /**
     * True for 100 to 103 inclusive, the same codes syncEvents and persistChanges handle.
     */
    static boolean isContactAction(int action) {
        return action >= 100 && action <= 103;
    }
}
