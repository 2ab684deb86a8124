/*
 * Shows one circle's shows as a paged list with pull-to-refresh, load-more and video playback that
 * follows the item in view. The circle arrives as an intent extra or is fetched by id, and then
 * loadInfo fills the header and starts a refresh. The refresh delegate calls show(), which
 * requests a page, and mShowHandler then replaces or appends to showList and rebinds the adapter.
 * pageNum, hasMore and jhOnly are shared by the delegate, show() and the handler. Playback of the
 * current item is driven by calling performClick on control views inside that item's child view.
 */
package com.daltefen.app.neishow.activity.circle

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.constants.MessageEvent
import com.daltefen.app.base.http.callback.JsonCallback
import com.daltefen.app.base.http.callback.OkCallback
import com.daltefen.app.base.http.parser.OkStringParser
import com.daltefen.app.im.extra.UserInfoExtra
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.BaseActivity
import com.daltefen.app.neishow.activity.show.CreateShowActivity
import com.daltefen.app.neishow.adapter.ShowItemAdapter
import com.daltefen.app.neishow.bean.UserCircle
import com.daltefen.app.neishow.bean.YueShow
import com.daltefen.app.neishow.constants.ShowConstant
import com.daltefen.app.neishow.http.HttpUrl
import com.daltefen.app.neishow.http.SendRequest
import com.daltefen.app.neishow.layout.MultiShowLinearLayoutManager
import com.daltefen.app.neishow.layout.OnShowPagerListener
import com.daltefen.app.neishow.utils.ImageLoaderUtils
import com.daltefen.app.neishow.video.VideoPlayerManager
import com.daltefen.app.neishow.view.bgarefresh.BGANormalRefreshViewHolder
import com.daltefen.app.neishow.view.bgarefresh.BGARefreshLayout

import org.greenrobot.eventbus.Subscribe

class CircleShowActivity : BaseActivity() {
    var circle:UserCircle? = null
    /**
     * Used as the Message.what code for a first-page result, next to TYPE_LOADMORE for appended
     * pages.
     */
    private var TYPE_REFRESH = 0
    /**
     * Sent with every list request as a filter flag; it starts at 0.
     */
    private var jhOnly = 0
    private var mAdapter: ShowItemAdapter? = null

    /**
     * Set by the handler: a page holding exactly pageSize items counts as possibly having more.
     * For example, 5 items gives true and 3 items gives false.
     */
    private var hasMore = true
    private val pageSize = 5
    /**
     * One-based page to request next. A refresh resets it to 1, load-more raises it, and a failed
     * load-more lowers it again.
     */
    private var pageNum = 1
    private val TYPE_LOADMORE = 1
    /**
     * The same list instance is handed to the adapter, so it must be changed only on the main
     * thread, through mShowHandler.
     */
    private var showList: MutableList<YueShow> = mutableListOf()

    /**
     * A Handler built with no Looper binds to the thread that creates the activity, so
     * handleMessage runs there.
     */
    private val mShowHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val gson = Gson()
            // On a failed or unreadable result the list stays empty. A refresh then clears
            // showList, and hasMore becomes false because 0 is not 5.
            var bean = JSonResultBean.fromJSON(msg.obj.toString())
            var list = listOf<YueShow>()
            if(bean!=null && bean.isSuccess){
                val type = object : TypeToken<List<YueShow>>() {}.type
                list = gson.fromJson<List<YueShow>>(bean.data, type)
            }
            hasMore = list.size== pageSize

            val what = msg.what
            // A what code other than these two changes no data, but the adapter is still rebound
            // below.
            when {
                what == TYPE_REFRESH -> {
                    findViewById<BGARefreshLayout>(R.id.rl_fresh_layout)?.endRefreshing()
                    showList.clear()
                    showList.addAll(list)
                }
                what == TYPE_LOADMORE -> {
                    findViewById<BGARefreshLayout>(R.id.rl_fresh_layout)?.endLoadingMore()
                    showList.addAll(list)
                }
            }

            mAdapter?.setDataList(showList)
            mAdapter?.notifyDataSetChanged()
        }
    }

    private val mDelegate = object : BGARefreshLayout.BGARefreshLayoutDelegate {
        override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout) {
            // Page 1 makes show() post its result as TYPE_REFRESH, which replaces the whole list.
            pageNum = 1
            show()
        }

        // Returns whether a load was started. When hasMore is false, no request is sent and
        // pageNum is left unchanged.
        override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout): Boolean {
            if (hasMore) {
                pageNum += 1
                show()
                return true
            } else {
                showToast("没有更多数据!")
                return false
            }
        }
    }

    companion object {
        /**
         * init reads the "circle" extra first and uses "circleId" only when the first is absent.
         */
        fun start(context: Context, circle: UserCircle) {
            var intent = Intent(context, CircleShowActivity::class.java)
            intent.putExtra("circle", circle)
            context.startActivity(intent)
        }
        /**
         * Only the id travels, so the circle itself is later fetched through getCircleInfo.
         */
        fun start(context: Context, circleId: Long) {
            var intent = Intent(context, CircleShowActivity::class.java)
            intent.putExtra("circleId", circleId)
            context.startActivity(intent)
        }
    }

    override fun onDestroy() {
        // The scene key matches the one given to the adapter in init().
        VideoPlayerManager.getInstanceByKey(ShowConstant.VIDEO_SCENE_CIRCLE).releaseVideoPlayer()
        super.onDestroy()
    }

    override fun setUpView() {
        // 设置下拉刷新和上拉加载更多的风格     参数1：应用程序上下文，参数2：是否具有上拉加载更多功能
        findViewById<BGARefreshLayout>(R.id.rl_fresh_layout)?.setRefreshViewHolder(BGANormalRefreshViewHolder(mContext!!, true))
        findViewById<BGARefreshLayout>(R.id.rl_fresh_layout)?.setDelegate(mDelegate)

        // Refresh is enabled only with the app bar fully expanded (offset 0), and load-more only
        // when it is fully collapsed. With totalScrollRange 300, an offset of -150 disables both,
        // while -300 enables loading only.
        findViewById<AppBarLayout>(R.id.appBarLayout).addOnOffsetChangedListener(object: AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {//verticalOffset范围为0~-appBarLayout.getTotalScrollRange()
                if (verticalOffset == 0) {
                    //列表顶部
                    findViewById<BGARefreshLayout>(R.id.rl_fresh_layout)?.setRefreshEnable(true)
                    findViewById<BGARefreshLayout>(R.id.rl_fresh_layout)?.setLoadingEnable(false)
                } else if (Math.abs(verticalOffset) >= (appBarLayout?.totalScrollRange!!)) {
                    //列表末端
                    findViewById<BGARefreshLayout>(R.id.rl_fresh_layout)?.setRefreshEnable(false)
                    findViewById<BGARefreshLayout>(R.id.rl_fresh_layout)?.setLoadingEnable(true)
                } else {
                    findViewById<BGARefreshLayout>(R.id.rl_fresh_layout)?.setRefreshEnable(false)
                    findViewById<BGARefreshLayout>(R.id.rl_fresh_layout)?.setLoadingEnable(false)
                }
            }
        })
    }

    override fun setContentViewId(): Int {
        return R.layout.activity_circle_show
    }

    override fun init() {
        // The scene key ties the adapter to the video player released in onDestroy.
        mAdapter = ShowItemAdapter(mContext!!, ShowConstant.VIDEO_SCENE_CIRCLE)
        mAdapter?.setDataList(showList)
        findViewById<RecyclerView>(R.id.rv_show_list)?.adapter = mAdapter
        // This layout manager reports page release and selection, which drive playback below.
        val layoutManager = MultiShowLinearLayoutManager(this, RecyclerView.VERTICAL)
        findViewById<RecyclerView>(R.id.rv_show_list)?.layoutManager = layoutManager

        layoutManager.setOnShowPagerListener(object : OnShowPagerListener {
            // Picks child 0 when moving to the next page, otherwise child 1, and fires the click
            // handler of that child's v_stop view.
            override fun onPageRelease(isNext: Boolean, position: Int) {
                println("onPageRelease")
                val index: Int
                if (isNext) {
                    index = 0
                } else {
                    index = 1
                }
                val childAt = findViewById<RecyclerView>(R.id.rv_show_list)?.getChildAt(index)
                if (childAt != null) {
                    var v_stop = childAt.findViewById<View>(R.id.v_stop)
                    v_stop?.performClick()
                }
            }

            override fun onPageSelected(position: Int, isBottom: Boolean) {
                println("onPageSelected")
                var childAt = findViewById<RecyclerView>(R.id.rv_show_list)?.getChildAt(0)
                // Child 0 is the current item unless less than 40% of its height remains on
                // screen, in which case child 1 is used. For height 1000, y -700 gives a bottom of
                // 300, which is below 400, so child 1 is chosen. y -500 gives 500 and keeps child
                // 0.
                if(childAt!=null && childAt.height+childAt.y<childAt.height*0.4){
                    childAt = findViewById<RecyclerView>(R.id.rv_show_list)?.getChildAt(1)
                }
                if (childAt != null) {
                    var v_start = childAt.findViewById<View>(R.id.v_start)
                    v_start?.performClick()
                }
            }

            override fun onLayoutComplete() {
            }
        })

        if (intent != null) {
            // A circle passed directly skips the network fetch.
            this.circle = intent.extras?.get("circle") as UserCircle?
            if (this.circle != null) {
                loadInfo()
            } else {
                // getLong returns 0 for a missing key, so null here only means there were no
                // extras at all.
                val circleId= intent.extras?.getLong("circleId")
                if (circleId != null) {
                    getCircleInfo(circleId)
                }
            }
        }
    }

    /**
     * Requires circle to be non-null. It fills the header, and beginRefreshing then runs the
     * delegate, which loads page 1.
     */
    fun loadInfo(){
        if (circle!!.image != null && circle!!.image != "") {
            ImageLoaderUtils.getInstance().loadBitmap(findViewById(R.id.iv_circle_image), HttpUrl.getImageUrl(circle!!.image!!))
        }
        findViewById<TextView>(R.id.tv_circle_name).text= circle!!.name
        findViewById<TextView>(R.id.tv_circle_title).text= circle!!.name
        findViewById<TextView>(R.id.tv_circle_memo).text= circle!!.memo
        findViewById<BGARefreshLayout>(R.id.rl_fresh_layout)?.beginRefreshing()


        findViewById<ImageView>(R.id.iv_circle_more).setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                // Reads circle at click time, so it uses whatever circle is current when tapped.
                CircleInfoActivity.start(mContext!!, circle!!.id)
            }
        })
    }

    /**
     * Event codes 20 and 30 both reload the list from page 1. Any other code is ignored.
     */
    @Subscribe
    override fun onEvent(event: MessageEvent) {
        when (event.what) {
            20-> {
                findViewById<BGARefreshLayout>(R.id.rl_fresh_layout)?.beginRefreshing()
            }
            30-> {
                findViewById<BGARefreshLayout>(R.id.rl_fresh_layout)?.beginRefreshing()
            }
            else -> {
            }
        }
    }

    /**
     * Pauses the item chosen by the same 40% rule that onPageSelected uses.
     */
    override fun onPause() {
        super.onPause()
        onShowPause()
    }

    /**
     * Resumes the item chosen by the same 40% rule that onPageSelected uses.
     */
    override fun onResume() {
        super.onResume()
        onShowResume()
    }

    /**
     * Handles clicks by view id. Ids not listed here are ignored.
     */
    fun onClick(view: View) {
        when (view.id) {
            R.id.iv_back -> onBackPressed()
            R.id.iv_circle_publish -> {
                // circle is passed as it stands and may still be null if the fetch has not
                // finished.
                CreateShowActivity.start(mContext!!,circle)
            }
            R.id.iv_circle_jh -> {
                // Once set, jhOnly stays 1 for every later refresh and load-more request. The
                // filtered list is reloaded from page 1.
                jhOnly=1
                findViewById<BGARefreshLayout>(R.id.rl_fresh_layout)?.beginRefreshing()
            }
            R.id.iv_circle_kefu -> {
                // The chat opens only when a circle is loaded, its roleId is not 2 and the IM
                // login has succeeded. Otherwise the click does nothing.
                if(circle!=null){
                    if(circle!!.roleId!=2) {
                        if (mApplication.getImHasLogin()) {
                            UserInfoExtra.getInstance().openUserChatWin(this, circle!!.createCode, circle!!.createName)
                        }
                    }
                }
            }
        }
    }


    /**
     * Uses the same current-item rule as onPageSelected, so pause and resume reach the same child
     * that was started.
     */
    private fun onShowPause() {
        var childAt = findViewById<RecyclerView>(R.id.rv_show_list)?.getChildAt(0)
        if(childAt!=null && childAt.height+childAt.y<childAt.height*0.4){
            childAt = findViewById<RecyclerView>(R.id.rv_show_list)?.getChildAt(1)
        }
        if (childAt != null) {
            childAt.findViewById<View>(R.id.v_pause)?.performClick()
        }
    }

    private fun onShowResume() {
        var childAt = findViewById<RecyclerView>(R.id.rv_show_list)?.getChildAt(0)
        if(childAt!=null && childAt.height+childAt.y<childAt.height*0.4){
            childAt = findViewById<RecyclerView>(R.id.rv_show_list)?.getChildAt(1)
        }
        if (childAt != null) {
            childAt.findViewById<View>(R.id.v_resume)?.performClick()
        }
    }


    /**
     * Does nothing until a circle is known, so no request is sent before loadInfo or getCircleInfo
     * has set it.
     */
    private fun show() {
        if(circle==null){
            return
        }
        // 记下请求的页码：请求未返回时刷新可能已把pageNum置回1
        val page = pageNum
        // The call sends the page, pageSize, the circle id, jhOnly and a fixed 0.
        SendRequest.getShowList(mContext!!, mApplication.getToken(), page, pageSize, circle!!.id,jhOnly,0 ,object : OkCallback<String>(OkStringParser()) {
            override fun onSuccess(code: Int, response: String) {
                // Page 1 means a fresh load that replaces the list, and any other page is
                // appended, unless a refresh has reset the list since it was asked for. The
                // result goes through the Handler so the list and views are updated on the thread
                // that created it.
                if (page == 1) {
                    var msg = mShowHandler.obtainMessage()
                    msg.what = TYPE_REFRESH
                    msg.obj = response
                    mShowHandler.sendMessage(msg)
                } else if (page == pageNum) {
                    var msg = mShowHandler.obtainMessage()
                    msg.what = TYPE_LOADMORE
                    msg.obj = response
                    mShowHandler.sendMessage(msg)
                } else {
                    // A stale page is discarded and only the load-more indicator is ended.
                    findViewById<BGARefreshLayout>(R.id.rl_fresh_layout)?.endLoadingMore()
                }
            }

            // Example: page 3 fails while pageNum is still 3, so pageNum drops to 2 and the next
            // load-more asks for page 3 again.
            override fun onFailure(e: Throwable) {
                if (page > 1) {
                    // 加载更多失败：页码退回，下次重试同一页
                    if (page == pageNum) pageNum--
                    findViewById<BGARefreshLayout>(R.id.rl_fresh_layout)?.endLoadingMore()
                } else {
                    // A failed refresh only stops the indicator, so the list shown before stays in
                    // place.
                    findViewById<BGARefreshLayout>(R.id.rl_fresh_layout)?.endRefreshing()
                }
            }
        })
    }

    /**
     * If the response parses to null, nothing further happens and the screen keeps its empty
     * header.
     */
    private fun getCircleInfo(circleId:Long){
        SendRequest.getUserCircleInfo(mContext!!, mApplication.getToken(), circleId,  object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                val gson = Gson()
                circle = gson.fromJson(data, object : TypeToken<UserCircle>() {}.type)
                if(circle!=null){
                    // runOnUiThread makes sure loadInfo touches views on the main thread, whatever
                    // thread the callback runs on.
                    this@CircleShowActivity.runOnUiThread(object : Runnable {
                        override fun run() {
                            loadInfo()
                        }
                    })
                }
            }
        })
    }

}
