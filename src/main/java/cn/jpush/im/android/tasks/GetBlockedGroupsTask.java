package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.callbacks.JsonUtils;
import cn.jpush.im.android.conversation.GroupInfo2;
import cn.jpush.im.android.conversation.GroupCache;
import imserver.ImServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets the groups whose messages the user logged in blocks (their record has "blocked": true) into the group cache.
 */
public class GetBlockedGroupsTask extends ServerTask {
    private final RequestCallback<List<GroupInfo2>> callback;

    public GetBlockedGroupsTask(RequestCallback<List<GroupInfo2>> callback, boolean isSync) {
        this.callback = callback;
        this.isSync = isSync;
    }

    @Override
    public void run() {
        List<GroupInfo2> groups = cacheGroups("blocked", "true");
        if (callback != null) {
            callback.gotResult(0, "", groups);
        }
    }

    /** @return the groups whose record has the value in the field, now in the cache */
    static List<GroupInfo2> cacheGroups(String field, String value) {
        List<GroupInfo2> groups = new ArrayList<GroupInfo2>();
        for (String json : ImServer.find(ImServer.GROUPS, field, value)) {
            GroupInfo2 group = JsonUtils.fromJson(json, GroupInfo2.class);
            GroupCache.getInstance().put(group.getGroupID(), group);
            groups.add(group);
        }
        return groups;
    }
}
