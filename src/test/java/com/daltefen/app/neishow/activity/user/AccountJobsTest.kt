/*
 * Drives the account screens of the app end to end under Robolectric against a test server that is
 * started before each test: login, registration with its two profile steps, profile editing, and
 * the main tabs that need a login, through to the personal page and logout. Each test fills in
 * views with the small helpers below, waits with until for replies that arrive asynchronously, and
 * then checks both the screen and what the server really stored. It reads the server side through
 * direct SendRequest calls, whose JSON Gson maps onto UserInfo. Picked pictures are real PNG
 * files, and their bytes are compared with the copy fetched back from the image URL.
 */
package com.daltefen.app.neishow.activity.user

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.daltefen.app.base.bean.UserInfo
import com.daltefen.app.base.http.callback.UploadCallback
import com.daltefen.app.neishow.AppHarness
import com.daltefen.app.neishow.AppHarness.call
import com.daltefen.app.neishow.AppHarness.until
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.MainActivity
import com.daltefen.app.neishow.activity.home.PersonFragment
import com.daltefen.app.neishow.app.ShowApplication
import com.daltefen.app.neishow.bean.YueShow
import com.daltefen.app.neishow.http.HttpUrl
import com.daltefen.app.neishow.http.SendRequest
import com.daltefen.app.neishow.view.AdvanceViewPager
import com.daltefen.app.neishow.view.gallery.MultiImageSelectorActivity
import com.google.gson.Gson
import com.igexin.sdk.PushManager
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {

    /**
     * The application context, used for the direct SendRequest calls that bypass the screens.
     */
    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = AppHarness.startServer()

    /**
     * performClick runs the view's click listener synchronously, so anything the listener does
     * locally, such as a toast or a started activity, is visible on the next line.
     */
    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    /**
     * Returns null when no toast has been shown yet, so comparing it with an expected string fails
     * the assertion instead of throwing.
     */
    private fun lastToast() = AppHarness.toasts().lastOrNull()

    /** A real PNG of [w]x[h] pixels on disk. */
    private fun picture(w: Int, h: Int): File {
        // createTempFile gives each call its own name, so two pictures in one test never overwrite
        // each other.
        val file = File.createTempFile("pic", ".png")
        // The image is blank, so only its size matters: a 7x5 file is later recognised by a bitmap
        // width of 7.
        ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", file)
        return file
    }

    /** Answers the picture picker that [activity] opened, as the picker does on 完成. */
    private fun pick(activity: Activity, file: File) {
        // Takes the next recorded start-for-result off Robolectric's list, so pick must follow the
        // click that opened the picker and nothing else started for a result in between.
        val request = shadowOf(activity).nextStartedActivityForResult
        // Fails early if the click opened something other than the image picker.
        assertEquals(MultiImageSelectorActivity::class.java.name, request.intent.component!!.className)
        // The result carries only the file path under EXTRA_RESULT.
        val result = Intent().putExtra(MultiImageSelectorActivity.EXTRA_RESULT, file.path)
        // Replying with the original request intent lets Robolectric match the request code the
        // screen used.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
    }

    /**
     * Reads the user's profile from the server with the user's own token.
     */
    private fun server(user: UserInfo): UserInfo =
        Gson().fromJson(call { SendRequest.viewUserInfo(ctx, user.token, user.id, it) }, UserInfo::class.java)

    /**
     * Logs in again with "secret1", the password these tests register and log in with, and returns
     * the stored profile that the server hands back.
     */
    private fun login(mobile: String): UserInfo =
        Gson().fromJson(call { SendRequest.userLogin(ctx, mobile, "secret1", it) }, UserInfo::class.java)

    /**
     * A byte-for-byte comparison: a resized or re-encoded copy on the server would fail it.
     */
    private fun assertStored(file: File, fid: String) = assertArrayEquals(file.readBytes(), URL(HttpUrl.getImageUrl(fid)).readBytes())

    @Test
    fun loginChecksTheFormThenStoresTheUserAndSendsThePushToken() {
        val user = AppHarness.newUser()
        // Registered before the screen opens so the event posted on login is caught, and
        // unregistered in finally so a failed assertion cannot leave the subscriber attached for
        // later tests.
        val events = Events()
        EventBus.getDefault().register(events)
        try {
            val screen = AppHarness.launch(LoginActivity::class.java)
            val button = screen.findViewById<Button>(R.id.btn_login)
            // Both fields are retyped on each submit, so a bad value from one case never carries
            // into the next.
            fun submit(mobile: String, password: String) {
                type(screen, R.id.et_login_mobile, mobile)
                type(screen, R.id.et_login_password, password)
                button.performClick()
            }
            // Cases: an empty mobile, an 11-digit number starting 128, and a 10-digit number; each
            // must give the mobile error.
            for (mobile in listOf("", "12812345678", "1391234567")) {
                submit(mobile, "secret1")
                assertEquals(screen.getString(R.string.input_mobile_error), lastToast())
            }
            // Cases: an empty password, five characters, and one containing a space.
            for (password in listOf("", "12345", "has space")) {
                submit(user.ymUser, password)
                assertEquals(screen.getString(R.string.input_password_error), lastToast())
            }
            // The local checks only show a toast; they leave the button enabled.
            assertTrue(button.isEnabled)

            submit(user.ymUser, "wrong-password")
            // A well-formed submit disables the button at once, and it stays disabled until the
            // server's refusal comes back, which is what until waits for.
            assertFalse(button.isEnabled)
            until("the refusal") { button.isEnabled }
            assertEquals("手机号或密码错误", lastToast())
            // A refused login must leave the application logged out.
            assertFalse(ShowApplication.instance!!.hasLogin())

            submit(user.ymUser, "secret1")
            until("login") { screen.isFinishing }
            val app = ShowApplication.instance!!
            assertEquals(user.token, app.token)
            assertEquals(user.id, app.userInfo!!.id)
            // Exactly one event, code 0, is expected from a successful login.
            assertEquals(listOf(0), events.seen)
            until("the IM login") { app.imHasLogin }
            // The push client id must reach the server as appToken; it is polled by logging in
            // again, which returns the stored value.
            until("the push token on the server") { login(user.ymUser).appToken == PushManager.getInstance().getClientid(ctx) }
        } finally {
            EventBus.getDefault().unregister(events)
        }
    }

    @Test
    fun registerThenBothProfileStepsReachTheServer() {
        val taken = AppHarness.newUser().ymUser
        val reg = AppHarness.launch(RegisterActivity::class.java)
        fun submit(mobile: String, password: String) {
            type(reg, R.id.et_register_mobile, mobile)
            type(reg, R.id.et_register_password, password)
            click(reg, R.id.btn_register)
        }
        // Three refusals in turn: a 7-digit mobile, a 3-character password, then an already
        // registered number, which only the server can reject, hence the wait on the toast.
        submit("1391234", "secret1")
        assertEquals(reg.getString(R.string.input_mobile_error), lastToast())
        submit(AppHarness.newMobile(), "123")
        assertEquals(reg.getString(R.string.input_password_error), lastToast())
        submit(taken, "secret1")
        until("the refusal") { lastToast() == "注册失败，该手机号已注册。" }
        val mobile = AppHarness.newMobile()
        submit(mobile, "secret1")
        until("registration") { reg.isFinishing }
        val app = ShowApplication.instance!!
        // Registration leaves the new user logged in before the profile steps.
        assertTrue(app.hasLogin())

        // Step 1 is the screen that registration opened.
        val step1 = AppHarness.follow<Register1Activity>(reg)
        click(step1, R.id.ci_register_avatar)
        val avatar = picture(7, 5)
        pick(step1, avatar)
        type(step1, R.id.et_register_nickName, "小新")
        type(step1, R.id.et_register_memo, "你好")
        click(step1, R.id.btn_register1)
        until("step 1") { step1.isFinishing }

        val step2 = AppHarness.follow<Register2Activity>(step1)
        // Per the assertion below, tv_90 is saved as ageId 2 and the female choice as sex 0.
        click(step2, R.id.tv_90)
        click(step2, R.id.tv_register_female)
        click(step2, R.id.btn_register2)
        until("step 2") { step2.isFinishing }

        // The profile is read back through a fresh login rather than from app state, proving that
        // both steps reached the server.
        val saved = login(mobile)
        assertEquals(listOf("小新", "你好", 2, 0), listOf(saved.nickName, saved.ymMemo, saved.ageId, saved.sex))
        assertStored(avatar, saved.avatar)
        // The application's cached profile must hold the same avatar fid as the server.
        assertEquals(saved.avatar, app.userInfo!!.avatar)
        assertEquals(0, app.userInfo!!.sex)
    }

    @Test
    fun editMyInformationUploadsTheAvatarAndSavesBothParts() {
        // The nickname is given up front so the form's prefill can be checked.
        val user = AppHarness.newUser("旧名")
        AppHarness.loginAs(user)
        val edit = AppHarness.launch(MyInformationActivity::class.java)
        assertEquals("旧名", edit.findViewById<EditText>(R.id.et_user_nickName).text.toString())
        click(edit, R.id.iv_gallery)
        val avatar = picture(6, 6)
        pick(edit, avatar)
        type(edit, R.id.et_user_nickName, "新名")
        type(edit, R.id.et_user_memo, "新简介")
        click(edit, R.id.tv_female)
        // Per the assertion below, tv_00 is saved as ageId 4 and tv_female as sex 0.
        click(edit, R.id.tv_00)
        click(edit, R.id.tv_menu_save)
        until("saving") { edit.isFinishing }
        assertEquals("保存完成。", lastToast())

        val saved = server(user)
        assertEquals(listOf("新名", "新简介", 4, 0), listOf(saved.nickName, saved.ymMemo, saved.ageId, saved.sex))
        assertStored(avatar, saved.avatar)
        // The application's cached profile is updated as well as the server.
        assertEquals("新名", ShowApplication.instance!!.userInfo!!.nickName)
    }

    @Test
    fun gatedTabsThenMyProfileAndLogOutFromSettings() {
        val owner = AppHarness.newUser("主页君")
        val fan = AppHarness.newUser("粉丝")
        var uploaded: String? = null
        // The upload goes straight through SendRequest; a failure throws inside the callback, and
        // a success stores the fid that until waits for.
        SendRequest.uploadPicFile(ctx, "avatar", picture(7, 5), object : UploadCallback() {
            override fun onJsonSuccess(fid: String) {
                uploaded = fid
            }

            override fun onJsonFailure(message: String) = throw AssertionError(message)
        })
        until("the upload") { uploaded != null }
        val fid = uploaded!!
        // The same fid serves as the owner's avatar and as the show's image, so the 7-pixel-wide
        // avatar check later identifies this upload.
        call { SendRequest.userRegister1(ctx, owner.token, "主页君", fid, "我的简介", it) }
        call { SendRequest.createShow(ctx, owner.token, fid, "秀", 1, "", 0, 0, fid, it) }
        val show = Gson().fromJson(call { SendRequest.getUserShowList(ctx, owner.token, owner.id, 1, 5, it) },
                Array<YueShow>::class.java)[0]
        // A like from the fan and two comments give the show some activity before the personal
        // page shows its counts.
        call { SendRequest.zanShow(ctx, fan.token, show.showId, it) }
        call { SendRequest.pingShow(ctx, fan.token, show.showId, "好", 0, it) }
        call { SendRequest.pingShow(ctx, owner.token, show.showId, "谢谢", 0, it) }

        val main = AppHarness.launch(MainActivity::class.java)
        val pager = main.findViewById<AdvanceViewPager>(R.id.vp_main_content)
        // While logged out, tabs 2 and 3 open LoginActivity instead of switching pages.
        for (tab in listOf(R.id.ibtn_tab_menu_2, R.id.ibtn_tab_menu_3)) {
            click(main, tab)
            assertEquals(LoginActivity::class.java.name, AppHarness.startedClass(main))
        }
        // Tab 0 needs no login: nothing is started and the pager stays on page 0.
        click(main, R.id.ibtn_tab_menu_0)
        assertNull(AppHarness.startedClass(main))
        assertEquals(0, pager.currentItem)

        // loginAs is given the profile from a fresh server login, so the cached user includes the
        // registration data.
        val app = AppHarness.loginAs(login(owner.ymUser))
        click(main, R.id.ibtn_tab_menu_3)
        until("my page") { pager.currentItem == 3 }
        // first throws if no PersonFragment is attached, which fails the test.
        val page = main.supportFragmentManager.fragments.first { it is PersonFragment }.view!!
        fun text(id: Int) = page.findViewById<TextView>(id).text.toString()
        assertEquals(listOf("主页君", "ID：" + owner.ymCode, "我的简介"),
                listOf(text(R.id.tv_user_name), text(R.id.tv_user_code), text(R.id.tv_user_memo)))
        val counts = listOf(R.id.tv_user_circle_num, R.id.tv_user_gx_num, R.id.tv_user_pz_num)
        until("the counts") { counts.map { text(it) } == listOf("圈子数：0", "贡献值：1", "获评赞：3") }
        val avatar = page.findViewById<ImageView>(R.id.civ_home_my_ico)
        // The avatar loads asynchronously; a width of 7 tells the uploaded picture apart from any
        // placeholder.
        until("the avatar") { (avatar.drawable as? BitmapDrawable)?.bitmap?.width == 7 }
        val tabs = page.findViewById<TabLayout>(R.id.tl_person)
        assertEquals(listOf("动态", "约会"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(2, page.findViewById<ViewPager>(R.id.vp_person).adapter!!.count)

        page.findViewById<View>(R.id.ll_user_setting).performClick()
        val settings = AppHarness.follow<UserSettingActivity>(main)
        click(settings, R.id.btn_logout)
        until("logging out") { settings.isFinishing }
        assertFalse(app.hasLogin())
        // After logout the old token is refused by the server; call surfaces the failure as an
        // AssertionError whose message carries the server's text.
        val refused = assertThrows(AssertionError::class.java) {
            call { SendRequest.userRegister1(ctx, owner.token, "x", "", "", it) }
        }
        assertTrue(refused.message!!.contains("请先登录"))
        // Logging out opens a fresh MainActivity, where tab 3 is gated again and no PersonFragment
        // is created.
        val fresh = AppHarness.follow<MainActivity>(settings)
        click(fresh, R.id.ibtn_tab_menu_3)
        assertEquals(LoginActivity::class.java.name, AppHarness.startedClass(fresh))
        assertTrue(fresh.supportFragmentManager.fragments.none { it is PersonFragment })
    }
}
