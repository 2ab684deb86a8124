/*
 * Hosts the app's main screen: a four-page pager (hall, circle, charts, person) with a custom tab
 * bar underneath. Tab taps in onClick only move the pager, and the pager's page-change listener
 * restyles the bar through changeTabState, so bar and page stay in step. Tabs other than the
 * first, and the publish button, open the login screen instead when the user is not logged in. The
 * activity also keeps a static reference to itself in instance, posts EventBus messages on resume
 * and pause for pages 0 and 3, and on destroy logs the user out and releases the crash, update and
 * video managers.
 */
package com.daltefen.app.neishow.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import com.pgyersdk.crash.PgyCrashManager
import com.pgyersdk.update.PgyUpdateManager
import com.daltefen.app.base.constants.MessageEvent
import com.daltefen.app.base.utils.AndroidPermissonRequest
import com.daltefen.app.im.extra.UserInfoExtra
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.home.ChartsFragment
import com.daltefen.app.neishow.activity.home.CircleFragment
import com.daltefen.app.neishow.activity.home.HallFragment
import com.daltefen.app.neishow.activity.home.PersonFragment
import com.daltefen.app.neishow.activity.user.LoginActivity
import com.daltefen.app.neishow.adapter.ViewPagerAdapter
import com.daltefen.app.neishow.app.ShowApplication
import com.daltefen.app.neishow.video.VideoPlayerManager
import com.daltefen.app.neishow.view.AdvanceViewPager

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * 文件描述：  主界面
 */
class MainActivity : AppCompatActivity() {
    /**
     * Index of the tab the bar shows as selected; starts at 0 to match the selection setUpView
     * makes before any page change.
     */
    private var mCurrentTab: Int = 0

    private val showApplication: ShowApplication = ShowApplication.instance!! //获取全局Application对象

    /**
     * Tab text views in page order, so index i here is pager position i; changeTabState relies on
     * this when it toggles isSelected.
     */
    private val mTabViews = ArrayList<View>()

    /**
     * Page fragments in pager order; the order added in init fixes which position is which page,
     * and the 0 and 3 checks in onResume and onPause depend on it.
     */
    private val mList = ArrayList<Fragment>()

    private val mEventBus: EventBus = EventBus.getDefault()

    private lateinit var mAdapter: ViewPagerAdapter

    /**
     * Only onPageSelected is used: every page change, by swipe or by setting currentItem, restyles
     * the tab bar here.
     */
    private val mPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }

        override fun onPageSelected(position: Int) {
            changeTabState(position)
            // The pager lays out only the pages next to the current one, so a page that changed
            // while away asks for layout again when it is selected.
            mList[position].view?.requestLayout()
        }

        override fun onPageScrollStateChanged(state: Int) {

        }
    }

    companion object {
        /**
         * Set in init and cleared in onDestroy, so other code can reach the live main screen; it
         * stays null until init runs.
         */
        var instance: MainActivity? = null

        fun start(context: Context) {
            val intent = Intent(context, MainActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * setUpView must run before init, because init makes this the shared instance only after the
     * tab views are in place. EventBus registration comes last, so no event reaches onEvent before
     * the views exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //禁止截屏
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_main)
        setUpView()
        init()
        // An earlier main screen's onDestroy ended the IM session: log in to IM again.
        if (showApplication.imHasLogin && UserInfoExtra.getInstance().userCode == null) showApplication.imLogin()

        PgyCrashManager.register()
        PgyUpdateManager.Builder().register()

        mEventBus.register(this)
    }

    /**
     * Hides both status and navigation bars with sticky immersive mode and hides the action bar.
     * It is applied again on every resume and on each 10000 event rather than once at creation.
     */
    private fun hideStatusBar() {
        val decorView = window.decorView
        val option = (View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        decorView.systemUiVisibility = option
        supportActionBar?.hide()
    }

    /**
     * EventBus is unregistered first so no event is delivered while the managers and the user
     * session are being torn down.
     */
    override fun onDestroy() {
        mEventBus.unregister(this)
        UserInfoExtra.getInstance().logout()
        PgyUpdateManager.unRegister()
        PgyCrashManager.unregister()
        VideoPlayerManager.releaseAll()
        // A newer main screen may have taken the reference already.
        if (instance === this) instance = null
        super.onDestroy()
    }

    /**
     * Which page is current picks the event posted: page 0 posts 3001 and page 3 posts 3101, and
     * other pages post nothing. onPause posts the matching 3000 or 3100 for the same pages.
     */
    override fun onResume() {
        // 每次激活后都要隐藏状态栏
        hideStatusBar()
        super.onResume()
        if (findViewById<AdvanceViewPager>(R.id.vp_main_content).currentItem == 0) {
            EventBus.getDefault().post(MessageEvent(3001))
        } else if (findViewById<AdvanceViewPager>(R.id.vp_main_content).currentItem == 3) {
            EventBus.getDefault().post(MessageEvent(3101))
        }
    }

    override fun onPause() {
        super.onPause()
        val currentItem = findViewById<AdvanceViewPager>(R.id.vp_main_content).currentItem
        if (currentItem == 0) {
            EventBus.getDefault().post(MessageEvent(3000))
        } else if (currentItem == 3) {
            EventBus.getDefault().post(MessageEvent(3100))
        }
    }

    /**
     * Only event code 10000 is acted on; every other code is ignored here.
     */
    @Subscribe
    fun onEvent(event: MessageEvent) {
        when (event.what) {
            10000 -> {
                // 隐藏状态栏
                hideStatusBar()
            }
            else -> {
            }
        }
    }

    /**
     * This sets only the selected state and the indicator of tab 0; text colour and size are set
     * only when changeTabState runs, which does not happen for the first page at start.
     */
    private fun setUpView() {
        // 默认选中第一个tab
        mTabViews.add(findViewById<TextView>(R.id.tv_tab_menu_0)!!)
        mTabViews.add(findViewById<TextView>(R.id.tv_tab_menu_1)!!)
        mTabViews.add(findViewById<TextView>(R.id.tv_tab_menu_2)!!)
        mTabViews.add(findViewById<TextView>(R.id.tv_tab_menu_3)!!)
        findViewById<TextView>(R.id.tv_tab_menu_0)!!.isSelected = true
        findViewById<View>(R.id.v_tab_menu_0).visibility = View.VISIBLE
        //请求手机读写权限
        AndroidPermissonRequest.verifyStoragePermissions(this)
    }

    /**
     * The fragment list is filled before it is handed to the adapter, and the adapter is set
     * before the listener is added.
     */
    private fun init() {
        instance = this
        mAdapter = ViewPagerAdapter(supportFragmentManager)
        mList.add(HallFragment())
        mList.add(CircleFragment())
        mList.add(ChartsFragment())
        mList.add(PersonFragment())
        mAdapter.setDataList(mList)
        findViewById<AdvanceViewPager>(R.id.vp_main_content)!!.adapter = mAdapter
        findViewById<AdvanceViewPager>(R.id.vp_main_content)!!.addOnPageChangeListener(mPageChangeListener)
    }

    /**
     * Restyles the bar at once, then moves the pager; the listener then calls changeTabState again
     * for the same index, which finds mCurrentTab already equal and only reapplies the styling.
     */
    fun changeCurrentPage(index: Int) {
        changeTabState(index)
        findViewById<AdvanceViewPager>(R.id.vp_main_content)!!.currentItem = index
    }

    /**
     * Tab 0 is always reachable; tabs 1 to 3 and the publish button check hasLogin and open
     * LoginActivity otherwise. The bar is not updated here: it follows from onPageSelected once
     * currentItem changes.
     */
    fun onClick(view: View) {
        when (view.id) {
            R.id.ibtn_tab_menu_0 -> {
                findViewById<AdvanceViewPager>(R.id.vp_main_content)!!.currentItem = 0
            }
            R.id.ibtn_tab_menu_1 -> if (showApplication.hasLogin())
                findViewById<AdvanceViewPager>(R.id.vp_main_content)!!.currentItem = 1
            else
                openLoginWin()
            R.id.iv_tab_publish -> if (showApplication.hasLogin())
                EntryActivity.start(this)
            else
                openLoginWin()
            R.id.ibtn_tab_menu_2 -> if (showApplication.hasLogin())
                findViewById<AdvanceViewPager>(R.id.vp_main_content)!!.currentItem = 2
            else
                openLoginWin()
            R.id.ibtn_tab_menu_3 -> if (showApplication.hasLogin())
                findViewById<AdvanceViewPager>(R.id.vp_main_content)!!.currentItem = 3
            else
                openLoginWin()
        }
    }

    private fun openLoginWin() {
        LoginActivity.start(this)
    }

    /**
     * The mCurrentTab guard skips only the isSelected loop; the indicator, text and background
     * block below always runs. For example, moving from 0 to 2 deselects views 0, 1 and 3, selects
     * view 2, shows only v_tab_menu_2, makes tab 2 white at 16sp, the rest grey at 14sp, and sets
     * the tb_charts_bg background. A position outside 0 to 3 deselects every tab and leaves the
     * rest of the styling as it was.
     */
    private fun changeTabState(position: Int) {

        if (mCurrentTab != position) {
            val size = mTabViews.size
            for (i in 0 until size) {
                mTabViews[i].isSelected = position == i
            }
            mCurrentTab = position
        }
        //根据选中栏目，设置显示的背景，文字颜色
        when (position) {
            0 -> {
                findViewById<View>(R.id.v_tab_menu_0).visibility = View.VISIBLE
                findViewById<View>(R.id.v_tab_menu_1).visibility = View.GONE
                findViewById<View>(R.id.v_tab_menu_2).visibility = View.GONE
                findViewById<View>(R.id.v_tab_menu_3).visibility = View.GONE
                setTextViewSelected(findViewById<TextView>(R.id.tv_tab_menu_0))
                setTextViewNormal(findViewById(R.id.tv_tab_menu_1))
                setTextViewNormal(findViewById(R.id.tv_tab_menu_2))
                setTextViewNormal(findViewById(R.id.tv_tab_menu_3))
                findViewById<View>(R.id.v_tab_background).setBackgroundResource(R.color.tb_hall_bg)
            }
            1 -> {
                findViewById<View>(R.id.v_tab_menu_0).visibility = View.GONE
                findViewById<View>(R.id.v_tab_menu_1).visibility = View.VISIBLE
                findViewById<View>(R.id.v_tab_menu_2).visibility = View.GONE
                findViewById<View>(R.id.v_tab_menu_3).visibility = View.GONE
                setTextViewNormal(findViewById(R.id.tv_tab_menu_0))
                setTextViewSelected(findViewById<TextView>(R.id.tv_tab_menu_1))
                setTextViewNormal(findViewById(R.id.tv_tab_menu_2))
                setTextViewNormal(findViewById(R.id.tv_tab_menu_3))
                findViewById<View>(R.id.v_tab_background).setBackgroundResource(R.color.tb_circle_bg)
            }
            2 -> {
                findViewById<View>(R.id.v_tab_menu_0).visibility = View.GONE
                findViewById<View>(R.id.v_tab_menu_1).visibility = View.GONE
                findViewById<View>(R.id.v_tab_menu_2).visibility = View.VISIBLE
                findViewById<View>(R.id.v_tab_menu_3).visibility = View.GONE
                setTextViewNormal(findViewById(R.id.tv_tab_menu_0))
                setTextViewNormal(findViewById(R.id.tv_tab_menu_1))
                setTextViewSelected(findViewById<TextView>(R.id.tv_tab_menu_2))
                setTextViewNormal(findViewById(R.id.tv_tab_menu_3))
                findViewById<View>(R.id.v_tab_background).setBackgroundResource(R.color.tb_charts_bg)
            }
            3 -> {
                findViewById<View>(R.id.v_tab_menu_0).visibility = View.GONE
                findViewById<View>(R.id.v_tab_menu_1).visibility = View.GONE
                findViewById<View>(R.id.v_tab_menu_2).visibility = View.GONE
                findViewById<View>(R.id.v_tab_menu_3).visibility = View.VISIBLE
                setTextViewNormal(findViewById(R.id.tv_tab_menu_0))
                setTextViewNormal(findViewById(R.id.tv_tab_menu_1))
                setTextViewNormal(findViewById(R.id.tv_tab_menu_2))
                setTextViewSelected(findViewById<TextView>(R.id.tv_tab_menu_3))
                findViewById<View>(R.id.v_tab_background).setBackgroundResource(R.color.tb_me_bg)
            }
        }
    }

    /**
     * Unselected tab style: grey at 14sp, against 16sp white when selected, so the current tab
     * stands out by both colour and size.
     */
    private fun setTextViewNormal(textView: TextView) {
        textView.setTextColor(ContextCompat.getColor(this@MainActivity, R.color.grayBG))
        textView.textSize = 14f
    }

    private fun setTextViewSelected(textView: TextView) {
        textView.setTextColor(ContextCompat.getColor(this@MainActivity, android.R.color.white))
        textView.textSize = 16f
    }
}
