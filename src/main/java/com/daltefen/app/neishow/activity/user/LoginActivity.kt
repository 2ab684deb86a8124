/*
 * A dialog-styled sign-in screen where onClick routes on the clicked view's id: it closes the
 * screen, shows a placeholder toast, opens registration, or validates the mobile and password
 * fields and then calls userLogin. On success, the response JSON is parsed into UserInfo and
 * stored on mApplication as token and userInfo. A MessageEvent with code 0 is then posted, the
 * application-level session calls run and the screen finishes. On failure, the login button is
 * re-enabled and the server message is shown.
 */
package com.daltefen.app.neishow.activity.user

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText

import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.bean.UserInfo
import com.daltefen.app.base.constants.MessageEvent
import com.daltefen.app.base.http.callback.JsonCallback
import com.daltefen.app.base.utils.LogUtil
import com.daltefen.app.base.utils.RegularUtil
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.DialogStyleActivity
import com.daltefen.app.neishow.http.SendRequest

import org.greenrobot.eventbus.EventBus

class LoginActivity : DialogStyleActivity() {
    /**
     * Filled by onClick just before validation and read by userLogin as the request credentials,
     * so userLogin must only run after they are set.
     */
    private var mMobile = ""
    private var mPassword = ""


    override fun setContentViewId(): Int {
        return R.layout.activity_login
    }

    override fun init() {

    }

    override fun setUpView() {

    }

    fun onClick(view: View) {
        when (view.id) {
            R.id.iv_close_btn -> finish()
            R.id.tv_login_wx -> showToast("新功能开发中，敬请期待...")
            R.id.btn_login -> {
                LogUtil.d("手机号or悦美号登录")
                mMobile = getTextViewString(findViewById<EditText>(R.id.et_login_mobile))
                mPassword = getTextViewString(findViewById<EditText>(R.id.et_login_password))

                // An empty or badly formatted mobile stops here, so the password check below runs
                // only once the mobile passes and each tap shows at most one error toast.
                if (TextUtils.isEmpty(mMobile) || !RegularUtil.isMobile(mMobile)) {
                    showToast(getString(R.string.input_mobile_error))
                    return
                }
                if (TextUtils.isEmpty(mPassword) || !RegularUtil.isPassword(mPassword)) {
                    showToast(getString(R.string.input_password_error))
                    return
                }
                userLogin()
            }
            R.id.tv_register_now -> {//去注册
                // Registration replaces this screen rather than stacking on top of it.
                RegisterActivity.start(mContext!!)
                finish()
            }
        }
    }

    private fun userLogin() {
        hideKeyboard()
        // Disabled while the request is in flight to block repeat submissions; only the failure
        // path turns it back on, because success finishes the screen.
        findViewById<Button>(R.id.btn_login).isEnabled = false
        SendRequest.userLogin(mContext!!, mMobile, mPassword, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                super.onJsonSuccess(data)
                // mGson is force-unwrapped, so a null parser would throw here inside the success
                // callback.
                var userInfo = mGson!!.fromJson(data, UserInfo::class.java)
                mApplication.token = userInfo.token
                mApplication.userInfo = userInfo
                // Posted after token and userInfo are stored so subscribers that read mApplication
                // see the new session.
                EventBus.getDefault().post(MessageEvent(0))

                mApplication.imLogin()//im登陆
                mApplication.updatePushToken()//更新信鸽token
                finish()
            }

            override fun onJsonFail(jsonBean: JSonResultBean) {
                super.onJsonFail(jsonBean)
                findViewById<Button>(R.id.btn_login).isEnabled = true
                LogUtil.d( "登录失败：" + jsonBean.message)
                showToast(jsonBean.message)
            }
        })
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, LoginActivity::class.java)
            context.startActivity(intent)
        }
    }
}
