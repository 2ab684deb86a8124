package com.daltefen.app.neishow.activity.base

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.daltefen.app.base.constants.MessageEvent
import com.daltefen.app.base.utils.ToastUtil
import org.greenrobot.eventbus.EventBus

/**
 * Base of the app's fragments: the layout setContentViewId() is inflated into mRootView, then
 * setUpView() and init() run. Subclasses register on EventBus themselves.
 */
abstract class BaseFragment : Fragment() {
    var mRootView: View? = null
    var mContext: Activity? = null
    var mEventBus: EventBus? = EventBus.getDefault()

    abstract fun setContentViewId(): Int

    abstract fun setUpView()

    abstract fun init()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootView = inflater.inflate(setContentViewId(), container, false)
        mContext = activity
        setUpView()
        init()
        return mRootView
    }

    open fun onEvent(event: MessageEvent) {
    }

    /** May be called from any thread: the toast is shown on the UI thread. */
    fun showToast(msg: String) {
        val activity = mContext ?: return
        activity.runOnUiThread { ToastUtil.show(activity.application, msg) }
    }
}
