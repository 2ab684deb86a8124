/*
 * A dialog-style screen that lists the comments on one show and lets the user post a new one. init
 * reads the YueShow from the "show" extra, sets up the RecyclerView and adapter, and loads the
 * list. Without such an extra, nothing is set up. loadPingList fetches the comments, parses the
 * data field as a list of ShowPing, replaces pingList and updates the count label. pingShow sends
 * the typed text with an anonymity flag and reloads the list on success. start builds the intent
 * that init expects.
 */
package com.daltefen.app.neishow.activity.show

import android.content.Context
import android.content.Intent
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.decoration.SpaceItemDecoration
import com.daltefen.app.base.http.callback.OkCallback
import com.daltefen.app.base.http.parser.OkStringParser
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.DialogStyleActivity
import com.daltefen.app.neishow.adapter.PingItemAdapter
import com.daltefen.app.neishow.bean.ShowPing
import com.daltefen.app.neishow.bean.YueShow
import com.daltefen.app.neishow.http.SendRequest

class PingListActivity : DialogStyleActivity() {
    private var show: YueShow? = null
    private lateinit var pingRecyclerView: RecyclerView
    private lateinit var pingAdapter: PingItemAdapter
    /**
     * Holds the latest fetched comments. Each successful load clears and refills it, so the list
     * never accumulates duplicates.
     */
    private val pingList = arrayListOf<ShowPing>()

    override fun setContentViewId() = R.layout.activity_ping_list

    override fun setUpView() {
        pingRecyclerView = findViewById(R.id.rv_ping_view)
    }

    override fun init() {
        if (null != intent) {
            val yueShow = intent.getSerializableExtra("show")
            if (yueShow is YueShow) {
                this.show = yueShow
                pingAdapter = PingItemAdapter(1)
                pingRecyclerView.adapter = pingAdapter
                pingRecyclerView.layoutManager =
                    LinearLayoutManager(mContext!!, LinearLayoutManager.VERTICAL, false)
                pingRecyclerView.itemAnimator = DefaultItemAnimator()
                pingRecyclerView.addItemDecoration(SpaceItemDecoration(2))
                loadPingList()
            }
        }
    }

    fun onClick(view: View) {
        when (view.id) {
            R.id.iv_back -> finish()
            // iv_ping_action_1 posts with isAnonymous 1, and iv_ping_action_2 posts with 0.
            R.id.iv_ping_action_1 -> pingShow(1)
            R.id.iv_ping_action_2 -> pingShow(0)
        }
    }

    /**
     * 加载show的评论列表
     */
    private fun loadPingList() {
        // With no show, init also skipped creating pingAdapter, so returning here keeps the
        // callback from touching it.
        if (null == show) {
            return
        }
        SendRequest.getShowPingList(
            mContext!!,
            show!!.showId,
            object : OkCallback<String>(OkStringParser()) {
                override fun onSuccess(code: Int, response: String) {
                    val jsonBean = JSonResultBean.fromJSON(response)
                    // When the result is null or not a success, the list and label keep their old
                    // contents and nothing is shown.
                    if (null != jsonBean && jsonBean.isSuccess) {
                        pingList.clear()
                        pingList.addAll(
                            Gson().fromJson(
                                jsonBean.data,
                                object : TypeToken<List<ShowPing>>() {}.type
                            )
                        )
                        pingAdapter.setData(pingList)
                        pingAdapter.notifyDataSetChanged()
                        /*回到主线程刷新界面*/
                        runOnUiThread {
                            val tvNum = findViewById<TextView>(R.id.tv_ping_num)
                            // Example: 5 parsed comments give the label "5条评论".
                            tvNum.text = String.format("%d条评论", pingList.size)
                        }
                    }

                }

                override fun onFailure(e: Throwable) {
                    e.printStackTrace()
                }
            }
        )
    }

    /**
     * 发表评论
     * @param isAnonymous 是否匿名评论
     */
    private fun pingShow(isAnonymous: Int) {
        val etPingContent = findViewById<EditText>(R.id.et_ping_content)
        val pingContent = etPingContent.text.toString()
        // Only a completely empty string is rejected. Text made only of spaces is still sent.
        if (pingContent == "") {
            showToast("评论内容不能为空")
            return
        }
        if (null == show) {
            return
        }
        hideKeyboard()
        SendRequest.pingShow(mContext!!,
            mApplication.token,
            show!!.showId,
            pingContent,
            isAnonymous,
            object : OkCallback<String>(OkStringParser()) {
                override fun onSuccess(code: Int, response: String) {
                    val jsonBean = JSonResultBean.fromJSON(response)
                    if (null != jsonBean && jsonBean.isSuccess) {
                        // Reloading instead of appending locally means the list and count match
                        // what the server now holds.
                        loadPingList()
                        // Clears the same input field whose text was sent.
                        etPingContent.text.clear()
                        showToast("发表评论完成")
                    } else if (null != jsonBean) {
                        showToast(jsonBean.message)
                    }
                }

                override fun onFailure(e: Throwable) {
                    e.printStackTrace()
                    showToast("评论失败")
                }
            })
    }

    companion object {
        fun start(context: Context, show: YueShow) {
            val intent = Intent(context, PingListActivity::class.java)
            // YueShow is stored as a Serializable extra under "show", the key that init reads.
            intent.putExtra("show", show)
            context.startActivity(intent)
        }
    }
}
