/*
 * Checks phone number and password formats by matching the whole string.
 */
package com.daltefen.app.base.utils

object RegularUtil {

    // 11位手机号，1开头，第二位3-9
    fun isMobile(text: String): Boolean {
        return Regex("^1[3-9]\\d{9}$").matches(text)
    }

    // 6-16位，不含空白
    fun isPassword(text: String): Boolean {
        return Regex("^\\S{6,16}$").matches(text)
    }
}
