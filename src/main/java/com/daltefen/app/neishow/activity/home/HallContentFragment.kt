/*
 * Shows a paged list of shows in a RecyclerView with pull-to-refresh and load-more, and starts or
 * stops video playback in the first visible item by clicking its v_start or v_stop view. A refresh
 * or load-more gesture goes through mDelegate, which sets pageNum and calls getHallShow. The
 * network callback posts the response to mShowHandler, which parses it, replaces or extends
 * showEntityList, refreshes the adapter, sets hasMore and toggles the empty text. init reads the
 * views that setUpView assigns, so setUpView must run first. The EventBus registration made in
 * init is undone in onDestroyView.
 */
package com.daltefen.app.neishow.activity.home

import android.os.Handler
import android.os.Message
import android.support.v7.widget.OrientationHelper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.constants.MessageEvent
import com.daltefen.app.base.http.callback.OkCallback
import com.daltefen.app.base.http.parser.OkStringParser
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.BaseFragment
import com.daltefen.app.neishow.adapter.HallShowAdapter
import com.daltefen.app.neishow.app.ShowApplication
import com.daltefen.app.neishow.bean.YueShow
import com.daltefen.app.neishow.http.SendRequest
import com.daltefen.app.neishow.layout.OnShowPagerListener
import com.daltefen.app.neishow.layout.ShowLinearLayoutManager
import com.daltefen.app.neishow.view.bgarefresh.BGANormalRefreshViewHolder
import com.daltefen.app.neishow.view.bgarefresh.BGARefreshLayout

import org.greenrobot.eventbus.Subscribe

class HallContentFragment : BaseFragment() {
    /**
     * Message code for a page-1 response, which replaces the list; TYPE_LOADMORE marks a later
     * page, which is appended.
     */
    var TYPE_REFRESH = 0
    var mAdapter: HallShowAdapter? = null
    var mBGARefreshLayout: BGARefreshLayout? = null
    private var mListView: RecyclerView? = null
    var mNotFoundText: TextView? = null
    var orderType = 0
    var recycledViewPool: RecyclerView.RecycledViewPool? = null
    private val showApplication: ShowApplication
    private var pageNum: Int = 0
    /**
     * A page that comes back exactly this full means more may follow. For 12 items in total, the
     * pages hold 5, 5 and 2, so hasMore turns false after page 3.
     */
    val pageSize = 5
    var hasMore = true
    val TYPE_LOADMORE = 1
    var showEntityList = ArrayList<YueShow>()
    /**
     * 是否是第一次加载
     */
    internal var isFirst = true
    /**
     * Handler() binds to the looper of the thread that builds the fragment, so handleMessage runs
     * there, whatever thread the callback uses.
     */
    private val mShowHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val gson = Gson()
            // If the result is missing or not successful, dataList stays empty: a refresh then
            // clears the list and shows the empty text, and hasMore becomes false.
            val bean = JSonResultBean.fromJSON(msg.obj.toString())
            var dataList: List<YueShow> = ArrayList()
            if (bean != null && bean.isSuccess) {
                dataList = gson.fromJson<List<YueShow>>(bean.data, object : TypeToken<List<YueShow>>() {

                }.type)
            }
            // With a total of exactly 10 items, page 2 still reports hasMore, and page 3 then
            // appends nothing and clears it.
            hasMore = dataList.size == pageSize
            if (msg.what == TYPE_REFRESH) {
                if (mBGARefreshLayout != null) {
                    mBGARefreshLayout!!.endRefreshing()
                }
                showEntityList.clear()
                showEntityList.addAll(dataList)
            } else if (msg.what == TYPE_LOADMORE) {
                if (mBGARefreshLayout != null) {
                    mBGARefreshLayout!!.endLoadingMore()
                }
                showEntityList.addAll(dataList)
            }
            if (mAdapter != null) {
                // The same list instance is handed over each time, and notifyDataSetChanged below
                // redraws it.
                mAdapter!!.setDataList(showEntityList)
            }
            if (mAdapter != null) {
                mAdapter!!.notifyDataSetChanged()
            }
            // Only the first delivery may delay autoplay by 500 ms, and only when orderType is 0.
            // Every later delivery starts playback at once.
            if (isFirst) {
                isFirst = false
                //自动播放
                if (orderType == 0) {
                    //延迟500ms
                    Handler().postDelayed({ onShowStart() }, 500)
                }
            } else {
                onShowStart()
            }

            if (showEntityList.isEmpty()) {
                if (mNotFoundText != null) {
                    mNotFoundText!!.visibility = View.VISIBLE
                }
            } else {
                if (mNotFoundText != null) {
                    mNotFoundText!!.visibility = View.GONE
                }
            }
        }
    }

    init {
        // Throws at construction if the application instance is null.
        showApplication = ShowApplication.getInstance()!!
        pageNum = 1
    }

    override fun setUpView() {
        mBGARefreshLayout = mRootView!!.findViewById(R.id.mBGARefreshLayout) as BGARefreshLayout
        mListView = mRootView!!.findViewById(R.id.mListView) as RecyclerView
        //设置下拉刷新
        if (mBGARefreshLayout != null) {
            mBGARefreshLayout!!.setRefreshViewHolder(BGANormalRefreshViewHolder(mContext!!, true))
        }
        if (mBGARefreshLayout != null) {
            mBGARefreshLayout!!.setDelegate(mDelegate)
        }
        mNotFoundText = mRootView!!.findViewById(R.id.tv_not_exists) as TextView
    }

    override fun init() {
        mAdapter = HallShowAdapter(mContext!!)
        if (mAdapter != null) {
            mAdapter!!.setDataList(showEntityList)
        }
        if (mListView != null) {
            mListView!!.adapter = mAdapter
        }

        val layoutManager = ShowLinearLayoutManager(mContext!!,
                OrientationHelper.VERTICAL)
        // Children are recycled when the RecyclerView detaches, which returns them to the pool set
        // below.
        layoutManager.recycleChildrenOnDetach = true
        if (mListView != null) {
            mListView!!.layoutManager = layoutManager
        }
        // A shared pool is applied only if it was assigned before init runs.
        if (recycledViewPool != null && mListView != null) {
            mListView!!.setRecycledViewPool(recycledViewPool)
        }
        layoutManager.setOnShowPagerListener(object : OnShowPagerListener {
            override fun onPageRelease(isNext: Boolean, position: Int) {
                val index: Int
                // When isNext is true the released item is child 0; otherwise it is child 1. Its
                // v_stop is clicked to halt that item's playback.
                if (isNext) {
                    index = 0
                } else {
                    index = 1
                }
                val itemView = if (mListView != null) mListView!!.getChildAt(index) else null
                if (itemView != null) {
                    val v = itemView.findViewById<View>(R.id.v_stop)
                    if (v != null) {
                        v.performClick()
                    }
                }
            }

            override fun onPageSelected(position: Int, isBottom: Boolean) {
                //获取视频的控件，播放视频
                val itemView = if (mListView != null) mListView!!.getChildAt(0) else null
                if (itemView != null) {
                    val v = itemView.findViewById<View>(R.id.v_start)
                    if (v != null) {
                        v.performClick()
                    }
                }
            }

            override fun onLayoutComplete() {
            }
        })

        //注册到消息总线中
        if (mEventBus != null) {
            mEventBus!!.register(this)
        }
    }

    /**
     * 下拉刷新回调
     */
    private val mDelegate = object : BGARefreshLayout.BGARefreshLayoutDelegate {
        override fun onBGARefreshLayoutBeginRefreshing(
                refreshLayout: BGARefreshLayout) {
            // Resetting pageNum here makes any load-more still in flight stale; getHallShow's
            // callbacks check for that.
            pageNum = 1
            getHallShow()
        }

        override fun onBGARefreshLayoutBeginLoadingMore(
                refreshLayout: BGARefreshLayout): Boolean {
            // With no more pages, a toast is shown and false reports that no load was started.
            // Otherwise, true follows the page advance and the request.
            if (hasMore) {
                pageNum++
                getHallShow()
            } else {
                showToast("没有更多数据!")
                return false
            }
            return true
        }
    }

    override fun onStart() {
        super.onStart()
        // Each start asks the layout to begin refreshing, which is how the first and later reloads
        // begin.
        if (mBGARefreshLayout != null) {
            mBGARefreshLayout!!.beginRefreshing()
        }
    }

    override fun onDestroyView() {
        if (mEventBus != null) {
            mEventBus!!.unregister(this)
        }
        super.onDestroyView()
    }

    /**
     * Codes 0 and 1 always reload and stop playback, and 20 does so only when no further page
     * exists. 3000 stops and 3001 starts playback. Any other code is ignored.
     */
    @Subscribe
    override fun onEvent(event: MessageEvent) {
        when (event.what) {
            0 -> {
                if (mBGARefreshLayout != null) {
                    mBGARefreshLayout!!.beginRefreshing()
                }
                onShowStop()
            }
            1 -> {
                if (mBGARefreshLayout != null) {
                    mBGARefreshLayout!!.beginRefreshing()
                }
                onShowStop()
            }
            20 -> if (!hasMore) {
                if (mBGARefreshLayout != null) {
                    mBGARefreshLayout!!.beginRefreshing()
                }
                onShowStop()
            }
            3000 -> {
                //停止播放
                onShowStop()
            }
            3001 -> {
                //开始播放视频
                onShowStart()
            }
            else -> {
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // If the views are not set up yet, mListView is null and these calls do nothing.
        if (isVisibleToUser) {
            onShowStart()
        } else {
            onShowStop()
        }
    }

    /**
     * Like onShowStart, acts only on child 0 and does nothing when that child or its v_stop view
     * is absent.
     */
    private fun onShowStop() {
        //获取视频的控件，暂停视频
        val itemView = if (mListView != null) mListView!!.getChildAt(0) else null
        if (itemView != null) {
            val v = itemView.findViewById<View>(R.id.v_stop)
            if (v != null) {
                v.performClick()
            }
        }
    }

    /**
     * 播放视频
     */
    fun onShowStart() {
        //获取视频的控件，播放视频
        val itemView = if (mListView != null) mListView!!.getChildAt(0) else null
        if (itemView != null) {
            val v = itemView.findViewById<View>(R.id.v_start)
            if (v != null) {
                v.performClick()
            }
        }
    }

    private fun getHallShow() {
        //提交数据 查询秀
        println("begin#getHallShow")
        // 记下请求的页码：请求未返回时刷新可能已把pageNum置回1
        val page = pageNum
        SendRequest.getShowList(mContext!!,
                showApplication.getToken(),
                page,
                pageSize,
                0,
                0,
                orderType,
                object : OkCallback<String>(OkStringParser()) {
                    override fun onSuccess(code: Int, response: String) {
                        // The mode is chosen from the page that was asked for: page 1 replaces
                        // the list, and a later page is appended, unless a refresh has reset the
                        // list since it was asked for.
                        if (page == 1) {
                            val msg = mShowHandler.obtainMessage()
                            msg.what = TYPE_REFRESH
                            msg.obj = response
                            mShowHandler.sendMessage(msg)
                        } else if (page == pageNum) {
                            val msg = mShowHandler.obtainMessage()
                            msg.what = TYPE_LOADMORE
                            msg.obj = response
                            mShowHandler.sendMessage(msg)
                        } else if (mBGARefreshLayout != null) {
                            mBGARefreshLayout!!.endLoadingMore()
                        }

                    }

                    override fun onFailure(e: Throwable) {
                        // The rollback happens only while pageNum still equals the failed page.
                        // Example: page 3 fails with pageNum 3, so pageNum becomes 2 and the next
                        // load-more asks for 3 again. If a refresh had already set pageNum to 1,
                        // it is left alone rather than pushed to 0.
                        if (page > 1) {
                            // 加载更多失败：页码退回，下次重试同一页
                            if (page == pageNum) pageNum--
                            if (mBGARefreshLayout != null) {
                                mBGARefreshLayout!!.endLoadingMore()
                            }
                        } else if (mBGARefreshLayout != null) {
                            // A failed refresh only ends the spinner; the current list and hasMore
                            // stay as they were.
                            mBGARefreshLayout!!.endRefreshing()
                        }
                    }
                })
    }

    /**
     * Supplies the layout holding the refresh layout, the list and tv_not_exists views that
     * setUpView looks up.
     */
    override fun setContentViewId(): Int {
        return R.layout.fragment_hall_content
    }
}
