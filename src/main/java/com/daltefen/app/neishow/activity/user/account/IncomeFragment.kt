/*
 * Shows the user's income history as a paged list with pull-to-refresh and load-more. The refresh
 * delegate sets the page number and calls getHistoryList, which requests one page of pageSize
 * records. The request result goes to mShowHandler, tagged as a refresh or a load-more depending
 * on whether page 1 was asked for. The handler parses the JSON, then replaces or extends
 * incomeList, updates hasMore and redraws the adapter. Event-bus messages, received only between
 * onStart and onStop, switch pull-down and load-more on or off.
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

class IncomeFragment : BaseFragment() {


    /**
     * The `!!` makes construction throw if the application instance is still null.
     */
    private val showApplication = ShowApplication.instance!!

    private lateinit var mFreshLayout: BGARefreshLayout
    private lateinit var mRecyclerView: RecyclerView
    /**
     * Whether another page may exist: a page counts as full when it holds exactly pageSize rows.
     * For example, 15 rows gives true and 9 rows gives false.
     */
    private var hasMore = true
    private val pageSize = 15
    private var pageNum = 1
    private var TYPE_REFRESH = 0
    private val TYPE_LOADMORE = 1
    private var incomeList: MutableList<Income> = ArrayList()
    private lateinit var mAdapter: IncomeAdapter
    /**
     * Results are posted here from the request callback, so parsing and list updates all run
     * inside this handler.
     */
    private val mShowHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val gson = Gson()
            val resultBean = JSonResultBean.fromJSON(msg.obj.toString())
            var list: List<Income> = ArrayList()
            // If the result is null or not a success, the list stays empty. On a refresh this
            // clears the shown records and sets hasMore to false.
            if (resultBean != null && resultBean.isSuccess) {
                list = gson.fromJson<List<Income>>(resultBean.data, object : TypeToken<List<Income>>() {

                }.type)
            }
            hasMore = list.size == pageSize
            if (msg.what == TYPE_REFRESH) {
                mFreshLayout.endRefreshing()
                // A refresh replaces the whole list, while a load-more only appends to it.
                incomeList.clear()
                incomeList.addAll(list)
            } else if (msg.what == TYPE_LOADMORE) {
                mFreshLayout.endLoadingMore()
                incomeList.addAll(list)
            }
            // The same incomeList instance is handed back to the adapter, so the adapter shows its
            // current contents.
            mAdapter.setDataList(incomeList)
            mAdapter.notifyDataSetChanged()
        }
    }

    override fun setContentViewId(): Int {
        return R.layout.fragment_person_income
    }

    override fun setUpView() {
        mFreshLayout = mRootView!!.findViewById(R.id.rl_fresh_layout)
        mRecyclerView = mRootView!!.findViewById(R.id.rv_income_list)
        val refreshViewHolder = BGANormalRefreshViewHolder(mContext!!, true)
        mFreshLayout.setRefreshViewHolder(refreshViewHolder)
        mFreshLayout.setDelegate(mDelegate)
    }

    override fun init() {
        mAdapter = IncomeAdapter(mContext!!)
        // setUpView must already have run, because this uses the lateinit views assigned there.
        mAdapter.setDataList(incomeList)
        mRecyclerView.adapter = mAdapter
        mRecyclerView.layoutManager = LinearLayoutManager(mContext!!, LinearLayoutManager.VERTICAL, false)
        mRecyclerView.itemAnimator = DefaultItemAnimator()
        mRecyclerView.addItemDecoration(SpaceItemDecoration(2))
        mFreshLayout.beginRefreshing()
    }

    private val mDelegate = object : BGARefreshLayout.BGARefreshLayoutDelegate {

        // Pull-down always restarts from page 1.
        override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout) {
            pageNum = 1
            getHistoryList()
        }

        // When hasMore is false, a toast is shown and false is returned without changing pageNum.
        override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout): Boolean {
            if (hasMore) {
                pageNum++
                getHistoryList()
                return true
            }
            showToast("没有更多数据!")
            return false
        }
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
        // 启用下拉刷新/禁用加载更多
        if (event.what == 2000) {
            mFreshLayout.setRefreshEnable(true)
            mFreshLayout.setLoadingEnable(false)
            // 禁用下拉刷新/启用加载更多
        } else if (event.what == 2001) {
            mFreshLayout.setRefreshEnable(false)
            mFreshLayout.setLoadingEnable(true)
            // 禁用下拉刷新/禁用加载更多
        } else if (event.what == 2002) {
            mFreshLayout.setRefreshEnable(false)
            mFreshLayout.setLoadingEnable(false)
        }
    }

    private fun getHistoryList() {
        // A request is sent only when the user is logged in.
        if (!showApplication.hasLogin()) {
            return
        }
        SendRequest.getIncomeHistoryList(mContext!!, showApplication.token, pageNum, pageSize, object : OkCallback<String>(OkStringParser()) {

            public override fun onSuccess(code: Int, response: String) {
                // pageNum is read when the response arrives, and page 1 is treated as a refresh.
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
                // Rolling back the page means a retry asks for the same page again. For example, a
                // failure on page 3 resets pageNum to 2, so the next load-more asks for 3 again.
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
}
