/*
 * Shows the latest message summary for five message categories and opens that category's message
 * list when its row is tapped. setUpView binds the five summary texts and five row layouts, and
 * init then attaches click listeners and registers with the event bus, so init must run after
 * setUpView. getLastMsg fetches the summaries on every resume while logged in and again on event
 * 60. It writes the returned JSON fields into the texts on the UI thread. The event bus
 * registration is removed in onDestroyView.
 */
package com.daltefen.app.neishow.activity.chart

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.constants.MessageEvent
import com.daltefen.app.base.http.callback.JsonCallback
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.BaseFragment
import com.daltefen.app.neishow.app.ShowApplication
import com.daltefen.app.neishow.http.SendRequest
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

class MsgFragment : BaseFragment() {

    /**
     * The !! throws when the fragment is created if getInstance returns null.
     */
    private val showApplication: ShowApplication = ShowApplication.getInstance()!!

    private var systemMsgLayout: LinearLayout? = null
    private var showMsgLayout: LinearLayout? = null
    private var followMsgLayout: LinearLayout? = null
    private var circleMsgLayout: LinearLayout? = null
    private var dateMsgLayout: LinearLayout? = null

    internal var systemMsgText: TextView? = null
    internal var showMsgText: TextView? = null
    internal var followMsgText: TextView? = null
    internal var circleMsgText: TextView? = null
    internal var dateMsgText: TextView? = null

    override fun setContentViewId(): Int {
        return R.layout.fragment_msg
    }

    override fun setUpView() {
        circleMsgText = mRootView!!.findViewById<View>(R.id.tv_msg_circle) as TextView
        dateMsgText = mRootView!!.findViewById<View>(R.id.tv_msg_date) as TextView
        followMsgText = mRootView!!.findViewById<View>(R.id.tv_msg_follow) as TextView
        systemMsgText = mRootView!!.findViewById<View>(R.id.tv_msg_system) as TextView
        showMsgText = mRootView!!.findViewById<View>(R.id.tv_msg_show) as TextView

        circleMsgLayout = mRootView!!.findViewById<View>(R.id.ll_msg_circle) as LinearLayout
        dateMsgLayout = mRootView!!.findViewById<View>(R.id.ll_msg_date) as LinearLayout
        followMsgLayout = mRootView!!.findViewById<View>(R.id.ll_msg_follow) as LinearLayout
        systemMsgLayout = mRootView!!.findViewById<View>(R.id.ll_msg_system) as LinearLayout
        showMsgLayout = mRootView!!.findViewById<View>(R.id.ll_msg_show) as LinearLayout
    }

    override fun init() {
        // Each listener reads the row's text at click time, so whatever getLastMsg last wrote
        // decides whether the list opens. The number is passed on as msgType to MsgActivity.start.
        systemMsgLayout?.setOnClickListener { openMsgList(systemMsgText?.text?.toString(), 0) }
        showMsgLayout?.setOnClickListener { openMsgList(showMsgText?.text?.toString(), 100) }
        followMsgLayout?.setOnClickListener { openMsgList(followMsgText?.text?.toString(), 200) }
        circleMsgLayout?.setOnClickListener { openMsgList(circleMsgText?.text?.toString(), 300) }
        dateMsgLayout?.setOnClickListener { openMsgList(dateMsgText?.text?.toString(), 1000) }
        // Paired with the unregister in onDestroyView, so events reach this fragment only while
        // its view exists.
        mEventBus?.register(this)
    }

    override fun onResume() {
        super.onResume()
        // When logged out no request is made, and the texts keep what they last showed.
        if (showApplication.hasLogin()) {
            getLastMsg()
        }
    }

    private fun openMsgList(lastMsgText: String?, msgType: Int) {
        // Null only arises when the matching text view was never bound.
        if (lastMsgText == null) {
            return
        }
        // skip the placeholder text shown when there are no messages of this type
        if (lastMsgText.contains("暂无此类消息"))
            return

        MsgActivity.start(mContext!!, msgType)
    }

    override fun onDestroyView() {
        mEventBus?.unregister(this)
        super.onDestroyView()
    }

    @Subscribe
    override fun onEvent(event: MessageEvent) {
        when (event.what) {
            60 -> //刷新个人消息
                getLastMsg()
        }
    }

    private fun getLastMsg() {
        SendRequest.getUserLastMsg(mContext!!, showApplication.token, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                // getString throws JSONException when any of the five keys is missing. In that
                // case none of the texts are updated.
                val ob = JSONObject(data)
                val system = ob.getString("system")
                val show = ob.getString("show")
                val follow = ob.getString("follow")
                val circle = ob.getString("circle")
                val date = ob.getString("date")
                // The texts are changed on the UI thread through mContext. If mContext is null
                // when the response arrives, the update is dropped.
                mContext?.runOnUiThread {
                    circleMsgText?.text = circle
                    dateMsgText?.text = date
                    followMsgText?.text = follow
                    systemMsgText?.text = system
                    showMsgText?.text = show
                }
            }

            override fun onJsonFail(jsonBean: JSonResultBean) {
                // On failure the texts are left unchanged and only the server's message is shown.
                showToast(jsonBean.message)
            }
        })
    }
}
