/*
 * The calls OkHttpProxy.UploadBuilder.start makes for one upload; none are moved to the main
 * thread.
 */
package com.daltefen.app.base.http.listener

import com.daltefen.app.base.http.Model.Progress

/**
 * 上传监听，在上传线程中回调
 */
interface UploadListener {

    fun onProgress(progress: Progress)

    fun onResponse(body: String)

    fun onFailure(e: Throwable)
}
