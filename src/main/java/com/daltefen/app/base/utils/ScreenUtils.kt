/*
 * Reads the display width in pixels from the context's resources.
 */
package com.daltefen.app.base.utils

import android.content.Context

object ScreenUtils {

    fun getScreenWidth(context: Context): Int {
        return context.resources.displayMetrics.widthPixels
    }
}
