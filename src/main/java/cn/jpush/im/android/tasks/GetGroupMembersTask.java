package cn.jpush.im.android.tasks;

import cn.jpush.im.android.conversation.GroupInfoImpl;
import cn.jpush.im.android.conversation.GroupCache;
import cn.jpush.im.android.callbacks.JsonUtils;
import imserver.ImServer;

/**
 * Gets the members of a group into the group kept in the cache (the whole group when none is kept yet).
 */
public class GetGroupMembersTask extends ServerTask {
    private final long groupId;

    public GetGroupMembersTask(long groupId, boolean refresh, boolean isSync) {
        this.groupId = groupId;
        this.isSync = isSync;
    }

    @Override
    public void run() {
        GroupInfoImpl cached = GroupCache.getInstance().getGroup(groupId);
        if (cached == null) {
            GetGroupInfoTask.fetch(groupId);
            return;
        }
        GroupInfoImpl group = JsonUtils.fromJson(ImServer.get(ImServer.GROUPS, groupId), GroupInfoImpl.class);
        if (group != null) {
            cached.getMembers().clear();
            cached.getMembers().addAll(group.getMembers());
        }
    }
}
