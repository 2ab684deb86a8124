/*
 * Covers money on the account: the recharge screen's amounts, payment ways and paid or unpaid
 * outcomes, and the personal account screen's income, rules page and income, outgoing and recharge
 * histories. PayTask.setPaidForTest decides whether the Alipay payment reports success; it starts
 * each test false and is reset in tearDown, so a paid state never leaks into the next test. The
 * helpers log in, open the account screen, switch its tabs and wait until the server data shows,
 * and assertions then compare the screen with records read straight from the server.
 */
package com.daltefen.app.neishow.activity.user

import android.app.Activity
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import com.alipay.sdk.app.PayTask
import com.daltefen.app.base.bean.UserInfo
import com.daltefen.app.neishow.AppHarness
import com.daltefen.app.neishow.AppHarness.call
import com.daltefen.app.neishow.AppHarness.newUser
import com.daltefen.app.neishow.AppHarness.toasts
import com.daltefen.app.neishow.AppHarness.until
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.common.UserRechargeActivity
import com.daltefen.app.neishow.http.SendRequest
import org.json.JSONArray
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountMoneyTest {

    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = AppHarness.startServer()

    /**
     * Puts the payment back to unpaid even when a test fails midway.
     */
    @After
    fun tearDown() = PayTask.setPaidForTest(false)

    /**
     * Page 1, up to 15 records, of the user's recharge history straight from the server.
     */
    private fun recharges(user: UserInfo) = JSONArray(call { SendRequest.getRechargeHistoryList(ctx, user.token, 1, 15, it) })

    /**
     * Logs in, opens the account screen, and waits until the total income label shows the expected
     * text before returning the screen.
     */
    private fun account(user: UserInfo, income: String) = AppHarness.loginAs(user).let {
        launchWith(PersonAccountActivity::class.java).also { until("the income") { text(it, R.id.tv_user_money_total) == income } }
    }

    /**
     * Selects a history tab, then waits until its list exists and holds exactly rows items; the
     * safe calls allow for the list not being built yet.
     */
    private fun history(account: Activity, tab: Int, list: Int, rows: Int): RecyclerView {
        account.findViewById<TabLayout>(R.id.tl_person).getTabAt(tab)!!.select()
        until("the history") { account.findViewById<RecyclerView>(list)?.adapter?.itemCount == rows }
        return account.findViewById(list)
    }

    /**
     * The amount and reason texts of the top row.
     */
    private fun firstRow(list: RecyclerView) = row(list, 0).let { listOf(text(it, R.id.tv_money_num), text(it, R.id.tv_money_reason)) }

    @Test
    fun rechargeOffersAmountsAndWaysWechatIsNotReadyUnpaidStopsPaidReturns() {
        val a = newUser()
        AppHarness.loginAs(a)
        val screen = AppHarness.launch(UserRechargeActivity::class.java)
        // Each amount option, when clicked, shows its value, from 30 up to 500 yuan.
        val amounts = listOf(R.id.tv_v_1, R.id.tv_v_2, R.id.tv_v_3, R.id.tv_v_4, R.id.tv_v_5, R.id.tv_v_6).map {
            click(screen, it)
            text(screen, R.id.tv_money_value)
        }
        assertEquals(listOf("30元", "50元", "100元", "200元", "300元", "500元"), amounts)
        // Choosing WeChat only gives a notice; nothing is paid.
        click(screen, R.id.iv_wx_flag)
        click(screen, R.id.btn_recharge)
        assertEquals("微信支付还在申请中", toasts().last())
        click(screen, R.id.iv_zfb_flag)
        // An unpaid Alipay attempt reports failure, keeps the screen open and records no recharge.
        assertEquals("支付失败", pay(screen, R.id.tv_v_2))
        assertFalse(screen.isFinishing)
        assertEquals(0, recharges(a).length())

        // Once payment reports success, tv_v_3 (100 yuan in the list above) finishes the screen
        // with payResult true and RESULT_OK, and the server records 100.
        PayTask.setPaidForTest(true)
        assertEquals("支付成功", pay(screen, R.id.tv_v_3))
        assertTrue(screen.isFinishing && shadowOf(screen).resultIntent.getBooleanExtra("payResult", false))
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(100, recharges(a).getJSONObject(0).getInt("money"))
    }

    @Test
    fun accountShowsIncomeTheRulesAndTheHistoriesPagedBy15() {
        val a = newUser("钱乙")
        val b = newUser("钱丙")
        repeat(15) { fund(a) }
        val id = newDate(a, b)
        // Finishing the date with an empty review gives b an income.
        call { SendRequest.finishDate(ctx, a.token, id, "", it) }

        val earner = account(b, "20.0")
        // b's income row shows 20.0, with the inviter's name in the reason.
        assertEquals(listOf("20.0", "钱乙的邀约"), firstRow(history(earner, 0, R.id.rv_income_list, 1)))
        click(earner, R.id.tv_user_money_rule)
        assertTrue(AppHarness.texts(AppHarness.follow<IncomeRuleActivity>(earner).window.decorView).contains("收益规则"))

        val payer = account(a, "0.0")
        click(payer, R.id.tv_user_money_recharge)
        // The recharge screen is opened for a result from the account screen; giveBack hands the
        // result back, which brings the 充值成功 toast.
        val recharge = ForResult<UserRechargeActivity>(payer)
        PayTask.setPaidForTest(true)
        assertEquals("支付成功", pay(recharge.screen, R.id.tv_v_6))
        recharge.giveBack()
        assertEquals("充值成功", toasts().last())
        assertEquals(listOf("20.0", "邀约钱丙的诚意金"), firstRow(history(payer, 1, R.id.rv_outcome_list, 1)))
        // Recharges are listed newest first, so the 500-yuan one is on top; the first page holds
        // 15 rows, the second load brings the count to 16, and a further load ends with the
        // no-more-data toast.
        val list = history(payer, 2, R.id.rv_recharge_list, 15)
        assertEquals(listOf("500.0", "充值500元"), firstRow(list))
        loadMore(payer.findViewById(R.id.appBarLayout), list)
        until("the second page") { list.adapter!!.itemCount == 16 }
        loadMore(payer.findViewById(R.id.appBarLayout), list)
        until("the end of the history") { toasts().contains("没有更多数据!") }
    }

    @Test
    fun accountWithAStaleLoginShowsTheError() {
        // A token the server does not know makes the account screen show its load error.
        AppHarness.loginAs(newUser().apply { token = "stale" })
        launchWith(PersonAccountActivity::class.java)
        until("the error") { toasts().contains("获取数据出错，请先登录") }
    }
}
