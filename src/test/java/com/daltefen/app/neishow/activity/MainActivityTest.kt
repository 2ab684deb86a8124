package com.daltefen.app.neishow.activity

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView
import com.daltefen.app.neishow.AppHarness
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.user.LoginActivity
import com.daltefen.app.neishow.view.AdvanceViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() = AppHarness.startServer()

    @Test
    fun startsOnTheHallWithFourPagesAndGatesTheOthers() {
        val main = AppHarness.launch(MainActivity::class.java)
        val pager = main.findViewById<AdvanceViewPager>(R.id.vp_main_content)
        assertEquals(4, pager.adapter!!.count)
        assertEquals(0, pager.currentItem)
        assertTrue(AppHarness.texts(main.window.decorView).containsAll(listOf("大厅", "圈子", "消息", "我的")))

        // For a guest, tab 1 is gated: the click starts LoginActivity and the pager stays on page
        // 0.
        main.findViewById<View>(R.id.ibtn_tab_menu_1).performClick()
        assertEquals(LoginActivity::class.java.name, AppHarness.startedClass(main))
        assertEquals(0, pager.currentItem)
        main.findViewById<View>(R.id.iv_tab_publish).performClick()
        assertEquals(LoginActivity::class.java.name, AppHarness.startedClass(main))
    }

    @Test
    fun tappingATabRestylesTheBar() {
        // Registering and logging in first lifts the gate, so all four taps switch pages.
        AppHarness.loginAs(AppHarness.newUser())
        val main = AppHarness.launch(MainActivity::class.java)
        val white = ContextCompat.getColor(main, android.R.color.white)
        val gray = ContextCompat.getColor(main, R.color.grayBG)
        val backgrounds = listOf(R.color.tb_hall_bg, R.color.tb_circle_bg, R.color.tb_charts_bg, R.color.tb_me_bg)
        val buttons = listOf(R.id.ibtn_tab_menu_0, R.id.ibtn_tab_menu_1, R.id.ibtn_tab_menu_2, R.id.ibtn_tab_menu_3)
        val tabs = listOf(R.id.tv_tab_menu_0, R.id.tv_tab_menu_1, R.id.tv_tab_menu_2, R.id.tv_tab_menu_3)
        val marks = listOf(R.id.v_tab_menu_0, R.id.v_tab_menu_1, R.id.v_tab_menu_2, R.id.v_tab_menu_3)
        // The order 2, 1, 3, 0 visits the pages out of sequence, so the styling must follow the
        // tapped page rather than the one before it.
        for (page in listOf(2, 1, 3, 0)) {
            main.findViewById<View>(buttons[page]).performClick()
            // The pager may settle after the click, so the looper runs until the page is current
            // before any style is read.
            AppHarness.until("page $page") { main.findViewById<AdvanceViewPager>(R.id.vp_main_content).currentItem == page }
            for (i in 0..3) {
                val tab = main.findViewById<TextView>(tabs[i])
                assertEquals(i == page, tab.isSelected)
                assertEquals(if (i == page) white else gray, tab.currentTextColor)
                // Dividing by scaledDensity turns the pixel size back into sp. For example, 32px
                // at a scaledDensity of 2.0 reads as 16, the selected size; the other tabs read
                // 14.
                assertEquals(if (i == page) 16f else 14f, tab.textSize / main.resources.displayMetrics.scaledDensity, 0.01f)
                assertEquals(if (i == page) View.VISIBLE else View.GONE, main.findViewById<View>(marks[i]).visibility)
            }
            val background = main.findViewById<View>(R.id.v_tab_background).background as android.graphics.drawable.ColorDrawable
            // The shared background strip takes the colour of the current page, for example
            // tb_charts_bg for page 2.
            assertEquals(ContextCompat.getColor(main, backgrounds[page]), background.color)
        }
    }
}
