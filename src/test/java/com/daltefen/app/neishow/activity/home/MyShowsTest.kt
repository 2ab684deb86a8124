/*
 * Robolectric tests of the person page's list of one's own shows and of the feed rows that
 * ShowItemAdapter binds, run against the harness server that setUp starts. Each test first makes
 * users, uploads and shows through Shows, which calls the app's SendRequest. It then either opens
 * MainActivity on the fourth tab through myShows, which returns once the list holds the expected
 * number of laid-out rows, or drives the adapter directly. Results are read from the row views
 * and, for deletion, from the server again. setUp resets the default EventBus before any screen is
 * built.
 */
package com.daltefen.app.neishow.activity.home

import android.graphics.drawable.BitmapDrawable
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.daltefen.app.base.bean.UserInfo
import com.daltefen.app.neishow.AppHarness
import com.daltefen.app.neishow.AppHarness.newUser
import com.daltefen.app.neishow.AppHarness.until
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.MainActivity
import com.daltefen.app.neishow.activity.show.PingListActivity
import com.daltefen.app.neishow.activity.show.Shows
import com.daltefen.app.neishow.activity.show.Shows.click
import com.daltefen.app.neishow.activity.show.Shows.ctx
import com.daltefen.app.neishow.activity.show.Shows.pass
import com.daltefen.app.neishow.activity.show.Shows.text
import com.daltefen.app.neishow.activity.user.OwnerActionActivity
import com.daltefen.app.neishow.adapter.ShowItemAdapter
import com.daltefen.app.neishow.bean.ShowType
import com.daltefen.app.neishow.bean.YueShow
import com.daltefen.app.neishow.http.SendRequest
import com.pili.pldroid.player.widget.PLVideoTextureView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MyShowsTest {

    @Before
    fun setUp() {
        AppHarness.startServer()
        // Clears EventBus's default instance, so the next getDefault call builds a new bus for
        // this test's screens.
        Shows.freshBus()
    }

    /** Opens the person page of [me]; returns the main screen and the list of my shows once [count] rows are in. */
    private fun myShows(me: UserInfo, count: Int): Pair<ActivityController<MainActivity>, RecyclerView> {
        // Logging in before the activity is built makes MainActivity start with this user's
        // session.
        AppHarness.loginAs(me)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // Tab button 3 must move the ViewPager to page index 3, the person page.
        main.click(R.id.ibtn_tab_menu_3)
        until("the person page") { main.findViewById<ViewPager>(R.id.vp_main_content).currentItem == 3 }
        // Moves the main looper's clock 1.1 s so delayed posts of the newly shown page run before
        // its fragments are looked up.
        pass(1100)
        // Both fragments must already be attached here; first() throws if the page has not added
        // them.
        val person = main.supportFragmentManager.fragments.filterIsInstance<PersonFragment>().first()
        val list = person.childFragmentManager.fragments.filterIsInstance<PersonShowFragment>().first()
                .view!!.findViewById<RecyclerView>(R.id.RecyclerView_show)
        // childCount > 0 also requires laid-out rows, since callers read getChildAt(0) right away.
        until("my shows") { list.adapter!!.itemCount == count && list.childCount > 0 }
        return controller to list
    }

    @Test
    fun deletingMyShowRemovesItsRow() {
        val me = newUser()
        val pic = Shows.upload(false)
        // Posted in this order, and the owner's list shows the newest first, so 删掉 becomes row 0.
        for (title in listOf("留着", "删掉")) Shows.post(me, ShowType.PIC, title, pic)
        val (controller, list) = myShows(me, 2)
        assertEquals("删掉", list.getChildAt(0).text(R.id.tv_show_memo))
        list.getChildAt(0).click(R.id.iv_show_action_more)
        // The row's more button starts OwnerActionActivity, which follow returns.
        val owner = AppHarness.follow<OwnerActionActivity>(controller.get())
        owner.click(R.id.ll_action_delete)
        until("the row to leave") { list.adapter!!.itemCount == 1 }
        assertEquals("操作完成", AppHarness.toasts().last())
        assertEquals(true, owner.isFinishing)
        // Asks the server again, so the deletion is checked there and not only in the adapter.
        assertEquals(listOf("留着"), Shows.of(me).map { it.title })
    }

    @Test
    fun feedRowTakesTheLikeCountFromTheReplyListsItsCommentsAndCountsAPopUpComment() {
        val me = newUser()
        val show = Shows.post(me, ShowType.PIC, "我的图", Shows.upload(false))
        // A second user comments before the list opens, so the row's inline comment list has one
        // entry to load.
        AppHarness.call { SendRequest.pingShow(ctx, newUser().token, show.showId, "路过", 0, it) }
        val (controller, list) = myShows(me, 1)
        val row = list.getChildAt(0)
        until("the inline comments") { row.findViewById<RecyclerView>(R.id.rv_ping_view).adapter!!.itemCount == 1 }
        // Liking through the count view; its text has to go from nothing liked to 1.
        row.click(R.id.tv_show_zan_num)
        until("the like count") { row.text(R.id.tv_show_zan_num) == "1" }
        row.click(R.id.ll_show_action_ping)
        assertEquals(PingListActivity::class.java.name, AppHarness.startedClass(controller.get()))

        assertEquals("1", row.text(R.id.tv_show_ping_num))
        row.click(R.id.tv_show_ping_num)
        // Tapping the comment count opens a popup window whose content holds the input and the
        // send button.
        val pop = shadowOf(ctx).latestPopupWindow!!.contentView
        pop.findViewById<TextView>(R.id.et_pop_ping_content).text = "回复"
        pop.click(R.id.btn_pop_ping_send)
        // The count goes from the one comment posted above to 2 once the popup's comment is sent.
        until("the count to go up") { row.text(R.id.tv_show_ping_num) == "2" }
    }

    @Test
    fun aReboundFeedRowShowsOnlyItsNewShowsUserAndComments() {
        // The user gets an avatar made from an uploaded 7x5 picture, whose width the avatar check
        // below waits for.
        val me = newUser("阿明", Shows.upload(false))
        val pic = Shows.upload(false)
        val named = Shows.post(me, ShowType.PIC, "署名", pic)
        AppHarness.call { SendRequest.pingShow(ctx, me.token, named.showId, "好看", 0, it) }
        val anonymous = Shows.post(me, ShowType.PIC, "匿名", pic, anonymous = 1)
        // Built locally and never posted; only its type and member flag are set, which is enough
        // for binding.
        val gone = YueShow().also { it.type = ShowType.PIC.value; it.isMemberOnly = 0 }
        // The adapter is driven directly, with named, anonymous and gone at positions 0, 1 and 2.
        val feed = ShowItemAdapter(AppHarness.launch(MainActivity::class.java), "person").also { it.setDataList(listOf(named, anonymous, gone)) }
        // One holder is made and rebound to several positions, as a recycled row would be.
        val row = feed.onCreateViewHolder(FrameLayout(ctx), ShowType.PIC.value)
        val avatar = row.itemView.findViewById<ImageView>(R.id.iv_user_avatar)
        feed.onBindViewHolder(row, 0)
        // Width 7 means the drawable is the uploaded 7x5 avatar, and one comment of the named show
        // has arrived.
        until("the avatar and the comment") { (avatar.drawable as? BitmapDrawable)?.bitmap?.width == 7 && row.pingAdapter!!.itemCount == 1 }
        feed.onBindViewHolder(row, 1)
        assertEquals("匿名用户", row.itemView.text(R.id.tv_user_name))
        // The default avatar resource has replaced the named user's loaded bitmap.
        assertEquals(R.mipmap.default_avatar, shadowOf(avatar.drawable).createdFromResId)
        assertEquals(0, row.pingAdapter!!.itemCount)

        // The named show's comments, coming after the row shows a show whose comments fail to load, stay out.
        val settle = { val end = System.currentTimeMillis() + 500; until("the replies") { System.currentTimeMillis() > end } }
        settle()
        // The named show's comment request starts here, and the holder is rebound at once to the
        // unposted show before that reply comes.
        feed.onBindViewHolder(row, 0)
        feed.onBindViewHolder(row, 2)
        settle()
        assertEquals(0, row.pingAdapter!!.itemCount)
    }

    @Test
    fun feedStartsTheVideoOfTheSelectedPageAndStopsTheReleasedOne() {
        val me = newUser()
        val video = Shows.upload(true)
        // Newest first, so 第二段 is the top row and 第一段 the one below it.
        for (title in listOf("第一段", "第二段")) Shows.post(me, ShowType.VIDEO, title, video)
        val (controller, list) = myShows(me, 2)
        // Rows are matched by their title text among the attached children, because a row's child
        // index shifts as the list scrolls.
        val player = { title: String ->
            (0 until list.childCount).map { list.getChildAt(it) }.first { it.text(R.id.tv_show_memo) == title }
                    .findViewById<PLVideoTextureView>(R.id.v_player)
        }
        val top = player("第二段")
        val height = list.getChildAt(0).height
        // Scrolling by one row's height brings the second row to the top.
        list.smoothScrollBy(0, height)
        // Two seconds of looper time let the smooth scroll finish and the feed settle on its new
        // page.
        pass(2000)
        val next = player("第一段")
        assertEquals(true, next.isPlaying)
        // Pausing the activity must stop the visible player, and resuming must start it again.
        controller.pause()
        assertEquals(false, next.isPlaying)
        controller.resume()
        assertEquals(true, next.isPlaying)

        // Back to the first row: its player plays again and the other one stops.
        list.smoothScrollBy(0, -height)
        pass(2000)
        assertEquals(listOf(true, false), listOf(top.isPlaying, next.isPlaying))
    }
}
