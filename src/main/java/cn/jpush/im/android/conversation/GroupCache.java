package cn.jpush.im.android.conversation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The groups fetched from the server.
 */
public final class GroupCache {
    private static final GroupCache instance = new GroupCache();
    private final Map<Long, GroupInfoImpl> groups = new ConcurrentHashMap<Long, GroupInfoImpl>();

    public static GroupCache getInstance() {
        return instance;
    }

    public GroupInfoImpl getGroup(long groupId) {
        return groups.get(groupId);
    }

    public void put(long groupId, GroupInfoImpl group) {
        groups.put(groupId, group);
    }
}
