/*
 * Robolectric tests of the user page, its action sheet and the follow icon in the main hall, all
 * run against the server that AppHarness starts before each test. Each test first builds its data
 * with SendRequest calls made under each user's own token. It then logs in as the viewer, launches
 * screens and polls them with until, because replies arrive asynchronously. After each follow or
 * unfollow in the UI, the test reads the state back from the server, so screen and server are
 * checked against each other.
 */
package com.daltefen.app.neishow.activity.user

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.daltefen.app.base.bean.UserInfo
import com.daltefen.app.base.http.callback.UploadCallback
import com.daltefen.app.neishow.AppHarness
import com.daltefen.app.neishow.AppHarness.call
import com.daltefen.app.neishow.AppHarness.newUser
import com.daltefen.app.neishow.AppHarness.toasts
import com.daltefen.app.neishow.AppHarness.until
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.MainActivity
import com.daltefen.app.neishow.http.SendRequest
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PeopleJobsTest {

    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = AppHarness.startServer()

    /**
     * call passes the callback in as it and returns the reply, so each post ends before the next
     * one starts.
     */
    private fun post(user: UserInfo) = call { SendRequest.createShow(ctx, user.token, "", "动态", 1, "", 0, 0, "http://127.0.0.1:1/p.jpg", it) }

    /**
     * Gives "1" once a follows b and "0" otherwise, as the assertions below expect.
     */
    private fun following(a: UserInfo, b: UserInfo) = call { SendRequest.checkFollowStatus(ctx, a.token, b.id, it) }

    /**
     * Only the id goes in, so the page must fetch the profile; waiting for the name makes sure
     * that fetch is done before anything is checked.
     */
    private fun page(of: UserInfo) = launchWith(UserCenterActivity::class.java, "userId" to of.id).also {
        until("the user's page") { text(it, R.id.tv_person_name) == of.nickName }
    }

    @Test
    fun userPageByIdShowsProfileCountsAndShowsPaged() {
        val a = newUser()
        val b = newUser("阿乙")
        val picture = File.createTempFile("avatar", ".png")
        // A 7×5 image with one white pixel at (3,2): the width identifies the decoded avatar, and
        // that pixel tells the sharp copy from the blurred one.
        ImageIO.write(BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB).apply { setRGB(3, 2, 0xFFFFFF) }, "png", picture)
        var avatar: String? = null
        SendRequest.uploadPicFile(ctx, "avatar", picture, object : UploadCallback() {
            override fun onJsonSuccess(fid: String) {
                avatar = fid
            }

            // A failed upload fails the test instead of leaving until to time out silently.
            override fun onJsonFailure(message: String) = throw AssertionError(message)
        })
        until("the upload") { avatar != null }
        call { SendRequest.userRegister1(ctx, b.token, "阿乙", avatar!!, "爱爬山", it) }
        // This one circle is where "圈子数：1" below comes from.
        call { SendRequest.createUserCircle(ctx, b.token, "山友" + b.id, "", 3, 5, "", 0, it) }
        repeat(6) { post(b) }
        // Takes the showId of the first entry in b's list so that one show can be liked and
        // commented on.
        val show = org.json.JSONArray(call { SendRequest.getUserShowList(ctx, b.token, b.id, 1, 1, it) }).getJSONObject(0).getLong("showId")
        call { SendRequest.zanShow(ctx, a.token, show, it) }
        call { SendRequest.pingShow(ctx, b.token, show, "好看", 0, it) }
        AppHarness.loginAs(a)

        val page = page(b)
        // The id line shows ymCode, not the numeric id.
        assertEquals(listOf("ID：" + b.ymCode, "爱爬山"), listOf(text(page, R.id.tv_user_code), text(page, R.id.tv_user_memo)))
        val counts = listOf(R.id.tv_user_circle_num, R.id.tv_user_gx_num, R.id.tv_user_pz_num)
        until("the counts") { counts.map { text(page, it) } == listOf("圈子数：1", "贡献值：1", "获评赞：2") }
        // Each avatar view is polled until its bitmap is the 7-pixel-wide upload, and then its
        // pixel at (3,2) is read.
        val (sharp, blurred) = listOf(R.id.iv_person_avatar, R.id.iv_user_avatar).map { view ->
            until("the avatar and its blurred copy") { (page.findViewById<ImageView>(view).drawable as? BitmapDrawable)?.bitmap?.width == 7 }
            (page.findViewById<ImageView>(view).drawable as BitmapDrawable).bitmap.getPixel(3, 2)
        }
        assertTrue(sharp != blurred)
        val list = page.findViewById<RecyclerView>(R.id.id_watch_video_rv)
        // Six shows with a first page of 5 leave exactly one for page two.
        until("the first page of shows") { list.adapter!!.itemCount == 5 }
        // A failed load-more ends its footer, and the next one asks for the same page.
        val footer = page.findViewById<ViewGroup>(R.id.ll_shows_refresh_layout).let { it.getChildAt(it.childCount - 1) }
        // The next load-more is sent to an address this test expects to fail.
        System.setProperty("neishow.host", "http://127.0.0.1:1")
        loadMore(page.findViewById(R.id.appbar), list)
        // The footer appears as soon as loading starts and hides only after the failure.
        assertEquals(View.VISIBLE, footer.visibility)
        until("the failed page's footer to end") { footer.visibility == View.GONE }
        // Without the server back, the retry would fail too.
        AppHarness.startServer()
        loadMore(page.findViewById(R.id.appbar), list)
        // 5 + 1 = 6 only if the retry asks for page two again; had the failed attempt moved the
        // page on, the sixth show would never arrive.
        until("the second page") { list.adapter!!.itemCount == 6 }
        loadMore(page.findViewById(R.id.appbar), list)
        // A third load-more finds nothing and ends with the end-of-data toast.
        until("the end of the shows") { toasts().contains("没有更多数据!") }
    }

    @Test
    fun followUnfollowAndInviteOnThePageGivenAUserAndOnTheSheet() {
        val a = newUser("阿丁")
        val b = newUser("阿戊")
        AppHarness.loginAs(a)
        val page = page(b)
        // For a fresh pair, the follow control shows and the chatting control is hidden.
        until("the follow state") { visible(page, R.id.ll_user_follow) && !visible(page, R.id.ll_user_chatting) }
        click(page, R.id.ll_user_follow)
        until("followed") { visible(page, R.id.ll_user_chatting) && !visible(page, R.id.ll_user_follow) }
        assertEquals("1", following(a, b))

        // A UserInfo extra, unlike an id, lets the name and memo show at once, so they are
        // asserted without waiting; the follow state still comes from the server and is polled.
        val shown = UserInfo().apply { id = b.id; nickName = "阿戊"; ymMemo = "来自动态" }
        val again = AppHarness.launch(UserCenterActivity::class.java, Intent(ctx, UserCenterActivity::class.java).putExtra("userInfo", shown))
        assertEquals(listOf("阿戊", "来自动态"), listOf(text(again, R.id.tv_person_name), text(again, R.id.tv_user_memo)))
        until("the state read back") { visible(again, R.id.ll_user_chatting) && !visible(again, R.id.ll_user_follow) }
        // Unfollow runs first (expecting "0"), then follow (expecting "1").
        for ((tapped, answer) in listOf(R.id.ll_action_unfollow to "0", R.id.ll_action_follow to "1")) {
            click(again, R.id.iv_person_action_more)
            val sheet = AppHarness.follow<UserActionActivity>(again)
            // The sum of both ids minus the tapped one gives the other id, so the sheet must show
            // only the action the test is about to tap.
            val hidden = R.id.ll_action_unfollow + R.id.ll_action_follow - tapped
            until("the sheet's follow state") { visible(sheet, tapped) && !visible(sheet, hidden) }
            click(sheet, tapped)
            until("the sheet to close") { sheet.isFinishing }
            assertEquals(answer, following(a, b))
        }
        // The first page still shows the follow state from earlier; its chatting control is what
        // unfollows here.
        click(page, R.id.ll_user_chatting)
        until("unfollowed") { visible(page, R.id.ll_user_follow) }
        assertEquals("0", following(a, b))

        // On the user's own page, inviting from the page and from the sheet each toast once, hence
        // two identical toasts, and neither starts a screen.
        val own = page(a)
        click(own, R.id.ll_user_date)
        UserActionActivity.start(own, a.id, "", "")
        click(AppHarness.follow<UserActionActivity>(own), R.id.ll_action_date)
        assertEquals(listOf("你不能邀约自己", "你不能邀约自己"), toasts())
        assertEquals(null, AppHarness.startedClass(own))
        click(again, R.id.iv_person_action_more)
        val sheet = AppHarness.follow<UserActionActivity>(again)
        click(sheet, R.id.ll_action_date)
        // From the sheet, inviting b closes the sheet and starts UserDateActivity.
        assertTrue(sheet.isFinishing && AppHarness.startedClass(sheet) == UserDateActivity::class.java.name)
        click(again, R.id.ll_user_date)
        // The page's own date control finishes the page and opens the date screen with b's name.
        assertTrue(again.isFinishing)
        assertEquals("阿戊", text(AppHarness.follow<UserDateActivity>(again), R.id.tv_user_name))
    }

    @Test
    fun hallIconShowsWhetherTheAuthorIsFollowed() {
        val a = newUser()
        val b = newUser()
        post(b)
        AppHarness.loginAs(a)
        // The first round expects the white icon before following; followUser then makes the
        // relaunched hall show the yellow one.
        for (icon in listOf(R.drawable.ic_add_circle_outline_white_24dp, R.drawable.ic_add_circle_outline_yellow_24dp)) {
            val main = AppHarness.launch(MainActivity::class.java)
            until("the hall's follow icon") {
                val action = main.findViewById<RecyclerView>(R.id.mListView)?.getChildAt(0)?.findViewById<View>(R.id.v_user_action)
                // createdFromResId compares the drawable's resource id rather than its pixels.
                action?.background != null && shadowOf(action.background).createdFromResId == icon
            }
            call { SendRequest.followUser(ctx, a.token, b.id, it) }
        }
    }
}
