/*
 * Base for posting a show: createShow sends the request through SendRequest, and the callback
 * turns the reply into success or failure calls on the optional listener. On success it also posts
 * MessageEvent(20) on the default EventBus. Every outcome ends with clearTempDir, so tempPath
 * should be set before the reply arrives.
 */
package com.daltefen.app.neishow.activity.show

import android.content.Context

import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.constants.MessageEvent
import com.daltefen.app.base.http.callback.OkCallback
import com.daltefen.app.base.http.parser.OkStringParser
import com.daltefen.app.base.utils.FileUtils
import com.daltefen.app.neishow.http.SendRequest

import org.greenrobot.eventbus.EventBus

abstract class AbstractShowPostManager {
    var mListener: PostShowListener? = null
    /**
     * An empty path means there is nothing to delete, and clearTempDir returns at once.
     */
    var tempPath = ""
    var status = 0

    abstract fun checkIsUploading(): Boolean

    fun createShow(
        context: Context,
        token: String,
        thumbnailId: String,
        title: String,
        type: Int,
        ids: String,
        isAnonymous: Int,
        isMemberOnly: Int,
        files: String
    ) {
        val okCallback: OkCallback<String> = object : OkCallback<String>(OkStringParser()) {
            override fun onSuccess(code: Int, response: String) {
                val result = JSonResultBean.fromJSON(response)
                // A reply that fails to parse (null) or has isSuccess false counts as a post
                // failure.
                if (result != null && result.isSuccess) {
                    EventBus.getDefault().post(MessageEvent(20))
                    mListener?.onPostSuccess()
                } else {
                    mListener?.onPostFail()
                }
                // Cleanup runs after the listener call on every server reply.
                clearTempDir()
            }

            override fun onFailure(e: Throwable) {
                mListener?.onPostFail()
                clearTempDir()
            }
        }

        SendRequest.createShow(
            context,
            token,
            thumbnailId,
            title,
            type,
            ids,
            isAnonymous,
            isMemberOnly,
            files,
            okCallback
        )
    }

    interface PostShowListener {
        fun onPostStart()
        fun onPostSuccess()
        fun onPostFail()
        fun onUploadingFiles(percent: Int)
        fun onUploadStart()
        fun onUploadSuccess()
        fun onUploadFail()
    }

    // Deletes the temporary files in a background thread
    fun clearTempDir() {
        if(tempPath == ""){
            return
        }
        // Each call starts a new thread, and a failed delete only prints its message without
        // telling the listener.
        Thread(Runnable {
            try {
                FileUtils.deleteFile(tempPath)
            } catch (e : Exception){
                println(e.message)
            }
        }).start()
    }
}
