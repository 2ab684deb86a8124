package com.daltefen.app.neishow.app

import android.app.Application
import android.content.Context
import com.daltefen.app.base.bean.UserInfo
import com.daltefen.app.base.http.callback.JsonCallback
import com.daltefen.app.im.extra.UserInfoExtra
import com.daltefen.app.neishow.http.SendRequest
import com.daltefen.app.neishow.im.UserExtraOperationImpl
import com.daltefen.app.neishow.service.MsgIntentService
import com.daltefen.app.neishow.service.MsgPushService
import com.google.gson.Gson
import com.igexin.sdk.PushManager
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration

/**
 * Holds the login state (kept in SharedPreferences, so it survives a restart) and the IM state,
 * and starts the image loader, the IM module and the push SDK.
 */
class ShowApplication : Application() {

    @JvmField
    var token: String = ""

    /** Setting it stores the login (token and user) at once; field edits are stored on onTrimMemory. */
    var userInfo: UserInfo? = null
        set(value) {
            field = value
            saveLogin()
        }

    @JvmField
    var imHasLogin = false

    fun getToken() = token

    fun getImHasLogin() = imHasLogin

    fun setImHasLogin(hasLogin: Boolean) {
        imHasLogin = hasLogin
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this))
        UserInfoExtra.getInstance().setUserExtraOperation(UserExtraOperationImpl())
        PushManager.getInstance().initialize(this, MsgPushService::class.java)
        PushManager.getInstance().registerPushIntentService(this, MsgIntentService::class.java)
        val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        token = prefs.getString("token", "")!!
        val json = prefs.getString("userInfo", null)
        if (json != null) userInfo = Gson().fromJson(json, UserInfo::class.java)
        if (hasLogin()) imLogin()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        saveLogin()
    }

    fun hasLogin() = token != "" && userInfo != null

    private fun saveLogin() {
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("token", token)
            .putString("userInfo", userInfo?.let { Gson().toJson(it) })
            .apply()
    }

    /** Logout: forgets the login here and in IM. */
    fun clearLogin() {
        token = ""
        userInfo = null
        imHasLogin = false
        UserInfoExtra.getInstance().logout()
    }

    /** Logs the current user in to IM; UserExtraOperationImpl sets imHasLogin when that succeeds. */
    fun imLogin() {
        val user = userInfo ?: return
        UserInfoExtra.getInstance().login(this, user.ymCode, token)
    }

    /** 更新推送token: sends this install's push client id for the logged-in user. */
    fun updatePushToken() {
        if (!hasLogin()) return
        SendRequest.updateAppToken(this, token, PushManager.getInstance().getClientid(this), object : JsonCallback() {})
    }

    companion object {
        private const val PREFS = "show_login"

        @JvmField
        var instance: ShowApplication? = null

        @JvmStatic
        fun getInstance() = instance
    }
}
