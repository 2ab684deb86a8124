/*
 * Tests the circle screens of the app against a test server, using the Circles helper object to
 * set up state through the app's own requests. Each test first creates users, circles and
 * memberships through those requests, then logs one user in, launches an activity and drives its
 * views. It then waits with until for asynchronous results and checks the lists, the toasts shown
 * and the activities started. Circle names get a running number from Circles.name, so circles made
 * by different tests stay apart in the shared server's lists.
 */
package com.daltefen.app.neishow.activity.circle

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.*
import com.alipay.sdk.app.PayTask
import com.daltefen.app.base.bean.UserInfo
import com.daltefen.app.base.constants.MessageEvent
import com.daltefen.app.base.http.OkHttpProxy
import com.daltefen.app.neishow.AppHarness
import com.daltefen.app.neishow.AppHarness.call
import com.daltefen.app.neishow.AppHarness.launch
import com.daltefen.app.neishow.AppHarness.loginAs
import com.daltefen.app.neishow.AppHarness.newUser
import com.daltefen.app.neishow.AppHarness.startedClass
import com.daltefen.app.neishow.AppHarness.toasts
import com.daltefen.app.neishow.AppHarness.until
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.MainActivity
import com.daltefen.app.neishow.activity.circle.Circles.click
import com.daltefen.app.neishow.activity.circle.Circles.create
import com.daltefen.app.neishow.activity.circle.Circles.join
import com.daltefen.app.neishow.activity.common.UserRechargeActivity
import com.daltefen.app.neishow.activity.home.CircleFragment
import com.daltefen.app.neishow.bean.CircleMember
import com.daltefen.app.neishow.bean.UserCircle
import com.daltefen.app.neishow.bean.YueShow
import com.daltefen.app.neishow.http.SendRequest
import com.daltefen.app.neishow.view.AdvanceViewPager
import com.google.gson.Gson
import java.io.File
import java.util.Calendar
import java.util.TimeZone
import org.greenrobot.eventbus.EventBus
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Circles, shows and members through the app's own requests. */
object Circles {
    /**
     * Read on each use rather than stored, so every request goes through the application of the
     * test that is currently running.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * Seeding from the clock makes names differ between runs. name pre-increments the counter, so
     * two calls in one run never repeat a suffix.
     */
    private var n = System.nanoTime() % 100000

    fun name(what: String) = what + (++n)

    fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    /** [owner] creates a circle of 10 places named [what] and a number, as the server lists it. */
    fun create(owner: UserInfo, what: String, price: Int = 0, catalog: Int = 3): UserCircle {
        // The name has to be unique, because the created circle is found again below by name
        // alone.
        val name = name(what)
        // The arguments are catalog, 10 places, a memo built from the name, and price. Other tests
        // rely on that memo and that place count.
        call { SendRequest.createUserCircle(ctx, owner.token, name, "", catalog, 10, "简介$name", price, it) }
        // first throws if the owner's list has no circle with this name, so a failed create stops
        // the test here.
        return mine(owner).first { it.name == name }
    }

    fun join(user: UserInfo, circle: UserCircle) = call { SendRequest.joinUserCircle(ctx, user.token, circle.id, it) }

    /**
     * The raw reply of the list request is parsed as a JSON array of circles.
     */
    fun mine(user: UserInfo): List<UserCircle> =
            Gson().fromJson(call { SendRequest.listUserCircle(ctx, user.token, "", it) }, Array<UserCircle>::class.java).toList()

    fun post(user: UserInfo, circle: UserCircle, title: String, type: Int = 1) =
            call { SendRequest.createShow(ctx, user.token, "", title, type, circle.id.toString(), 0, 0, "f.jpg", it) }

    /**
     * Asks for page 1 with up to 50 shows. jh is passed through as the request's filter and
     * defaults to 0.
     */
    fun shows(user: UserInfo, circle: UserCircle, jh: Int = 0): List<YueShow> = Gson().fromJson(
            call { SendRequest.getShowList(ctx, user.token, 1, 50, circle.id, jh, 0, it) }, Array<YueShow>::class.java).toList()

    /**
     * Maps each member's user id to its role id. associate keeps the last role if a user id
     * appears twice.
     */
    fun roles(user: UserInfo, circle: UserCircle): Map<Long, Int> = Gson().fromJson(
            call { SendRequest.getCircleMembers(ctx, user.token, circle.id, it) }, Array<CircleMember>::class.java)
            .associate { it.userId to it.roleId }
}

@RunWith(RobolectricTestRunner::class)
class CircleListTest {

    /**
     * Every test starts from a freshly started server.
     */
    @Before
    fun setUp() = AppHarness.startServer()

    /**
     * Reads the names in adapter order, which is the order the list shows them.
     */
    private fun names(list: ListView) = (0 until list.adapter.count).map { (list.adapter.getItem(it) as UserCircle).name }

    @Test
    fun myCirclesListsCreatedAndJoinedAndRefreshesOnEvents() {
        val owner = newUser()
        val me = newUser()
        val joined = create(owner, "加入的圈")
        join(me, joined)
        val mine = create(me, "我的圈")
        loginAs(me)
        val main = launch(MainActivity::class.java)
        click(main, R.id.ibtn_tab_menu_1)
        // single() fails if the main activity holds no circle page or more than one.
        val page = main.supportFragmentManager.fragments.filterIsInstance<CircleFragment>().single().view!!
        val list = page.findViewById<ListView>(R.id.rv_list_view)
        until("my circles") { list.adapter.count == 2 }
        assertEquals(listOf(mine.name, joined.name), names(list))

        // Each of the two event codes must trigger a reload on its own. A new joined circle is
        // made before each post, so only a real reload can put it at the top.
        for (event in listOf(100, 0)) {
            val later = create(owner, "后来的圈")
            join(me, later)
            EventBus.getDefault().post(MessageEvent(event))
            until("refresh on event $event") { names(list).firstOrNull() == later.name }
        }

        // The intent's extra is the whole circle object. Only its name is compared against row 1.
        shadowOf(list).performItemClick(1)
        assertEquals(names(list)[1], (shadowOf(main).nextStartedActivity.getSerializableExtra("circle") as UserCircle).name)
        page.findViewById<View>(R.id.rl_title_bar).performClick()
        assertEquals(CircleSearchActivity::class.java.name, startedClass(main))
    }

    @Test
    fun searchSuggestsRefusesAnEmptyKeyAndOpensAResultByMembership() {
        // One shared unique key makes the search match exactly these two circles, one per owner.
        val key = Circles.name("搜")
        val theirs = create(newUser(), key + "甲")
        val me = newUser()
        val mine = create(me, key + "乙")
        loginAs(me)
        val search = launch(CircleSearchActivity::class.java)
        // Tapping search with nothing typed must only show the empty-key toast.
        click(search, R.id.iv_search_button)
        assertEquals("请输入名称关键词进行搜索", toasts().last())

        val edit = search.findViewById<AutoCompleteTextView>(R.id.ed_search_key)
        edit.setText(key)
        // Typing the key loads suggestions for both circles into the auto-complete adapter.
        until("suggestions") { edit.adapter.count == 2 }

        click(search, R.id.iv_search_button)
        val list = search.findViewById<ListView>(R.id.rv_list_view)
        until("results") { list.adapter.count == 2 }
        assertEquals(listOf(mine.name, theirs.name), names(list))
        shadowOf(list).performItemClick(0)
        // Row 0 is my own circle, so it opens the circle's shows directly.
        until("a member opens the circle") { startedClass(search) == CircleShowActivity::class.java.name }
        shadowOf(list).performItemClick(1)
        val s = shadowOf(search)
        // Row 1 belongs to someone else. The screen waits on a reply before starting anything, so
        // this polls until an activity is queued.
        until("a stranger is asked to join") { s.peekNextStartedActivity() != null }
        val join = s.nextStartedActivity
        assertEquals(JoinCircleActivity::class.java.name, join.component!!.className)
        // getLongExtra falls back to 0, which no created circle id is expected to match.
        assertEquals(theirs.id, join.getLongExtra("circleId", 0))
    }

    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    @Test
    fun createdCircleWithPictureShowsOnPageOne() {
        loginAs(newUser())
        val main = launch(MainActivity::class.java)
        click(main, R.id.iv_tab_publish)
        val entry = AppHarness.follow<Activity>(main)
        click(entry, R.id.tv_entry_circle)
        val create = AppHarness.follow<CreateCircleActivity>(entry)

        val name = Circles.name("新圈")
        type(create, R.id.et_circle_name, name)
        type(create, R.id.et_circle_num, "8")
        type(create, R.id.et_circle_price, "12")
        // Choosing the fourth period is expected to store catalog 3, which is checked at the end.
        click(create, R.id.tv_period_4)

        // The picker's first grid item is expected to be this file in external storage.
        File(Environment.getExternalStorageDirectory(), "cover.png").writeBytes(byteArrayOf(1, 2, 3))
        click(create, R.id.ll_circle_image)
        val pick = shadowOf(create).peekNextStartedActivityForResult()
        val picker = AppHarness.follow<Activity>(create)
        shadowOf(picker.findViewById<GridView>(R.id.gv_image)).performItemClick(0)
        // Holding this lock keeps the upload result pending. The create tap therefore finds no
        // image yet and must answer with the wait toast instead of finishing.
        synchronized(OkHttpProxy) { // upload results wait for this lock
            shadowOf(create).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
            click(create, R.id.tv_create_circle)
            until("the wait toast") { toasts().lastOrNull() == "图片上传中，请稍候" }
            assertFalse(create.isFinishing)
        }
        // Once the lock is released the upload completes and mImage is filled.
        until("the upload") { create.mImage != "" }
        click(create, R.id.tv_create_circle)
        until("the circle created") { create.isFinishing }
        assertEquals("圈子创建成功", toasts().last())
        // After creating, the main screen is expected to show pager page 1, the circle list.
        assertEquals(1, main.findViewById<AdvanceViewPager>(R.id.vp_main_content).currentItem)
        val list = main.supportFragmentManager.fragments.filterIsInstance<CircleFragment>().single()
                .view!!.findViewById<ListView>(R.id.rv_list_view)
        until("the list refreshed") { list.adapter.count == 1 }
        val made = list.adapter.getItem(0) as UserCircle
        // The values typed (8 places, price 12), the fourth period (catalog 3) and the uploaded
        // image all come back from the server in the new row.
        assertEquals(listOf(name, create.mImage, 3, 8, 12), listOf(made.name, made.image, made.catalog, made.maxNum, made.price))
    }

    /** The create screen at [hour] o'clock in the default time zone, which the screen reads. */
    private fun createAt(hour: Int): CreateCircleActivity {
        // This is the current hour in UTC, used to find an offset that makes local time read the
        // wanted hour.
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        // floorMod keeps the offset between -12 and +11. For example, for hour 11 at 20:00 UTC,
        // floorMod(11-20+12, 24)-12 = -9, giving "GMT-09:00", where it is 11:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", Math.floorMod(hour - utc + 12, 24) - 12)))
        return launch(CreateCircleActivity::class.java)
    }

    @Test
    fun createChecksInOrderAndTheFirstPeriodOnlyAtNight() {
        val me = newUser()
        loginAs(me)
        val zone = TimeZone.getDefault()
        try {
            // At 11 o'clock the first period is not clickable.
            val day = createAt(11)
            assertFalse(day.findViewById<View>(R.id.tv_period_1).isClickable)
            click(day, R.id.tv_create_circle)
            type(day, R.id.et_circle_name, Circles.name("白天圈"))
            click(day, R.id.tv_create_circle)
            type(day, R.id.et_circle_num, "1")
            click(day, R.id.tv_create_circle)
            // The checks run in this order: empty name, then empty count, then a count below 2.
            // Each tap stops at the first failing one.
            assertEquals(listOf("圈子名称不能为空", "圈子人数不能为空", "圈子人数不能小于2"), toasts().takeLast(3))
            type(day, R.id.et_circle_num, "2")
            click(day, R.id.tv_create_circle)
            until("created") { day.isFinishing }
            // With no period chosen during the day, the circle is expected to get catalog 1.
            assertEquals(listOf(1), Circles.mine(me).map { it.catalog })
            assertTrue(createAt(22).findViewById<View>(R.id.tv_period_1).isClickable)
        } finally {
            // The default time zone is global to the JVM, so it is restored even when an assertion
            // fails.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun joinShowsTheDetailsAndALowBalanceGoesThroughRecharge() {
        // The paid circle costs 30 and uses catalog 1. The new user is expected to lack the
        // balance for it.
        val circle = create(newUser(), "收费圈", 30, 1)
        val me = newUser()
        loginAs(me)
        val join = launch(JoinCircleActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), JoinCircleActivity::class.java).putExtra("circleId", circle.id))
        until("the details") { join.findViewById<TextView>(R.id.tv_circle_name).text == circle.name }
        // Checks the memo, the price, the period label expected for catalog 1, the 10 places set
        // by create, and the closing date.
        assertTrue(AppHarness.texts(join.window.decorView).containsAll(listOf(circle.memo, "30", "半年", "10", "圈子截止期: " + circle.validate)))
        click(join, R.id.tv_join_circle)
        until("the recharge screen") { shadowOf(join).peekNextStartedActivityForResult() != null }
        val wanted = shadowOf(join).nextStartedActivityForResult
        assertEquals(UserRechargeActivity::class.java.name, wanted.intent.component!!.className)

        val recharge = launch(UserRechargeActivity::class.java, wanted.intent)
        click(recharge, R.id.btn_recharge)
        // With payment not marked as done, recharging fails and both screens stay open.
        until("the unpaid answer") { toasts().lastOrNull() == "支付失败" }
        assertFalse(recharge.isFinishing || join.isFinishing)
        try {
            // This test-only switch makes the payment succeed. The finally block resets it so
            // later tests see unpaid again.
            PayTask.setPaidForTest(true)
            click(recharge, R.id.btn_recharge)
            until("paid") { recharge.isFinishing }
        } finally {
            PayTask.setPaidForTest(false)
        }
        // Handing the recharge result back to the join screen lets it complete the join.
        shadowOf(join).receiveResult(wanted.intent, shadowOf(recharge).resultCode, shadowOf(recharge).resultIntent)
        until("joined") { join.isFinishing }
        assertEquals("己成功加入圈子", toasts().last())
        assertEquals(CircleShowActivity::class.java.name, startedClass(join))
        // The user's circle list now holds exactly the paid circle.
        assertEquals(listOf(circle.id), Circles.mine(me).map { it.id })
    }
}
