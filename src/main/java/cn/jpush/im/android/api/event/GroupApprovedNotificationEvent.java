/*
 * Immutable record of a group approval result: whether it was agreed, the approval event id, the
 * group, the operator and the approved user ids, all fixed by the constructor.
 */
package cn.jpush.im.android.api.event;

import java.util.List;

/**
 * Posted on the event bus when users were let into a group.
 */
public class GroupApprovedNotificationEvent {
    private final boolean isAgreed;
    private final long approvalEventId;
    private final long gid;
    private final long operatorUid;
    /**
     * The list reference is stored as passed; only the reference is final, not the list's
     * contents.
     */
    private final List<Long> approvedUids;

    public GroupApprovedNotificationEvent(boolean isAgreed, long approvalEventId, long gid, long operatorUid, List<Long> approvedUids) {
        this.isAgreed = isAgreed;
        this.approvalEventId = approvalEventId;
        this.gid = gid;
        this.operatorUid = operatorUid;
        this.approvedUids = approvedUids;
    }
}
