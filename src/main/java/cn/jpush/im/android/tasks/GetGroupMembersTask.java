package cn.jpush.im.android.tasks;

import cn.jpush.im.android.conversation.GroupInfo2;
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
        GroupInfo2 cached = GroupCache.getInstance().getGroup(groupId);
        if (cached == null) {
            GetGroupInfoTask.fetch(groupId);
            return;
        }
        GroupInfo2 group = JsonUtils.fromJson(ImServer.get(ImServer.GROUPS, groupId), GroupInfo2.class);
        if (group != null) {
            cached.getMembers().clear();
            cached.getMembers().addAll(group.getMembers());
        }
    }
}
