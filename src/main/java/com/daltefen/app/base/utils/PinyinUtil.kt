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
        // WITH_V writes ü as v in readings.
        format.vCharType = HanyuPinyinVCharType.WITH_V
        val t4 = inputString
        // Strip leading and trailing control/space characters
        val t2 = t4.trim { it <= ' ' }.toCharArray()
        var t1 = ""
        try {
            for (i in 0 until t2.size) {
                // Tests a single char against U+4E00–U+9FA5 only; characters outside that range
                // are copied unchanged.
                val symbol = Character.toString(t2[i]).matches("[\\u4E00-\\u9FA5]+".toRegex())
                if (symbol) {
                    // Chinese characters are replaced by their first pinyin reading, if any
                    val temp = PinyinHelper.toHanyuPinyinStringArray(t2[i], format)
                    if (temp != null && temp.isNotEmpty()) {
                        // Characters with several readings keep only the first one.
                        t1 += temp[0]
                    }
                } else {
                    t1 += Character.toString(t2[i])
                }
            }
        } catch (e: BadHanyuPinyinOutputFormatCombination) {
            e.printStackTrace()
        }

        return t1
    }
}
