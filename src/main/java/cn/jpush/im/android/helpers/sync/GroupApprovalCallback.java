/*
 * Turns the result of a user-info lookup into an approval event posted on the default EventBus.
 */
package cn.jpush.im.android.helpers.sync;

import org.greenrobot.eventbus.EventBus;

import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.event.GroupApprovalEvent;
import cn.jpush.im.android.api.model.UserInfo;

import java.util.List;

/**
 * Posts the approval event once the user who asked to join is known.
 */
class GroupApprovalCallback extends GetUserInfoListCallback {
    private final GroupApprovalEvent.Builder builder;

    GroupApprovalCallback(GroupApprovalSyncHelper helper, GroupApprovalEvent.Builder builder) {
        super(false);
        this.builder = builder;
    }

    @Override
    public void gotResult(int responseCode, String responseMessage, List<UserInfo> userInfoList) {
        // Posts whatever the response code is. An empty list builds the event with a null user;
        // otherwise the first user in the list is used.
        EventBus.getDefault().post(builder.build(userInfoList.isEmpty() ? null : userInfoList.get(0)));
    }
}
