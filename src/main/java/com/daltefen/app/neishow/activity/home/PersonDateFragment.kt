/*
 * Shows the logged-in user's dates as a paged list with pull-to-refresh and load-more. The refresh
 * layout's delegate sets pageNum and calls getDateList, which requests that page. On success it
 * posts the raw response to mDateHandler, which parses it and either replaces or extends dateList
 * before redrawing the adapter. dateList, pageNum and hasMore are shared by the delegate, the
 * request callback and the handler. init uses the views found in setUpView, so setUpView has to
 * run first.
 */
package com.daltefen.app.neishow.activity.home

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
import com.daltefen.app.neishow.activity.user.DateDetailActivity
import com.daltefen.app.neishow.adapter.MyDateAdapter
import com.daltefen.app.neishow.adapter.RecyclerBaseAdapter
import com.daltefen.app.neishow.app.ShowApplication
import com.daltefen.app.neishow.bean.MyDate
import com.daltefen.app.neishow.http.SendRequest
import com.daltefen.app.neishow.view.bgarefresh.BGANormalRefreshViewHolder
import com.daltefen.app.neishow.view.bgarefresh.BGARefreshLayout

import org.greenrobot.eventbus.Subscribe

class PersonDateFragment : BaseFragment() {
    /**
     * Message codes for mDateHandler: 0 means the response replaces the list, 1 means it is
     * appended.
     */
    private var TYPE_REFRESH = 0
    private val TYPE_LOADMORE = 1

    private lateinit var mFreshLayout: BGARefreshLayout
    private lateinit var mDateRecyclerView: RecyclerView
    private lateinit var mAdapter: MyDateAdapter

    /**
     * The adapter holds this same list, so the handler changes it in place rather than building a
     * new one.
     */
    private var dateList: MutableList<MyDate> = ArrayList<MyDate>()
    private val showApplication = ShowApplication.getInstance()!!
    private var hasMore = true
    /**
     * Also decides whether more pages exist: a full page of 12 leaves hasMore true, while a page
     * of 7 sets it false.
     */
    private val pageSize = 12
    private var pageNum = 1


    override fun init() {
        mAdapter = MyDateAdapter(mContext!!)
        mAdapter.setDataList(dateList)
        mAdapter.setOnItemClickListener(dateItemClickListener)
        mDateRecyclerView.adapter = mAdapter
        mDateRecyclerView.layoutManager = LinearLayoutManager(mContext!!, LinearLayoutManager.VERTICAL, false)
        mDateRecyclerView.itemAnimator = DefaultItemAnimator()
        mDateRecyclerView.addItemDecoration(SpaceItemDecoration(2))
        // Without a login no initial load is started; getDateList() also returns early in that
        // case.
        if (showApplication.hasLogin()) {
            mFreshLayout.beginRefreshing()
        }
        // Registered here and unregistered in onDestroyView, so events are only handled while the
        // view exists.
        mEventBus?.register(this)

    }

    override fun setUpView() {
        mFreshLayout = mRootView!!.findViewById<BGARefreshLayout>(R.id.rl_fresh_layout)
        mDateRecyclerView = mRootView!!.findViewById<RecyclerView>(R.id.rv_show_list)

        mFreshLayout.setRefreshViewHolder(BGANormalRefreshViewHolder(mContext!!, true))
        mFreshLayout.setDelegate(mDelegate)
    }

    override fun setContentViewId(): Int {
        return R.layout.fragment_person_date
    }

    /**
     * The no-argument Handler is tied to the looper of the thread that built this fragment, so
     * parsing and list changes run there rather than on the request callback's thread.
     */
    private val mDateHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val gson = Gson()
            val resultBean = JSonResultBean.fromJSON(msg.obj.toString())
            var list: List<MyDate> = ArrayList<MyDate>()
            // A null or unsuccessful result leaves the list empty, so a refresh clears the screen
            // and load-more appends nothing.
            if (resultBean != null && resultBean.isSuccess) {
                list = gson.fromJson<List<MyDate>>(
                        resultBean.data, object : TypeToken<List<MyDate>>() {

                }.type)
            }

            // An empty or short page sets hasMore false, so the next load-more only shows the
            // toast and sends no request.
            hasMore = list.size == pageSize

            when (msg.what) {
                TYPE_REFRESH -> {
                    mFreshLayout.endRefreshing()
                    // Clearing first keeps page 1 from being shown twice after repeated refreshes.
                    dateList.clear()
                    dateList.addAll(list)
                }
                TYPE_LOADMORE ->{
                    mFreshLayout.endLoadingMore()
                    dateList.addAll(list)
                }
            }

            mAdapter.setDataList(dateList)
            // Every row is redrawn because the change may be a full replacement or an append.
            mAdapter.notifyDataSetChanged()
        }
    }

    private val mDelegate = object : BGARefreshLayout.BGARefreshLayoutDelegate {
        override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout) {
            // Page 1 is what onSuccess treats as a replacement of the whole list.
            pageNum = 1
            getDateList()

        }

        // Returns true only when a request was actually sent.
        override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout): Boolean {
            if (hasMore) {
                // pageNum is advanced before the request because getDateList() reads it to choose
                // which page to fetch.
                pageNum++
                getDateList()
                return true
            } else {
                showToast("没有更多数据!")
                return false
            }
        }
    }

    private val dateItemClickListener = object : RecyclerBaseAdapter.OnItemClickListener{
        override fun onItemClick(position: Int) {
            // position indexes dateList directly, which is valid because the adapter shows this
            // same list.
            val dateId = dateList.get(position).dateId
            DateDetailActivity.start(mContext!!, dateId)
        }

     }

    override fun onDestroyView() {
        mEventBus?.unregister(this)
        super.onDestroyView()
    }


    // 70 reloads the list; 1000-1002 toggle pull-to-refresh and load-more
    @Subscribe
    override fun onEvent(event: MessageEvent) {
        when (event.what) {
            // The default subscriber thread is the poster's thread, so the refresh is moved onto
            // the UI thread.
            70->{
                mContext?.runOnUiThread {
                    mFreshLayout.beginRefreshing()
                }
            }

            1000->{
                mFreshLayout.setRefreshEnable(true)
                mFreshLayout.setLoadingEnable(false)
            }
            1001->{
                mFreshLayout.setRefreshEnable(false)
                mFreshLayout.setLoadingEnable(true)
            }
            1002->{
                mFreshLayout.setRefreshEnable(false)
                mFreshLayout.setLoadingEnable(false)
            }

        }
    }


    private fun getDateList() {
        if (!showApplication.hasLogin()) {
            return
        }

        // 记下请求的页码：请求未返回时刷新可能已把pageNum置回1
        val page = pageNum
        SendRequest.listDate(mContext!!, showApplication.token, pageSize, page, object : OkCallback<String>(OkStringParser()) {
            // Example of a stale page: page 3 is requested, then a refresh sets pageNum to 1. When
            // page 3 arrives, 3 is neither 1 nor pageNum, so it reaches the last branch and is
            // dropped.
            override fun onSuccess(code: Int, response: String) {
                // A refresh always asks for page 1, so page 1 replaces the list and any later
                // page appends to it, unless a refresh has reset the list since it was asked for.
                if (page == 1){
                    val message = mDateHandler.obtainMessage()
                    message.what = TYPE_REFRESH
                    message.obj = response
                    mDateHandler.sendMessage(message)
                }else if (page == pageNum){
                    val message = mDateHandler.obtainMessage()
                    message.what = TYPE_LOADMORE
                    message.obj = response
                    mDateHandler.sendMessage(message)
                }else{
                    // The indicator is stopped, but the old page is not added to the refreshed
                    // list.
                    mFreshLayout.endLoadingMore()
                }

            }

            // A stale page's failure only stops the indicator, because pageNum already belongs to
            // a newer request.
            override fun onFailure(e: Throwable) {
                if (page > 1) {
                    // 加载更多失败：页码退回，下次重试同一页
                    if (page == pageNum) pageNum--
                    mFreshLayout.endLoadingMore()
                } else {
                    // A failed first page keeps the current dateList and hasMore values unchanged.
                    mFreshLayout.endRefreshing()
                }
            }
        })
    }

}
