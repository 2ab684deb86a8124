/*
 * Parses optional text into an Int, absorbing null and malformed input.
 */
package com.daltefen.app.base.utils

object NumberUtil {

    fun getNumber(text: String?): Int? {
        return try {
            text?.toInt()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Null text and unparsable text, e.g. "12a", both yield defaultInt.
     */
    fun getNumber(text: String?, defaultInt: Int): Int {
        return try {
            text?.toInt() ?: defaultInt
        } catch (e: Exception) {
            defaultInt
        }
    }
}
