/*
 * The logout button sends a logout request with the current token. Either reply, success or
 * failure, leads to logout(), which clears the login in ShowApplication and starts MainActivity in
 * a fresh task, so that no screen of the logged-in session stays behind.
 */
package com.daltefen.app.neishow.activity.user

import android.content.Context
import android.content.Intent
import android.view.View

import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.http.callback.JsonCallback
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.MainActivity
import com.daltefen.app.neishow.activity.base.BaseActivity
import com.daltefen.app.neishow.http.SendRequest

/**
 * Settings: log out and back.
 */
class UserSettingActivity : BaseActivity() {

    override fun setContentViewId(): Int {
        return R.layout.activity_user_setting
    }

    override fun setUpView() {
    }

    override fun init() {
    }

    fun onClick(view: View) {
        when (view.id) {
            R.id.iv_back -> finish()
            R.id.btn_logout -> {
                // Disabled so that repeated taps do not send several logout requests; it is never
                // enabled again, because either reply leaves this screen.
                view.isEnabled = false
                // mContext!! throws if the base class has not set mContext.
                SendRequest.userLogout(mContext!!, mApplication.token, object : JsonCallback() {
                    override fun onJsonSuccess(data: String) {
                        logout()
                    }

                    // The local login is cleared even when the server could not be told.
                    override fun onJsonFail(jsonBean: JSonResultBean) {
                        logout()
                    }
                })
            }
        }
    }

    private fun logout() {
        mApplication.clearLogin()
        // The main screen is built afresh, logged out.
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, UserSettingActivity::class.java))
        }
    }
}
