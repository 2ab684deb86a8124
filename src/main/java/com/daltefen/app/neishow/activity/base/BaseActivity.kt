/*
 * Gives each screen shared setup and helpers. References to the screen, the application, a Gson
 * and the default EventBus are set before the subclass hooks run. The helpers show toasts, hide
 * the keyboard, read trimmed text and write debug logs.
 */
package com.daltefen.app.neishow.activity.base

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.daltefen.app.base.constants.MessageEvent
import com.daltefen.app.base.utils.ToastUtil
import com.daltefen.app.neishow.app.ShowApplication
import com.google.gson.Gson
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Base of the app's screens: setContentView(setContentViewId()), then setUpView(), then init().
 * The screen is registered on EventBus from onCreate to onDestroy.
 */
abstract class BaseActivity : AppCompatActivity() {
    /**
     * The runtime class name, so logs name the concrete screen.
     */
    protected val TAG: String = javaClass.simpleName
    @JvmField
    var mContext: Activity? = null
    /**
     * Read when the activity is constructed: ShowApplication.instance must already be set, or
     * creating any screen throws.
     */
    @JvmField
    val mApplication: ShowApplication = ShowApplication.instance!!
    var mGson: Gson? = null
    var mEventBus: EventBus? = null

    fun getMContext() = mContext

    fun getMApplication() = mApplication

    abstract fun setContentViewId(): Int

    abstract fun setUpView()

    abstract fun init()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this
        mGson = Gson()
        mEventBus = EventBus.getDefault()
        supportActionBar?.hide()
        setContentView(setContentViewId())
        setUpView()
        init()
        // Registration comes after init(), so events posted during setup are not received.
        // EventBus needs at least one @Subscribe method, and onEvent provides it.
        mEventBus!!.register(this)
    }

    override fun onDestroy() {
        // Unregisters before super, pairing with the register at the end of onCreate.
        mEventBus!!.unregister(this)
        super.onDestroy()
    }

    /**
     * Subclasses override this to handle MessageEvent posts. It runs on the posting thread, since
     * no threadMode is given.
     */
    @Subscribe
    open fun onEvent(event: MessageEvent) {
    }

    /** May be called from any thread: the toast is shown on the UI thread. */
    fun showToast(msg: String) {
        runOnUiThread { ToastUtil.show(mApplication, msg) }
    }

    fun hideKeyboard() {
        // Falls back to the window's root view, so hiding also works when no view has focus.
        val token = (currentFocus ?: window.decorView).windowToken
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(token, 0)
    }

    /**
     * Leading and trailing whitespace is removed.
     */
    fun getTextViewString(et: EditText): String = et.text.toString().trim()

    fun printDebugLog(msg: String) {
        Log.d(TAG, msg)
    }
}
