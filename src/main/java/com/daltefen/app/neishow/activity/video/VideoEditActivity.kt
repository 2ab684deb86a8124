/*
 * Receives a video file path in "videoFile" and plays it in a loop. On next, it stops playback,
 * opens VideoProcessActivity with the same path and closes itself, so going back from processing
 * skips this screen.
 */
package com.daltefen.app.neishow.activity.video

import android.content.Context
import android.content.Intent
import android.view.View

import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.BaseActivity

import kotlinx.android.synthetic.main.activity_video_edit.*

/**
 * Plays the composed video and passes it on to VideoProcessActivity.
 */
class VideoEditActivity : BaseActivity() {

    private var path = ""

    override fun setContentViewId(): Int {
        return R.layout.activity_video_edit
    }

    override fun setUpView() {
    }

    override fun init() {
        path = intent.getStringExtra("videoFile") ?: ""
        // Looping is set in the prepared callback, because the MediaPlayer exists only from then
        // on.
        vv_video_edit.setOnPreparedListener { it.isLooping = true }
        vv_video_edit.setVideoPath(path)
        vv_video_edit.start()
    }

    fun onClick(view: View) {
        when (view.id) {
            R.id.iv_back -> finish()
            R.id.tv_video_next -> {
                // Stopped before the next screen opens, so that two players do not run the same
                // file at once.
                vv_video_edit.stopPlayback()
                VideoProcessActivity.start(this, path)
                finish()
            }
        }
    }

    companion object {
        fun start(context: Context, path: String) {
            val intent = Intent(context, VideoEditActivity::class.java)
            intent.putExtra("videoFile", path)
            context.startActivity(intent)
        }
    }
}
