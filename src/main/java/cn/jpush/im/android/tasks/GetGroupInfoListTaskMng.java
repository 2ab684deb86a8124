package cn.jpush.im.android.tasks;

import cn.jpush.im.android.conversation.GroupInfoImpl;

public final class GetGroupInfoListTaskMng {

    /** A group asked for in a batch, with its info once fetched. */
    public static class GroupEntity {
        final long groupId;
        GroupInfoImpl info;

        public GroupEntity(long groupId, GroupInfoImpl info) {
            this.groupId = groupId;
            this.info = info;
        }
    }
}
