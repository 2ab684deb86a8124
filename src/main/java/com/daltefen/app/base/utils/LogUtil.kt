/*
 * Writes debug and error logs under one fixed tag.
 */
package com.daltefen.app.base.utils

import android.util.Log

object LogUtil {

    private const val TAG = "NeiShow"

    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    fun e(msg: String) {
        Log.e(TAG, msg)
    }
}
