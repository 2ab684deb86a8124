/*
 * Converts text to lowercase, toneless pinyin: each character in the U+4E00–U+9FA5 ideograph range
 * becomes its first pinyin4j reading, while every other character is copied unchanged.
 */
package com.daltefen.app.base.utils

import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination

object PinyinUtil {

    fun getPingYin(inputString: String): String {
        val format = HanyuPinyinOutputFormat()
        format.caseType = HanyuPinyinCaseType.LOWERCASE
        format.toneType = HanyuPinyinToneType.WITHOUT_TONE
        // WITH_V makes pinyin4j write ü as v.
        format.vCharType = HanyuPinyinVCharType.WITH_V
        // Strip leading and trailing control/space characters
        val chars = inputString.trim { it <= ' ' }.toCharArray()
        var pinyin = ""
        try {
            for (i in 0 until chars.size) {
                // The regex is matched against a one-character string, so for "中a" only 中 is
                // converted and "a" is copied.
                val isChinese = Character.toString(chars[i]).matches("[\\u4E00-\\u9FA5]+".toRegex())
                if (isChinese) {
                    // Chinese characters are replaced by their first pinyin reading, if any
                    val readings = PinyinHelper.toHanyuPinyinStringArray(chars[i], format)
                    // A character with no reading is left out of the output.
                    if (readings != null && readings.isNotEmpty()) {
                        pinyin += readings[0]
                    }
                } else {
                    pinyin += Character.toString(chars[i])
                }
            }
        } catch (e: BadHanyuPinyinOutputFormatCombination) {
            e.printStackTrace()
        }

        return pinyin
    }
}
