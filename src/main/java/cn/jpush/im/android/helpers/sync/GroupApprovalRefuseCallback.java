package cn.jpush.im.android.helpers.sync;

import cn.jpush.im.android.api.event.GroupApprovalRefuseEvent;

/**
 * Posts the refusal event once the user who refused is known.
 */
class GroupApprovalRefuseCallback extends GroupApprovalCallback {

    GroupApprovalRefuseCallback(GroupApprovalSyncHelper helper, GroupApprovalRefuseEvent.Builder builder) {
        super(helper, builder);
    }
}
