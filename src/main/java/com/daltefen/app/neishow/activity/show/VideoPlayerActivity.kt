/*
 * Plays the path or address passed as "url" in a VideoView, which starts in init. The screen
 * finishes when playback completes or when a click on the view reaches onClick, and it stops
 * playback in onDestroy.
 */
package com.daltefen.app.neishow.activity.show

import android.content.Context
import android.content.Intent
import android.view.View

import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.BaseActivity

import kotlinx.android.synthetic.main.activity_video_player.*

/**
 * A show's video full screen; it closes at the end or on a tap.
 */
class VideoPlayerActivity : BaseActivity() {

    override fun setContentViewId(): Int {
        return R.layout.activity_video_player
    }

    override fun setUpView() {
    }

    override fun init() {
        vv_video_player.setOnCompletionListener { finish() }
        // A missing extra gives an empty path.
        vv_video_player.setVideoPath(intent.getStringExtra("url") ?: "")
        vv_video_player.start()
    }

    fun onClick(view: View) {
        when (view.id) {
            R.id.vv_video_player -> finish()
        }
    }

    override fun onDestroy() {
        // Stops playback before the view goes away, so the player is released together with the
        // screen.
        vv_video_player.stopPlayback()
        super.onDestroy()
    }

    companion object {
        fun start(context: Context, url: String) {
            val intent = Intent(context, VideoPlayerActivity::class.java)
            intent.putExtra("url", url)
            context.startActivity(intent)
        }
    }
}
