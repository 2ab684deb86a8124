/*
 * Checks the messages tab of MainActivity. Its two titles swap the fragment in chart_fragment
 * between MsgFragment and IMChartsFragment and recolour both titles. The standalone ChartsActivity
 * hosts IMChartsFragment and finishes when ll_main_mine is clicked. A registered user is logged in
 * before the main screen starts.
 */
package com.daltefen.app.neishow.activity.chart

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView
import com.daltefen.app.neishow.AppHarness
import com.daltefen.app.neishow.AppHarness.until
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChartsTest {

    @Before
    fun setUp() = AppHarness.startServer()

    @Test
    fun theTabSwitchesBetweenMessagesAndChatsAndTheChatsScreenCloses() {
        AppHarness.loginAs(AppHarness.newUser())
        val main = AppHarness.launch(MainActivity::class.java)
        main.findViewById<View>(R.id.ibtn_tab_menu_2).performClick()
        // This is a lambda, so each wait looks the fragment up again instead of keeping the first
        // one found.
        val page = { main.supportFragmentManager.findFragmentById(R.id.chart_fragment) }
        until("the messages page") { page() is MsgFragment }
        val msgTitle = main.findViewById<TextView>(R.id.tv_msg_title)
        val chartTitle = main.findViewById<TextView>(R.id.tv_chart_title)
        chartTitle.performClick()
        until("the chats page") { page() is IMChartsFragment }
        // The chosen title turns black and the other turns gray.
        assertEquals(ContextCompat.getColor(main, R.color.black), chartTitle.currentTextColor)
        assertEquals(ContextCompat.getColor(main, R.color.gray), msgTitle.currentTextColor)
        msgTitle.performClick()
        until("the messages page again") { page() is MsgFragment }
        assertEquals(ContextCompat.getColor(main, R.color.black), msgTitle.currentTextColor)

        val charts = AppHarness.launch(ChartsActivity::class.java)
        assertTrue(charts.supportFragmentManager.findFragmentById(R.id.imFragment) is IMChartsFragment)
        charts.findViewById<View>(R.id.ll_main_mine).performClick()
        // Clicking ll_main_mine on this screen finishes it.
        assertTrue(charts.isFinishing)
    }
}
