/*
 * Shows another user's profile: the header fields, the follow state, three counters and a paged
 * vertical list of that user's shows, with playback driven by which item is on screen. It can
 * start from a full UserInfo or from a bare user id. In the id case, viewUserInfo fetches the
 * profile first; both paths end in loadInfo, which fills the header, sends the follow and counter
 * requests, and starts a refresh. Refresh and load-more both go through mDelegate to loadShowList.
 * Each response is posted to mShowHandler, which parses it, sets hasMore, and replaces or extends
 * showList, the list instance the adapter holds. Playback is controlled by performing clicks on
 * the views v_start, v_stop, v_pause and v_resume inside the chosen item view.
 */
package com.daltefen.app.neishow.activity.user

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Message
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.bean.UserInfo
import com.daltefen.app.base.http.callback.JsonCallback
import com.daltefen.app.base.http.callback.OkCallback
import com.daltefen.app.base.http.parser.OkStringParser
import com.daltefen.app.base.utils.BitmapUtils
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.BaseActivity
import com.daltefen.app.neishow.adapter.ShowItemAdapter
import com.daltefen.app.neishow.app.ShowApplication
import com.daltefen.app.neishow.bean.YueShow
import com.daltefen.app.neishow.constants.ShowConstant
import com.daltefen.app.neishow.http.HttpUrl
import com.daltefen.app.neishow.http.SendRequest
import com.daltefen.app.neishow.layout.MultiShowLinearLayoutManager
import com.daltefen.app.neishow.layout.OnShowPagerListener
import com.daltefen.app.neishow.utils.ImageLoaderUtils
import com.daltefen.app.neishow.video.VideoPlayerManager
import com.daltefen.app.neishow.view.CircleImageView
import com.daltefen.app.neishow.view.bgarefresh.BGANormalRefreshViewHolder
import com.daltefen.app.neishow.view.bgarefresh.BGARefreshLayout


/**
 * Profile screen for one user; most work after init waits on asynchronous requests, so userInfo,
 * pageNum and hasMore change between callbacks.
 */
class UserCenterActivity : BaseActivity() {
    private var mAppBarLayout: AppBarLayout? = null
    private var mUserName: TextView? = null
    private var mUserAvatar: CircleImageView? = null
    private var mUserAvatarBlur: ImageView? = null
    private var mUserDate: LinearLayout? = null
    private var mUserFollowed: LinearLayout? = null
    private var mUserFollow: LinearLayout? = null
    /**
     * The profile being displayed; it is null until it is read from the intent or fetched by
     * viewUserInfo, and loadInfo and the click handlers dereference it with !!.
     */
    private var userInfo: UserInfo? = null
    private var mUserCode: TextView? = null
    private var mUserActionMore: ImageView? = null
    private var mUserMemo: TextView? = null
    private var mUserCircleNum: TextView? = null
    private var mUserContributionNum: TextView? = null
    private var mUserPingZanNum: TextView? = null
    private var mFreshLayout: BGARefreshLayout? = null
    private var mShowRecyclerView: RecyclerView? = null
    private var mAdapter: ShowItemAdapter? = null
    /**
     * Resolved when the activity is constructed; the !! throws at that point if the application
     * instance is null.
     */
    private val showApplication: ShowApplication = ShowApplication.instance!!
    /**
     * Recomputed on every list response as "page came back full"; with pageSize 5, a page of 5
     * leaves it true and a page of 3 makes it false.
     */
    private var hasMore = true
    private val pageSize = 5
    /**
     * One-based page index; the value 1 is what marks a response as a refresh rather than a
     * load-more.
     */
    private var pageNum = 1
    /**
     * TYPE_REFRESH and TYPE_LOADMORE are the Message.what codes that mShowHandler switches on.
     */
    private var TYPE_REFRESH: Int = 0
    private val TYPE_LOADMORE: Int = 1
    /**
     * The same instance is given to the adapter in init, so the handler mutates it in place rather
     * than replacing it.
     */
    private var showList = mutableListOf<YueShow>()

    companion object {
        // Passes the whole profile, so no profile request is needed on arrival.
        fun start(context: Context, userInfo: UserInfo){
            val intent=Intent(context, UserCenterActivity::class.java)
            // init reads it back with get("userInfo").
            intent.putExtra("userInfo",userInfo)
            context.startActivity(intent)
        }

        // Passes only an id; init then fetches the profile through viewUserInfo before anything is
        // shown.
        fun start(context: Context, userId:Long){
            val intent=Intent(context, UserCenterActivity::class.java)
            intent.putExtra("userId",userId)
            context.startActivity(intent)
        }
    }
    /**
     * Releases the player registered under the user-scene key, the same scene the adapter is
     * created with in init.
     */
    override fun onDestroy() {
        super.onDestroy()
        VideoPlayerManager.getInstanceByKey(ShowConstant.VIDEO_SCENE_USER).releaseVideoPlayer()
    }
    override fun setContentViewId(): Int {
        return R.layout.activity_user_center
    }

    override fun setUpView() {
        mAppBarLayout = findViewById(R.id.appbar)
        mUserName = findViewById(R.id.tv_person_name)
        mUserAvatar = findViewById(R.id.iv_person_avatar)
        mUserAvatarBlur = findViewById(R.id.iv_user_avatar)
        mUserDate = findViewById(R.id.ll_user_date)
        mUserFollowed = findViewById(R.id.ll_user_chatting)
        mUserFollow = findViewById(R.id.ll_user_follow)
        mUserCode = findViewById(R.id.tv_user_code)
        mUserActionMore = findViewById(R.id.iv_person_action_more)
        mUserMemo = findViewById(R.id.tv_user_memo)
        mUserCircleNum=findViewById(R.id.tv_user_circle_num)
        mUserContributionNum=findViewById(R.id.tv_user_gx_num)
        mUserPingZanNum=findViewById(R.id.tv_user_pz_num)
        mFreshLayout = findViewById(R.id.ll_shows_refresh_layout)
        mShowRecyclerView = findViewById(R.id.id_watch_video_rv)
        mFreshLayout?.setRefreshViewHolder(BGANormalRefreshViewHolder(mContext!!, true))
        mFreshLayout?.setDelegate(mDelegate)
        // Lets only one gesture be active depending on the app bar. Offset 0 (fully expanded)
        // allows only pull-to-refresh. An offset whose magnitude reaches totalScrollRange (fully
        // collapsed) allows only load-more. Anything between disables both. For example, with a
        // range of 300, offset -300 enables load-more, while -120 enables neither.
        mAppBarLayout?.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener{ appBarLayout, verticalOffset ->
            if(verticalOffset==0){
                mFreshLayout?.setRefreshEnable(true)
                mFreshLayout?.setLoadingEnable(false)
            }else{
                if(Math.abs(verticalOffset)>=appBarLayout.totalScrollRange){
                    mFreshLayout?.setRefreshEnable(false)
                    mFreshLayout?.setLoadingEnable(true)
                }else{
                    mFreshLayout?.setRefreshEnable(false)
                    mFreshLayout?.setLoadingEnable(false)
                }
            }
        })
    }

    override fun init() {
        mAdapter = ShowItemAdapter(mContext!!,ShowConstant.VIDEO_SCENE_USER)
        mAdapter?.setDataList(showList)
        mShowRecyclerView?.adapter = mAdapter
        val layoutManager = MultiShowLinearLayoutManager(this, LinearLayoutManager.VERTICAL)
        mShowRecyclerView?.layoutManager = layoutManager
        layoutManager.setOnShowPagerListener(object : OnShowPagerListener {
            override fun onLayoutComplete() {}

            // Picks child 0 when moving to the next page and child 1 otherwise, then stops the
            // item in that child by clicking its v_stop view.
            override fun onPageRelease(isNext: Boolean, position: Int) {
                println("onPageRelease")
                val index: Int = if (isNext) {
                    0
                } else {
                    1
                }
                val view = mShowRecyclerView?.getChildAt(index)
                if (view != null) {
                    view.findViewById<View>(R.id.v_stop)?.performClick()
                }
            }

            override fun onPageSelected(position: Int, isBottom: Boolean) {
                println("onPageSelected")
                var view = mShowRecyclerView?.getChildAt(0)
                if (view != null) {
                    // Keeps child 0 only while at least 40% of its height is still inside the list
                    // (y is its top, negative once scrolled up). For example, with height 1000 and
                    // y -700, 300 is less than 400, so child 1 is used.
                    if(!(view.height + view.y >= view.height * 0.4)){
                        view = mShowRecyclerView?.getChildAt(1)
                    }
                }
                if (view != null) {
                    view.findViewById<View>(R.id.v_start)?.performClick()
                }
            }
        })
        // A UserInfo extra takes priority. Otherwise the id path runs; getLong gives 0 when extras
        // exist but hold no userId, and the result is null only when there are no extras at all.
        if(intent!=null){
            userInfo=intent.extras?.get("userInfo") as UserInfo?
            if(userInfo!=null){
                loadInfo()
            }else{
                val userId=intent.extras?.getLong("userId")
                if(userId!=null){
                    viewUserInfo(userId)
                }
            }
        }
    }

    /**
     * Touches views directly, so it must run on the UI thread, which is why viewUserInfo posts it
     * through runOnUiThread. Each call installs fresh click listeners over any previous ones.
     */
    fun loadInfo(){
        checkFollowStatus()
        mUserName?.text=userInfo!!.nickName
        // The sharp avatar goes to mUserAvatar and a blurred copy (radius 20) to mUserAvatarBlur.
        // With no avatar, the bundled default is blurred instead.
        if (userInfo!!.avatar.isNotEmpty() && mUserAvatar != null) {
            ImageLoaderUtils.getInstance().loadBitmap(mUserAvatar!!,HttpUrl.getImageUrl(userInfo!!.avatar))
            ImageLoader.getInstance().displayImage(HttpUrl.getImageUrl(userInfo!!.avatar), mUserAvatarBlur, object : SimpleImageLoadingListener(){
                override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                    mUserAvatarBlur?.setImageBitmap(BitmapUtils.fastBlur(loadedImage,20))
                }
            })
        }else{
            val bitmap=BitmapFactory.decodeResource(resources,R.mipmap.default_avatar)
            mUserAvatarBlur?.setImageBitmap(BitmapUtils.fastBlur(bitmap,20))
        }
        // The three click handlers read userInfo at click time, not when the listener is set.
        mUserDate?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startUserDate(userInfo!!)
            }
        })
        mUserFollowed?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startUserUnFollow(userInfo!!)
            }
        })
        mUserFollow?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startUserFollow(userInfo!!)
            }
        })
        // Only the ymCode is shown, inside a fixed "ID：" label.
        mUserCode?.text = String.format("ID：%s",userInfo!!.ymCode)
        println("userInfo!!.ymCode=${userInfo!!.ymCode}")
        // Opens the action screen with the displayed user's id, avatar and nickname.
        mUserActionMore?.setOnClickListener {
            UserActionActivity.start(mContext!!,userInfo!!.id,userInfo!!.avatar,userInfo!!.nickName)
        }
        mUserMemo?.text=userInfo!!.ymMemo
        getUserNumInfo(userInfo!!)
        // This triggers the refresh delegate (pageNum = 1, then loadShowList()). loadShowList()
        // returns early while userInfo is null, so this must run after userInfo is set.
        mFreshLayout?.beginRefreshing()
    }

    override fun onPause() {
        super.onPause()
        onShowPause()
    }

    override fun onResume() {
        super.onResume()
        onShowResume()
    }

    /**
     * Uses the same 40% visibility rule as onPageSelected to find the current item, then pauses
     * it. With no children yet, getChildAt returns null and nothing happens.
     */
    private fun onShowPause() {
        var view = mShowRecyclerView?.getChildAt(0)
        if (view != null) {
            if(!(view.height + view.y >= view.height * 0.4)){
                view = mShowRecyclerView?.getChildAt(1)
            }
        }
        if (view != null) {
            view.findViewById<View>(R.id.v_pause)?.performClick()
        }
    }

    /**
     * Mirror of onShowPause that clicks v_resume. It also runs on first start, when the list is
     * usually still empty and no click is made.
     */
    private fun onShowResume() {
        var view = mShowRecyclerView?.getChildAt(0)
        if (view != null) {
            if(!(view.height + view.y >= view.height * 0.4)){
                view = mShowRecyclerView?.getChildAt(1)
            }
        }
        if (view != null) {
            view.findViewById<View>(R.id.v_resume)?.performClick()
        }
    }

    /**
     * Sends three independent requests, and each callback fills its own counter, so the counters
     * may appear in any order.
     */
    private fun getUserNumInfo(userInfo: UserInfo){
        getCircleNum(userInfo)
        getUserContribution(userInfo)
        getPingZanNum(userInfo)
    }

    /**
     * Only the success callback is handled; if the request fails, both follow views keep whatever
     * visibility the layout gave them.
     */
    private fun checkFollowStatus(){
        SendRequest.checkFollowStatus(mContext!!,mApplication.token,userInfo!!.id,object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                // "1" means already following: the followed view, whose click unfollows, is shown
                // and the follow view is hidden.
                if(data=="1"){
                    mUserFollowed?.visibility= View.VISIBLE
                    mUserFollow?.visibility= View.GONE
                }else{
                    mUserFollowed?.visibility= View.GONE
                    mUserFollow?.visibility= View.VISIBLE
                }
            }
        })
    }

    /**
     * Silently ignores the click when not logged in or when the id is 0, and refuses with a toast
     * when the profile is the logged-in user. Otherwise it opens the date screen and closes this
     * one.
     */
    private fun startUserDate(userInfo: UserInfo) {
        if (!mApplication.hasLogin()) return
        if (userInfo.id == 0L) return
        if (mApplication.userInfo != null && mApplication.userInfo!!.id == userInfo.id) {
            showToast("你不能邀约自己")
            return
        }
        UserDateActivity.start(mContext!!,userInfo.id,userInfo.avatar,userInfo.nickName)
        finish()
    }

    /**
     * On success it flips the two follow views back to the not-following state; on failure it
     * toasts the server's message and leaves the views unchanged.
     */
    private fun startUserUnFollow(userInfo: UserInfo){
        SendRequest.unFollowUser(mContext!!,mApplication.token,userInfo.id,object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                super.onJsonSuccess(data)
                mUserFollow?.visibility= View.VISIBLE
                mUserFollowed?.visibility= View.GONE
            }

            override fun onJsonFail(jsonBean: JSonResultBean) {
                super.onJsonFail(jsonBean)
                showToast(jsonBean.message)
            }
        })
    }

    /**
     * Mirror of startUserUnFollow: success shows the followed view, and failure toasts the
     * server's message.
     */
    private fun startUserFollow(userInfo: UserInfo){
        SendRequest.followUser(mContext!!,mApplication.token,userInfo.id,object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                super.onJsonSuccess(data)
                mUserFollow?.visibility= View.GONE
                mUserFollowed?.visibility= View.VISIBLE
            }

            override fun onJsonFail(jsonBean: JSonResultBean) {
                super.onJsonFail(jsonBean)
                showToast(jsonBean.message)
            }
        })
    }

    // 下拉刷新和上拉加载更多的回调接口
    private val mDelegate = object : BGARefreshLayout.BGARefreshLayoutDelegate {
        // Resetting pageNum to 1 is what makes both loadShowList and the handler treat the result
        // as a refresh.
        override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout) {
            pageNum = 1
            loadShowList()
        }

        // The returned Boolean tells the layout whether loading actually started; false comes with
        // a toast and no request.
        override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout): Boolean {
            if (hasMore) {
                // pageNum is advanced before the request, and loadShowList() reads it to pick the
                // page.
                pageNum++
                loadShowList()
                return true
            } else {
                showToast("没有更多数据!")
                return false
            }
        }
    }

    /**
     * The refresh or load-more branch is chosen by reading pageNum when the response arrives, not
     * when the request is sent. Parsing and list changes happen in mShowHandler rather than in
     * this callback.
     */
    private fun loadShowList() {
        if (userInfo==null) return
        SendRequest.getUserShowList(mContext!!, showApplication.token,userInfo!!.id, pageNum, pageSize, object : OkCallback<String>(OkStringParser()) {
            override fun onSuccess(code: Int, response: String) {
                if (pageNum == 1) {
                    val msg = mShowHandler.obtainMessage()
                    msg.what = TYPE_REFRESH
                    msg.obj = response
                    mShowHandler.sendMessage(msg)
                }else {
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
                    mFreshLayout?.endLoadingMore()
                } else {
                    // A failed refresh only stops the spinner; the list and pageNum stay as they
                    // were.
                    mFreshLayout?.endRefreshing()
                }
            }
        })
    }

    /**
     * Parses the returned data with Gson into a UserInfo; if parsing yields null, nothing is shown
     * and userInfo stays null.
     */
    private fun viewUserInfo(userId: Long){
        SendRequest.viewUserInfo(mContext!!, showApplication.token, userId, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                userInfo=Gson().fromJson<UserInfo>(data, object : TypeToken<UserInfo>(){}.type)
                if(userInfo!=null){
                    runOnUiThread { loadInfo() }
                }
            }
        })
    }

    private fun loadFansNum(userBase: UserInfo) {
        SendRequest.getFansNum(mContext!!, userBase.id, object : OkCallback<String>(OkStringParser()) {
            override fun onSuccess(code: Int, response: String) {
                val jsonBean: JSonResultBean? = JSonResultBean.fromJSON(response)
                if (jsonBean != null && jsonBean.isSuccess) {
                    runOnUiThread {  }
                }
            }

            override fun onFailure(e: Throwable) {}
        })
    }

    /**
     * 获取圈子数
     */
    private fun getCircleNum(userInfo: UserInfo) {
        SendRequest.getCircleNum(mContext!!, userInfo.id, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                super.onJsonSuccess(data)
                mContext?.runOnUiThread {
                    mUserCircleNum?.text = String.format("圈子数：%s", data)
                }
            }
        })
    }

    private fun getPingZanNum(userInfo: UserInfo) {
        SendRequest.getPingZanNum(mContext!!, userInfo.id, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                super.onJsonSuccess(data)
                mContext?.runOnUiThread {
                    mUserPingZanNum?.text = String.format("获评赞：%s", data)
                }
            }
        })
    }

    private fun getUserContribution(userInfo: UserInfo) {
        SendRequest.getUserContribution(mContext!!, userInfo.id, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                super.onJsonSuccess(data)
                mContext?.runOnUiThread {
                    mUserContributionNum?.text = String.format("贡献值：%s", data)
                }
            }
        })
    }

    // ------------------Handler----------------------//
    private val mShowHandler = @SuppressLint("HandlerLeak")
    /**
     * Created as a field, so with no explicit Looper it binds to the thread that constructs the
     * activity, and every list change runs there.
     */
    object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val gson = Gson()
            // A response that fails to parse, or that reports failure, leaves data empty, so
            // hasMore becomes false, and on a refresh the list is cleared.
            val jsonBean: JSonResultBean? =JSonResultBean.fromJSON(msg.obj.toString())
            var data: List<YueShow> = mutableListOf<YueShow>()
            if (jsonBean != null && jsonBean.isSuccess) {
                data = gson.fromJson<List<YueShow>>(jsonBean.data, object : TypeToken<List<YueShow>>() {}.getType())
            }
            // Example: a refresh returns 5 items, so hasMore is true. The next load-more returns
            // 2, which are appended and set hasMore to false, so a further load-more only shows
            // the "no more data" toast.
            hasMore = (data.size == pageSize)
            if (msg.what == TYPE_REFRESH) {
                if (mFreshLayout != null) {
                    mFreshLayout?.endRefreshing()
                }
                // Clear then addAll keeps the adapter's list instance, so setDataList and
                // notifyDataSetChanged show the new contents.
                showList.clear()
                showList.addAll(data)
            } else if (msg.what == TYPE_LOADMORE) {
                if (mFreshLayout != null) {
                    mFreshLayout?.endLoadingMore()
                }
                showList.addAll(data)
            }
            if (mAdapter != null) {
                mAdapter?.setDataList(showList)
            }
            mAdapter?.notifyDataSetChanged()
        }
    }
}
