/*
 * Helpers that read and click views, launch screens with Long extras, scroll a list to trigger
 * load-more, and drive picker screens started for a result. They also pay on the recharge screen
 * and create dates through SendRequest. Waiting everywhere goes through AppHarness.until.
 */
package com.daltefen.app.neishow.activity.user

import android.app.Activity
import android.content.Intent
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.*
import com.alipay.sdk.app.PayTask
import com.daltefen.app.base.bean.UserInfo
import com.daltefen.app.base.constants.MessageEvent
import com.daltefen.app.neishow.AppHarness
import com.daltefen.app.neishow.AppHarness.toasts
import com.daltefen.app.neishow.AppHarness.until
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.common.UserRechargeActivity
import com.daltefen.app.neishow.http.SendRequest
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

// Steps the people, date and money tests share.

/** The screen [from] started for a result, launched; [giveBack] hands its result to [from]. */
class ForResult<T : Activity>(private val from: Activity) {
    /**
     * This uses up the recorded start, so a later ForResult sees the next one; the !! fails at
     * once if the click started nothing for a result.
     */
    private val started = shadowOf(from).nextStartedActivityForResult!!

    @Suppress("UNCHECKED_CAST")
    val screen = AppHarness.launch(Class.forName(started.intent.component!!.className) as Class<T>, started.intent)

    fun giveBack() {
        until("the screen to finish") { screen.isFinishing }
        // The screen's result code and data go back to from, as onActivityResult would get them.
        shadowOf(from).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }
}

/**
 * This only peeks, so a ForResult made afterwards still finds the same start.
 */
fun awaitStarted(from: Activity, cls: Class<out Activity>) =
        until(cls.simpleName) { shadowOf(from).peekNextStartedActivityForResult()?.intent?.component?.className == cls.name }

fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

fun text(activity: Activity, id: Int) = text(activity.window.decorView, id)

fun visible(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

/**
 * Only Long extras are taken, for example "userId" to an id.
 */
fun launchWith(cls: Class<out Activity>, vararg extras: Pair<String, Long>) = AppHarness.launch(cls,
        Intent(RuntimeEnvironment.getApplication(), cls).apply { extras.forEach { putExtra(it.first, it.second) } })

fun loadMore(bar: AppBarLayout, list: RecyclerView) {
    // The app bar collapses without animation; the wait for top < 0 makes sure it has moved before
    // the list scrolls.
    bar.setExpanded(false, false)
    until("the header to fold") { bar.top < 0 }
    list.scrollBy(0, -100)
    // The large scroll carries the list past its last row.
    list.scrollBy(0, 100000)
}

@Suppress("UNCHECKED_CAST")
fun row(list: RecyclerView, i: Int): View {
    val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    return adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, i) }.itemView
}

/**
 * One past the current year, read when the file's values are first set, so picked and created
 * dates lie in the future.
 */
val nextYear = Calendar.getInstance().get(Calendar.YEAR) + 1

fun pickDate(from: Activity, month: Int, day: Int) {
    click(from, R.id.rl_action_date)
    val picker = ForResult<Activity>(from)
    // DatePicker months count from 0, so pickDate(from, 5, 1) sets the 1st of May.
    picker.screen.findViewById<DatePicker>(R.id.dp_date_picker).updateDate(nextYear, month - 1, day)
    click(picker.screen, R.id.btn_selected)
    picker.giveBack()
}

fun pickTime(from: Activity, hour: Int, minute: Int) {
    click(from, R.id.rl_action_time)
    val picker = ForResult<Activity>(from)
    picker.screen.findViewById<TimePicker>(R.id.tp_time_picker).apply { this.hour = hour; this.minute = minute }
    click(picker.screen, R.id.btn_selected)
    picker.giveBack()
}

/** Pays [amount] (a tv_v_* id) on the recharge screen; returns the toast it ends with. */
fun pay(recharge: Activity, amount: Int = R.id.tv_v_1): String {
    val before = toasts().size
    click(recharge, amount)
    click(recharge, R.id.btn_recharge)
    // A toast counts only if it is newer than before and starts with "支付", so an older payment
    // toast cannot satisfy the wait.
    until("the payment") { toasts().size > before && toasts().last().startsWith("支付") }
    return toasts().last()
}

/** Tops up [user]'s balance on the recharge screen, the payment stand-in set to paid. */
fun fund(user: UserInfo, amount: Int = R.id.tv_v_1) {
    AppHarness.loginAs(user)
    // Paying is switched on only for this top-up, and finally switches it off even when the check
    // fails, so later pay calls get the unpaid answer.
    PayTask.setPaidForTest(true)
    try {
        check(pay(AppHarness.launch(UserRechargeActivity::class.java), amount) == "支付成功")
    } finally {
        PayTask.setPaidForTest(false)
    }
}

/** Creates a date from [from] (who needs the balance) to [to] and returns its id. */
fun newDate(from: UserInfo, to: UserInfo, dating: String = "$nextYear-05-01 18:30"): Long {
    val ctx = RuntimeEnvironment.getApplication()
    AppHarness.call { SendRequest.createUserDate(ctx, from.token, to.id, dating, 1, 20, it) }
    // This expects the new date to be the first entry of from's list.
    return JSONArray(AppHarness.call { SendRequest.listDate(ctx, from.token, 12, 1, it) }).getJSONObject(0).getLong("dateId")
}

/**
 * Collects the what code of each MessageEvent it receives while registered with EventBus.
 */
class Events {
    val seen = mutableListOf<Int>()

    @Subscribe
    fun on(event: MessageEvent) {
        seen.add(event.what)
    }
}
