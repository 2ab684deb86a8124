/*
 * Builds a focusable popup, half the screen tall, that holds a RecyclerView of the show's comments
 * and an input box. showPopWindow displays it and then fetches the list through getShowPingList.
 * Posting sends the text through pingShow with the application's token; on success it clears the
 * box, fetches the list again and notifies the optional callback. On failure it toasts the
 * server's message.
 */
package com.daltefen.app.neishow.popWindow

import android.app.Activity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.TextView
import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.decoration.SpaceItemDecoration
import com.daltefen.app.base.http.callback.JsonCallback
import com.daltefen.app.base.utils.ToastUtil
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.adapter.PingItemAdapter
import com.daltefen.app.neishow.app.ShowApplication
import com.daltefen.app.neishow.bean.ShowPing
import com.daltefen.app.neishow.bean.YueShow
import com.daltefen.app.neishow.http.SendRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * A window at the bottom of the screen with the show's comments and a box to post one.
 * After a comment is posted the list is reloaded and the callback's onSuccess is called.
 */
class PingListPopWindow(private val activity: Activity, private val show: YueShow) : PopupWindow(activity) {

    interface PostPingCallback {
        fun onSuccess()
    }

    private var callback: PostPingCallback? = null
    private val pingAdapter = PingItemAdapter(1)
    private val rootView: View = LayoutInflater.from(activity).inflate(R.layout.pop_ping_list, null)

    init {
        contentView = rootView
        width = ViewGroup.LayoutParams.MATCH_PARENT
        // For example, a screen 1920 px tall gives a window 960 px tall.
        height = activity.resources.displayMetrics.heightPixels / 2
        // Focusable so that the comment box inside the popup can receive keyboard input.
        isFocusable = true
        isOutsideTouchable = true
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.rv_pop_ping_list)
        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerView.addItemDecoration(SpaceItemDecoration(2))
        recyclerView.adapter = pingAdapter
        rootView.findViewById<View>(R.id.btn_pop_ping_send).setOnClickListener { postPing() }
    }

    fun setCallback(callback: PostPingCallback) {
        this.callback = callback
    }

    fun showPopWindow(anchor: View) {
        showAtLocation(anchor, Gravity.BOTTOM, 0, 0)
        // The list is fetched every time the window is shown, so it includes comments added since
        // it was last shown.
        loadPingList()
    }

    private fun loadPingList() {
        SendRequest.getShowPingList(activity, show.showId, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                val list: List<ShowPing> = Gson().fromJson(data, object : TypeToken<List<ShowPing>>() {}.type)
                pingAdapter.setData(list)
                pingAdapter.notifyDataSetChanged()
                // The header counts the loaded list; 5 comments put 5 into the label.
                rootView.findViewById<TextView>(R.id.tv_pop_ping_num).text = String.format("%d条评论", list.size)
            }
        })
    }

    private fun postPing() {
        val editText = rootView.findViewById<EditText>(R.id.et_pop_ping_content)
        val content = editText.text.toString()
        // Only an exactly empty text is rejected; text made only of spaces is still sent.
        if (content == "") {
            toast("评论内容不能为空")
            return
        }
        (activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(editText.windowToken, 0)
        // getInstance()!! throws if the application instance has not been set.
        SendRequest.pingShow(activity, ShowApplication.getInstance()!!.token, show.showId, content, 0, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                // The box is cleared only on success, so after a failure the text stays for
                // another try.
                editText.text.clear()
                // Fetches the list again so the new comment appears in the server's order and the
                // count is updated.
                loadPingList()
                callback?.onSuccess()
            }

            override fun onJsonFail(jsonBean: JSonResultBean) {
                toast(jsonBean.message)
            }
        })
    }

    private fun toast(msg: String) {
        // Uses the application context, so the toast does not keep a reference to the activity.
        ToastUtil.show(activity.application, msg)
    }
}
