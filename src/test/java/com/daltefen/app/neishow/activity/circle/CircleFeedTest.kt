package com.daltefen.app.neishow.activity.circle

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.support.design.widget.AppBarLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.*
import com.daltefen.app.base.bean.UserInfo
import com.daltefen.app.base.constants.MessageEvent
import com.daltefen.app.im.extra.ChatActivity
import com.daltefen.app.neishow.AppHarness
import com.daltefen.app.neishow.AppHarness.launch
import com.daltefen.app.neishow.AppHarness.loginAs
import com.daltefen.app.neishow.AppHarness.newUser
import com.daltefen.app.neishow.AppHarness.startedClass
import com.daltefen.app.neishow.AppHarness.toasts
import com.daltefen.app.neishow.AppHarness.until
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.circle.Circles.click
import com.daltefen.app.neishow.activity.circle.Circles.create
import com.daltefen.app.neishow.activity.circle.Circles.join
import com.daltefen.app.neishow.activity.circle.Circles.post
import com.daltefen.app.neishow.activity.circle.Circles.roles
import com.daltefen.app.neishow.activity.circle.Circles.shows
import com.daltefen.app.neishow.activity.show.CreateShowActivity
import com.daltefen.app.neishow.activity.show.Shows
import com.daltefen.app.neishow.adapter.CircleMemberAdapter
import com.daltefen.app.neishow.adapter.ShowItemAdapter
import com.daltefen.app.neishow.bean.UserCircle
import com.daltefen.app.neishow.bean.YueShow
import com.daltefen.app.neishow.http.SendRequest
import com.daltefen.app.neishow.view.bgarefresh.BGARefreshLayout
import com.pili.pldroid.player.widget.PLVideoTextureView
import org.greenrobot.eventbus.EventBus
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CircleFeedTest {

    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = AppHarness.startServer()

    /**
     * Opens the feed with either a circleId or a whole UserCircle under the given extra key. It
     * returns the controller so tests can drive the lifecycle.
     */
    private fun feed(extra: String, value: java.io.Serializable) = Robolectric.buildActivity(CircleShowActivity::class.java,
            Intent(ctx, CircleShowActivity::class.java).putExtra(extra, value)).setup()

    @Suppress("UNCHECKED_CAST")
    private fun titles(rv: RecyclerView) = ShowItemAdapter::class.java.getDeclaredField("mList")
            .apply { isAccessible = true }.get(rv.adapter).let { it as List<YueShow> }.map { it.title }

    @Test
    fun feedShowsHeaderPagesFiltersAndFollowsEventsAndTheScreen() {
        val owner = newUser()
        val member = newUser()
        val circle = create(owner, "秀圈")
        join(member, circle)
        // Six shows by the owner plus the member's later one make seven, two more than the first
        // page of five.
        for (i in 1..6) post(owner, circle, "秀$i")
        // The last show in the owner's list is marked best. The filter later shows only 秀1, so
        // this is the oldest show.
        AppHarness.call { SendRequest.setShowJH(ctx, owner.token, shows(owner, circle).last().showId, it) }
        // Posted last, this show is row 0, whose player the test starts.
        post(member, circle, "视频", 2)
        val app = loginAs(member)

        val controller = feed("circleId", circle.id)
        val show = controller.get()
        val rv = show.findViewById<RecyclerView>(R.id.rv_show_list)
        until("the first page") { rv.adapter!!.itemCount == 5 }
        assertEquals(listOf(circle.name, circle.memo), listOf(R.id.tv_circle_title, R.id.tv_circle_memo)
                .map { show.findViewById<TextView>(it).text.toString() })

        // Playback follows the lifecycle: pause stops the player and resume starts it again.
        rv.getChildAt(0).findViewById<View>(R.id.v_start).performClick()
        val player = rv.getChildAt(0).findViewById<PLVideoTextureView>(R.id.v_player)
        assertTrue(player.isPlaying)
        controller.pause()
        assertFalse(player.isPlaying)
        controller.resume()
        assertTrue(player.isPlaying)

        val bar = show.findViewById<AppBarLayout>(R.id.appBarLayout)
        // The app bar is collapsed first so the scroll below reaches the end of the list and loads
        // page 2, bringing the count to 7.
        bar.setExpanded(false, false)
        until("the bar collapsed") { bar.top == -bar.totalScrollRange }
        rv.scrollBy(0, 100000)
        until("the second page") { rv.adapter!!.itemCount == 7 }

        // Events 20 and 30 each reload the feed from page 1, which puts the show just posted on
        // top with five rows.
        for (event in listOf(20, 30)) {
            post(owner, circle, "新秀$event")
            EventBus.getDefault().post(MessageEvent(event))
            until("refresh on event $event") { titles(rv).size == 5 && titles(rv)[0] == "新秀$event" }
        }
        val fresh = show.findViewById<BGARefreshLayout>(R.id.rl_fresh_layout)
        val footer = fresh.getChildAt(fresh.childCount - 1)
        // Scrolling back a little and then far down triggers the load-more footer again.
        fun more() {
            rv.scrollBy(0, -100)
            rv.scrollBy(0, 100000)
        }
        more()
        assertEquals(View.VISIBLE, footer.visibility)
        // A refresh during a pending load-more must hide the footer, shrink the header to zero
        // height and drop the late page, leaving five rows.
        EventBus.getDefault().post(MessageEvent(20))
        until("the refresh alone, the late page dropped") {
            footer.visibility == View.GONE && fresh.getChildAt(0).layoutParams.height == 0 && titles(rv).size == 5
        }
        val host = System.getProperty("neishow.host")
        // Port 1 on loopback refuses the connection, so the load-more fails, and its footer must
        // still hide.
        System.setProperty("neishow.host", "http://127.0.0.1:1")
        more()
        until("the failed load-more to end") { footer.visibility == View.GONE }
        System.setProperty("neishow.host", host)
        more()
        // Nine shows now exist: the first seven and the two posted for the events. The retried
        // page 2 therefore brings the total to nine.
        until("the second page asked again") { titles(rv).size == 9 }
        // The best-show filter leaves only the show marked earlier.
        click(show, R.id.iv_circle_jh)
        until("only the best show") { titles(rv) == listOf("秀1") }

        click(show, R.id.iv_circle_publish)
        assertEquals(CreateShowActivity::class.java.name, startedClass(show))

        // Before the IM login the chat icon starts nothing; after it, the icon starts
        // ChatActivity.
        click(show, R.id.iv_circle_kefu)
        assertNull(startedClass(show))
        app.imLogin()
        until("the IM login") { app.imHasLogin }
        click(show, R.id.iv_circle_kefu)
        assertEquals(ChatActivity::class.java.name, startedClass(show))

        // Tearing the screen down must leave the player stopped.
        controller.pause().stop().destroy()
        assertFalse(player.isPlaying)
    }

    @Test
    fun moderatorActionsOnAShowGoThroughTheServer() {
        val owner = newUser()
        val member = newUser()
        val circle = create(owner, "管圈")
        join(member, circle)
        post(member, circle, "旧秀")
        post(member, circle, "新秀")
        val app = loginAs(owner)
        val show = feed("circle", circle).get()
        val rv = show.findViewById<RecyclerView>(R.id.rv_show_list)
        until("the shows") { rv.adapter!!.itemCount == 2 }
        // The more button on row 0 starts CircleActionActivity. The intent is kept so each action
        // below relaunches that screen.
        rv.getChildAt(0).findViewById<View>(R.id.iv_show_action_more).performClick()
        val intent = shadowOf(show).nextStartedActivity
        app.imLogin()
        until("the IM login") { app.imHasLogin }
        click(show, R.id.iv_circle_kefu)
        assertNull("the creator does not chat with himself", startedClass(show))

        fun act(id: Int): CircleActionActivity {
            val action = launch(CircleActionActivity::class.java, intent)
            // The toast count is taken before the click, so the wait catches this action's own
            // reply toast.
            val shown = toasts().size
            action.findViewById<View>(id).performClick()
            until("the reply") { toasts().size > shown }
            return action
        }
        loginAs(member)
        // A plain member is refused: the screen stays open and shows 没有权限.
        assertFalse(act(R.id.ll_action_jh).isFinishing)
        assertEquals("没有权限", toasts().last())

        loginAs(owner)
        // Each owner action finishes the screen with the done toast. Row 0 is 新秀, the newer show,
        // so jh marks it, delete removes it and leaves 旧秀, admin gives its author role 1, and
        // remove leaves only the owner.
        for (id in listOf(R.id.ll_action_jb, R.id.ll_action_jh, R.id.ll_action_admin, R.id.ll_action_delete, R.id.ll_action_remove)) {
            assertTrue(act(id).isFinishing)
            assertEquals("操作完成", toasts().last())
            when (id) {
                R.id.ll_action_jh -> assertEquals(listOf("新秀"), shows(owner, circle, 1).map { it.title })
                R.id.ll_action_admin -> assertEquals(1, Circles.roles(owner, circle)[member.id])
                R.id.ll_action_delete -> assertEquals(listOf("旧秀"), shows(owner, circle).map { it.title })
                R.id.ll_action_remove -> assertEquals(setOf(owner.id), Circles.roles(owner, circle).keys)
            }
        }
    }

    private fun info(viewer: UserInfo, circle: UserCircle): RecyclerView {
        loginAs(viewer)
        val info = launch(CircleInfoActivity::class.java,
                Intent(ctx, CircleInfoActivity::class.java).putExtra("circleId", circle.id))
        val rv = info.findViewById<RecyclerView>(R.id.rv_member_list)
        // Three rows: the owner, 甲 and 乙.
        until("the members") { rv.adapter?.itemCount == 3 }
        return rv
    }

    private fun rows(rv: RecyclerView): List<String> {
        // Measuring and laying out by hand makes the RecyclerView create its rows so they can be
        // read.
        rv.measure(0, 0)
        rv.layout(0, 0, 1000, 2000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.tv_user_name).text.toString() + ":" + it.findViewById<TextView>(R.id.tv_user_role).text
        }
    }

    /** The context menu of a long-pressed row. */
    private fun menu(rv: RecyclerView, row: Int): List<String> {
        // Kept so that a long press opening no new dialog is not mistaken for one that does.
        val before = ShadowDialog.getLatestDialog()
        rows(rv)
        rv.getChildAt(row).performLongClick()
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog === before || dialog !is AlertDialog) return emptyList()
        return (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
    }

    private fun pick(item: String) {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == item }
        list.performItemClick(null, i, list.adapter.getItemId(i))
    }

    @Test
    fun membersShowWithRolesAndTheMenuFollowsTheViewersRole() {
        // Shows.upload(false) supplies the owner's avatar, whose loaded bitmap is later expected
        // to be 7 pixels wide.
        val owner = newUser("圈主", Shows.upload(false))
        val admin = newUser("甲")
        val member = newUser("乙")
        val circle = create(owner, "管理圈")
        join(admin, circle)
        join(member, circle)
        AppHarness.call { SendRequest.upgradeCircleRole(ctx, owner.token, circle.id, admin.id, it) }
        val none = emptyList<String>()
        val byMember = info(member, circle)
        // A member gets no menu on any row. An admin gets one only on the plain member's row,
        // holding just the kick item.
        assertEquals(listOf(none, none, none), (0..2).map { menu(byMember, it) })
        val byAdmin = info(admin, circle)
        assertEquals(listOf(none, none, listOf("踢出圈子")), (0..2).map { menu(byAdmin, it) })

        val rv = info(owner, circle)
        assertEquals(listOf("圈主:圈主", "甲:管理", "乙:成员"), rows(rv))
        val members = rv.adapter as CircleMemberAdapter
        // Binding a row directly checks the avatars: the owner's uploaded image loads, and 乙, who
        // has none, falls back to default_avatar.
        val row = members.onCreateViewHolder(rv, 0)
        members.onBindViewHolder(row, 0)
        until("the owner's avatar") { (row.userAvatar!!.drawable as? BitmapDrawable)?.bitmap?.width == 7 }
        members.onBindViewHolder(row, 2)
        assertEquals(R.mipmap.default_avatar, shadowOf(row.userAvatar!!.drawable).createdFromResId)
        // The owner gets no menu on his own row. On 甲's row the second item demotes, and after a
        // demotion it promotes instead.
        assertEquals(none, menu(rv, 0))
        assertEquals(listOf("踢出圈子", "降为普通成员"), menu(rv, 1))
        pick("降为普通成员")
        until("made member") { rows(rv)[1] == "甲:成员" }
        // roles maps each user id to a role, and the assertions use 0 for a member, 1 for an admin
        // and 2 for the owner.
        assertEquals(0, roles(owner, circle)[admin.id])
        assertEquals(listOf("踢出圈子", "升为管理员"), menu(rv, 1))
        pick("升为管理员")
        until("made admin") { rows(rv)[1] == "甲:管理" }
        assertEquals(1, roles(owner, circle)[admin.id])

        // Opens the menu on 甲's row to kick 甲, and a confirmation dialog follows.
        menu(rv, 1)
        pick("踢出圈子")
        val confirm = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        assertEquals("是否确定踢出圈子？", confirm.findViewById<TextView>(R.id.alertTitle)!!.text.toString())
        // Idling first clears pending looper work, so runOneTask below runs the button's listener.
        shadowOf(Looper.getMainLooper()).idle()
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).runOneTask() // the button's listener: the removal goes out
        Thread.sleep(300) // its reply waits on the main looper, ahead of the role change's
        // The list has not been refreshed yet, so row 2 is still 乙. Promoting 乙 now means both
        // replies must land, leaving two rows with 乙 as admin.
        menu(rv, 2)
        pick("升为管理员")
        until("kicked and made admin") { rows(rv) == listOf("圈主:圈主", "乙:管理") }
        // Only the owner, with role 2, and 乙, with role 1, remain on the server.
        assertEquals(mapOf(owner.id to 2, member.id to 1), roles(owner, circle))
    }
}
