/*
 * Fetches every group of a batch one by one into its entity, then reports the whole map in one
 * callback.
 */
package cn.jpush.im.android.tasks;

import java.util.Map;

/**
 * Gets the groups of a batch into their entities (and the group cache).
 */
public class GetGroupInfoListTask extends ServerTask {
    private final Map<Long, GetGroupInfoListTaskMng.GroupEntity> groups;
    private final GetGroupInfoInBatchCallback callback;

    public GetGroupInfoListTask(long uid, Map<Long, GetGroupInfoListTaskMng.GroupEntity> groups, GetGroupInfoInBatchCallback callback,
                                boolean isSync) {
        this.groups = groups;
        this.callback = callback;
        this.isSync = isSync;
    }

    @Override
    public void run() {
        int code = 0;
        for (GetGroupInfoListTaskMng.GroupEntity entity : groups.values()) {
            // fetch also stores each found group in the group cache. A missing group sets info to
            // null, replacing any info the entity held before.
            entity.info = GetGroupInfoTask.fetch(entity.groupId);
            if (entity.info == null) {
                // One missing group marks the whole batch. With three groups and one absent, the
                // code is 871322 and the message says so, but the two found entities still carry
                // their info.
                code = GetGroupInfoTask.GROUP_NOT_FOUND;
            }
        }
        callback.gotResult(code, code == 0 ? "" : "group not found", groups);
    }

    public abstract static class GetGroupInfoInBatchCallback {

        public abstract void gotResult(int responseCode, String responseMessage, Map<Long, GetGroupInfoListTaskMng.GroupEntity> groups);
    }
}
