/*
 * Shows a paged list of outcome records in a RecyclerView with pull-to-refresh and load-more
 * driven by a BGARefreshLayout. The refresh delegate sets the page number and calls
 * getHistoryList, whose network callback posts the raw response to mShowHandler tagged as either a
 * refresh or a load-more. The handler parses the JSON, replaces or extends outcomeList, ends the
 * matching indicator and redraws the adapter. MessageEvent codes received while the fragment is
 * started switch which of the two gestures is enabled.
 */
package com.daltefen.app.neishow.activity.user.account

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

class OutcomeFragment : BaseFragment() {

    /**
     * Used as Message.what values so the handler can tell a first-page result (0) from an appended
     * page (1).
     */
    private var TYPE_REFRESH: Int = 0
    /**
     * Recomputed from each parsed page and read by the load-more delegate to decide whether
     * another request is sent.
     */
    private var hasMore = true
    private val showApplication = ShowApplication.instance!!
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mFreshLayout: BGARefreshLayout
    private lateinit var mAdapter: IncomeAdapter
    private val pageSize = 15
    /**
     * One-based page index sent with each request, shared by the delegate, the callback and the
     * handler.
     */
    private var pageNum = 1
    private val TYPE_LOADMORE = 1
    /**
     * The same list instance is handed to the adapter, so the handler mutates it in place before
     * notifying.
     */
    private var outcomeList: MutableList<Income> = mutableListOf()


    override fun setContentViewId(): Int {
        return R.layout.fragment_person_outcome
    }

    override fun setUpView() {
        mFreshLayout = mRootView!!.findViewById(R.id.rl_fresh_layout)
        mRecyclerView = mRootView!!.findViewById(R.id.rv_outcome_list)
        mFreshLayout.setRefreshViewHolder(BGANormalRefreshViewHolder(mContext!!, true))
        mFreshLayout.setDelegate(mDelegate)
    }

    override fun init() {
        mAdapter = IncomeAdapter(mContext!!)
        mAdapter.setDataList(outcomeList)
        mRecyclerView.adapter = mAdapter
        mRecyclerView.layoutManager = LinearLayoutManager(mContext!!, LinearLayoutManager.VERTICAL, false)
        mRecyclerView.itemAnimator = DefaultItemAnimator()
        mRecyclerView.addItemDecoration(SpaceItemDecoration(2))
        // Starting a refresh here invokes the delegate, which loads page 1 as the initial content.
        mFreshLayout.beginRefreshing()
    }


    override fun onStart() {
        super.onStart()
        // Registration in onStart and unregistration in onStop keep onEvent active only while the
        // fragment is visible.
        mEventBus?.register(this)
    }


    override fun onStop() {
        mEventBus?.unregister(this)
        super.onStop()
    }


    @Subscribe
    override fun onEvent(event: MessageEvent) {
        super.onEvent(event)
        // Code 2000 allows only refresh, 2001 only load-more, and 2002 disables both.
        if (event.what == 2000) {
            mFreshLayout.setRefreshEnable(true)
            mFreshLayout.setLoadingEnable(false)
        } else if (event.what == 2001) {
            mFreshLayout.setRefreshEnable(false)
            mFreshLayout.setLoadingEnable(true)
        } else if (event.what == 2002) {
            mFreshLayout.setRefreshEnable(false)
            mFreshLayout.setLoadingEnable(false)
        }
    }


    private val mDelegate = object : BGARefreshLayout.BGARefreshLayoutDelegate {
        override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout) {
            // Resetting to 1 makes the callback treat the response as a refresh that clears the
            // old list.
            pageNum = 1
            getHistoryList()
        }


        override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout): Boolean {
            return if (hasMore) {
                // The page number advances before the request. Returning true keeps the load-more
                // indicator showing until endLoadingMore runs in the handler or on failure.
                pageNum++
                getHistoryList()
                true
            } else {
                showToast("没有更多数据!")
                false
            }

        }
    }

    private fun getHistoryList() {
        // Without a login no request is made, so the list stays as it is.
        if (!showApplication.hasLogin()) {
            return
        }
        SendRequest.getOutcomeHistoryList(mContext!!, showApplication.token, pageNum, pageSize, object : OkCallback<String>(OkStringParser()) {
            override fun onSuccess(code: Int, response: String) {
                // The branch reads pageNum when the response arrives, mapping page 1 to
                // TYPE_REFRESH and later pages to TYPE_LOADMORE.
                if (pageNum == 1) {
                    val msg = mShowHandler.obtainMessage()
                    msg.what = TYPE_REFRESH
                    msg.obj = response
                    mShowHandler.sendMessage(msg)
                } else {
                    val msg = mShowHandler.obtainMessage()
                    msg.what = TYPE_LOADMORE
                    msg.obj = response
                    mShowHandler.sendMessage(msg)
                }

            }


            override fun onFailure(e: Throwable) {
                if (pageNum > 1) {
                    // 加载更多失败：页码退回，下次重试同一页
                    pageNum--
                    mFreshLayout.endLoadingMore()
                } else {
                    mFreshLayout.endRefreshing()
                }
            }
        })
    }


    /**
     * Handles the posted responses through handleMessage, which is where the list and adapter are
     * updated.
     */
    private val mShowHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val gson = Gson()
            val resultBean = JSonResultBean.fromJSON(msg.obj.toString())
            var list: MutableList<Income> = mutableListOf()
            // If parsing yields no result or the result is not a success, list stays empty.
            if (resultBean != null && resultBean.isSuccess) {
                list = gson.fromJson(resultBean.data, object : TypeToken<List<Income>>() {}.type)
            }
            // A full page means more may follow: with pageSize 15, a page of 15 keeps hasMore
            // true, while 7 items, or an empty list after a failed parse, set it false.
            hasMore = list.size == pageSize

            if (msg.what == TYPE_REFRESH) {
                mFreshLayout.endRefreshing()
                // A refresh replaces the contents, so an unsuccessful page-1 result empties the
                // shown list.
                outcomeList.clear()
                outcomeList.addAll(list)
            } else if (msg.what == TYPE_LOADMORE) {
                mFreshLayout.endLoadingMore()
                outcomeList.addAll(list)
            }
            // The adapter gets the same list again, then notifyDataSetChanged redraws every row
            // instead of only the changed range.
            mAdapter.setDataList(outcomeList)
            mAdapter.notifyDataSetChanged()
        }
    }


}
