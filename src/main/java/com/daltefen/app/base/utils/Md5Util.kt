/*
 * Hashes UTF-8 text with MD5 and gives lowercase hex.
 */
package com.daltefen.app.base.utils

import java.security.MessageDigest

object Md5Util {

    // 32位小写十六进制
    fun encode(text: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
        // %02x keeps leading zeros, so 16 bytes always give 32 characters.
        return digest.joinToString("") { String.format("%02x", it) }
    }
}
