package com.daltefen.app.im.extra

import android.content.Context
import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.http.OkHttpProxy
import com.daltefen.app.base.http.callback.JsonCallback
import com.daltefen.app.neishow.http.HttpUrl

/**
 * The app's IM module: logs the user in to the chat service and opens 1:1 chat windows.
 * The app learns of the login result and of taps in a chat through its UserExtraOperation.
 */
class UserInfoExtra private constructor() {

    interface UserExtraOperation {
        fun onAvatarClick(userId: String?)

        /** status 0: logged in; otherwise desc tells why not. */
        fun onLoginCallback(status: Int, desc: String?)

        fun viewGroupInfo(groupId: Long?)
    }

    var operation: UserExtraOperation? = null
        private set

    /** The IM id of the logged-in user, or null. */
    var userCode: String? = null
        private set

    fun setUserExtraOperation(op: UserExtraOperation) {
        operation = op
    }

    fun login(ctx: Context, userCode: String, token: String) {
        val map = hashMapOf("userCode" to userCode, "token" to token)
        OkHttpProxy.post(url("login"), ctx, map, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                this@UserInfoExtra.userCode = userCode
                operation?.onLoginCallback(0, "ok")
            }

            override fun onJsonFail(jsonBean: JSonResultBean) {
                operation?.onLoginCallback(1, jsonBean.message)
            }
        })
    }

    fun logout() {
        userCode = null
    }

    fun openUserChatWin(ctx: Context, userCode: String, userName: String) {
        ChatActivity.start(ctx, userCode, userName)
    }

    companion object {
        private val INSTANCE = UserInfoExtra()

        @JvmStatic
        fun getInstance() = INSTANCE

        /** The chat service lives under {host}/im/, on the app server's host. */
        fun url(path: String) = HttpUrl.HOST + "/im/" + path
    }
}
