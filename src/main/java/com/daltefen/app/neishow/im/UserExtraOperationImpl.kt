/*
 * Marks the IM session as logged in on the application singleton when login reports status 0.
 * Avatar and group callbacks return early on null input, and avatar clicks also return early on
 * the current user's ymCode.
 */
package com.daltefen.app.neishow.im

import com.daltefen.app.base.bean.UserInfo
import com.daltefen.app.im.extra.UserInfoExtra
import com.daltefen.app.neishow.app.ShowApplication

class UserExtraOperationImpl : UserInfoExtra.UserExtraOperation {

    override fun onAvatarClick(userId: String?) {
        if(userId == null){
            return;
        }
        // The !! throws if the application instance is null. A null userInfo makes the right side
        // null, so any non-null userId fails the match.
        if(userId == ShowApplication.getInstance()!!.userInfo?.ymCode){
            return;
        }
    }

    override fun onLoginCallback(status: Int, desc: String?) {
        // Only status 0 sets the flag. Other statuses leave it unchanged rather than setting it
        // false.
        if(status == 0) {
            ShowApplication.getInstance()?.setImHasLogin(true);
        }
    }

    override fun viewGroupInfo(groupId: Long?) {
        if (groupId == null)
            return
    }
}
