/*
 * Robolectric tests of ShowDetailActivity and the comment list it opens: how picture and video
 * shows are laid out, liking, full-screen viewing, and posting comments by name or anonymously.
 * Each test posts its show through Shows as one user, logs in as another and opens the detail from
 * a plain host activity through open. Counts and comment rows are read from the views after
 * waiting with until for the server's replies to be applied.
 */
package com.daltefen.app.neishow.activity.show

import android.app.Activity
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.VideoView
import com.daltefen.app.neishow.AppHarness
import com.daltefen.app.neishow.AppHarness.texts
import com.daltefen.app.neishow.AppHarness.until
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.show.Shows.click
import com.daltefen.app.neishow.activity.show.Shows.ctx
import com.daltefen.app.neishow.activity.show.Shows.text
import com.daltefen.app.neishow.bean.ShowType
import com.daltefen.app.neishow.http.HttpUrl
import com.daltefen.app.neishow.http.SendRequest
import com.daltefen.app.neishow.view.BannerFrame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShowDetailTest {
    @Before
    fun setUp() {
        AppHarness.startServer()
        Shows.freshBus()
    }

    /** The screen that [start] opens from another screen. */
    private fun <T : Activity> open(start: (Activity) -> Unit): T {
        // A bare activity serves only as the starter, so follow can return the screen it opened.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        start(host)
        return AppHarness.follow(host)
    }

    @Test
    fun pictureShowDetailPlaysItsBannerListsCommentsAndOpensThePicturesFullScreen() {
        val poster = AppHarness.newUser("摄影师")
        val pic = Shows.upload(false)
        // Two copies of the same picture id joined by a comma make a two-page banner.
        val show = Shows.post(poster, ShowType.PIC, "两张照片", "$pic,$pic")
        // The poster comments on the show before anyone opens it, so the detail has one comment to
        // load.
        AppHarness.call { SendRequest.pingShow(ctx, poster.token, show.showId, "自己先评", 0, it) }
        AppHarness.loginAs(AppHarness.newUser())
        val detail = open<ShowDetailActivity> { ShowDetailActivity.start(it, show) }
        assertTrue(texts(detail.window.decorView).containsAll(listOf("摄影师", "两张照片")))
        // The pager is the first child of the BannerFrame inside the picture area.
        val pager = (detail.findViewById<ViewGroup>(R.id.ll_show_pic).getChildAt(0) as BannerFrame).getChildAt(0) as ViewPager
        assertEquals(2, pager.adapter!!.count)
        val comments = detail.findViewById<ViewGroup>(R.id.ll_ping_view)
        until("the comments") { comments.childCount == 1 }
        // A comment row reads the commenter's name, then the text.
        assertEquals(listOf("摄影师", "自己先评"), texts(comments))

        // Tapping a page opens PhotoPlayerActivity with both pictures.
        pager.getChildAt(0).performClick()
        val photos = AppHarness.follow<PhotoPlayerActivity>(detail)
        assertEquals(2, photos.findViewById<ViewPager>(R.id.vp_photo_player).adapter!!.count)
    }

    @Test
    fun videoShowDetailLoadedByIdTakesTheLikeCountFromTheReplyAndPlaysFullScreen() {
        val poster = AppHarness.newUser()
        val video = Shows.upload(true)
        // The extra upload is a picture used as the video's cover.
        val show = Shows.post(poster, ShowType.VIDEO, "短片", video, Shows.upload(false))
        AppHarness.call { SendRequest.zanShow(ctx, poster.token, show.showId, it) }
        AppHarness.loginAs(AppHarness.newUser())
        // Started with only the id, so the detail must load the show itself.
        val detail = open<ShowDetailActivity> { ShowDetailActivity.start(it, show.showId) }
        // The poster's one like shows once the loaded show is applied.
        until("the show") { detail.text(R.id.tv_show_zan_num) == "1" }
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.rl_show_video).visibility)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.ll_show_pic).visibility)
        // A second like from the viewer; the count must go from 1 to 2.
        detail.click(R.id.tv_show_zan_num)
        until("the new like count") { detail.text(R.id.tv_show_zan_num) == "2" }

        detail.click(R.id.iv_show_video_cover)
        val player = AppHarness.follow<VideoPlayerActivity>(detail).findViewById<VideoView>(R.id.vv_video_player)
        // The player plays the video's URL made from its file id.
        assertEquals(HttpUrl.getVideoUrl(video), shadowOf(player).videoPath)
        assertTrue(player.isPlaying)
    }

    @Test
    fun commentsScreenRefusesAnEmptyCommentAndPostsByNameOrAnonymously() {
        val show = Shows.post(AppHarness.newUser(), ShowType.PIC, "求评论", Shows.upload(false))
        AppHarness.loginAs(AppHarness.newUser("评论家"))
        val detail = open<ShowDetailActivity> { ShowDetailActivity.start(it, show) }
        detail.click(R.id.tv_show_ping_num)
        val pings = AppHarness.follow<PingListActivity>(detail)
        val input = pings.findViewById<EditText>(R.id.et_ping_content)
        // The empty count text shows the list has loaded.
        until("the list") { pings.text(R.id.tv_ping_num) == "0条评论" }
        // Posting with empty input is refused with a toast.
        pings.click(R.id.iv_ping_action_2)
        assertEquals("评论内容不能为空", AppHarness.toasts().last())

        input.setText("署名评论")
        pings.click(R.id.iv_ping_action_2)
        until("the first comment") { pings.text(R.id.tv_ping_num) == "1条评论" }
        assertEquals("发表评论完成", AppHarness.toasts().last())
        // The input is cleared after a successful post.
        assertEquals("", input.text.toString())
        input.setText("匿名评论")
        // The other action posts anonymously.
        pings.click(R.id.iv_ping_action_1)
        until("the second comment") { pings.text(R.id.tv_ping_num) == "2条评论" }
        val list = pings.findViewById<RecyclerView>(R.id.rv_ping_view)
        until("the rows") { list.childCount == 2 }
        // Newest first: the anonymous comment above the named one.
        assertEquals(listOf("匿名用户", "匿名评论", "评论家", "署名评论"), texts(list))
        val rows = open<ShowDetailActivity> { ShowDetailActivity.start(it, show) }.findViewById<ViewGroup>(R.id.ll_ping_view)
        until("the detail's comments") { rows.childCount == 2 }
        // The reopened detail shows the same two comments in the same order.
        assertEquals(listOf("匿名用户", "匿名评论", "评论家", "署名评论"), texts(rows))
    }
}
