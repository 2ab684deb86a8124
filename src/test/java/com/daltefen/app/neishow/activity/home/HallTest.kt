/*
 * Tests the main screen's hall pages and the show rows built by its adapters, against a test
 * server. Shows are created through the app's requests using the Shows helpers. The tests then
 * drive the RecyclerView pages by touch, scrolling and paging, and poll with until for
 * asynchronous loads. The test object subscribes to the EventBus only inside the tests that need
 * it, recording each MessageEvent's what code in events, so the assertions see just the posts made
 * after registering. They cover playback events, pull-to-refresh and paging, choosing the view
 * type, rebinding rows, likes and comments, and which video plays.
 */
package com.daltefen.app.neishow.activity.home

import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import com.daltefen.app.base.constants.MessageEvent
import com.daltefen.app.neishow.AppHarness
import com.daltefen.app.neishow.AppHarness.call
import com.daltefen.app.neishow.AppHarness.newUser
import com.daltefen.app.neishow.AppHarness.until
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.MainActivity
import com.daltefen.app.neishow.activity.circle.CircleShowActivity
import com.daltefen.app.neishow.activity.circle.JoinCircleActivity
import com.daltefen.app.neishow.activity.show.ShowActionActivity
import com.daltefen.app.neishow.activity.show.Shows
import com.daltefen.app.neishow.activity.show.Shows.click
import com.daltefen.app.neishow.activity.show.Shows.ctx
import com.daltefen.app.neishow.activity.show.Shows.pass
import com.daltefen.app.neishow.activity.show.Shows.text
import com.daltefen.app.neishow.activity.user.UserCenterActivity
import com.daltefen.app.neishow.adapter.HallShowAdapter
import com.daltefen.app.neishow.adapter.ShowItemAdapter
import com.daltefen.app.neishow.bean.ShowType
import com.daltefen.app.neishow.bean.YueShow
import com.daltefen.app.neishow.http.SendRequest
import com.pili.pldroid.player.widget.PLVideoTextureView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HallTest {
    /**
     * Filled by onEvent once a test registers this object on the default bus.
     */
    private val events = mutableListOf<Int>()

    @Subscribe
    fun onEvent(event: MessageEvent) {
        events.add(event.what)
    }

    @Before
    fun setUp() {
        AppHarness.startServer()
        // Called after the server starts so each test begins with a fresh bus.
        Shows.freshBus()
    }

    /** The list of the hall page of [order] (0 latest, 1 hot, 2 following), once it shows rows if [rows]. */
    private fun list(main: MainActivity, order: Int, rows: Boolean = true): RecyclerView {
        // This is set inside the until block. It stays null until the hall fragment, its child
        // page with this orderType, and that page's view all exist.
        var list: RecyclerView? = null
        until("hall page $order") {
            list = main.supportFragmentManager.fragments.filterIsInstance<HallFragment>().firstOrNull()?.childFragmentManager?.fragments
                    ?.filterIsInstance<HallContentFragment>()?.firstOrNull { it.orderType == order }?.view?.findViewById(R.id.mListView)
            // With rows false, an empty list is enough, as for the following page before any shows
            // exist.
            list != null && (!rows || list!!.childCount > 0)
        }
        return list!!
    }

    /**
     * Launches a fresh main screen and returns the latest page's first visible row.
     */
    private fun firstRow() = list(AppHarness.launch(MainActivity::class.java), 0).getChildAt(0)

    private fun started(row: View): String? {
        var cls: String? = null
        // Polls the main activity until some activity is started, then returns its class name.
        until("a started screen") { cls = AppHarness.startedClass(row.context as MainActivity); cls != null }
        return cls
    }

    private fun player(row: View) = row.findViewById<PLVideoTextureView>(R.id.v_player)

    @Test
    fun mainShellPostsPlaybackEventsOnPauseAndResumeAndHidesTheBarOn10000() {
        AppHarness.loginAs(newUser())
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        EventBus.getDefault().register(this)
        controller.pause().resume()
        // Pausing and resuming on the default tab posts 3000 then 3001. On the person tab below,
        // the codes are 3100 and 3101.
        assertEquals(listOf(3000, 3001), events)
        main.click(R.id.ibtn_tab_menu_3)
        until("the person page") { main.findViewById<ViewPager>(R.id.vp_main_content).currentItem == 3 }
        events.clear()
        controller.pause().resume()
        assertEquals(listOf(3100, 3101), events)

        // Clearing the flags first makes the fullscreen flag after the post come from the event
        // handler alone.
        main.window.decorView.systemUiVisibility = 0
        EventBus.getDefault().post(MessageEvent(10000))
        assertTrue(main.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
    }

    @Test
    fun followingOrderShowsTheEmptyViewThenPullsAndPagesByFive() {
        val poster = newUser()
        val viewer = newUser()
        AppHarness.loginAs(viewer)
        val main = AppHarness.launch(MainActivity::class.java)
        main.click(R.id.tv_order_follow)
        val list = list(main, 2, false)
        // The empty view sits two levels up from the list, beside it in the refresh layout.
        val empty = (list.parent.parent as View).findViewById<View>(R.id.tv_not_exists)
        until("the empty view") { empty.visibility == View.VISIBLE }

        call { SendRequest.followUser(ctx, viewer.token, poster.id, it) }
        val pic = Shows.upload(false)
        for (i in 1..6) Shows.post(poster, ShowType.PIC, "第${i}条", pic)
        // One down time is shared by all four touch events so they form one gesture.
        val t = SystemClock.uptimeMillis()
        for ((action, y) in listOf(0 to 10f, 2 to 200f, 2 to 400f, 1 to 400f)) { // down, move, move, up: pull to refresh
            (list.parent as View).dispatchTouchEvent(MotionEvent.obtain(t, t, action, 50f, y, 0))
        }
        // The first load brings five of the six shows. Scrolling to the end then loads the sixth.
        until("the first page") { list.adapter!!.itemCount == 5 }
        assertEquals(View.GONE, empty.visibility)
        list.scrollBy(0, 100000)
        until("the second page") { list.adapter!!.itemCount == 6 }
        pass(50)
        list.scrollBy(0, 100000)
        // A third load returns nothing and shows the end toast. The count stays at six.
        until("the end") { AppHarness.toasts().contains("没有更多数据!") }
        assertEquals(6, list.adapter!!.itemCount)
    }

    @Test
    fun latestOrderStartsItsFirstVideoAndShowsVideoDenyAndPictureItems() {
        val poster = newUser()
        val pic = Shows.upload(false)
        val video = Shows.upload(true)
        Shows.post(poster, ShowType.PIC, "两张图", "$pic,$pic")
        Shows.post(poster, ShowType.VIDEO, "仅成员", video, pic, Shows.circle(poster), 1)
        // Posted last, the plain video is the newest and so heads the latest page.
        Shows.post(poster, ShowType.VIDEO, "新视频", video, pic)
        val viewer = newUser()
        call { SendRequest.followUser(ctx, viewer.token, poster.id, it) }
        AppHarness.loginAs(viewer)
        val row = firstRow()
        val list = row.parent as RecyclerView
        assertTrue(AppHarness.texts(row).contains("新视频"))
        // Playback starts only after a delay, so the player is idle at first and playing after 600
        // ms.
        assertEquals(false, player(row).isPlaying)
        pass(600)
        assertEquals(true, player(row).isPlaying)
        assertEquals(View.GONE, row.findViewById<View>(R.id.iv_video_cover).visibility)
        until("the follow icon") {
            // The follow icon is polled because it appears only after a reply.
            shadowOf(row.findViewById<View>(R.id.v_user_action).background).createdFromResId == R.drawable.ic_add_circle_outline_yellow_24dp
        }
        row.click(R.id.iv_user_avatar)
        assertEquals(UserCenterActivity::class.java.name, started(row))

        list.scrollToPosition(1)
        pass(50)
        assertTrue(AppHarness.texts(list.getChildAt(0)).contains("仅成员"))
        // The members-only video shows a deny area, and tapping it leads to the join screen.
        list.getChildAt(0).click(R.id.rl_show_deny)
        assertEquals(JoinCircleActivity::class.java.name, started(row))
        list.scrollToPosition(2)
        pass(50)
        // The two-picture show is expected to fill its flipper with one child per picture.
        assertEquals(2, list.getChildAt(0).findViewById<ViewFlipper>(R.id.vf_show_pic).childCount)
    }

    @Test
    fun itemLayoutFollowsTypeAndMembersOnly() {
        val main = AppHarness.launch(MainActivity::class.java)
        // Each case is a show type, a members-only flag and the expected view type. Members-only
        // shows get DENY whatever their type.
        val cases = listOf(Triple(1, 0, ShowType.PIC), Triple(2, 0, ShowType.VIDEO), Triple(1, 1, ShowType.DENY), Triple(2, 1, ShowType.DENY))
        val shows = cases.map { (type, memberOnly, _) -> YueShow().also { it.type = type; it.isMemberOnly = memberOnly } }
        val hall = HallShowAdapter(main).also { it.setDataList(shows) }
        val feed = ShowItemAdapter(main, "person").also { it.setDataList(shows) }
        // The hall adapter and the person feed adapter must choose view types the same way.
        assertEquals(cases.map { it.third.value }, shows.indices.map { hall.getItemViewType(it) })
        assertEquals(cases.map { it.third.value }, shows.indices.map { feed.getItemViewType(it) })
    }

    @Test
    fun aReboundRowShowsOnlyItsNewShowsPicturesAndComments() {
        // This poster has an uploaded avatar. The anonymous show below has to fall back to the
        // default avatar.
        val poster = newUser("阿峰", Shows.upload(false))
        val pic = Shows.upload(false)
        val two = Shows.post(poster, ShowType.PIC, "两张图", "$pic,$pic")
        call { SendRequest.pingShow(ctx, poster.token, two.showId, "拍得真好", 0, it) }
        val one = Shows.post(poster, ShowType.PIC, "一张图", pic, anonymous = 1)
        val viewer = newUser()
        call { SendRequest.followUser(ctx, viewer.token, poster.id, it) }
        AppHarness.loginAs(viewer)
        val none = YueShow().also { it.type = ShowType.PIC.value; it.isMemberOnly = 0 }
        val hall = HallShowAdapter(AppHarness.launch(MainActivity::class.java)).also { it.setDataList(listOf(two, one, none)) }
        // One view holder is bound to several positions in turn, as a recycled row would be.
        val row = hall.onCreateViewHolder(FrameLayout(ctx), ShowType.PIC.value)
        val marquee = row.itemView.findViewById<ViewFlipper>(R.id.marqueeView)
        val pics = row.itemView.findViewById<ViewFlipper>(R.id.vf_show_pic)
        val avatar = row.itemView.findViewById<ImageView>(R.id.iv_user_avatar)
        val icon = { shadowOf(row.itemView.findViewById<View>(R.id.v_user_action).background).createdFromResId }
        hall.onBindViewHolder(row, 0)
        until("the comment line, the avatar and the follow icon") {
            // The wait covers three separate loads: the one comment line, the poster's avatar
            // bitmap and the follow icon.
            marquee.childCount == 1 && (avatar.drawable as? BitmapDrawable)?.bitmap?.width == 7 && icon() == R.drawable.ic_add_circle_outline_yellow_24dp
        }
        hall.onBindViewHolder(row, 1)
        assertEquals(1, pics.childCount)
        // The anonymous show has one picture, the default avatar and the white icon instead of the
        // yellow one.
        assertEquals(R.mipmap.default_avatar, shadowOf(avatar.drawable).createdFromResId)
        assertEquals(R.drawable.ic_add_circle_outline_white_24dp, icon())
        until("the marquee to empty") { marquee.childCount == 0 }

        // Replies for the named show that come after the row shows the anonymous one leave it as it is.
        hall.onBindViewHolder(row, 0)
        hall.onBindViewHolder(row, 1)
        // This waits a fixed 500 ms and not for a condition. It has to prove that late replies for
        // row 0 change nothing.
        val end = System.currentTimeMillis() + 500
        until("the replies") { System.currentTimeMillis() > end }
        assertEquals(R.drawable.ic_add_circle_outline_white_24dp, icon())
        assertEquals(0, marquee.childCount)
        hall.onBindViewHolder(row, 2)
        // A show with no pictures leaves the flipper empty after rebinding, so nothing from
        // earlier binds is left behind.
        assertEquals(0, pics.childCount)
    }

    @Test
    fun tappingAShowOpensItsCircleForMembersAndTheJoinScreenForOthers() {
        val poster = newUser()
        val circle = Shows.circle(poster)
        Shows.post(poster, ShowType.PIC, "圈内图", Shows.upload(false), circle = circle)
        val viewer = newUser()
        AppHarness.loginAs(viewer)
        val row = firstRow()
        row.click(R.id.tv_show_circle)
        // Before joining, tapping the circle name leads to the join screen.
        assertEquals(JoinCircleActivity::class.java.name, started(row))
        call { SendRequest.joinUserCircle(ctx, viewer.token, circle, it) }
        // After joining, tapping the row itself opens the circle.
        row.performClick()
        assertEquals(CircleShowActivity::class.java.name, started(row))
    }

    @Test
    fun hallRowTakesTheLikeCountFromTheReplyShowsCommentsAndReportsTheShow() {
        val poster = newUser("楼主")
        val show = Shows.post(poster, ShowType.PIC, "有评论", Shows.upload(false))
        // One like makes the row show 1. The viewer's tap is expected to raise it to 2.
        call { SendRequest.zanShow(ctx, poster.token, show.showId, it) }
        for (ping in listOf("第一", "第二")) call { SendRequest.pingShow(ctx, poster.token, show.showId, ping, 0, it) }
        AppHarness.loginAs(newUser("路人"))
        val row = firstRow()
        assertEquals("1", row.text(R.id.tv_show_zan_num))
        row.click(R.id.tv_show_zan_num)
        until("the new like count") { row.text(R.id.tv_show_zan_num) == "2" }

        val marquee = row.findViewById<ViewFlipper>(R.id.marqueeView)
        val lines = { (0 until marquee.childCount).map { (marquee.getChildAt(it) as TextView).text.toString() } }
        // Comment lines are shown newest first, as commenter name and text.
        until("the marquee") { lines() == listOf("楼主：第二", "楼主：第一") }
        assertEquals("2", row.text(R.id.tv_show_ping_num))
        row.click(R.id.tv_show_ping_num)
        val pop = shadowOf(ctx).latestPopupWindow!!
        // The pop-up loads its own comment list and shows the count of two comments.
        until("the pop-up's list") { pop.contentView.text(R.id.tv_pop_ping_num) == "2条评论" }
        pop.contentView.findViewById<TextView>(R.id.et_pop_ping_content).text = "弹窗评论"
        pop.contentView.click(R.id.btn_pop_ping_send)
        // Sending from the pop-up raises the row's count and puts the new comment first in its
        // marquee.
        until("the row's new count") { row.text(R.id.tv_show_ping_num) == "3" && lines()[0] == "路人：弹窗评论" }
        EventBus.getDefault().register(this)
        pop.dismiss()
        // Registering just before dismissing isolates the event, and dismissing posts exactly
        // 10000.
        assertEquals(listOf(10000), events)

        row.click(R.id.iv_show_action_more)
        val action = AppHarness.follow<ShowActionActivity>(row.context as MainActivity)
        // The report action closes the action screen and shows its completion toast.
        action.click(R.id.ll_action_jb)
        until("the report") { action.isFinishing }
        assertEquals("操作完成", AppHarness.toasts().last())
    }

    @Test
    fun pagingToTheNextVideoStopsTheReleasedOneAndStartsTheSelectedOne() {
        val poster = newUser()
        val video = Shows.upload(true)
        for (title in listOf("旧视频", "新视频")) Shows.post(poster, ShowType.VIDEO, title, video)
        AppHarness.loginAs(newUser())
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val list = list(controller.get(), 0)
        // The newest video sits at row 0 and starts after the playback delay.
        pass(600)
        val first = player(list.getChildAt(0))
        assertEquals(true, first.isPlaying)
        controller.pause()
        assertEquals(false, first.isPlaying)
        // Both loaded hall pages (latest, hot) start their first item on resume: the "hall" key keeps one video playing.
        val hot = list(controller.get(), 1)
        val playing = { listOf(list, hot).flatMap { l -> (0 until l.childCount).mapNotNull { player(l.getChildAt(it)) } }.filter { it.isPlaying } }
        controller.resume()
        // After resuming, only one player across both pages is playing.
        assertEquals(1, playing().size)

        list.smoothScrollToPosition(1)
        pass(2000)
        val second = player(list.getChildAt(0))
        // Scrolling brings a different row's player to the top. Only that player plays, so the
        // released one has stopped.
        assertTrue(second !== first)
        assertEquals(listOf(second), playing())

        // The hall's view built again: its pages come back with it.
        val fragments = controller.get().supportFragmentManager
        val hall = fragments.fragments.first { it is HallFragment }
        // Detaching and attaching rebuilds the hall fragment's view, so its pages and lists are
        // made again.
        fragments.beginTransaction().detach(hall).commitNow()
        fragments.beginTransaction().attach(hall).commitNow()
        // list() finds the new page, so a different RecyclerView instance proves the pages were
        // rebuilt.
        assertTrue(list(controller.get(), 0) !== list)
    }
}
