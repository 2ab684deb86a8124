package cn.jpush.im.android.api.event;

/**
 * Posted on the event bus when a request to join a group was refused.
 */
public class GroupApprovalRefuseEvent extends GroupApprovalEvent {

    public static class Builder extends GroupApprovalEvent.Builder {

        public Builder() {
            super(new GroupApprovalRefuseEvent());
        }
    }
}
