/*
 * Binds a list of YueShow items into a RecyclerView feed whose rows use a video, picture or locked
 * ("deny") layout, chosen per show from its type and isMemberOnly flag. Each bind fills the author
 * header, the media area, title, circle, like and comment counts. It also wires click handlers
 * that call SendRequest endpoints or start activities, and several of them send a user who is not
 * logged in to LoginActivity. Network replies change a row only while the holder's itemView tag
 * still equals the show id written at bind time. Video rows keep isPlaying and needReStart on the
 * holder, and VideoPlayerManager's hall scene releases its current player before another one
 * starts.
 */
package com.daltefen.app.neishow.adapter

import android.app.Activity
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewFlipper

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pili.pldroid.player.AVOptions
import com.pili.pldroid.player.PLOnCompletionListener
import com.pili.pldroid.player.PLOnErrorListener
import com.pili.pldroid.player.PLOnPreparedListener
import com.pili.pldroid.player.widget.PLVideoTextureView
import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.bean.UserInfo
import com.daltefen.app.base.constants.MessageEvent
import com.daltefen.app.base.http.callback.JsonCallback
import com.daltefen.app.base.utils.ToastUtil
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.circle.CircleShowActivity
import com.daltefen.app.neishow.activity.circle.JoinCircleActivity
import com.daltefen.app.neishow.activity.show.ShowActionActivity
import com.daltefen.app.neishow.activity.user.LoginActivity
import com.daltefen.app.neishow.activity.user.UserCenterActivity
import com.daltefen.app.neishow.app.ShowApplication
import com.daltefen.app.neishow.bean.ShowPing
import com.daltefen.app.neishow.bean.ShowType
import com.daltefen.app.neishow.bean.UserCircle
import com.daltefen.app.neishow.bean.YueShow
import com.daltefen.app.neishow.constants.ShowConstant
import com.daltefen.app.neishow.http.HttpUrl
import com.daltefen.app.neishow.http.SendRequest
import com.daltefen.app.neishow.popWindow.PingListPopWindow
import com.daltefen.app.neishow.utils.ImageLoaderUtils
import com.daltefen.app.neishow.video.VideoPlayerManager
import com.daltefen.app.neishow.view.CircleImageView
import com.daltefen.app.neishow.view.marquee.MarqueeView

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar

import org.greenrobot.eventbus.EventBus

class HallShowAdapter(var mContext: Activity) : RecyclerView.Adapter<HallShowAdapter.HallShowViewHolder>() {
    val showApplication: ShowApplication
    private val mList = mutableListOf<YueShow>()
    private val inflater: LayoutInflater

    init {
        // ShowApplication.instance must already be set when the adapter is built; otherwise the !!
        // throws.
        showApplication = ShowApplication.instance!!
        inflater = LayoutInflater.from(mContext)
    }

    /**
     * Replaces the adapter's own list with the given elements. Nothing here notifies the
     * RecyclerView, so the caller must call a notify method afterwards for the rows to redraw.
     */
    fun setDataList(showList: List<YueShow>) {
        mList.clear()
        mList.addAll(showList)
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    /**
     * A members-only show maps to DENY even when its type is VIDEO or PIC, and any other type
     * value also maps to DENY. For example, type VIDEO with isMemberOnly 1 gives DENY, while the
     * same show with isMemberOnly 0 gives VIDEO.
     */
    override fun getItemViewType(position: Int): Int {
        val show = mList[position]
        return if (show.type == ShowType.VIDEO.value && show.isMemberOnly == 0) {
            ShowType.VIDEO.value
        } else if (show.type == ShowType.PIC.value && show.isMemberOnly == 0) {
            ShowType.PIC.value
        } else {
            ShowType.DENY.value
        }
    }

    /**
     * Each value returned by getItemViewType picks one of three layouts, and any value other than
     * VIDEO or PIC falls to the deny layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HallShowViewHolder {
        val layoutId = when {
            viewType == ShowType.VIDEO.value -> R.layout.item_hall_show_video
            viewType == ShowType.PIC.value -> R.layout.item_hall_show_pic
            else -> R.layout.item_hall_show_deny
        }
        val view = LayoutInflater.from(mContext).inflate(layoutId, parent, false)
        return HallShowViewHolder(view)
    }

    /**
     * The steps run in a fixed order. The tag is written first so that replies to requests made by
     * the later init calls can be matched against it. Then come the header, the media area, the
     * text and counts, and finally the control buttons. A show whose type is neither VIDEO nor PIC
     * gets no media setup.
     */
    override fun onBindViewHolder(holder: HallShowViewHolder, position: Int) {
        val show = mList[position]
        // Replies of requests made for an earlier show of this holder are dropped by this tag.
        holder.itemView.tag = show.showId
        initUserView(holder, show)
        if (show.type == ShowType.VIDEO.value) {
            if (show.isMemberOnly == 1) {
                initDenyView(holder, show)
            } else {
                initVideoView(holder, show)
            }
        } else if (show.type == ShowType.PIC.value) {
            if (show.isMemberOnly == 1) {
                initDenyView(holder, show)
            } else {
                initPicView(holder, show)
            }
        }
        initShowView(holder, show)
        initControlEvent(holder, show)

        // A row click does nothing for a user who is not logged in. For a logged-in user,
        // checkIsMember opens either the circle or the join screen.
        holder.itemView.setOnClickListener{
            if (showApplication.hasLogin()) {
                checkIsMember(show)
            }
        }
    }

    private fun initUserView(viewHolder: HallShowViewHolder, show: YueShow) {
        // Anonymous shows get the default avatar, the plain follow icon and no click-through to the
        // user center, as a fresh row has them. An empty avatar path falls back to the default image.
        if (show.isAnonymous == 0) {
            if (show.avatar == "") {
                ImageLoaderUtils.instance.loadBitmap(viewHolder.iv_user_avatar!!,R.mipmap.default_avatar)
            } else {
                ImageLoaderUtils.instance.loadBitmap(viewHolder.iv_user_avatar!!, HttpUrl.getImageUrl(show.avatar))
            }
            // The avatar and the action view open the same user center, with a UserInfo copied
            // from the show at click time. Setting these listeners on every bind replaces the ones
            // left by the row this holder showed before.
            viewHolder.iv_user_avatar!!.setOnClickListener{
                val info = UserInfo()
                info.id = show.userId
                info.nickName = show.nickName
                info.avatar = show.avatar
                info.ymCode = show.ymCode
                info.ymMemo = show.ymMemo
                UserCenterActivity.start(mContext, info)
            }
            viewHolder.v_user_action?.setOnClickListener{
                val info = UserInfo()
                info.id = show.userId
                info.nickName = show.nickName
                info.avatar = show.avatar
                info.ymCode = show.ymCode
                info.ymMemo = show.ymMemo
                UserCenterActivity.start(mContext, info)
            }
            // Only this branch asks the server for the follow state; the anonymous branch sets the
            // plain icon directly.
            checkFollowStatus(viewHolder, show)
        } else {
            ImageLoaderUtils.instance.loadBitmap(viewHolder.iv_user_avatar!!, R.mipmap.default_avatar)
            viewHolder.iv_user_avatar!!.setOnClickListener(null)
            viewHolder.v_user_action?.setOnClickListener(null)
            viewHolder.v_user_action?.setBackgroundResource(R.drawable.ic_add_circle_outline_white_24dp)
        }
    }

    /**
     * Without a login no request is sent, and the action icon keeps whatever background it already
     * had. The reply is a string: "0" selects the plain icon, and any other value, for example
     * "1", selects the yellow one.
     */
    private fun checkFollowStatus(viewHolder: HallShowViewHolder, show: YueShow) {
        if (!showApplication.hasLogin()) {
            return
        }
        SendRequest.checkFollowStatus(mContext, showApplication.token, show.userId,
                object : JsonCallback() {
                    override fun onJsonSuccess(data: String) {
                        super.onJsonSuccess(data)
                        // The super call runs before the tag check, so the base callback sees
                        // every reply, including stale ones.
                        if (viewHolder.itemView.tag != show.showId) return
                        if (data == "0") {
                            viewHolder.v_user_action?.setBackgroundResource(R.drawable.ic_add_circle_outline_white_24dp)
                        } else {
                            viewHolder.v_user_action?.setBackgroundResource(R.drawable.ic_add_circle_outline_yellow_24dp)
                        }
                    }
                })
    }

    /**
     * files is a comma-separated list, and one full-size ImageView is added to the flipper per
     * entry. For example, "a.jpg,b.jpg" gives two pages and sets hasManyPic. An empty string leaves
     * the flipper empty and unconfigured.
     */
    private fun initPicView(viewHolder: HallShowViewHolder, show: YueShow) {
        // 复用的Holder中可能残留上一条的图片
        viewHolder.vf_show_pic?.removeAllViews()
        // Cleared on every bind because the holder may have shown a multi-picture row before.
        viewHolder.hasManyPic = false
        if (show.files != "") {
            // split keeps empty pieces, so "a.jpg,,b.jpg" yields three entries and three
            // ImageViews.
            val list = show.files.split(",")
            if (list.size > 1) {
                viewHolder.hasManyPic = true
            }
            for (s in list) {
                val view = ImageView(mContext)
                view.scaleType = ImageView.ScaleType.FIT_CENTER
                ImageLoaderUtils.instance.loadBitmap(view, HttpUrl.getImageUrl(s))
                viewHolder.vf_show_pic?.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
            viewHolder.vf_show_pic?.setInAnimation(mContext, R.anim.left_in)
            viewHolder.vf_show_pic?.setOutAnimation(mContext, R.anim.left_out)
            // Pages change every 3000 milliseconds. With auto start on, the ViewFlipper begins
            // flipping once it is attached to a window.
            viewHolder.vf_show_pic?.setFlipInterval(3000)
            viewHolder.vf_show_pic?.setAutoStart(true)
        }
    }

    /**
     * Only prepares the row for playback and sets no video path. A stream loads only when v_start,
     * the error handler or v_resume sets one. The listeners capture this holder and this show, and
     * the next bind replaces them.
     */
    private fun initVideoView(viewHolder: HallShowViewHolder, show: YueShow) {
        val player = viewHolder.v_player
        val coverView = viewHolder.iv_video_cover
        if (coverView != null) {
            ImageLoaderUtils.instance.loadBitmap(coverView, HttpUrl.getImageUrl(show.thumbnail))
        }
        player?.setCoverView(coverView)
        player?.setBufferingIndicator(viewHolder.loadingView)
        // Both views are made visible on each bind, so a reused holder starts with the cover and
        // the indicator showing rather than the state of the previous row.
        viewHolder.loadingView?.visibility = View.VISIBLE
        coverView?.visibility = View.VISIBLE
        // The options are applied before the listeners are set and before any path is given.
        setOptions(viewHolder)
        player?.setDisplayAspectRatio(1)
        // Calling start again makes a finished video loop; isPlaying is clear until it is playing
        // again. start is queued onto the UI thread instead of being called inside the callback.
        player?.setOnCompletionListener(object : PLOnCompletionListener{
            override fun onCompletion() {
                println("播放完毕，尝试重新开始播放。。。")
                viewHolder.isPlaying = false
                Thread {
                    mContext.runOnUiThread {
                        player?.start()
                        viewHolder.isPlaying = true
                    }
                }.start()
            }
        })
        // When an error arrives while isPlaying is true, the same URL is loaded again and started
        // at once. Otherwise needReStart is set, so the next v_resume click sets the path again
        // instead of only calling start.
        player?.setOnErrorListener(object : PLOnErrorListener{
            override fun onError(errorCode: Int): Boolean {
                println("播放出错，错误代码：$errorCode")
                if (viewHolder.isPlaying) {
                    println("尝试重新开始播放。。。")
                    viewHolder.isPlaying = false
                    Thread {
                        mContext.runOnUiThread {
                            player?.pause()
                            // Pause, set path and start, in that order, load the stream again from
                            // the same show's files URL.
                            player?.setVideoPath(HttpUrl.getVideoUrl(show.files))
                            player?.start()
                        }
                    }.start()
                } else {
                    viewHolder.needReStart = true
                }
                return false
            }
        })
        // isPlaying becomes true once the player reports it is prepared, and again when a finished
        // video loops or a paused one resumes. The pause and error handlers depend on this flag.
        player?.setOnPreparedListener(object : PLOnPreparedListener{
            override fun onPrepared(preparedTime: Int) {
                println("准备就绪，可以开始播放。。。")
                viewHolder.isPlaying = true
            }
        })
    }

    /**
     * All four buttons act only on VIDEO shows, except v_start, which always sends a like first.
     * Pause and resume test the isPlaying flag, so each handler updates it together with its
     * player call.
     */
    private fun initControlEvent(viewHolder: HallShowViewHolder, show: YueShow) {
        viewHolder.v_start?.setOnClickListener {
            //zan
            zanShow(show.showId)
            if (show.type == ShowType.VIDEO.value && viewHolder.v_player != null) {
                val player = viewHolder.v_player!!
                // A click while the player already reports playing only sends the like.
                if (!player.isPlaying) {
                    val videoUrl = HttpUrl.getVideoUrl(show.files)
                    // Only one hall player plays at a time. The previously registered player is
                    // released before this one is recorded as current and started.
                    VideoPlayerManager.getInstanceByKey(ShowConstant.VIDEO_SCENE_HALL).releaseVideoPlayer()
                    viewHolder.v_player?.setVideoPath(videoUrl)
                    VideoPlayerManager.getInstanceByKey(ShowConstant.VIDEO_SCENE_HALL).setCurrentVideoPlayer(viewHolder.v_player)
                    viewHolder.v_player?.start()
                }
            }
        }
        viewHolder.v_stop?.setOnClickListener {
            if (show.type == ShowType.VIDEO.value) {
                // Stop clears the flag, so a later v_resume click calls start again on this
                // player.
                viewHolder.isPlaying = false
                viewHolder.v_player?.stopPlayback()
            }
        }
        viewHolder.v_pause?.setOnClickListener {
            if (show.type == ShowType.VIDEO.value) {
                // Pause is skipped when the flag says nothing is playing, so a second click does
                // nothing.
                if (viewHolder.v_player != null && viewHolder.isPlaying) {
                    viewHolder.v_player?.pause()
                    viewHolder.isPlaying = false
                }
            }
        }
        viewHolder.v_resume?.setOnClickListener {
            if (show.type == ShowType.VIDEO.value) {
                if (viewHolder.v_player != null && !viewHolder.isPlaying) {
                    // needReStart is used up here: the flag is cleared and the path is set again
                    // before start, so later resumes only call start.
                    if (viewHolder.needReStart) {
                        viewHolder.needReStart = false
                        mContext.runOnUiThread {
                            viewHolder.v_player?.pause()
                            viewHolder.v_player?.setVideoPath(HttpUrl.getVideoUrl(show.files))
                            viewHolder.v_player?.start()
                        }
                    } else {
                        viewHolder.v_player?.start()
                    }
                    // The flag is set as soon as start is requested, before the player reports
                    // that it is prepared.
                    viewHolder.isPlaying = true
                }
            }
        }
    }

    /**
     * A new AVOptions is built on each bind and applied to this holder's player; the timeout value
     * is 10 * 1000 = 10000. When the layout has no player, the options are dropped.
     */
    private fun setOptions(viewHolder: HallShowViewHolder) {
        val options = AVOptions()
        options.setInteger("timeout", 10 * 1000)
        options.setInteger("live-streaming", 0)
        options.setInteger("mediacodec", 0)
        options.setInteger("log-level", 5)
        viewHolder.v_player?.setAVOptions(options)
    }

    /**
     * Unlike the row click, this does not check whether the user is already a member. A logged-in
     * user goes straight to the join screen for the show's circle.
     */
    private fun initDenyView(viewHolder: HallShowViewHolder, show: YueShow) {
        viewHolder.rl_show_deny?.setOnClickListener{
            if (showApplication.hasLogin()) {
                JoinCircleActivity.start(mContext, show.circleId)
            } else {
                LoginActivity.start(mContext)
            }
        }
    }

    /**
     * The !! calls need each of these views in all three row layouts; a layout without one throws
     * when a row of that type is bound. Every bind also sends one comment-list request for the
     * row.
     */
    private fun initShowView(viewHolder: HallShowViewHolder, show: YueShow) {
        viewHolder.tv_show_memo!!.text = show.title
        viewHolder.tv_show_circle!!.text = show.circleName
        viewHolder.tv_show_zan_num!!.text = show.zanNum.toString()
        // The like icon is reset to white on each bind. Only a successful like click on this label
        // turns it red, and it stays red until the holder is bound again.
        viewHolder.tv_show_zan_num!!.setCompoundDrawables(null, getZanPic(false), null, null)
        viewHolder.tv_show_ping_num!!.text = show.pingNum.toString()
        // On success, the label text becomes the reply string itself and the icon turns red. On
        // failure, the server message is shown as a toast.
        viewHolder.tv_show_zan_num!!.setOnClickListener{
            //has login
            if (showApplication.hasLogin()) {
                SendRequest.zanShow(mContext, showApplication.token, show.showId, object : JsonCallback() {
                    override fun onJsonSuccess(data: String) {
                        mContext.runOnUiThread {
                            // The tag is tested on the UI thread, so a holder that was bound to
                            // another show before this runs keeps its new content.
                            if (viewHolder.itemView.tag != show.showId) return@runOnUiThread
                            val drawable = getZanPic(true)
                            viewHolder.tv_show_zan_num!!.setCompoundDrawables(null, drawable, null, null)
                            viewHolder.tv_show_zan_num!!.text = data
                        }
                    }

                    override fun onJsonFail(jsonBean: JSonResultBean) {
                        ToastUtil.show(showApplication, jsonBean.message)
                    }
                })
            } else {
                LoginActivity.start(mContext)
            }
        }
        // After a comment is posted, the list is fetched again for this holder. Closing the popup
        // posts a MessageEvent with code 10000 on the default EventBus.
        viewHolder.tv_show_ping_num!!.setOnClickListener{
            //has login
            if (showApplication.hasLogin()) {
                val pingPopWindow = PingListPopWindow(mContext, show)
                pingPopWindow.setCallback(object : PingListPopWindow.PostPingCallback {
                    override fun onSuccess() {
                        getPingList(viewHolder, show.showId)
                    }
                })
                pingPopWindow.setOnDismissListener {
                    EventBus.getDefault().post(MessageEvent(10000))
                }
                // The popup is anchored to marqueeView, which must exist in the layout.
                pingPopWindow.showPopWindow(viewHolder.marqueeView!!)
            } else {
                LoginActivity.start(mContext)
            }
        }
        // Acts only when user info is loaded and the show's author is another user. For one's own
        // show, or when there is no user info, the click does nothing.
        viewHolder.iv_show_action_more!!.setOnClickListener{
            if (showApplication.userInfo != null && showApplication.userInfo!!.id != show.userId) {
                ShowActionActivity.start(mContext, show.showId, show.title)
            }
        }
        // Uses the same member check as the row click, but a user who is not logged in is sent to
        // login instead of being ignored.
        viewHolder.tv_show_circle?.setOnClickListener{
            if (showApplication.hasLogin()) {
                checkIsMember(show)
            } else {
                LoginActivity.start(mContext)
            }
        }

        //show ping
        getPingList(viewHolder, show.showId)
    }

    /**
     * Bounds are set from the minimum size because setCompoundDrawables draws a drawable only if
     * its bounds are already set, unlike setCompoundDrawablesWithIntrinsicBounds. hasZan true
     * gives the red icon, false the white one.
     */
    fun getZanPic(hasZan: Boolean): Drawable {
        val res = if (hasZan) {
            R.drawable.ic_zan_red
        } else {
            R.drawable.ic_zan_white
        }
        // The !! throws if the resource cannot be loaded.
        val drawable = ContextCompat.getDrawable(mContext, res)!!
        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        return drawable
    }

    /**
     * Used by v_start as a like whose result is not read. The empty callback leaves the like label
     * and icon unchanged, unlike the label's own click handler.
     */
    private fun zanShow(showId: Long) {
        SendRequest.zanShow(mContext, showApplication.token, showId, object : JsonCallback() {

        })
    }

    /**
     * Public, so other code can refresh one row's comments by holder and show id. Each comment
     * becomes nickName, a full-width colon, then the text; for example "a" and "b" give "a：b". The
     * strings run in the marquee in list order.
     */
    fun getPingList(viewHolder: HallShowViewHolder, showId: Long) {
        SendRequest.getShowPingList(mContext, showId, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                // The reply is parsed before the stale check, so a stale reply is still parsed and
                // only then dropped.
                val list: List<ShowPing> = Gson().fromJson(data, object : TypeToken<List<ShowPing>>() {

                }.type)
                // A reply for a show this holder no longer shows is dropped.
                if (viewHolder.itemView.tag != showId) return
                // The count label is overwritten from the fetched list, so it shows 0 for an empty
                // list even if zanNum-style counts from the show said otherwise. An empty list
                // leaves the marquee empty.
                mContext.runOnUiThread {
                    viewHolder.tv_show_ping_num!!.text = list.size.toString()
                }
                // An empty list still restarts the marquee, with an empty list, which clears the
                // comments left from the holder's previous show.
                if (!list.isEmpty()) {
                    val pings = mutableListOf<String>()
                    for (ping in list) {
                        pings.add(ping.nickName + "：" + ping.ping)
                    }
                    mContext.runOnUiThread {
                        viewHolder.marqueeView?.startWithList(pings)
                    }
                } else {
                    mContext.runOnUiThread { viewHolder.marqueeView?.startWithList(mutableListOf()) }
                }
            }
        })
    }

    /**
     * The reply is read with String.toBoolean, which is true only for "true" in any letter case. A
     * reply such as "1" counts as not a member and opens the join screen. No holder tag check is
     * made here, because the reply only starts an activity.
     */
    private fun checkIsMember(show: YueShow) {
        SendRequest.checkCircleMember(mContext, showApplication.token, show.circleId, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                if (data.toBoolean()) {
                    // The circle screen gets a UserCircle built from the show's own circle fields.
                    val circle = UserCircle()
                    circle.id = show.circleId
                    circle.image = show.circleImage
                    circle.name = show.circleName
                    circle.memo = show.circleMemo
                    CircleShowActivity.start(mContext, circle)
                } else {
                    JoinCircleActivity.start(mContext, show.circleId)
                }
            }
        })
    }

    /**
     * Views are looked up once per holder, and an id missing from the inflated layout leaves its
     * field null, which is why most uses go through ?. The isPlaying, needReStart and hasManyPic
     * flags belong to the holder, and onBindViewHolder does not reset isPlaying or needReStart
     * when a holder is reused.
     */
    class HallShowViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var iv_user_avatar: CircleImageView? = null
        var v_user_action: View? = null
        var tv_show_memo: TextView? = null
        var tv_show_circle: TextView? = null
        var tv_show_zan_num: TextView? = null
        var tv_show_ping_num: TextView? = null
        var iv_show_action_more: ImageView? = null
        var vf_show_pic: ViewFlipper? = null
        /**
         * True when the current picture show has more than one file; set by initPicView.
         */
        var hasManyPic = false
        var v_player: PLVideoTextureView? = null
        var iv_video_cover: ImageView? = null
        /**
         * Kept in step with the player by its listeners and by the buttons; read by the error,
         * pause and resume handlers.
         */
        var isPlaying = false
        /**
         * Set when an error arrives while not playing. The next v_resume click then sets the path
         * again before starting.
         */
        var needReStart = false
        var loadingView: SmoothProgressBar? = null
        var rl_show_deny: RelativeLayout? = null
        var v_start: View? = null
        var v_stop: View? = null
        var v_pause: View? = null
        var v_resume: View? = null
        var marqueeView: MarqueeView? = null

        init {
            iv_user_avatar = view.findViewById(R.id.iv_user_avatar)
            v_user_action = view.findViewById(R.id.v_user_action)
            tv_show_memo = view.findViewById(R.id.tv_show_memo)
            tv_show_circle = view.findViewById(R.id.tv_show_circle)
            tv_show_zan_num = view.findViewById(R.id.tv_show_zan_num)
            tv_show_ping_num = view.findViewById(R.id.tv_show_ping_num)
            iv_show_action_more = view.findViewById(R.id.iv_show_action_more)
            vf_show_pic = view.findViewById(R.id.vf_show_pic)
            v_player = view.findViewById(R.id.v_player)
            iv_video_cover = view.findViewById(R.id.iv_video_cover)
            // The buffering indicator comes from the smoothProgressBar id and is handed to the
            // player in initVideoView.
            loadingView = view.findViewById(R.id.smoothProgressBar)
            rl_show_deny = view.findViewById(R.id.rl_show_deny)
            v_start = view.findViewById(R.id.v_start)
            v_stop = view.findViewById(R.id.v_stop)
            v_pause = view.findViewById(R.id.v_pause)
            v_resume = view.findViewById(R.id.v_resume)
            marqueeView = view.findViewById(R.id.marqueeView)
        }
    }

}
