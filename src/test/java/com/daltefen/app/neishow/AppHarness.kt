package com.daltefen.app.neishow

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.bean.UserInfo
import com.daltefen.app.base.http.callback.JsonCallback
import com.daltefen.app.neishow.app.ShowApplication
import com.daltefen.app.neishow.http.SendRequest
import com.google.gson.Gson
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.ShowServer
import java.util.concurrent.atomic.AtomicInteger

/**
 * Test helpers: the server stand-in on a free loopback port (one per JVM, its data kept between tests),
 * waiting on the main looper, following started screens, and reading what the screen shows.
 */
object AppHarness {

    private val mobiles = AtomicInteger((System.nanoTime() % 1000000).toInt())

    /** Starts the server stand-in once and points the app at it. */
    fun startServer() {
        System.setProperty("neishow.host", "http://127.0.0.1:" + ShowServer.start(0))
    }

    /** Runs the main looper until [cond] holds (network replies arrive on other threads). */
    fun until(what: String, timeoutMs: Long = 10000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** Sends one request through SendRequest and returns the reply's data (or fails with its message). */
    fun call(send: (JsonCallback) -> Unit): String {
        var data: String? = null
        var fail: JSonResultBean? = null
        send(object : JsonCallback() {
            override fun onJsonSuccess(reply: String) {
                data = reply
            }

            override fun onJsonFail(jsonBean: JSonResultBean) {
                fail = jsonBean
            }
        })
        until("the server's reply") { data != null || fail != null }
        fail?.let { throw AssertionError("request failed: " + it.message) }
        return data!!
    }

    fun newMobile() = "139" + String.format("%08d", mobiles.incrementAndGet() % 100000000)

    /** Registers a new user on the server (nickname and [avatar] set) and returns it with its token. */
    fun newUser(nickName: String = "用户", avatar: String = ""): UserInfo {
        val ctx = RuntimeEnvironment.getApplication()
        val user = Gson().fromJson(call { SendRequest.userRegister(ctx, newMobile(), "secret1", it) }, UserInfo::class.java)
        call { SendRequest.userRegister1(ctx, user.token, nickName, avatar, "", it) }
        user.nickName = nickName
        user.avatar = avatar
        return user
    }

    /** Puts the app in the logged-in state for [user], as LoginActivity does. */
    fun loginAs(user: UserInfo): ShowApplication {
        val app = ShowApplication.instance!!
        app.token = user.token
        app.userInfo = user
        return app
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T {
        val controller = if (intent == null) Robolectric.buildActivity(cls) else Robolectric.buildActivity(cls, intent)
        return controller.setup().get()
    }

    /** Launches the screen that [from] started last, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> follow(from: Activity): T {
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("no screen was started")
        return launch(Class.forName(intent.component!!.className) as Class<T>, intent)
    }

    fun startedClass(from: Activity): String? = shadowOf(from).nextStartedActivity?.component?.className

    /** The texts of the toasts shown so far, oldest first. */
    fun toasts(): List<String> = shadowOf(RuntimeEnvironment.getApplication()).shownToasts.map {
        (it.view?.findViewById<TextView>(R.id.tv_title_toast)?.text ?: "").toString()
    }

    /** The texts of the visible TextViews under [view]. */
    fun texts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        if (view is TextView) return if (view.text.isNullOrEmpty()) emptyList() else listOf(view.text.toString())
        if (view !is ViewGroup) return emptyList()
        return (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    }
}
