/*
 * Shows a paged recharge history list. The refresh layout's delegate sets the page number and
 * calls getHistoryList, whose network callback posts the raw response to mShowHandler; the
 * message's what marks a first page or a later page. The handler parses the JSON into Income
 * items, then replaces or appends them in rechargeList, the same list the adapter holds, and
 * updates hasMore from whether a full page came back. pageNum, hasMore and rechargeList are shared
 * by the delegate, the callback and the handler. Bus events, received only between onStart and
 * onStop, switch pull-to-refresh and load-more on or off.
 */
package com.daltefen.app.neishow.activity.user.account

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Message
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.constants.MessageEvent
import com.daltefen.app.base.decoration.SpaceItemDecoration
import com.daltefen.app.base.http.callback.OkCallback
import com.daltefen.app.base.http.parser.OkStringParser
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.BaseFragment
import com.daltefen.app.neishow.adapter.IncomeAdapter
import com.daltefen.app.neishow.app.ShowApplication
import com.daltefen.app.neishow.bean.Income
import com.daltefen.app.neishow.http.SendRequest
import com.daltefen.app.neishow.view.bgarefresh.BGANormalRefreshViewHolder
import com.daltefen.app.neishow.view.bgarefresh.BGARefreshLayout
import org.greenrobot.eventbus.Subscribe

/**
 * 充值记录
 */
class RechargeFragment : BaseFragment() {

    private val showApplication: ShowApplication = ShowApplication.getInstance()!!

    /**
     * Becomes false when a response yields fewer than pageSize items, including an unsuccessful
     * response, which is treated as an empty list.
     */
    private var hasMore = true
    private val pageSize = 15
    /**
     * One-based page of the current request: reset to 1 on refresh and raised by one before each
     * load-more.
     */
    private var pageNum = 1
    private var TYPE_REFRESH: Int = 0
    private val TYPE_LOADMORE: Int = 1
    private lateinit var mFreshLayout: BGARefreshLayout
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: IncomeAdapter
    private var rechargeList = mutableListOf<Income>()

    @SuppressLint("HandlerLeak")
    private val mShowHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val gson = Gson()
            val resultBean: JSonResultBean? = JSonResultBean.fromJSON(msg.obj.toString())
            // Starts empty, so a failed result still ends the spinner, and on refresh it clears
            // the shown rows.
            var list: List<Income> = mutableListOf()
            if (resultBean != null && resultBean.isSuccess) {
                list = gson.fromJson<List<Income>>(resultBean.data,
                        object : TypeToken<List<Income>>() {}.type)
            }

            // With pageSize 15, a page of 15 items keeps hasMore true and a page of 7 sets it
            // false, so the next load-more only shows a toast.
            hasMore = list.size == pageSize

            // Refresh replaces the whole list; load-more appends to the rows already there.
            when (msg.what) {
                TYPE_REFRESH -> {
                    mFreshLayout.endRefreshing()
                    rechargeList.clear()
                    rechargeList.addAll(list)
                }
                TYPE_LOADMORE -> {
                    mFreshLayout.endLoadingMore()
                    rechargeList.addAll(list)
                }
            }

            // The adapter gets the same list object each time, and notifyDataSetChanged redraws
            // every row.
            mAdapter.setDataList(rechargeList)
            mAdapter.notifyDataSetChanged()
        }
    }

    override fun setContentViewId(): Int = R.layout.fragment_person_recharge

    override fun setUpView() {

        mFreshLayout = mRootView!!.findViewById<BGARefreshLayout>(R.id.rl_fresh_layout)
        mRecyclerView = mRootView!!.findViewById<RecyclerView>(R.id.rv_recharge_list)

        mFreshLayout.setRefreshViewHolder(BGANormalRefreshViewHolder(mContext!!, true))
        mFreshLayout.setDelegate(mDelegate)
    }

    /**
     * Uses mRecyclerView and mFreshLayout, which are lateinit and assigned in setUpView; reading
     * them before that throws.
     */
    override fun init() {
        mAdapter = IncomeAdapter(mContext!!)
        mAdapter.setDataList(rechargeList)
        mRecyclerView.adapter = mAdapter
        mRecyclerView.layoutManager = LinearLayoutManager(mContext!!, LinearLayoutManager.VERTICAL, false)
        mRecyclerView.itemAnimator = DefaultItemAnimator()
        mRecyclerView.addItemDecoration(SpaceItemDecoration(2))

        // The first page is loaded through the delegate's begin-refreshing callback, which resets
        // pageNum to 1.
        mFreshLayout.beginRefreshing()
    }

    override fun onStart() {
        super.onStart()
        mEventBus?.register(this)
    }

    override fun onStop() {
        mEventBus?.unregister(this)
        super.onStop()
    }

    @Subscribe
    override fun onEvent(event: MessageEvent) {
        super.onEvent(event)
        // Code 2000 allows refresh only, 2001 allows load-more only, and 2002 disables both; any
        // other code leaves both settings as they are.
        when {
            event.what == 2000 -> {
                mFreshLayout.setRefreshEnable(true)
                mFreshLayout.setLoadingEnable(false)
            }
            event.what == 2001 -> {
                mFreshLayout.setRefreshEnable(false)
                mFreshLayout.setLoadingEnable(true)
            }
            event.what == 2002 -> {
                mFreshLayout.setRefreshEnable(false)
                mFreshLayout.setLoadingEnable(false)
            }
        }
    }

    private val mDelegate = object : BGARefreshLayout.BGARefreshLayoutDelegate {
        override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout) {
            pageNum = 1
            getHistoryList()
        }

        // Returns true when a request for the next page is sent, and false after the toast when
        // the last page came back short.
        override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout): Boolean {
            return when {
                hasMore -> {
                    pageNum = pageNum.plus(1)
                    getHistoryList()
                    true
                }
                else -> {
                    showToast("没有更多数据!")
                    false
                }
            }
        }
    }

    private fun getHistoryList() {
        // Without a login no request is sent, so no message reaches the handler.
        if (!showApplication.hasLogin()) return
        SendRequest.getRechargeHistoryList(mContext!!, showApplication.token,
                pageNum, pageSize, object : OkCallback<String>(OkStringParser()) {

            override fun onSuccess(code: Int, response: String) {
                // pageNum is read when the response arrives, and that decides whether the handler
                // replaces the list or appends to it.
                if (pageNum == 1) {
                    val message = mShowHandler.obtainMessage()
                    message.what = TYPE_REFRESH
                    message.obj = response
                    mShowHandler.sendMessage(message)

                } else {
                    val message = mShowHandler.obtainMessage()
                    message.what = TYPE_LOADMORE
                    message.obj = response
                    mShowHandler.sendMessage(message)
                }
            }

            override fun onFailure(e: Throwable) {
                if (pageNum > 1) {
                    // 加载更多失败：页码退回，下次重试同一页
                    pageNum--
                    mFreshLayout.endLoadingMore()
                } else {
                    // A failed first page only stops the refresh indicator; the rows already shown
                    // are kept.
                    mFreshLayout.endRefreshing()
                }
            }
        })
    }
}
