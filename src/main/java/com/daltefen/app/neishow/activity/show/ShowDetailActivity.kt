/*
 * Shows one show's detail screen: the author, either an image banner or a video thumbnail, the
 * title, circle, like and comment counts, and a list of comments loaded from the server. A
 * launcher passes either a whole YueShow or just its id; with an id, the show is fetched first and
 * then rendered by the same displayShow path. Every render step reads the shared nullable `show`
 * field, so it must be set before displayShow runs. Server callbacks post their view changes
 * through runOnUiThread.
 */
package com.daltefen.app.neishow.activity.show

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.http.callback.JsonCallback
import com.daltefen.app.base.http.callback.OkCallback
import com.daltefen.app.base.http.parser.OkStringParser
import com.squareup.picasso.Picasso
import com.daltefen.app.base.utils.ScreenUtils
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.BaseActivity
import com.daltefen.app.neishow.activity.user.LoginActivity
import com.daltefen.app.neishow.bean.ShowPing
import com.daltefen.app.neishow.bean.ShowType
import com.daltefen.app.neishow.bean.YueShow
import com.daltefen.app.neishow.http.HttpUrl
import com.daltefen.app.neishow.http.SendRequest
import com.daltefen.app.neishow.utils.ImageLoaderUtils
import com.daltefen.app.neishow.view.BannerFrame
import com.daltefen.app.neishow.view.CircleImageView

import kotlinx.android.synthetic.main.activity_show_detail.*

class ShowDetailActivity: BaseActivity() {

    // Set once in init or by getShowInfo, then read by every render and click handler through
    // `!!`.
    private var show: YueShow? = null
    private var videoUrl: String? = null
    private var screenWidth = 0

    // Two launch overloads. init checks the serialized "show" extra first and uses "showId" only
    // when no YueShow is found.
    companion object {
        fun start(context: Context,show: YueShow) {
            val intent = Intent(context,ShowDetailActivity::class.java)
            intent.putExtra("show",show)
            context.startActivity(intent)
        }

        fun start(context: Context,showId: Long) {
            val intent = Intent(context,ShowDetailActivity::class.java)
            intent.putExtra("showId",showId)
            context.startActivity(intent)
        }
    }

    override fun setUpView() {
        screenWidth = ScreenUtils.getScreenWidth(mContext!!)
    }

    // When only an id extra is present, Bundle.getLong returns 0 if "showId" is missing, so a
    // launch with extras but neither key still requests show 0. With no extras at all, nothing is
    // loaded.
    override fun init() {
        if (intent != null) {
            val showExtra: Any? = intent.getSerializableExtra("show")

            if (showExtra is YueShow) {
                show = showExtra
                displayShow()

            }else {
                // Only an id was passed, so the show is loaded from the server
                intent.extras?.let {bundle ->
                    bundle.getLong("showId").let {
                        getShowInfo(it)
                    }
                }

            }

        }
    }

    // Only the video and picture types set up a media area. Any other type leaves the media views
    // as the layout declares them, but the text fields and comments are still filled.
    private fun displayShow() {
        initUserView()
        if (show!!.type == ShowType.VIDEO.value) {
            initVideoView()
        } else if (show!!.type == ShowType.PIC.value) {
            initPicView()
        }

        initShowView()
        loadPingList()
    }

    // Avatar and name are filled only when isAnonymous is 0. For any other value they keep their
    // layout defaults. An empty avatar path falls back to the bundled default image.
    private fun initUserView() {
        if (show!!.isAnonymous == 0) {
            if (show!!.avatar == "") {
                ImageLoaderUtils.getInstance().loadBitmap(iv_user_avatar!!,R.mipmap.default_avatar)

            }else {
                ImageLoaderUtils.getInstance().loadBitmap(iv_user_avatar!!,HttpUrl.getImageUrl(show!!.avatar))

            }
            tv_user_name!!.text = show!!.nickName

        }
    }

    // `files` holds a comma-separated list of image paths, so "a.jpg,b.jpg" gives a two-image
    // banner. An empty string leaves the picture area visible but empty. Old children are removed
    // first so a repeated render does not stack banners.
    private fun initPicView() {
        ll_show_pic.visibility = View.VISIBLE
        rl_show_video.visibility = View.GONE
        rl_show_deny.visibility = View.GONE
        if (show!!.files != "") {
            val list = show!!.files.split(",")
            ll_show_pic.removeAllViews()

            val frame = BannerFrame(mContext!!,false)
            ll_show_pic.addView(frame)
            frame.setImageResources(list)
            frame.startPlay()
            frame.enableFullScreen(true)

            // The full-screen action copies the same split list into an ArrayList before opening
            // PhotoPlayerActivity with it.
            frame.setFullScreenAction {
                val arrayList = ArrayList<String>()
                arrayList.addAll(list)
                PhotoPlayerActivity.start(mContext!!,arrayList)
            }

        }
    }

    // For video shows `files` holds the video path itself, which is turned into a URL only when
    // the cover is tapped.
    private fun initVideoView() {
        ll_show_pic.visibility = View.GONE
        rl_show_video.visibility = View.VISIBLE
        rl_show_deny.visibility = View.GONE
        if (show!!.thumbnail != "") {
            val url = HttpUrl.getImageUrl(show!!.thumbnail)
            Picasso.with(mContext)
                    .load(url)
                    .into(iv_show_video_thumbnail)
        }
        iv_show_video_cover.setOnClickListener {
            VideoPlayerActivity.start(mContext!!,HttpUrl.getVideoUrl(show!!.files))
        }

    }

    private fun initShowView() {
        tv_show_memo.text = show!!.title
        tv_show_circle.text = show!!.circleName
        tv_show_zan_num.text = show!!.zanNum.toString()
        tv_show_ping_num.text = show!!.pingNum.toString()

        // Liking needs a login. On success the response body replaces the count text as is, and
        // the icon switches to the red variant.
        tv_show_zan_num!!.setOnClickListener {
            if (mApplication.hasLogin()) {
                SendRequest.zanShow(mContext!!,mApplication.token,show!!.showId,object :JsonCallback() {

                    override fun onJsonSuccess(data: String) {
                        super.onJsonSuccess(data)
                        runOnUiThread {
                            tv_show_zan_num!!.text = data
                            tv_show_zan_num!!.setCompoundDrawables(getZanPic(true), null, null, null)
                        }
                    }
                })
            } else {
                LoginActivity.start(mContext!!)
            }
        }

        // `show?.let` means a tap before any show is loaded does nothing.
        tv_show_ping_num.setOnClickListener {
            show?.let {
                if (mApplication.hasLogin()) {
                    PingListActivity.start(mContext!!, it)
                } else {
                    LoginActivity.start(mContext!!)
                }
            }
        }
    }

    // setCompoundDrawables draws using the drawable's own bounds, so the bounds are set to its
    // minimum size here. Without this step the icon would have zero size.
    fun getZanPic(hasZan: Boolean): Drawable {
        val drawable = if (hasZan) {
            ContextCompat.getDrawable(this, R.drawable.ic_zan_red)!!
        } else {
            ContextCompat.getDrawable(this, R.drawable.ic_zan_black)!!
        }
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight())
        return drawable
    }

    // Sends no token, unlike the like and detail requests. `bean.data` is parsed as a JSON array
    // of ShowPing. The container is cleared before refilling so reloads replace rather than append
    // comments.
    private fun loadPingList() {
        SendRequest.getShowPingList(mContext!!,show!!.showId,object :OkCallback<String>(OkStringParser()){
            override fun onSuccess(code: Int, response: String) {
                val bean = JSonResultBean.fromJSON(response)
                if (bean != null && bean.isSuccess) {
                    val list = mGson!!.fromJson<List<ShowPing>>(bean.data,object : TypeToken<List<ShowPing>>(){}.type)

                    runOnUiThread {
                        ll_ping_view.removeAllViews()
                        for (p in list) {
                            ll_ping_view.addView(getPingView(p))
                        }
                    }

                } else if (bean != null) {
                    showToast(bean.message)
                }
            }

            override fun onFailure(e: Throwable) {
                showToast( "获取评论失败")
                e.printStackTrace()
            }
        })
    }

    // Builds one detached comment row. As in initUserView, the avatar and name are filled only for
    // non-anonymous comments, while the comment text is always set.
    fun getPingView(showPing: ShowPing): View {
        val v = LayoutInflater.from(mContext).inflate(R.layout.item_show_user_ping_black,null)
        val ciAvatar = v.findViewById<CircleImageView>(R.id.ci_ping_user)
        val tvName = v.findViewById<TextView>(R.id.tv_ping_user)
        val pingTv = v.findViewById<TextView>(R.id.tv_ping_content)

        if (showPing.isAnonymous == 0) {
            if (showPing.avatar == "") {
                ImageLoaderUtils.getInstance().loadBitmap(ciAvatar,R.mipmap.default_avatar)

            } else {
                ImageLoaderUtils.getInstance().loadBitmap(ciAvatar,HttpUrl.getImageUrl(showPing.avatar))

            }
            tvName.text = showPing.nickName

        }
        pingTv.text = showPing.ping
        return v
    }

    // The response data is parsed as a single YueShow with a fresh Gson. If parsing yields null,
    // `show` stays null and nothing is displayed.
    private fun getShowInfo(showId: Long) {
        SendRequest.viewShow(mContext!!, mApplication.token, showId, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                println(data)
                show = Gson().fromJson<YueShow>(data, object : TypeToken<YueShow>() {
                }.type)
                if (null != show) {
                    displayShow()
                }
            }
        })
    }

    // Layout whose synthetic view references (ll_show_pic, tv_show_zan_num and the others) are
    // used throughout this activity.
    override fun setContentViewId(): Int {
        return R.layout.activity_show_detail
    }


}
