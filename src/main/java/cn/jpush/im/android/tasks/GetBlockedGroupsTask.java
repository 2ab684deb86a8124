package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.callbacks.JsonUtils;
import cn.jpush.im.android.conversation.GroupInfoImpl;
import cn.jpush.im.android.conversation.GroupCache;
import imserver.ImServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets the groups whose messages the user logged in blocks (their record has "blocked": true) into the group cache.
 */
public class GetBlockedGroupsTask extends ServerTask {
    private final RequestCallback<List<GroupInfoImpl>> callback;

    public GetBlockedGroupsTask(RequestCallback<List<GroupInfoImpl>> callback, boolean isSync) {
        this.callback = callback;
        this.isSync = isSync;
    }

    @Override
    public void run() {
        List<GroupInfoImpl> groups = cacheGroups("blocked", "true");
        if (callback != null) {
            callback.gotResult(0, "", groups);
        }
    }

    /** @return the groups whose record has the value in the field, now in the cache */
    static List<GroupInfoImpl> cacheGroups(String field, String value) {
        List<GroupInfoImpl> groups = new ArrayList<GroupInfoImpl>();
        for (String json : ImServer.find(ImServer.GROUPS, field, value)) {
            GroupInfoImpl group = JsonUtils.fromJson(json, GroupInfoImpl.class);
            GroupCache.getInstance().put(group.getGroupID(), group);
            groups.add(group);
        }
        return groups;
    }
}
