/*
 * Runs a task on a new thread, then onDone on the main thread.
 */
package com.daltefen.app.base.utils

import android.os.Handler
import android.os.Looper

/**
 * 在后台线程执行任务，结束后在主线程执行收尾
 */
object AsyncTaskUtil {

    fun startTask(background: () -> Unit, onDone: () -> Unit) {
        val handler = Handler(Looper.getMainLooper())
        Thread(Runnable {
            // If background throws, onDone is never posted.
            background()
            handler.post { onDone() }
        }).start()
    }
}
