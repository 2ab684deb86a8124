package com.daltefen.app.neishow.activity.chart

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.daltefen.app.base.bean.UserInfo
import com.daltefen.app.im.extra.ChatActivity
import com.daltefen.app.im.extra.UserInfoExtra
import com.daltefen.app.neishow.AppHarness
import com.daltefen.app.neishow.AppHarness.until
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.MainActivity
import com.daltefen.app.neishow.activity.circle.CircleInfoActivity
import com.daltefen.app.neishow.activity.circle.CircleShowActivity
import com.daltefen.app.neishow.activity.user.DateDetailActivity
import com.daltefen.app.neishow.app.ShowApplication
import com.daltefen.app.neishow.http.SendRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatTest {

    /**
     * This is a getter, so each use reads the current test's application.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = AppHarness.startServer()

    /** Logs [user] in as LoginActivity does, and waits for the chat login. */
    private fun imLoginAs(user: UserInfo): ShowApplication {
        val app = AppHarness.loginAs(user)
        // The flag is cleared first, so the wait below sees this login finish rather than a flag
        // left from the previous user.
        app.imHasLogin = false
        app.imLogin()
        until("the chat login") { app.imHasLogin }
        return app
    }

    private fun lines(chat: Activity): List<String> {
        val list = chat.findViewById<ListView>(R.id.lv_chat_messages)
        // Each row is read through its adapter item's toString. The checks below match it as the
        // sender name, a line break, then the text, with 我 marking the local user.
        return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    }

    private fun send(chat: Activity, text: String) {
        chat.findViewById<EditText>(R.id.et_chat_text).setText(text)
        chat.findViewById<View>(R.id.btn_chat_send).performClick()
        // Polls until our own line appears in the list, so the next step starts after the message
        // has gone through.
        until("'$text' in the chat") { lines(chat).any { it.startsWith("我") && it.endsWith("\n$text") } }
    }

    private fun dateScreen(dateId: Long, peer: UserInfo): Activity {
        val screen = AppHarness.launch(DateDetailActivity::class.java, Intent(ctx, DateDetailActivity::class.java).putExtra("dateId", dateId))
        // The date has loaded once the peer's nickname is shown.
        until("the date") { screen.findViewById<TextView>(R.id.tv_user_name).text == peer.nickName }
        return screen
    }

    @Test
    fun twoUsersChatFromTheirDate() {
        val me = AppHarness.newUser("小安")
        val friend = AppHarness.newUser("小白")
        // friend is the inviter and me the invitee; friend opens the chat with btn_open_chat1 and
        // me with btn_open_chat2.
        val dateId = inviteDate(friend, me)

        imLoginAs(friend)
        val sender = dateScreen(dateId, me)
        sender.findViewById<View>(R.id.btn_open_chat1).performClick()
        val chat = AppHarness.follow<ChatActivity>(sender)
        assertEquals("小安", chat.findViewById<TextView>(R.id.tv_chat_title).text)
        send(chat, "明天见")

        imLoginAs(me)
        val receiver = dateScreen(dateId, friend)
        receiver.findViewById<View>(R.id.btn_open_chat2).performClick()
        val reply = AppHarness.follow<ChatActivity>(receiver)
        until("the friend's message") { lines(reply).any { it.startsWith("小白") && it.endsWith("\n明天见") } }
        send(reply, "好的")
        val list = reply.findViewById<ListView>(R.id.lv_chat_messages)
        // Tapping a message row and the chat title must not start a screen, which the next
        // assertion checks.
        list.performItemClick(null, 0, 0)
        reply.findViewById<View>(R.id.tv_chat_title).performClick()
        assertNull(AppHarness.startedClass(reply))

        // Building and destroying a second MainActivity must leave the chat service logged out, so
        // the next send is refused with a toast instead of going out.
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        reply.findViewById<EditText>(R.id.et_chat_text).setText("还在吗")
        reply.findViewById<View>(R.id.btn_chat_send).performClick()
        assertEquals("聊天服务未登录", ShadowToast.getTextOfLatestToast())
        AppHarness.launch(MainActivity::class.java)
        // A fresh MainActivity logs back into chat, and a non-null userCode marks it done. After
        // that the same text sends normally.
        until("the chat login again") { UserInfoExtra.getInstance().userCode != null }
        send(reply, "还在吗")
    }

    @Test
    fun theCircleAndMemberScreensOpenAChatWithTheOwnerOnlyAfterTheChatLogin() {
        val owner = AppHarness.newUser("圈主")
        val member = AppHarness.newUser("成员")
        val circleId = newCircle(owner)
        AppHarness.call { SendRequest.joinUserCircle(ctx, member.token, circleId, it) }

        AppHarness.loginAs(member)
        val show = AppHarness.launch(CircleShowActivity::class.java, Intent(ctx, CircleShowActivity::class.java).putExtra("circleId", circleId))
        val info = AppHarness.launch(CircleInfoActivity::class.java, Intent(ctx, CircleInfoActivity::class.java).putExtra("circleId", circleId))
        val members = info.findViewById<RecyclerView>(R.id.rv_member_list)
        // There are two member rows, the owner and the member, and the circle name has been filled
        // in.
        until("the circle and its members") { members.childCount == 2 && show.findViewById<TextView>(R.id.tv_circle_name).text.isNotEmpty() }
        val ownerAvatar = members.getChildAt(0).findViewById<View>(R.id.iv_user_avatar)
        val kefu = show.findViewById<View>(R.id.iv_circle_kefu)
        // Before imLoginAs, none of the three entry points may start a screen, as checked just
        // below.
        kefu.performClick()
        ownerAvatar.performClick()
        info.findViewById<View>(R.id.ci_circle_creator_avatar).performClick()
        assertNull(AppHarness.startedClass(show))
        assertNull(AppHarness.startedClass(info))

        imLoginAs(member)
        // After the chat login, each of the three entry points opens a chat titled with the
        // owner's nickname.
        for ((screen, view) in listOf(show to kefu, info to ownerAvatar, info to info.findViewById(R.id.ci_circle_creator_avatar))) {
            view.performClick()
            val chat = AppHarness.follow<ChatActivity>(screen)
            assertEquals("圈主", chat.findViewById<TextView>(R.id.tv_chat_title).text)
        }
    }
}
