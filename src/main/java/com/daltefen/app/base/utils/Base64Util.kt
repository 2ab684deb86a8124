/*
 * Decodes Base64 text and reads the bytes as UTF-8.
 */
package com.daltefen.app.base.utils

import android.util.Base64

object Base64Util {

    fun getDecodeString(text: String): String {
        return String(Base64.decode(text, Base64.DEFAULT), Charsets.UTF_8)
    }
}
