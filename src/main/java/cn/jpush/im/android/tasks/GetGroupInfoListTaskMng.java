package cn.jpush.im.android.tasks;

import cn.jpush.im.android.conversation.GroupInfo2;

public final class GetGroupInfoListTaskMng {

    /** A group asked for in a batch, with its info once fetched. */
    public static class GroupEntity {
        final long groupId;
        GroupInfo2 info;

        public GroupEntity(long groupId, GroupInfo2 info) {
            this.groupId = groupId;
            this.info = info;
        }
    }
}
