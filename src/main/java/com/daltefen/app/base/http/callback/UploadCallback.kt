/*
 * Adapts UploadListener to the server's JSON envelope. Results are unwrapped and passed to
 * onJsonSuccess or onJsonFailure on the delivering thread. Progress is reposted to the main thread
 * for onUIProgress.
 */
package com.daltefen.app.base.http.callback

import android.os.Handler
import android.os.Looper
import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.http.Model.Progress
import com.daltefen.app.base.http.listener.UploadListener

/**
 * 文件上传回调：结果在上传线程中逐个交付，进度在主线程中交付
 */
abstract class UploadCallback : UploadListener {

    override fun onProgress(progress: Progress) {
        Handler(Looper.getMainLooper()).post { onUIProgress(progress) }
    }

    /**
     * A body that cannot be parsed gives "数据解析失败", and so does a failed envelope without a
     * message.
     */
    override fun onResponse(body: String) {
        val bean = JSonResultBean.fromJSON(body)
        if (bean != null && bean.isSuccess) {
            onJsonSuccess(bean.data)
        } else {
            onJsonFailure(bean?.message ?: "数据解析失败")
        }
    }

    override fun onFailure(e: Throwable) {
        onJsonFailure(e.message ?: "上传失败")
    }

    open fun onUIProgress(progress: Progress) {
    }

    abstract fun onJsonSuccess(fid: String)

    abstract fun onJsonFailure(message: String)
}
