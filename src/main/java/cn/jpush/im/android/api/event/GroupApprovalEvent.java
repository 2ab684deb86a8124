/*
 * Holds the fields of a join-approval event. The fields are package-private, so only code in this
 * package reads them directly. Builder sets the fields through chained setters, and build attaches
 * the sender's user info last and returns the event. GroupApprovalRefuseEvent reuses this builder
 * by handing it its own instance through the package-private constructor.
 */
package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.UserInfo;

import java.util.List;

/**
 * Posted on the event bus when a user asks to join a group that needs approval.
 */
public class GroupApprovalEvent {
    long cTime;
    String desc;
    long eventId;
    int eventType;
    int extra;
    long gid;
    long fromUid;
    /**
     * The list reference is stored as passed by the builder; it is not copied.
     */
    List<Long> toUidList;
    long fromGid;
    int returnCode;
    UserInfo fromUserInfo;

    /**
     * Each Builder wraps exactly one event and mutates it in place. Calling a setter or build
     * again after build changes the event that was already returned.
     */
    public static class Builder {
        private final GroupApprovalEvent event;

        public Builder() {
            this(new GroupApprovalEvent());
        }

        /**
         * Takes the instance to fill, so a subclass builder gets back its own event type from
         * build.
         */
        Builder(GroupApprovalEvent event) {
            this.event = event;
        }

        public Builder setcTime(long cTime) {
            event.cTime = cTime;
            return this;
        }

        public Builder setDesc(String desc) {
            event.desc = desc;
            return this;
        }

        public Builder setEventId(long eventId) {
            event.eventId = eventId;
            return this;
        }

        public Builder setEventType(int eventType) {
            event.eventType = eventType;
            return this;
        }

        public Builder setExtra(int extra) {
            event.extra = extra;
            return this;
        }

        public Builder setGid(long gid) {
            event.gid = gid;
            return this;
        }

        public Builder setFromUid(long fromUid) {
            event.fromUid = fromUid;
            return this;
        }

        public Builder setToUidList(List<Long> toUidList) {
            event.toUidList = toUidList;
            return this;
        }

        public Builder setFromGid(long fromGid) {
            event.fromGid = fromGid;
            return this;
        }

        public Builder setReturnCode(int returnCode) {
            event.returnCode = returnCode;
            return this;
        }

        /** @return the event, with the info of the user it comes from */
        public GroupApprovalEvent build(UserInfo fromUserInfo) {
            event.fromUserInfo = fromUserInfo;
            return event;
        }
    }
}
