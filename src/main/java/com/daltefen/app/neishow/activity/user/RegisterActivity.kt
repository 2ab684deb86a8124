/*
 * Registers an account from a mobile number and password, then opens the next registration step.
 * onClick validates both inputs before any request; userRegister posts them and stores the
 * returned user as the logged-in account.
 */
package com.daltefen.app.neishow.activity.user

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View

import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.bean.UserInfo
import com.daltefen.app.base.http.callback.JsonCallback
import com.daltefen.app.base.utils.LogUtil
import com.daltefen.app.base.utils.RegularUtil
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.DialogStyleActivity
import com.daltefen.app.neishow.http.SendRequest
import kotlinx.android.synthetic.main.activity_register.*

/**
 * 注册页
 */
class RegisterActivity : DialogStyleActivity() {

    private var mMobile: String = ""
    private var mPassword: String = ""

    override fun init() {

    }

    override fun setUpView() {

    }

    override fun setContentViewId(): Int {
        return R.layout.activity_register
    }

    fun onClick(view: View) {
        when (view.id) {
            R.id.btn_register -> {
                mMobile = getTextViewString(et_register_mobile)
                mPassword = getTextViewString(et_register_password)
                // The mobile is checked before the password, so each tap shows at most one error
                // toast. An empty field fails before its pattern check.
                if (TextUtils.isEmpty(mMobile) || !RegularUtil.isMobile(mMobile)) {
                    showToast(getString(R.string.input_mobile_error))
                } else if (TextUtils.isEmpty(mPassword) || !RegularUtil.isPassword(mPassword)) {
                    showToast(getString(R.string.input_password_error))
                } else {
                    userRegister()
                }
            }
            R.id.iv_back_left -> {
                finish()
            }
        }
    }

    /**
     * 用户注册
     */
    private fun userRegister() {
        SendRequest.userRegister(mContext!!, mMobile, mPassword, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                // The token and UserInfo are stored on the application before imLogin and
                // updatePushToken run. Only after that does Register1Activity start and this page
                // close.
                val userInfo = mGson!!.fromJson(data, UserInfo::class.java)
                mApplication.token = userInfo.token
                mApplication.userInfo = userInfo
                mApplication.imLogin()
                mApplication.updatePushToken()
                Register1Activity.start(mContext!!)
                finish()
            }

            override fun onJsonFail(jsonBean: JSonResultBean) {

                // The page stays open on failure. The server message is logged at error level and
                // shown in a toast.
                LogUtil.e(TAG + ": " + jsonBean.message)
                showToast("注册失败，" + jsonBean.message + "。")
            }
        })
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, RegisterActivity::class.java))
        }
    }
}
