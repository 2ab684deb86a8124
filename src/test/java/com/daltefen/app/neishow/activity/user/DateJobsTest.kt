/*
 * Covers date invitations from end to end: sending one with the date and time pickers, a deposit
 * and a recharge that is retried, the paged list of my dates with its status texts, and the detail
 * screen's accept, reject, add-money, finish and stop actions for sender and receiver. Each test
 * registers a shared Events recorder with EventBus in setUp and removes it in tearDown, so the
 * code-70 events counted in a test come from that test only. Payment starts and ends unpaid.
 * Server state is created and read through direct SendRequest calls, and the screens are then
 * checked against it.
 */
package com.daltefen.app.neishow.activity.user

import android.app.Activity
import android.content.DialogInterface.*
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.*
import com.alipay.sdk.app.PayTask
import com.daltefen.app.base.bean.UserInfo
import com.daltefen.app.base.constants.MessageEvent
import com.daltefen.app.neishow.AppHarness
import com.daltefen.app.neishow.AppHarness.call
import com.daltefen.app.neishow.AppHarness.newUser
import com.daltefen.app.neishow.AppHarness.toasts
import com.daltefen.app.neishow.AppHarness.until
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.*
import com.daltefen.app.neishow.activity.common.UserRechargeActivity
import com.daltefen.app.neishow.activity.show.Shows
import com.daltefen.app.neishow.activity.show.Shows.pass
import com.daltefen.app.neishow.adapter.MyDateAdapter
import com.daltefen.app.neishow.http.SendRequest
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DateJobsTest {

    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Collects the EventBus codes seen during one test; the tests count code 70.
     */
    private val events = Events()

    @Before
    fun setUp() {
        AppHarness.startServer()
        EventBus.getDefault().register(events)
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(events)
        PayTask.setPaidForTest(false)
    }

    /**
     * Clicks, then returns the latest toast; last() throws if no toast has been shown at all.
     */
    private fun tap(screen: Activity, id: Int) = click(screen, id).let { toasts().last() }

    /**
     * Page 1 of the user's dates, 12 per page, the same number the list shows on its first page.
     */
    private fun dates(user: UserInfo) = JSONArray(call { SendRequest.listDate(ctx, user.token, 12, 1, it) })

    /**
     * Logs in as user, opens the detail for dateId and waits until the status label matches; an
     * empty status fits a date that fails to load.
     */
    private fun detail(user: UserInfo, dateId: Long, status: String) = AppHarness.loginAs(user).let {
        launchWith(DateDetailActivity::class.java, "dateId" to dateId).also { until("the date") { text(it, R.id.tv_date_status) == status } }
    }

    private fun myDates(user: UserInfo): Pair<MainActivity, RecyclerView> {
        val main = AppHarness.loginAs(user).let { AppHarness.launch(MainActivity::class.java) }
        click(main, R.id.ibtn_tab_menu_3)
        // The list only appears once the personal tab has built its page.
        until("my dates") { main.findViewById<View>(R.id.rv_show_list) != null }
        return Pair(main, main.findViewById(R.id.rv_show_list))
    }

    /**
     * Checks the latest dialog's title before pressing the given button, so a wrong dialog fails
     * the test.
     */
    private fun answer(title: String, button: Int) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(title, text(dialog.window!!.decorView, android.support.v7.appcompat.R.id.alertTitle))
        dialog.getButton(button).performClick()
    }

    /**
     * True if any of the views is enabled, so assertFalse on it means that all of them are
     * disabled.
     */
    private fun enabled(screen: Activity, vararg ids: Int) = ids.any { screen.findViewById<View>(it).isEnabled }

    /** The recharge [screen] asked for fails unpaid, then pays and hands the result back. */
    private fun rechargeAfter99(screen: Activity) {
        // The save click opens the recharge screen; the first payment, made while unpaid, fails
        // and leaves it open, then a paid 500-yuan payment hands the result back.
        awaitStarted(screen, UserRechargeActivity::class.java)
        val recharge = ForResult<UserRechargeActivity>(screen)
        assertEquals("支付失败", pay(recharge.screen))
        assertFalse(recharge.screen.isFinishing)
        PayTask.setPaidForTest(true)
        assertEquals("支付成功", pay(recharge.screen, R.id.tv_v_6))
        recharge.giveBack()
    }

    @Test
    fun inviteChecksInOrderPickersKeepValuesAndRechargeRetries() {
        val a = newUser()
        val b = newUser("约乙")
        // My dates are opened first so the list exists for the check at the end, then the screen
        // returns to tab 0.
        val (main, list) = myDates(a)
        click(main, R.id.ibtn_tab_menu_0)
        val screen = AppHarness.launch(UserDateActivity::class.java, Intent(ctx, UserDateActivity::class.java)
                .putExtra("userId", b.id).putExtra("userAvatar", "").putExtra("userName", "约乙"))
        assertEquals("约乙", text(screen, R.id.tv_user_name))
        // Saving checks its fields in order: date, then time, then deposit.
        assertEquals("请选择日期", tap(screen, R.id.btn_date_save))
        // Cancelling each picker leaves both placeholders unchanged.
        for (opener in listOf(R.id.rl_action_date, R.id.rl_action_time)) {
            click(screen, opener)
            ForResult<Activity>(screen).also { click(it.screen, R.id.btn_cancel) }.giveBack()
        }
        assertEquals(listOf("请选择日期", "请选择时间"), listOf(text(screen, R.id.tv_date_date), text(screen, R.id.tv_date_time)))
        // Picking 3, 9 shows nextYear-03-09.
        pickDate(screen, 3, 9)
        assertEquals("请选择时间", tap(screen, R.id.btn_date_save))
        pickTime(screen, 9, 5)
        assertEquals(listOf("$nextYear-03-09", "09:05"), listOf(text(screen, R.id.tv_date_date), text(screen, R.id.tv_date_time)))
        assertEquals("请选择诚意金", tap(screen, R.id.btn_date_save))
        click(screen, R.id.rl_action_date)
        val date = ForResult<Activity>(screen).screen.findViewById<DatePicker>(R.id.dp_date_picker)
        click(screen, R.id.rl_action_time)
        val time = ForResult<Activity>(screen).screen.findViewById<TimePicker>(R.id.tp_time_picker)
        // Reopened pickers keep the chosen values; DatePicker months count from zero, so March
        // reads as 2.
        assertEquals(listOf(nextYear, 2, 9, 9, 5), listOf(date.year, date.month, date.dayOfMonth, time.hour, time.minute))
        click(screen, R.id.tv_action_agreement)
        assertTrue(AppHarness.texts(AppHarness.follow<Agreement2Activity>(screen).window.decorView).contains("约会协议"))

        // Per the stored date below, tv_yao_2 is a deposit of 30.
        click(screen, R.id.tv_yao_2)
        click(screen, R.id.btn_date_save)
        rechargeAfter99(screen)
        until("the invitation") { toasts().last() == "邀约己经发出。" }
        // Event 70 accompanies the sent invitation.
        assertTrue(screen.isFinishing && events.seen.contains(70))
        val sent = dates(a).getJSONObject(0)
        // For the sender the date is stored with status 0 and flag 0, while the receiver's copy
        // has flag 1.
        assertEquals(listOf("$nextYear-03-09 09:05", 30, 0, 0), listOf("dateTime", "money", "status", "flag").map { sent.get(it) })
        assertEquals(1, dates(b).getJSONObject(0).getInt("flag"))
        click(main, R.id.ibtn_tab_menu_3)
        until("the laid-out date row") { list.childCount == 1 }
    }

    @Test
    fun myDatesArePagedWithEachStatusTextAlsoInTheDetails() {
        val a = newUser()
        val b = newUser("约戊")
        fund(a, R.id.tv_v_5)
        // A date set in 2000 is already past, so it shows as timed out.
        val late = newDate(a, b, "2000-01-01 10:00")
        fun date(act: (Long) -> Unit = {}) = newDate(a, b).also(act)
        // Maps each date id to three texts: its list row, its detail status and its detail reason.
        val shown = mapOf(late to listOf("邀约己超时。", "邀约已超时。", ""),
                date { id -> call { SendRequest.acceptUserDate(ctx, b.token, id, it) } } to listOf("邀约己接受。", "邀约已接受。", ""),
                date { id -> call { SendRequest.rejectUserDate(ctx, b.token, id, it) } } to listOf("邀约己拒绝。", "邀约已拒绝。", ""),
                date { id -> call { SendRequest.finishDate(ctx, a.token, id, "好", it) } } to listOf("邀约己完成，评价：好。", "邀约已完成。", "评价：好"),
                date { id -> call { SendRequest.finishDate(ctx, a.token, id, "", it) } } to listOf("邀约己完成，评价：无。", "邀约已完成。", "评价："),
                date { id -> call { SendRequest.cancelDate(ctx, a.token, id, "忙", it) } } to listOf("邀约己中止，原因：忙。", "邀约已中止。", "理由：忙"),
                date() to listOf("邀约正在进行中", "邀约正在进行中。", ""))
        // Six more plain dates make 13 in all: the first page shows 12 and the next load adds the
        // last one.
        repeat(6) { date() }
        val (main, list) = myDates(a)
        until("the first page") { list.adapter!!.itemCount == 12 }
        val order = dates(a)
        for (i in 0 until 12) {
            val row = row(list, i)
            val id = order.getJSONObject(i).getLong("dateId")
            // Ids missing from the map are the six plain dates, which fall back to the in-progress
            // texts of the map's last entry; the sender's rows keep the flag hidden.
            assertEquals(listOf("约戊", (shown[id] ?: shown.values.last())[0], View.GONE),
                    listOf(text(row, R.id.tv_item_activitie_user_name), text(row, R.id.tv_item_my_date_reason), row.findViewById<View>(R.id.iv_date_flag).visibility))
        }
        row(list, 0).performClick()
        assertEquals(order.getJSONObject(0).getLong("dateId"), AppHarness.follow<DateDetailActivity>(main).intent.getLongExtra("dateId", 0))
        loadMore(main.findViewById(R.id.app_bar_layout), list)
        until("the second page") { list.adapter!!.itemCount == 13 }
        loadMore(main.findViewById(R.id.app_bar_layout), list)
        until("the end") { toasts().contains("没有更多数据!") }
        call { SendRequest.cancelDate(ctx, a.token, order.getJSONObject(1).getLong("dateId"), "", it) }
        // Posting event 70 makes the list reload, after which the cancelled date is expected on
        // top with reason 无.
        EventBus.getDefault().post(MessageEvent(70))
        until("the reload") { list.adapter!!.itemCount == 12 && text(row(list, 0), R.id.tv_item_my_date_reason) == "邀约己中止，原因：无。" }
        val adapter = list.adapter as MyDateAdapter
        val ids = adapter.mList!!.map { it.dateId }
        // The pauses let the list lay out before and after the removal, so that position 0 holds a
        // bound holder that now opens the former second date.
        list.scrollToPosition(0)
        pass(500)
        adapter.removeItem(0)
        pass(1000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(ids[1], AppHarness.follow<DateDetailActivity>(main).intent.getLongExtra("dateId", 0))
        val kept = adapter.mList!![0]
        // After the clear, a copy with the uploaded avatar and the original row are added at -1.
        adapter.clearDataList()
        adapter.notifyDataSetChanged()
        adapter.addItem(kept.copy(userAvatar = Shows.upload(false)), -1)
        adapter.addItem(kept, -1)
        until("the rows added to the cleared list") { list.childCount == 2 }
        // One holder bound to position 0 and then 1 shows the uploaded 7-pixel-wide image first,
        // then the default_avatar resource for the kept row's own avatar.
        val holder = adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, 0) }
        val avatar = holder.itemView.findViewById<ImageView>(R.id.ci_user_img_clip_circle_image)
        until("the avatar") { (avatar.drawable as? BitmapDrawable)?.bitmap?.width == 7 }
        adapter.bindViewHolder(holder, 1)
        assertEquals(R.mipmap.default_avatar, shadowOf(avatar.drawable).createdFromResId)
        // Each date's detail reason must match the third text in the map.
        for ((id, texts) in shown) assertEquals(texts[2], text(detail(a, id, texts[1]), R.id.tv_date_reason))
        val got = myDates(b).second
        until("the invitations") { got.adapter!!.itemCount == 12 }
        // The receiver's rows show the flag.
        assertEquals(View.VISIBLE, row(got, 0).findViewById<View>(R.id.iv_date_flag).visibility)
    }

    @Test
    fun detailsByFlagAcceptRejectAddMoneyAfterARechargeFinishAndStop() {
        val a = newUser("约壬")
        val b = newUser()
        fund(a, R.id.tv_v_3)
        // newDate's default date, shown below for the receiver, is nextYear-05-01 18:30 with a
        // deposit of 20.
        val (id, toReject, toStop) = listOf(newDate(a, b), newDate(a, b), newDate(a, b))
        // An unknown id gives a load error, and the update button still asks for a date first.
        val missing = detail(a, 999999999, "")
        until("the load error") { toasts().last() == "加载出错，邀约不存在" }
        assertEquals("请选择日期", tap(missing, R.id.btn_date_update))

        val got = detail(b, id, "邀约正在进行中。")
        assertTrue(visible(got, R.id.ll_action_receiver) && !visible(got, R.id.ll_action_sender))
        val fields = listOf(R.id.tv_user_name, R.id.tv_date_date, R.id.tv_date_time, R.id.tv_date_money)
        assertEquals(listOf("约壬", "$nextYear-05-01", "18:30", "20"), fields.map { text(got, it) })
        click(got, R.id.rl_action_date)
        // For the receiver, tapping the date opens no picker.
        assertEquals(null, AppHarness.startedClass(got))
        // The first answer, NEGATIVE, changes nothing; POSITIVE then accepts.
        for (button in listOf(BUTTON_NEGATIVE, BUTTON_POSITIVE)) {
            click(got, R.id.btn_accept_date)
            answer("是否确定接受此邀约？", button)
        }
        until("the acceptance") { text(got, R.id.tv_date_status) == "邀约已接受。" }
        assertEquals("邀约已经接受。", toasts().last())
        assertFalse(enabled(got, R.id.btn_accept_date, R.id.btn_reject_date))
        val rejected = detail(b, toReject, "邀约正在进行中。")
        click(rejected, R.id.btn_reject_date)
        answer("是否确定拒绝此邀约？", BUTTON_POSITIVE)
        until("the rejection") { text(rejected, R.id.tv_date_status) == "邀约已拒绝。" }
        assertEquals("邀约已经拒绝。", toasts().last())
        // The accept and the reject each come with an event 70.
        assertTrue(events.seen.count { it == 70 } == 2)

        val sent = detail(a, id, "邀约已接受。")
        assertTrue(visible(sent, R.id.ll_action_sender) && !visible(sent, R.id.ll_action_receiver))
        click(sent, R.id.btn_add_money)
        assertTrue(visible(sent, R.id.ll_add_money))
        // Adding money needs an amount; tv_yao_4 raises the money from 20 to 120.
        assertEquals("请选择服务金", tap(sent, R.id.btn_date_update))
        pickTime(sent, 20, 0)
        click(sent, R.id.tv_yao_4)
        click(sent, R.id.btn_date_update)
        rechargeAfter99(sent)
        until("the update") { text(sent, R.id.tv_date_money) == "120" }
        assertEquals(listOf("邀约已经更新。", "20:00"), listOf(toasts().last(), text(sent, R.id.tv_date_time)))
        assertFalse(visible(sent, R.id.ll_add_money))
        click(sent, R.id.btn_finish_date)
        assertTrue(visible(sent, R.id.ll_finish_date))
        sent.findViewById<EditText>(R.id.et_finish_reason).setText("很愉快")
        click(sent, R.id.btn_finish)
        until("the review") { text(sent, R.id.tv_date_reason) == "评价：很愉快" }
        assertEquals(listOf("邀约已经完成。", "邀约已完成。"), listOf(toasts().last(), text(sent, R.id.tv_date_status)))
        // Finishing hides the finish form and disables both sender buttons.
        assertFalse(visible(sent, R.id.ll_finish_date) || enabled(sent, R.id.btn_add_money, R.id.btn_finish_date))

        val stopped = detail(a, toStop, "邀约正在进行中。")
        stopped.findViewById<EditText>(R.id.et_cancel_reason).setText("有事")
        click(stopped, R.id.btn_cancel)
        until("the stop") { text(stopped, R.id.tv_date_reason) == "理由：有事" }
        assertEquals(listOf("邀约已经中止。", "邀约已中止。"), listOf(toasts().last(), text(stopped, R.id.tv_date_status)))
        assertFalse(visible(stopped, R.id.ll_cancel_date))
        // The count rises from 2 to 5 across the update, finish and stop.
        assertEquals(5, events.seen.count { it == 70 })
        // The server refuses to stop a date that was already rejected.
        click(detail(a, toReject, "邀约已拒绝。"), R.id.btn_cancel)
        until("the refusal") { toasts().last() == "操作出错，邀约状态已改变" }
    }
}
