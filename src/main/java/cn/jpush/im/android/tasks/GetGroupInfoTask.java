package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.callbacks.JsonUtils;
import cn.jpush.im.android.conversation.GroupInfoImpl;
import cn.jpush.im.android.conversation.GroupCache;
import imserver.ImServer;

/**
 * Gets a group and keeps it in the group cache.
 */
public class GetGroupInfoTask extends ServerTask {
    public static final int GROUP_NOT_FOUND = 871322;
    private final long groupId;
    private final RequestCallback<GroupInfoImpl> callback;

    public GetGroupInfoTask(long groupId, RequestCallback<GroupInfoImpl> callback, boolean refresh, boolean withMembers, boolean isSync) {
        this.groupId = groupId;
        this.callback = callback;
        this.isSync = isSync;
    }

    @Override
    public void run() {
        GroupInfoImpl group = fetch(groupId);
        if (callback != null) {
            callback.gotResult(group == null ? GROUP_NOT_FOUND : 0, group == null ? "group not found" : "", group);
        }
    }

    /** @return the group from the server, now also in the cache; null when the server has none */
    static GroupInfoImpl fetch(long groupId) {
        GroupInfoImpl group = JsonUtils.fromJson(ImServer.get(ImServer.GROUPS, groupId), GroupInfoImpl.class);
        if (group != null) {
            GroupCache.getInstance().put(groupId, group);
        }
        return group;
    }
}
