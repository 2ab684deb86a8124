/*
 * Formats a server timestamp as a relative time for display.
 */
package com.daltefen.app.base.utils

import java.text.SimpleDateFormat
import java.util.Locale

object DateUtil {

    /**
     * 把"yyyy-MM-dd HH:mm:ss"格式的时间显示为距今多久，一周以上显示日期
     */
    fun getTimeInterval(time: String): CharSequence {
        val date = try {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(time)
        } catch (e: Exception) {
            null
        } ?: return time
        val seconds = (System.currentTimeMillis() - date.time) / 1000
        // A future time gives a negative count and shows "刚刚". Three days and five hours ago gives
        // "3天前". A week or more shows the first 10 characters, the yyyy-MM-dd date.
        return when {
            seconds < 60 -> "刚刚"
            seconds < 3600 -> "${seconds / 60}分钟前"
            seconds < 86400 -> "${seconds / 3600}小时前"
            seconds < 7 * 86400 -> "${seconds / 86400}天前"
            else -> time.substring(0, 10)
        }
    }
}
