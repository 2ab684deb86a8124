/*
 * Unit checks for the base module's helpers, run under Robolectric so the toast layout can
 * inflate: JSON envelope parsing, number parsing with a fallback, the pinyin initial used to group
 * users, and the custom toast view. No server is needed.
 */
package com.daltefen.app.base

import android.app.Application
import android.widget.TextView
import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.bean.UserInfo
import com.daltefen.app.base.utils.NumberUtil
import com.daltefen.app.base.utils.ToastUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BaseModuleTest {

    @Test
    fun fromJsonReadsTheEnvelopeAndRejectsAPartialOne() {
        // A complete envelope: every field is read as given, and data stays a raw string rather
        // than being parsed.
        val bean = JSonResultBean.fromJSON("""{"isSuccess":false,"message":"余额不足","errorCode":"99","data":"[1,2]"}""")!!
        assertEquals(false, bean.isSuccess)
        assertEquals("余额不足", bean.message)
        assertEquals("99", bean.errorCode)
        assertEquals("[1,2]", bean.data)
        // Without errorCode the envelope counts as partial, so fromJSON returns null, as it does
        // for text that is not JSON.
        assertNull(JSonResultBean.fromJSON("""{"isSuccess":true,"message":"","data":""}"""))
        assertNull(JSonResultBean.fromJSON("not json"))
    }

    @Test
    fun numberUtilFallsBackOnBadText() {
        assertEquals(42, NumberUtil.getNumber("42"))
        assertNull(NumberUtil.getNumber("abc"))
        assertNull(NumberUtil.getNumber(null))
        // Eleven digits exceed Int's maximum of 2147483647, so the parse fails and the given
        // default 7 comes back instead of null.
        assertEquals(7, NumberUtil.getNumber("99999999999", 7))
    }

    @Test
    fun firstPinyinLetterGroupsUsers() {
        val user = UserInfo()
        user.nickName = "张三"
        assertEquals("Z", user.firstPY)
        user.nickName = "lily"
        assertEquals("L", user.firstPY)
        user.nickName = "  "
        // A blank nickname has no letter to take, so the catch-all '#' group is used.
        assertEquals("#", user.firstPY)
    }

    @Test
    fun toastShowsTheTextInTheCentredLayout() {
        val app = RuntimeEnvironment.getApplication() as Application
        ToastUtil.show(app, "保存完成。")
        val view = ShadowToast.getLatestToast().view!!
        val text = view.findViewById<TextView>(R.id.tv_title_toast)
        // The text is read from tv_title_toast in the custom toast layout, not from the toast's
        // own text.
        assertEquals("保存完成。", text.text.toString())
    }
}
