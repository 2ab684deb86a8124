/*
 * Binds a list of YueShow items to RecyclerView rows, picking one of three layouts per row: video,
 * picture, or deny. The deny layout is used for members-only shows and for any other type.
 * onBindViewHolder stamps the row with the show id, then fills the user header, the type-specific
 * media, the text counters and their click handlers. It also starts a network load of comments
 * into the row's nested PingItemAdapter and wires the play, stop, pause and resume controls. Async
 * replies compare the row's tag with their show id before touching views. Video state lives in
 * each holder's isPlaying and needReStart flags, which the player listeners and control clicks
 * both read and write.
 */
package com.daltefen.app.neishow.adapter

import android.app.Activity
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewFlipper

import com.pili.pldroid.player.AVOptions
import com.pili.pldroid.player.PLOnCompletionListener
import com.pili.pldroid.player.PLOnErrorListener
import com.pili.pldroid.player.PLOnPreparedListener
import com.pili.pldroid.player.widget.PLVideoTextureView
import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.constants.MessageEvent
import com.daltefen.app.base.decoration.SpaceItemDecoration
import com.daltefen.app.base.http.callback.JsonCallback
import com.daltefen.app.base.http.callback.OkCallback
import com.daltefen.app.base.http.parser.OkStringParser
import com.squareup.picasso.Picasso
import com.daltefen.app.base.utils.DateUtil
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.circle.CircleActionActivity
import com.daltefen.app.neishow.activity.circle.CircleShowActivity
import com.daltefen.app.neishow.activity.circle.JoinCircleActivity
import com.daltefen.app.neishow.activity.show.PingListActivity
import com.daltefen.app.neishow.activity.user.LoginActivity
import com.daltefen.app.neishow.activity.user.OwnerActionActivity
import com.daltefen.app.neishow.activity.user.UserActionActivity
import com.daltefen.app.neishow.app.ShowApplication
import com.daltefen.app.neishow.bean.ShowPing
import com.daltefen.app.neishow.bean.ShowType
import com.daltefen.app.neishow.bean.UserCircle
import com.daltefen.app.neishow.bean.YueShow
import com.daltefen.app.neishow.http.HttpUrl
import com.daltefen.app.neishow.http.SendRequest
import com.daltefen.app.neishow.popWindow.PingListPopWindow
import com.daltefen.app.neishow.utils.ImageLoaderUtils
import com.daltefen.app.neishow.video.VideoPlayerManager
import com.daltefen.app.neishow.view.CircleImageView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar

import org.greenrobot.eventbus.EventBus

/**
 * 约吧Adapter
 */


class ShowItemAdapter(internal var mContext: Activity, private var contextType: String) : RecyclerView.Adapter<ShowItemAdapter.ViewHolder>() {

    /**
     * Login state and token come from here; each action that needs a signed-in user checks
     * hasLogin first and opens LoginActivity otherwise.
     */
    internal val showApplication = ShowApplication.getInstance()!!
    /**
     * Backing list for all positions; only setDataList changes it.
     */
    private val mList = ArrayList<YueShow>()

    /**
     * Copies the given items into the adapter's own list, so later changes to the caller's list do
     * not reach the adapter; it does not notify, so the caller must refresh the RecyclerView.
     */
    fun setDataList(showList: List<YueShow>) {
        this.mList.clear()
        this.mList.addAll(showList)
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    override fun getItemViewType(position: Int): Int {

        val show = mList[position]

        // A show gets a playable or picture layout only when isMemberOnly is 0; a VIDEO show with
        // isMemberOnly 1, or a show of any other type, gets the DENY layout.
        return if (show.type == ShowType.VIDEO.getValue() && show.isMemberOnly == 0) {
            ShowType.VIDEO.getValue()
        } else if (show.type == ShowType.PIC.getValue() && show.isMemberOnly == 0) {
            ShowType.PIC.getValue()
        } else {
            ShowType.DENY.getValue()
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        //载入布局
        val layoutId: Int
        // The view type comes straight from getItemViewType, so the layout matches the media
        // branch chosen later in onBindViewHolder for the same show.
        if (viewType == ShowType.VIDEO.getValue()) {
            layoutId = R.layout.item_show_video
        } else if (viewType == ShowType.PIC.getValue()) {
            layoutId = R.layout.item_show_pic
        } else {
            layoutId = R.layout.item_show_deny
        }

        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // gives the root the parent's layout params.
        val view = LayoutInflater.from(mContext).inflate(layoutId, parent, false)

        //返回一个Holder
        return ViewHolder(view)
    }

    /**
     * The tag is set before any request starts, so every callback created during this bind can
     * compare against it.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        //数据的绑定
        val show = mList[position]
        // Replies of requests made for an earlier show of this holder are dropped by this tag.
        holder.itemView.tag = show.showId

        // Runs for every layout, so each layout must contain iv_user_avatar and tv_user_name,
        // which initUserView dereferences with !!.
        initUserView(holder, show)

        // Mirrors the checks in getItemViewType, so the holder's views match what is initialised;
        // for a type that is neither VIDEO nor PIC no media setup runs.
        if (show.type == ShowType.VIDEO.getValue()) {
            if (show.isMemberOnly == 1) {
                initDenyView(holder, show)
            } else {
                initVideoView(holder, show)
            }
        } else if (show.type == ShowType.PIC.getValue()) {
            if (show.isMemberOnly == 1) {
                initDenyView(holder, show)
            } else {
                initPicView(holder, show)
            }
        }

        // Text, counters and their click handlers are set on every bind, replacing listeners left
        // from the holder's earlier show.
        initShowView(holder, show, position)

        // A comment request is sent on every bind, so scrolling a row back into view fetches its
        // comments again.
        loadPingList(holder, show)

        // Control listeners capture this bind's show, so a reused holder acts on its current show
        // only.
        initControlEvent(holder, show)


    }

    private fun initUserView(viewHolder: ViewHolder, show: YueShow) {

        //显示头像
        if (show.isAnonymous == 0) {
            // Avatar and nickname are shown only for non-anonymous shows; an empty avatar path falls
            // back to the bundled default. An anonymous show gets the default avatar and "匿名用户",
            // as a fresh row has them.
            if (show.avatar == "") {
                ImageLoaderUtils.getInstance()
                    .loadBitmap(viewHolder.iv_user_avatar!!, R.mipmap.default_avatar)
            } else {
                ImageLoaderUtils.getInstance()
                    .loadBitmap(viewHolder.iv_user_avatar!!, HttpUrl.getImageUrl(show.avatar))
            }
            viewHolder.tv_user_name!!.text = show.nickName
        } else {
            ImageLoaderUtils.getInstance().loadBitmap(viewHolder.iv_user_avatar!!, R.mipmap.default_avatar)
            viewHolder.tv_user_name!!.text = "匿名用户"
        }

    }

    /**
     * Pages are rebuilt from scratch on every bind; each page is an ImageView loaded through
     * ImageLoaderUtils.
     */
    private fun initPicView(viewHolder: ViewHolder, show: YueShow) {

        // files holds comma-separated image paths, one flipper page each: "a.jpg,b.jpg" gives two
        // pages that rotate every 3000 ms. An empty string leaves no pages.
        // 复用的Holder中可能残留上一条的图片
        viewHolder.vf_show_pic?.removeAllViews()
        if (show.files != "") {
            val pics = show.files.split(",")
            for (s in pics) {
                val view = ImageView(mContext)
                view.scaleType = ImageView.ScaleType.CENTER_CROP

                ImageLoaderUtils.getInstance().loadBitmap(view, HttpUrl.getImageUrl(s))

                // Each page fills the flipper's width and takes its height from the loaded image.
                viewHolder.vf_show_pic?.addView(
                    view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                )
            }
            viewHolder.vf_show_pic?.setInAnimation(mContext, R.anim.left_in)
            viewHolder.vf_show_pic?.setOutAnimation(mContext, R.anim.left_out)
            viewHolder.vf_show_pic?.setFlipInterval(3000)
            // With isAutoStart the flipper starts rotating on its own once attached to a window,
            // without a startFlipping call here.
            viewHolder.vf_show_pic?.isAutoStart = true
        }

    }

    /**
     * Prepares the player without starting it; playback begins only through the v_start click in
     * initControlEvent.
     */
    private fun initVideoView(viewHolder: ViewHolder, show: YueShow) {

        // An empty thumbnail skips the load and leaves the ImageView with whatever it showed
        // before.
        if (show.thumbnail != "") {
            Picasso.with(mContext).load(HttpUrl.getImageUrl(show.thumbnail)).into(viewHolder.iv_show_video_pic)
        }

        // The cover image and progress bar are handed to the player, and both are made visible
        // again so a reused row starts from the cover state.
        viewHolder.v_player?.setCoverView(viewHolder.iv_show_video_pic)
        viewHolder.v_player?.setBufferingIndicator(viewHolder.smoothProgressBar)

        viewHolder.smoothProgressBar?.visibility = View.VISIBLE
        viewHolder.iv_show_video_pic?.visibility = View.VISIBLE

        // Options are applied before any video path is set, which happens only when v_start is
        // clicked.
        setOptions(viewHolder)
        viewHolder.v_player?.displayAspectRatio = 1

        // On completion the player is started again on the UI thread, so a video loops until
        // stopped or paused.
        viewHolder.v_player?.setOnCompletionListener(object : PLOnCompletionListener {
            override fun onCompletion() {
                println("播放完毕，尝试重新开始播放。。。")
                Thread(Runnable {
                    mContext.runOnUiThread { viewHolder.v_player?.start() }
                }).start()

            }
        })

        // If the error arrives while isPlaying is true, the flag is cleared and the path is
        // reloaded and started again. Otherwise needReStart is set, so the next resume click
        // reloads the path instead of calling a plain start.
        viewHolder.v_player?.setOnErrorListener(object : PLOnErrorListener{
            override fun onError(errorCode: Int): Boolean {
                println("播放出错，错误代码：$errorCode")
                if (viewHolder.isPlaying) {
                    println("尝试重新开始播放。。。")
                    viewHolder.isPlaying = false
                    Thread(Runnable {
                        mContext.runOnUiThread {
                            viewHolder.v_player?.pause()
                            viewHolder.v_player?.setVideoPath(HttpUrl.getVideoUrl(show.files))
                            viewHolder.v_player?.start()
                        }
                    }).start()

                } else {
                    viewHolder.needReStart = true
                }
                return false
            }
        })

        // isPlaying is also set by the start and resume clicks before preparation finishes; this
        // only confirms it.
        viewHolder.v_player?.setOnPreparedListener(object : PLOnPreparedListener{
            override fun onPrepared(preparedTime: Int) {
                println("准备就绪，可以开始播放。。。")
                viewHolder.isPlaying = true
            }
        })

    }

    /**
     * The deny overlay leads a signed-in user to JoinCircleActivity for the show's circle and
     * anyone else to login.
     */
    private fun initDenyView(viewHolder: ViewHolder, show: YueShow) {
        viewHolder.rl_show_deny?.setOnClickListener {
            if (showApplication.hasLogin()) {
                JoinCircleActivity.start(mContext, show.circleId)
            } else {
                LoginActivity.start(mContext)
            }
        }
    }

    /**
     * Fills title, circle name, like and comment counts and elapsed time, and wires the like,
     * more, circle and comment taps; position is the bind-time adapter position.
     */
    private fun initShowView(viewHolder: ViewHolder, show: YueShow, position: Int) {

        //显示文本
        viewHolder.tv_show_memo?.text = show.title
        viewHolder.tv_show_circle?.text = show.circleName
        viewHolder.tv_show_zan_num?.text = show.zanNum.toString()
        // The black icon is set on every bind; the red one is set only after a like request made
        // from this row succeeds.
        viewHolder.tv_show_zan_num?.setCompoundDrawables(getZanPic(false), null, null, null)
        viewHolder.tv_show_ping_num?.text = show.pingNum.toString()

        //时间间隔
        if (show.createTime != "") {
            viewHolder.tv_show_time?.text = DateUtil.getTimeInterval(show.createTime)
        }


        //赞事件
        viewHolder.tv_show_zan_num?.setOnClickListener {
            // The reply's data string is shown as the new like count as it stands, and the red
            // icon replaces the black one; the tag check drops a reply that arrives after the
            // holder was rebound to another show.
            if (showApplication.hasLogin()) {
                SendRequest.zanShow(
                    mContext,
                    showApplication.token,
                    show.showId,
                    object : JsonCallback() {
                        override fun onJsonSuccess(data: String) {
                            super.onJsonSuccess(data)
                            if (viewHolder.itemView.tag != show.showId) return
                            viewHolder.tv_show_zan_num!!.text = data
                            val leftDrawable = getZanPic(true)
                            viewHolder.tv_show_zan_num!!.setCompoundDrawables(leftDrawable, null, null, null)
                        }
                    })
            } else {
                LoginActivity.start(mContext)
            }
        }

        viewHolder.iv_show_action_more?.setOnClickListener {
            // The action screen depends on where the adapter is used: "person" passes showId and
            // position, "user" passes the author's id, avatar and nickname, "circle" passes show,
            // circle and user ids; any other contextType only logs.
            when (contextType) {
                "person" -> OwnerActionActivity.start(mContext, show.showId, position)
                "user" -> UserActionActivity.start(mContext, show.userId, show.avatar, show.nickName)
                "circle" -> CircleActionActivity.start(
                    mContext,
                    show.showId,
                    show.circleId,
                    show.userId
                )

                else -> println("iv_show_action_more")
            }

        }

        viewHolder.tv_show_circle?.setOnClickListener {
            // A signed-in user tapping the circle name triggers a membership check only in the
            // "user" context; in every other context the tap does nothing.
            if (!showApplication.hasLogin()) {
                LoginActivity.start(mContext)
            } else {
                if (contextType == "user") {
                    checkIsMember(show)
                }
            }
        }

        //评论事件
        viewHolder.tv_show_ping_num?.setOnClickListener {
            // The pop-up's success callback adds one to the number currently shown, e.g. "7"
            // becomes "8"; text that does not parse as an integer is caught and only logged.
            if (showApplication.hasLogin()) {
                val pingListPopWindow = PingListPopWindow(mContext, show)
                pingListPopWindow.setCallback(object : PingListPopWindow.PostPingCallback {
                    override fun onSuccess() {
                        mContext.runOnUiThread {

                            try {
                                var pingNum = Integer.parseInt(viewHolder.tv_show_ping_num!!.text.toString())
                                viewHolder.tv_show_ping_num?.apply {
                                    pingNum++
                                    text = pingNum.toString()
                                }
                            } catch (e: Exception) {
                                println(e.message)
                            }

                        }
                    }
                })
                pingListPopWindow.setOnDismissListener {
                    println("关闭弹出窗口")
                    // Dismissing the pop-up posts MessageEvent(10000) on the default EventBus for
                    // any subscriber.
                    EventBus.getDefault().post(MessageEvent(10000))
                }
                pingListPopWindow.showPopWindow(viewHolder.tv_show_ping_num!!)
            } else {
                LoginActivity.start(mContext)
            }
        }


    }

    /**
     * setBounds is needed because setCompoundDrawables draws with the drawable's own bounds, which
     * start empty; without it the icon would not appear.
     */
    internal fun getZanPic(hasZan: Boolean): Drawable {
        val res = if (hasZan) R.drawable.ic_zan_red else R.drawable.ic_zan_black
        val leftDrawable = ContextCompat.getDrawable(mContext, res)!!
        leftDrawable.setBounds(0, 0, leftDrawable.minimumWidth, leftDrawable.minimumHeight)
        return leftDrawable
    }

    private fun loadPingList(viewHolder: ViewHolder, show: YueShow) {
        // A new list per bind, so what reaches setData holds only this response's comments. It
        // shadows the adapter's mList. It is set at once, so a reused row drops the comments of
        // its earlier show, also when this request fails.
        val mList = ArrayList<ShowPing>()
        viewHolder.pingAdapter?.setData(mList)
        viewHolder.pingAdapter?.notifyDataSetChanged()

        //载入评论
        SendRequest.getShowPingList(
            mContext,
            show.showId,
            object : OkCallback<String>(OkStringParser()) {
            override fun onSuccess(code: Int, response: String) {

                val result = JSonResultBean.fromJSON(response)
                // A null or unsuccessful result leaves the comment list empty; network failures
                // are only logged. A reply for a show this holder no longer shows is dropped.
                if (result != null && result.isSuccess && viewHolder.itemView.tag == show.showId) {
                    // result.data is parsed by Gson as a JSON array of ShowPing and appended to
                    // the list created for this bind.
                    mList.addAll(
                        Gson().fromJson<List<ShowPing>>(
                            result.data,
                            object : TypeToken<List<ShowPing>>() {

                            }.type
                        )
                    )
                    viewHolder.pingAdapter?.setData(mList)
                    viewHolder.pingAdapter?.notifyDataSetChanged()
                }

            }

            // Failures are printed only; the comment list stays as cleared at the start of this
            // bind.
            override fun onFailure(e: Throwable) {
                e.printStackTrace()
            }
        })

        //进入评论列表
        viewHolder.ll_show_action_ping!!.setOnClickListener({
            if (showApplication.hasLogin()) {
                PingListActivity.start(mContext, show)
            } else {
                LoginActivity.start(mContext)
            }
        })
    }

    /**
     * Builds a fresh AVOptions per bind: 10 s timeout, live-streaming off, and hardware decoding
     * set by codec.
     */
    private fun setOptions(viewHolder: ViewHolder) {
        val options = AVOptions()

        // the unit of timeout is ms
        options.setInteger("timeout", 10 * 1000)
        options.setInteger("live-streaming", 0)
        // 1 -> hw codec enable, 0 -> disable
        val codec = 0
        options.setInteger("mediacodec", codec)
        options.setInteger("log-level", 5)

        viewHolder.v_player?.setAVOptions(options)
    }

    /**
     * Handlers for the four control views; each first checks the show type, so on picture or deny
     * rows they do nothing.
     */
    private fun initControlEvent(viewHolder: ViewHolder, show: YueShow) {

        viewHolder.v_start?.setOnClickListener({
            println("viewHolder.v_start, showId=" + show.showId)
            // Start is ignored when the show is not a video, the layout has no player, or the
            // player already reports playing.
            if (show.type != ShowType.VIDEO.getValue() || viewHolder.v_player == null || viewHolder.v_player!!.isPlaying()) {

            } else {
                //播放器尺寸与封面一致
                val flp = viewHolder.v_player!!.getLayoutParams()
                // The player takes the cover's current measured size, e.g. a 1080 x 608 cover
                // gives a 1080 x 608 player; before layout both measure 0.
                flp.height = viewHolder.iv_show_video_pic!!.getHeight()
                flp.width = viewHolder.iv_show_video_pic!!.getWidth()
                viewHolder.v_player!!.setLayoutParams(flp)

                //设置视频地址
                val videoUrl = HttpUrl.getVideoUrl(show.files)
                println("videoUrl=$videoUrl")
                println("play video...")

                //停止原来的播放器
                VideoPlayerManager.getInstanceByKey(contextType).releaseVideoPlayer()
                viewHolder.v_player?.setVideoPath(videoUrl)

                //保持当前正在播放的Player
                VideoPlayerManager.getInstanceByKey(contextType).setCurrentVideoPlayer(viewHolder.v_player)

                //开始播放
                viewHolder.v_player!!.start()
                // Set at once, before onPrepared fires, so a pause click during buffering is
                // accepted.
                viewHolder.isPlaying = true
            }
        })

        viewHolder.v_stop?.setOnClickListener({
            println("viewHolder.v_stop, showId=" + show.showId)
            // Stopping clears isPlaying but leaves needReStart as it was.
            if (show.type == ShowType.VIDEO.getValue()) {
                viewHolder.isPlaying = false
                viewHolder.v_player?.stopPlayback()
            }
        })

        viewHolder.v_pause?.setOnClickListener({
            println("viewHolder.v_pause, showId=" + show.showId)
            if (show.type == ShowType.VIDEO.getValue()) {
                println("处理视频暂停操作。。。")
                // Pause acts only while isPlaying is true, so a second pause click does nothing.
                if (viewHolder.v_player != null && viewHolder.isPlaying) {
                    viewHolder.v_player?.pause()
                    println("当前视频正在播放，暂停。。。")
                    viewHolder.isPlaying = false

                }
            }
        })

        viewHolder.v_resume?.setOnClickListener({
            println("viewHolder.v_resume, showId=" + show.showId)
            if (show.type == ShowType.VIDEO.getValue()) {
                println("处理视频继续操作。。。")

                // Resume acts only while not playing. If an earlier error set needReStart, the
                // flag is cleared and the path is reloaded before starting; otherwise playback
                // continues from where it paused.
                if (viewHolder.v_player != null && !viewHolder.isPlaying) {
                    if (viewHolder.needReStart) {
                        viewHolder.needReStart = false
                        // Click handlers already run on the UI thread, so runOnUiThread runs this
                        // block at once.
                        mContext.runOnUiThread {
                            viewHolder.v_player?.pause()
                            viewHolder.v_player?.setVideoPath(HttpUrl.getVideoUrl(show.files))
                            viewHolder.v_player?.start()
                        }
                    } else {
                        viewHolder.v_player?.start()
                        println("当前视频暂停，继续播放。。。")
                    }
                    viewHolder.isPlaying = true

                }
            }
        })

    }

    /**
     * Asks the server whether the signed-in user belongs to the show's circle; the reply text is
     * read with Boolean.parseBoolean.
     */
    private fun checkIsMember(show: YueShow) {
        SendRequest.checkCircleMember(mContext, showApplication.token, show.circleId,
            object : JsonCallback() {
                override fun onJsonSuccess(data: String) {
                    // Text equal to "true" in any letter case opens the circle page, using a
                    // UserCircle built from the show's circle fields; any other reply opens
                    // JoinCircleActivity.
                    if (java.lang.Boolean.parseBoolean(data)) {

                        val usercircle = UserCircle()
                        usercircle.id = show.circleId
                        usercircle.image = show.circleImage
                        usercircle.name = show.circleName
                        usercircle.memo = show.circleMemo

                        CircleShowActivity.start(mContext, usercircle)
                    } else {
                        JoinCircleActivity.start(mContext, show.circleId)
                    }
                }
            })
    }


    /**
     * @ClassName ViewHolder
     * @Description ViewHolder的封装
     */

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var iv_user_avatar: CircleImageView? = null
        var tv_user_name: TextView? = null

        var vf_show_pic: ViewFlipper? = null

        var rl_show_video: RelativeLayout? = null
        var iv_show_video_pic: ImageView? = null
        var v_player: PLVideoTextureView? = null
        var smoothProgressBar: SmoothProgressBar? = null

        var rl_show_deny: RelativeLayout? = null


        var tv_show_memo: TextView? = null
        var tv_show_circle: TextView? = null
        var tv_show_zan_num: TextView? = null
        var tv_show_ping_num: TextView? = null
        var tv_show_time: TextView? = null


        var ll_show_action_ping: LinearLayout? = null
        var rv_ping_view: RecyclerView? = null
        var pingAdapter: PingItemAdapter? = null

        var iv_show_action_more: ImageView? = null

        var v_start: View? = null
        var v_stop: View? = null
        var v_pause: View? = null
        var v_resume: View? = null

        /**
         * Set by the error listener when an error arrives while not playing; consumed and cleared
         * by the next resume click.
         */
        var needReStart = false

        /**
         * Playback flag kept by the adapter, written by start, stop, pause and resume clicks and
         * by the error and prepared listeners.
         */
        var isPlaying = false


        /**
         * Every id is looked up whatever layout was inflated; ids missing from a layout leave
         * their field null, which is why most uses go through ?.
         */
        init {
            iv_user_avatar = view.findViewById(R.id.iv_user_avatar)
            tv_user_name = view.findViewById(R.id.tv_user_name)

            vf_show_pic = view.findViewById(R.id.vf_show_pic)

            rl_show_video = view.findViewById(R.id.rl_show_video)
            iv_show_video_pic = view.findViewById(R.id.iv_show_video_pic)
            v_player = view.findViewById(R.id.v_player)
            smoothProgressBar = view.findViewById(R.id.smoothProgressBar)

            rl_show_deny = view.findViewById(R.id.rl_show_deny)

            tv_show_memo = view.findViewById(R.id.tv_show_memo)
            tv_show_circle = view.findViewById(R.id.tv_show_circle)
            tv_show_zan_num = view.findViewById(R.id.tv_show_zan_num)
            tv_show_ping_num = view.findViewById(R.id.tv_show_ping_num)
            tv_show_time = view.findViewById(R.id.tv_show_time)

            ll_show_action_ping = view.findViewById(R.id.ll_show_action_ping)
            rv_ping_view = view.findViewById(R.id.rv_ping_view)
            // A nested comment list is created once per holder; loadPingList later replaces its
            // data on each bind.
            pingAdapter = PingItemAdapter(0)
            rv_ping_view!!.setAdapter(pingAdapter)
            rv_ping_view!!.setLayoutManager(LinearLayoutManager(view.context, LinearLayoutManager.VERTICAL, false))
            rv_ping_view!!.setItemAnimator(DefaultItemAnimator())
            // The decoration is added once per holder in init, so reusing a holder does not stack
            // spacing.
            rv_ping_view!!.addItemDecoration(SpaceItemDecoration(2))

            iv_show_action_more = view.findViewById(R.id.iv_show_action_more)

            v_start = view.findViewById(R.id.v_start)
            v_stop = view.findViewById(R.id.v_stop)
            v_pause = view.findViewById(R.id.v_pause)
            v_resume = view.findViewById(R.id.v_resume)

        }


    }

}
