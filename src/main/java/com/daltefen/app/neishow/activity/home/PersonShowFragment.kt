/*
 * Shows the logged-in user's YueShow items as a vertically paged list, fetched five at a time.
 * Pull-to-refresh and load-more gestures reach mDelegate, which sets pageNum and calls show(). The
 * request callback posts the raw response to mShowHandler, which parses it, replaces or extends
 * showList and passes the list to the adapter. Page callbacks from the layout manager and EventBus
 * messages drive playback by clicking stop, start, pause or resume views inside a visible child.
 * The EventBus registration made in init is undone in onDestroyView.
 */
package com.daltefen.app.neishow.activity.home

import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.constants.MessageEvent
import com.daltefen.app.base.http.callback.OkCallback
import com.daltefen.app.base.http.parser.OkStringParser
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.BaseFragment
import com.daltefen.app.neishow.adapter.ShowItemAdapter
import com.daltefen.app.neishow.app.ShowApplication
import com.daltefen.app.neishow.bean.YueShow
import com.daltefen.app.neishow.constants.ShowConstant
import com.daltefen.app.neishow.http.SendRequest
import com.daltefen.app.neishow.layout.MultiShowLinearLayoutManager
import com.daltefen.app.neishow.layout.OnShowPagerListener
import com.daltefen.app.neishow.view.bgarefresh.BGANormalRefreshViewHolder
import com.daltefen.app.neishow.view.bgarefresh.BGARefreshLayout
import org.greenrobot.eventbus.Subscribe

class PersonShowFragment : BaseFragment() {
    private var mFreshLayout: BGARefreshLayout? = null
    private var mShowRecyclerView: RecyclerView? = null
    private lateinit var mAdapter: ShowItemAdapter
    private val showApplication = ShowApplication.instance!!
    /**
     * Reset by every response: it stays true only when a full page came back, so 5 items of 5
     * allows another load-more and 3 items ends it.
     */
    private var hasMore = true
    private val pageSize = 5
    /**
     * One-based page of the latest request: refresh sets it to 1, load-more increments it before
     * requesting, and a failed load-more steps it back.
     */
    private var pageNum = 1

    private var TYPE_REFRESH = 0
    private val TYPE_LOADMORE = 1

    /**
     * The one list handed to the adapter: refresh clears and refills it, load-more appends, and
     * event 30 removes from it.
     */
    private var showList: MutableList<YueShow> = ArrayList()

    private val mShowHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val gson = Gson()
            // If the bean is null or reports failure, dataList stays empty, so a refresh empties
            // the screen and hasMore turns false because 0 is not 5.
            val bean = JSonResultBean.fromJSON(msg.obj.toString())
            var dataList: List<YueShow> = ArrayList()
            if (bean != null && bean.isSuccess) {
                // The TypeToken carries the element type that erasure would drop from a plain List
                // class.
                dataList = gson.fromJson<List<YueShow>>(
                    bean.data,
                    object : TypeToken<List<YueShow>>() {}.getType()
                )
            }
            //判断是否还有更多数据
            hasMore = dataList.size == pageSize

            // msg.what was chosen in show(): a refresh result replaces the whole list, a load-more
            // result is appended, and each stops its own indicator.
            if (msg.what == TYPE_REFRESH) {
                mFreshLayout?.endRefreshing()
                showList.clear()
                showList.addAll(dataList)
            } else if (msg.what == TYPE_LOADMORE) {
                mFreshLayout?.endLoadingMore()
                showList.addAll(dataList)
            }
            // The adapter keeps its own copy of showList, so onEvent hands it the list again after
            // a removal.
            mAdapter.setDataList(showList)
            mAdapter.notifyDataSetChanged()
        }
    }

    private val mDelegate = object : BGARefreshLayout.BGARefreshLayoutDelegate {
        override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout) {
            pageNum = 1
            show()
        }

        override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout): Boolean {
            // When the last page was short, pageNum is left unchanged and no request is sent; the
            // Boolean result reports whether a load was started.
            return if (hasMore) {
                pageNum += 1
                show()
                true
            } else {
                showToast("没有更多数据!")
                false
            }
        }
    }

    override fun init() {
        mAdapter = ShowItemAdapter(mContext!!, ShowConstant.VIDEO_SCENE_PERSON)
        mAdapter.setDataList(showList)
        mShowRecyclerView?.adapter = mAdapter

        val layoutManager = MultiShowLinearLayoutManager(mContext!!, LinearLayoutManager.VERTICAL)
        mShowRecyclerView?.layoutManager = layoutManager
        layoutManager.setOnShowPagerListener(object : OnShowPagerListener {
            // index counts the RecyclerView's current child views, not adapter positions; clicking
            // v_stop runs whatever listener the item view attached to it.
            override fun onPageRelease(isNext: Boolean, position: Int) {
                println("onPageRelease")
                var index = 1//向上翻页时停止后一条
                if (isNext) {
                    index = 0//向下翻页时停止前一条
                }
                val childAt = mShowRecyclerView?.getChildAt(index)
                if (childAt != null) {
                    val v_stop = childAt.findViewById<View>(R.id.v_stop)
                    v_stop?.performClick()
                }
            }

            override fun onPageSelected(position: Int, isBottom: Boolean) {
                println("onPageSelected")

                var childAt = mShowRecyclerView?.getChildAt(0)
                if (childAt != null) {
                    // The test reduces to getY() < -0.6 × height: with height 1000, y = -700 gives
                    // 300 < 400 and moves to child 1, while y = -500 gives 500 and keeps child 0.
                    if (childAt.getY() + childAt.height < childAt.height * 0.4) {
                        //第一条可见高度不足40%
                        childAt = mShowRecyclerView?.getChildAt(1)
                    }
                    if (childAt != null) {
                        val v_start = childAt.findViewById<View>(R.id.v_start)
                        v_start?.performClick()
                    }
                }
            }

            override fun onLayoutComplete() {
            }
        })

        // show() also returns early without login, so a logged-out user never sends a request.
        if (showApplication.hasLogin()) {
            //自动刷新
            Handler().postDelayed( {
                mFreshLayout?.beginRefreshing()
            }, 1000)
        }

        // Paired with the unregister call in onDestroyView.
        mEventBus?.register(this)
    }

    override fun setContentViewId(): Int {
        return R.layout.fragment_person_show
    }

    override fun setUpView() {
        mFreshLayout = mRootView!!.findViewById(R.id.fresh_show)
        mShowRecyclerView = mRootView!!.findViewById(R.id.RecyclerView_show)
        mFreshLayout?.setRefreshViewHolder(BGANormalRefreshViewHolder(mContext!!, true))
        mFreshLayout?.setDelegate(mDelegate)
    }

    override fun onDestroyView() {
        mEventBus?.unregister(this)
        super.onDestroyView()
    }

    @Subscribe
    override fun onEvent(event: MessageEvent) {
        // event.what selects the action: 20 starts a refresh, 3100 and 3101 pause or resume the
        // visible item, 30 removes one row, and 1000 to 1002 choose which gestures are allowed.
        when (event.what) {
            20 -> mFreshLayout?.beginRefreshing()
            3100 -> {
                onShowPause()
            }
            3101 -> {
                onShowResume()
            }
            30 -> {
                // event.obj must be an Int inside showList's bounds, or the cast or removeAt
                // throws.
                val position = event.obj as Int
                showList.removeAt(position)
                mAdapter.setDataList(showList)
                // Only the removed row is notified, so the other rows are not rebound.
                mAdapter.notifyItemRemoved(position)
            }
            1000 -> {
                // 1000 allows only refresh, 1001 allows only load-more, and 1002 disables both.
                mFreshLayout?.setRefreshEnable(true)
                mFreshLayout?.setLoadingEnable(false)
            }
            1001 -> {
                mFreshLayout?.setRefreshEnable(false)
                mFreshLayout?.setLoadingEnable(true)
            }
            1002 -> {
                mFreshLayout?.setRefreshEnable(false)
                mFreshLayout?.setLoadingEnable(false)
            }
        }
    }

    /**
     * Chooses the child with the same 40% visibility test as onPageSelected, then clicks its
     * v_pause view; onShowResume does the same with v_resume.
     */
    private fun onShowPause() {
        var childAt = mShowRecyclerView?.getChildAt(0)
        if (childAt != null) {
            if (childAt.getY() + childAt.height < childAt.height * 0.4) {
                //第一条可见高度不足40%
                childAt = mShowRecyclerView?.getChildAt(1)
            }
            if (childAt != null) {
                val v_pause = childAt.findViewById<View>(R.id.v_pause)
                v_pause?.performClick()
            }
        }
    }

    private fun onShowResume() {
        var childAt = mShowRecyclerView?.getChildAt(0)
        if (childAt != null) {
            if (childAt.getY() + childAt.height < childAt.height * 0.4) {
                //第一条可见高度不足40%
                childAt = mShowRecyclerView?.getChildAt(1)
            }
            if (childAt != null) {
                val v_resume = childAt.findViewById<View>(R.id.v_resume)
                v_resume?.performClick()
            }
        }
    }

    private fun show() {
        if (!showApplication.hasLogin()) {
            return
        }

        // 记下请求的页码：请求未返回时刷新可能已把pageNum置回1
        val page = pageNum
        // Assumes userInfo is set whenever hasLogin() is true, since the !! throws otherwise.
        SendRequest.getUserShowList(mContext!!, showApplication.token, showApplication.userInfo!!.id, page, pageSize, object :
            OkCallback<String>(OkStringParser()) {
            override fun onSuccess(code: Int, response: String) {
                // The page asked for decides the kind of message. The refresh delegate resets it
                // to 1, and load-more bumps it first, so page 1 always replaces the list; a later
                // page is dropped if a refresh has reset the list since it was asked for.
                if (page == 1) {
                    // Going through mShowHandler makes the list and adapter updates run on the
                    // thread that created the handler, not in the HTTP callback.
                    val message = mShowHandler.obtainMessage()
                    message.what = TYPE_REFRESH
                    message.obj = response
                    mShowHandler.sendMessage(message)
                } else if (page == pageNum) {
                    val message = mShowHandler.obtainMessage()
                    message.what = TYPE_LOADMORE
                    message.obj = response
                    mShowHandler.sendMessage(message)
                } else {
                    // Example: load-more asked for page 3, then a refresh set pageNum to 1;
                    // because 3 ≠ 1, the reply only stops the loading indicator.
                    mFreshLayout?.endLoadingMore()
                }
            }

            override fun onFailure(e: Throwable) {
                // Example: page 3 fails while pageNum is still 3, so it drops to 2 and the next
                // load-more asks for page 3 again; if a refresh has reset it in the meantime, it
                // is left alone.
                if (page > 1) {
                    // 加载更多失败：页码退回，下次重试同一页
                    if (page == pageNum) pageNum--
                    mFreshLayout?.endLoadingMore()
                } else {
                    mFreshLayout?.endRefreshing()
                }
            }
        })
    }
}
