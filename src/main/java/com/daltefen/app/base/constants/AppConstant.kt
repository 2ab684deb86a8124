/*
 * Holds the directory where video files are cached, under external storage.
 */
package com.daltefen.app.base.constants

import android.os.Environment

object AppConstant {

    // 视频缓存目录，以路径分隔符结尾
    @JvmField
    val VIDEO_CACHE_PATH: String = Environment.getExternalStorageDirectory().absolutePath + "/neishow/video/"
}
