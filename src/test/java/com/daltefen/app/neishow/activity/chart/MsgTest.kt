package com.daltefen.app.neishow.activity.chart

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.daltefen.app.base.bean.UserInfo
import com.daltefen.app.neishow.AppHarness
import com.daltefen.app.neishow.AppHarness.call
import com.daltefen.app.neishow.AppHarness.until
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.MainActivity
import com.daltefen.app.neishow.activity.circle.CircleShowActivity
import com.daltefen.app.neishow.activity.show.ShowDetailActivity
import com.daltefen.app.neishow.activity.user.DateDetailActivity
import com.daltefen.app.neishow.activity.user.UserCenterActivity
import com.daltefen.app.neishow.activity.user.fund
import com.daltefen.app.neishow.activity.user.newDate
import com.daltefen.app.neishow.bean.UserMsg
import com.daltefen.app.neishow.http.SendRequest
import com.igexin.sdk.PushManager
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Read on each use, so it tracks the current test's application.
 */
private val ctx get() = RuntimeEnvironment.getApplication()

/** [from] invites [to] to a date, paying the money from a recharge; returns the date id. */
internal fun inviteDate(from: UserInfo, to: UserInfo): Long {
    // The inviter is given money by a recharge first, which newDate draws on for the date.
    fund(from)
    return newDate(from, to)
}

/** [owner] makes a free circle; returns its id. */
internal fun newCircle(owner: UserInfo): Long {
    val name = "圈" + AppHarness.newMobile()
    // The fresh mobile number makes the name unique on a server whose data is kept between tests.
    // The name search below therefore finds this circle at index 0.
    call { SendRequest.createUserCircle(ctx, owner.token, name, "", 3, 10, "", 0, it) }
    return JSONArray(call { SendRequest.listUserCircle(ctx, owner.token, name, it) }).getJSONObject(0).getLong("id")
}

@RunWith(RobolectricTestRunner::class)
class MsgTest {

    @Before
    fun setUp() = AppHarness.startServer()

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * Page 1 of up to 15 messages of the given type, read straight from the server so read marks
     * can be checked without the UI.
     */
    private fun serverMsgs(user: UserInfo, type: Int) = JSONArray(call { SendRequest.getUserMsgList(ctx, user.token, 1, 15, type, it) })

    private fun newShow(owner: UserInfo): Long {
        call { SendRequest.createShow(ctx, owner.token, "", "我的动态", 1, "", 0, 0, "f1", it) }
        // A freshly registered owner has only this show, so element 0 of its list is the new one.
        return JSONArray(call { SendRequest.getUserShowList(ctx, owner.token, owner.id, 1, 5, it) }).getJSONObject(0).getLong("showId")
    }

    /** The message list of [type], as MsgActivity.start opens it, once its first page is shown. */
    private fun msgList(type: Int, rows: Int): ListView {
        val screen = AppHarness.launch(MsgActivity::class.java, Intent(ctx, MsgActivity::class.java).putExtra("msgType", type))
        val list = screen.findViewById<ListView>(R.id.rv_list_view)
        // Waits for both the item count and laid-out rows, since callers tap getChildAt(0).
        until("the messages of type $type") { list.adapter.count == rows && list.childCount > 0 }
        return list
    }

    @Test
    fun summaryShowsTheLatestOfEachTypeAndReloadsOnResumeAndPush() {
        val me = AppHarness.newUser("小安")
        val fan = AppHarness.newUser("小白")
        AppHarness.loginAs(me)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        main.findViewById<View>(R.id.ibtn_tab_menu_2).performClick()
        // A new user's system row shows the welcome line, which marks the summary as loaded.
        until("the summary") { main.findViewById<TextView>(R.id.tv_msg_system)?.text == "欢迎注册！" }
        val page = main.findViewById<View>(R.id.chart_fragment)
        // With no follow yet, the row shows the empty text and a tap starts nothing.
        assertEquals("暂无此类消息", text(page, R.id.tv_msg_follow))
        page.findViewById<View>(R.id.ll_msg_follow).performClick()
        assertNull(AppHarness.startedClass(main))

        call { SendRequest.followUser(ctx, fan.token, me.id, it) }
        // Pausing and resuming makes the summary query again and pick up the new follow.
        controller.pause().resume()
        until("the follow message") { text(page, R.id.tv_msg_follow) == "小白关注了你" }
        page.findViewById<View>(R.id.ll_msg_follow).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(MsgActivity::class.java.name, started.component!!.className)
        // The follow row opens MsgActivity with msgType 200.
        assertEquals(200, started.getIntExtra("msgType", -1))

        call { SendRequest.joinUserCircle(ctx, fan.token, newCircle(me), it) }
        // A push payload triggers the reload without any lifecycle change.
        PushManager.getInstance().deliverPayload(ctx, "有新消息".toByteArray())
        until("the circle message") { text(page, R.id.tv_msg_circle).startsWith("小白加入了圈子") }
        assertEquals("暂无此类消息", text(page, R.id.tv_msg_date))

        // A bad token makes the push-triggered reload fail, which surfaces as the login toast.
        AppHarness.loginAs(me).token = "expired"
        PushManager.getInstance().deliverPayload(ctx, "有新消息".toByteArray())
        until("the failure toast") { AppHarness.toasts().contains("请先登录") }
    }

    @Test
    fun aTapMarksReadAndOpensTheTargetOfEachType() {
        val me = AppHarness.newUser("小安")
        val fan = AppHarness.newUser("小白")
        call { SendRequest.followUser(ctx, fan.token, me.id, it) }
        val showId = newShow(me)
        call { SendRequest.pingShow(ctx, fan.token, showId, "好看", 0, it) }
        val circleId = newCircle(me)
        call { SendRequest.joinUserCircle(ctx, fan.token, circleId, it) }
        val dateId = inviteDate(fan, me)
        AppHarness.loginAs(me)
        // Maps each type code to the screen its row must open, the extra key passed and the
        // expected id: 200 for follows, 100 for show comments, 300 for circle joins, 1000 for
        // dates.
        val targets = mapOf(
            200 to Triple(UserCenterActivity::class.java, "userId", fan.id),
            100 to Triple(ShowDetailActivity::class.java, "showId", showId),
            300 to Triple(CircleShowActivity::class.java, "circleId", circleId),
            1000 to Triple(DateDetailActivity::class.java, "dateId", dateId))
        for ((type, target) in targets) {
            val list = msgList(type, 1)
            assertEquals(View.VISIBLE, list.getChildAt(0).findViewById<View>(R.id.iv_red_point).visibility)
            // One click both starts the target screen and marks the message read. The server is
            // polled below because the mark arrives through a separate request.
            list.performItemClick(list.getChildAt(0), 0, list.adapter.getItemId(0))
            val started = shadowOf(list.context as Activity).nextStartedActivity
            assertEquals(target.first.name, started.component!!.className)
            assertEquals(target.third, started.getLongExtra(target.second, -1))
            until("the read mark on the server") { serverMsgs(me, type).getJSONObject(0).getInt("hasRead") == 1 }
            // The red dot is hidden on the row as well.
            assertEquals(View.GONE, list.getChildAt(0).findViewById<View>(R.id.iv_red_point).visibility)
        }
        // Cancelling adds a second date message. The row tapped must still open the same date.
        call { SendRequest.cancelDate(ctx, fan.token, dateId, "有事", it) }
        val list = msgList(1000, 2)
        list.performItemClick(list.getChildAt(0), 0, list.adapter.getItemId(0))
        assertEquals(dateId, shadowOf(list.context as Activity).nextStartedActivity.getLongExtra("dateId", -1))
    }

    @Test
    fun draggingUpAtTheEndOfTheListLoadsTheNextPage() {
        val me = AppHarness.newUser("小安")
        val fan = AppHarness.newUser("小白")
        val showId = newShow(me)
        // Sixteen comments exceed the page size of 15, so one is left for page 2.
        for (i in 1..16) call { SendRequest.pingShow(ctx, fan.token, showId, "第${i}条", 0, it) }
        AppHarness.loginAs(me)
        val list = msgList(100, 15)
        // Selecting row 14, the last loaded row, brings the list to its end. A false
        // canScrollVertically(1) confirms it.
        list.setSelection(14)
        until("the end of the list") { !list.canScrollVertically(1) }
        val layout = list.parent as View
        // A drag on the list's parent from y 400 up to y 100 is the pull-up gesture that asks for
        // the next page.
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 400f, 0))
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100f, 100f, 0))
        until("the second page") { list.adapter.count == 16 }
        // Row 15 holds comment 1, so pages run newest first: page 1 holds comments 16 down to 2,
        // and page 2 holds only comment 1.
        assertEquals("小白评论了你的动态：第1条", (list.adapter.getItem(15) as UserMsg).msg)
    }

    @Test
    fun theContextMenuMarksUnreadAndDeletesAfterTheConfirm() {
        val me = AppHarness.newUser("小安")
        val fan = AppHarness.newUser("小白")
        call { SendRequest.followUser(ctx, fan.token, me.id, it) }
        AppHarness.loginAs(me)
        val list = msgList(200, 1)
        list.performItemClick(list.getChildAt(0), 0, list.adapter.getItemId(0))
        until("the read mark") { serverMsgs(me, 200).getJSONObject(0).getInt("hasRead") == 1 }

        // A long press opens an AlertDialog of menu items, and the item is picked by its label.
        fun menu(item: String) {
            list.getChildAt(0).performLongClick()
            val menu = ShadowDialog.getLatestDialog() as AlertDialog
            val items = menu.listView
            val index = (0 until items.adapter.count).first { items.adapter.getItem(it).toString() == item }
            items.performItemClick(items.getChildAt(index), index, items.adapter.getItemId(index))
        }
        // The unread item restores the red dot and resets hasRead to 0 on the server.
        menu("设为未读")
        until("the unread mark") { list.getChildAt(0).findViewById<View>(R.id.iv_red_point).visibility == View.VISIBLE }
        assertEquals(0, serverMsgs(me, 200).getJSONObject(0).getInt("hasRead"))

        menu("删除此项")
        // Deleting first asks for confirmation in a support-library dialog, separate from the menu
        // dialog.
        val confirm = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        assertEquals(true, AppHarness.texts(confirm.window!!.decorView).contains("是否确定删除此消息"))
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until("the row to go") { list.adapter.count == 0 }
        // After confirmation the row goes away, and the server holds no follow message either.
        assertEquals(0, serverMsgs(me, 200).length())
    }
}
