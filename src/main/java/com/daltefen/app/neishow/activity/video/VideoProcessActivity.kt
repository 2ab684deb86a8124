/*
 * Previews a local video and transcodes it, forward or reversed, handing the output to
 * VideoShowPostManager for upload. init reads the path from the "videoFile" extra that start()
 * puts in, plays it, creates a timestamped temp directory, gives that directory to the manager,
 * and requests a thumbnail. Either button disables both, shows the progress views and calls
 * compressVideo, which keeps the source width and height and writes an mp4 into tempDir. On
 * success the file is uploaded, MessageEvent(20000) is posted and the screen closes. On cancel
 * both buttons become clickable again.
 */
package com.daltefen.app.neishow.activity.video

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.MediaController

import com.qiniu.pili.droid.shortvideo.PLShortVideoTranscoder
import com.qiniu.pili.droid.shortvideo.PLVideoSaveListener
import com.daltefen.app.base.constants.AppConstant
import com.daltefen.app.base.constants.MessageEvent
import com.daltefen.app.base.utils.FileUtils
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.BaseActivity
import com.daltefen.app.neishow.activity.show.VideoShowPostManager
import kotlinx.android.synthetic.main.activity_video_process.*

import java.io.File

class VideoProcessActivity : BaseActivity() {

    /**
     * Empty until init assigns it; compressVideo builds its output path from this, so a transcode
     * depends on init having run first.
     */
    private var tempDir = ""

    override fun setContentViewId(): Int {
        return R.layout.activity_video_process
    }

    override fun init() {
        if (intent != null) {
            val videoPath = intent.extras?.getString("videoFile")
            println("video=$videoPath")
            // Only an empty string returns early here, leaving the player, buttons and temp
            // directory unset.
            if (videoPath == "") {
                return
            }
            // The VideoView is given a content URI that FileProvider builds for this authority,
            // not the raw file path.
            vv_video_process.setVideoURI(FileProvider.getUriForFile(this, "com.daltefen.app.neishow.share", File(videoPath)))
            val mediaController = MediaController(this)
            vv_video_process.setMediaController(mediaController)
            mediaController.setMediaPlayer(vv_video_process)
            vv_video_process.start()


            btn_compress.setOnClickListener {
                // Both buttons are disabled before starting so a second tap on either cannot launch
                // another transcode.
                btn_compress.isClickable = false
                btn_reverse.isClickable = false
                startCompressVideo(videoPath!!, false)
            }
            btn_reverse.setOnClickListener {
                btn_compress.isClickable = false
                btn_reverse.isClickable = false
                startCompressVideo(videoPath!!, true)
            }

            // Directory name is the cache path with the current time in milliseconds appended, so
            // each opening of the screen gets its own folder.
            tempDir = AppConstant.VIDEO_CACHE_PATH + System.currentTimeMillis()
            FileUtils.createDirs(tempDir)

            // The manager receives the same directory the transcoded file is written to, before
            // the thumbnail is requested.
            VideoShowPostManager.getInstance().tempPath = tempDir
            VideoShowPostManager.getInstance().createAndUploadThumbnail(videoPath!!, this)
        }

    }

    override fun setUpView() {
    }

    private fun startCompressVideo(videoFile: String, isReverse: Boolean) {
        // Max of 100 matches onProgressUpdate, which scales the 0–1 percentage by 100.
        pb_compress.max = 100

        pb_compress.visibility = View.VISIBLE
        tv_compress.visibility = View.VISIBLE

        compressVideo(this, videoFile, isReverse)
        if (vv_video_process.isPlaying) vv_video_process.stopPlayback()
    }

    private fun compressVideo(context: Context, filepath: String, isReverse: Boolean) {
        // Output is tempDir/<current millis>.mp4.
        val transcoder = PLShortVideoTranscoder(context, filepath, tempDir + "/" + System.currentTimeMillis() + ".mp4")
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(filepath)
        // Integer.parseInt throws if the metadata key yields null or non-numeric text, so these
        // reads require a readable video track.
        val height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))
        val width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH))
        // rotation is parsed but not passed to the transcoder
        Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION))
        retriever.release()
        // Width and height are passed straight from the source, so dimensions are kept; 800 * 1000
        // gives a bitrate of 800,000.
        transcoder.transcode(width, height, 800 * 1000, 0, isReverse, object : PLVideoSaveListener {
            override fun onSaveVideoSuccess(fileName: String) {
                // fileName is the transcoded output path; upload is requested before the event is
                // posted and the activity finishes.
                VideoShowPostManager.getInstance().uploadVideo(fileName, this@VideoProcessActivity)
                // mEventBus comes from BaseActivity and may be null, in which case no event is
                // posted.
                if (mEventBus != null) {
                    mEventBus!!.post(MessageEvent(20000))
                }
                finish()
            }

            override fun onSaveVideoFailed(errorCode: Int) {
                println("errorCode=$errorCode")
                showToast("压缩失败，可能是格式不支持，请换一个文件再试一次。")
            }

            override fun onSaveVideoCanceled() {
                showToast("压缩被取消。")

                // View changes are posted to the UI thread because this callback is not assumed to
                // run there.
                runOnUiThread {
                    btn_compress.isClickable = true
                    btn_reverse.isClickable = true
                }
            }

            override fun onProgressUpdate(percentage: Float) {
                // For example, percentage 0.42 sets progress to 42.
                runOnUiThread { pb_compress.progress = (100 * percentage).toInt() }
            }
        })
    }


    companion object {

        /**
         * Puts the path under the same "videoFile" key that init reads back.
         */
        fun start(activity: Activity, videoFile: String) {
            val intent = Intent(activity, VideoProcessActivity::class.java)
            intent.putExtra("videoFile", videoFile)
            activity.startActivity(intent)
        }
    }
}
