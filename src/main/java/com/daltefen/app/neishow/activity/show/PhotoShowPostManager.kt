/*
 * Uploads a batch of local images, collects the file ids the server returns, and then posts a
 * picture show that lists those ids. uploadPics resets the counters and starts one upload per
 * path. Each success adds its id to mFiles, and each failure lowers needUploadCount, so
 * checkIsUploading goes false once the remaining expected uploads have all succeeded.
 * createPhotoShow joins the collected ids and hands them to createShow with ShowType.PIC. The
 * companion getter hands out one shared instance, so this state lasts between screens.
 */
package com.daltefen.app.neishow.activity.show

import android.content.Context
import com.daltefen.app.base.http.callback.UploadCallback
import com.daltefen.app.neishow.bean.ShowType
import com.daltefen.app.neishow.http.SendRequest
import java.io.File

class PhotoShowPostManager private constructor() : AbstractShowPostManager() {

    /**
     * 需要上传的图片数量
     */
    private var needUploadCount = 0

    val mFiles = mutableListOf<String>()

    var imageList = emptyList<String>()

    /**
     * Example: with 3 pictures and one failure, the target drops to 2, so this reads false after 2
     * successes.
     */
    override fun checkIsUploading() = mFiles.size < needUploadCount

    /**
     * 上传图片
     */
    fun uploadPics(pics: List<String>, context: Context) {
        imageList = pics
        // An empty list still replaces imageList but leaves the ids, the counter and the listener
        // as they were.
        if (pics.isEmpty()) {
            return
        }
        status = 4
        // File ids of an earlier upload must not count toward this one or be sent with it.
        mFiles.clear()
        needUploadCount = pics.size
        mListener?.onUploadStart()
        pics.forEach {
            uploadPic(it, context)
        }

    }

    /**
     * 上传图片
     */
    private fun uploadPic(pic: String, context: Context) {
        println("开始上传图片: $pic")
        SendRequest.uploadPicFile(context, "show", File(pic), object : UploadCallback() {
            override fun onJsonSuccess(fid: String) {
                mFiles.add(fid)
                mListener?.onUploadSuccess()
            }

            override fun onJsonFailure(message: String) {
                mListener?.onUploadFail()
                // Lowering the target keeps checkIsUploading from staying true forever while it
                // waits for an upload that failed.
                needUploadCount--
            }
        })
    }

    /**
     * 图片上传完成之后，创建yue show
     */
    fun createPhotoShow(context: Context, token: String, title: String, ids: String, isAnonymous: Int, isMemberOnly: Int) {
        mListener?.onPostStart()
        // Ids are joined in the order the uploads finished, not the order of the paths, for
        // example "b,a".
        createShow(context, token, "", title, ShowType.PIC.value, ids, isAnonymous, isMemberOnly, mFiles.joinToString(","))
    }


    companion object {
        private var mInstance: PhotoShowPostManager? = null

        val instance: PhotoShowPostManager
            get() {
                // The instance is created on first access and reused after that.
                if (mInstance == null) {
                    mInstance = PhotoShowPostManager()
                }
                return mInstance!!
            }

    }

}
