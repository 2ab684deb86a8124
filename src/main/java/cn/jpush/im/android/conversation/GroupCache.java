package cn.jpush.im.android.conversation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The groups fetched from the server.
 */
public final class GroupCache {
    private static final GroupCache instance = new GroupCache();
    private final Map<Long, GroupInfo2> groups = new ConcurrentHashMap<Long, GroupInfo2>();

    public static GroupCache getInstance() {
        return instance;
    }

    public GroupInfo2 getGroupInfo(long groupId) {
        return groups.get(groupId);
    }

    public GroupInfo2 getGroup(long groupId) {
        return groups.get(groupId);
    }

    public void put(long groupId, GroupInfo2 group) {
        groups.put(groupId, group);
    }
}
