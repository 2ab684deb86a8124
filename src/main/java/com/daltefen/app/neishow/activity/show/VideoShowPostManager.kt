/*
 * Posts a video show in two uploads and one create call, all through one shared instance.
 * createAndUploadThumbnail grabs a frame from the video on a background thread, saves it as a PNG
 * under tempPath, uploads it and keeps the returned id in thumbnailId. uploadVideo uploads the
 * video file itself and keeps its id in videoId. Each upload has its own busy flag, and
 * createVideoShow hands both stored ids to createShow, reporting progress and results through
 * mListener.
 */
package com.daltefen.app.neishow.activity.show

import android.content.Context
import android.media.ThumbnailUtils
import android.provider.MediaStore

import com.daltefen.app.base.http.Model.Progress
import com.daltefen.app.base.http.callback.UploadCallback
import com.daltefen.app.base.utils.BitmapUtils
import com.daltefen.app.neishow.bean.ShowType
import com.daltefen.app.neishow.http.SendRequest

import java.io.File

/**
 * The private constructor leaves getInstance as the only way in, so the stored ids and flags are
 * shared by every caller.
 */
class VideoShowPostManager private constructor() : AbstractShowPostManager() {
    /**
     * Holds the id from the last thumbnail upload; it is reset to empty when that upload fails.
     */
    var thumbnailId: String = ""
    var thumbnailFile: String = ""

    /**
     * Set only when a video upload succeeds; a failed upload leaves the earlier value in place.
     */
    var videoId: String = ""

    private var isUploading: Boolean = false

    /**
     * 封面的上传有自己的标记，封面结束时不清除视频上传的标记
     */
    private var isThumbnailUploading: Boolean = false

    /**
     * 检查是否正在上传
     */
    override fun checkIsUploading(): Boolean = isUploading || isThumbnailUploading

    /**
     * 创建并上传封面文件
     */
    fun createAndUploadThumbnail(video: String, context: Context) {
        status = 1
        // Raised before the thumbnail is extracted, so checkIsUploading reports true from here on.
        isThumbnailUploading = true

        Thread(Runnable {
            var thumbBitmap = ThumbnailUtils.createVideoThumbnail(video, MediaStore.Video.Thumbnails.MINI_KIND)
            // The name comes from the current time in milliseconds, so with tempPath "/x" the file
            // becomes something like "/x/123.png".
            var tempFileName: String = tempPath + "/" + System.currentTimeMillis() + ".png"
            var thumbFile = File(tempFileName)
            BitmapUtils.saveBitmap(thumbBitmap, thumbFile)
            // Stored before the upload starts, so the local thumbnail path is set even if the
            // upload then fails.
            thumbnailFile = tempFileName
            status = 2
            SendRequest.uploadPicFile(context, "show", thumbFile, object : UploadCallback() {
                override fun onUIProgress(progress: Progress) {
                    // The percentage is worked out in whole numbers: 512 of 2048 bytes gives
                    // 512*100/2048 = 25.
                    mListener?.onUploadingFiles(
                            (progress.currentBytes * 100 / progress.totalBytes).toInt()
                    )
                }

                override fun onJsonSuccess(fid: String) {
                    thumbnailId = fid
                    isThumbnailUploading = false
                    mListener?.onUploadSuccess()
                }

                // On failure no earlier thumbnail id is left to be posted with this video.
                override fun onJsonFailure(message: String) {
                    thumbnailId = ""
                    isThumbnailUploading = false
                    mListener?.onUploadFail()
                }
            })

        }).start()


    }

    /**
     * 上传视频文件
     */
    fun uploadVideo(video: String, context: Context) {
        status = 3
        isUploading = true
        mListener?.onUploadStart()
        SendRequest.uploadVideoFile(context, "show", File(video), object : UploadCallback() {
            override fun onUIProgress(progress: Progress) {
                mListener?.onUploadingFiles(
                        (progress.currentBytes * 100 / progress.totalBytes).toInt()
                )
            }

            override fun onJsonSuccess(fid: String) {
                isUploading = false
                videoId = fid
                mListener?.onUploadSuccess()
            }

            override fun onJsonFailure(message: String) {
                isUploading = false
                println(message)
                mListener?.onUploadFail()
            }
        })
    }


    /**
     * Sends whatever thumbnailId and videoId are stored when it is called, so both uploads should
     * be finished first.
     */
    fun createVideoShow(context: Context, token: String, title: String, ids: String, isAnonymous: Int, isMemberOnly: Int) {
        mListener?.onPostStart()
        createShow(context, token, thumbnailId, title, ShowType.VIDEO.value, ids, isAnonymous, isMemberOnly, videoId)
    }


    companion object {
        private var mInstance: VideoShowPostManager? = null

        /**
         * Created on the first call and reused on every later call.
         */
        fun getInstance(): VideoShowPostManager {
            if (mInstance == null) {
                mInstance = VideoShowPostManager()
            }

            return mInstance!!
        }
    }


}
