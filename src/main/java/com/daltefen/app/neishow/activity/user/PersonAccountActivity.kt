/*
 * Shows the signed-in user's account screen: a header with the total income figure and links to
 * the rules and recharge screens, above a ViewPager of income, outcome and recharge fragments tied
 * to a TabLayout. onCreate must call setUpView before initViewPager, because setUpView assigns the
 * lateinit tab and pager fields that initViewPager uses. The total is fetched once through
 * SendRequest, only when logged in, and written straight into its TextView. Each AppBarLayout
 * offset change is posted on the default EventBus as one of three MessageEvent codes for
 * subscribers elsewhere.
 */
package com.daltefen.app.neishow.activity.user

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.TextView

import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.constants.IntentExtra
import com.daltefen.app.base.constants.MessageEvent
import com.daltefen.app.base.http.callback.JsonCallback
import com.daltefen.app.base.utils.ToastUtil
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.common.UserRechargeActivity
import com.daltefen.app.neishow.activity.user.account.IncomeFragment
import com.daltefen.app.neishow.activity.user.account.OutcomeFragment
import com.daltefen.app.neishow.activity.user.account.RechargeFragment
import com.daltefen.app.neishow.adapter.ViewPagerAdapter
import com.daltefen.app.neishow.app.ShowApplication
import com.daltefen.app.neishow.http.SendRequest

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class PersonAccountActivity : AppCompatActivity() {

    /**
     * 三个Fragment切替的TabLayout，以及对应的ViewPager
     */
    private lateinit var mTabLayout: TabLayout
    private lateinit var mViewPager: ViewPager
    /**
     * Read when the activity is constructed, before onCreate; the !! throws NullPointerException
     * if the application instance is not available yet.
     */
    private val showApplication = ShowApplication.getInstance()!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_person_account)
        setUpView()
        init()
        initViewPager()
    }

    /**
     * Wires the header buttons and the app bar listener. verticalOffset is 0 when the bar is fully
     * expanded and reaches -totalScrollRange when it is collapsed. With a range of 300, an offset
     * of 0 posts 2000, -300 posts 2001 and -120 posts 2002. The listener runs on every offset
     * change, so 2002 is posted many times during one scroll.
     */
    private fun setUpView() {
        mTabLayout = findViewById<TabLayout>(R.id.tl_person)
        mViewPager = findViewById<ViewPager>(R.id.vp_person)
        /**
         * 查看积分规则
         */
        findViewById<View>(R.id.tv_user_money_rule).setOnClickListener { IncomeRuleActivity.start(this) }
        /**
         * 返回按钮设置监听器
         */
        findViewById<View>(R.id.ll_back_btn).setOnClickListener { finish() }
        /**
         * 充值积分监听器
         */
        findViewById<View>(R.id.tv_user_money_recharge).setOnClickListener { UserRechargeActivity.start(this) }
        /**
         * AppBarLayout滚动监听器事件处理
         */
        findViewById<AppBarLayout>(R.id.appBarLayout).addOnOffsetChangedListener { appBarLayout, verticalOffset ->
            if (verticalOffset == 0) {
                // 完全展开
                EventBus.getDefault().post(MessageEvent(2000))
            } else if (Math.abs(verticalOffset) >= appBarLayout.totalScrollRange) {
                // 完全折叠
                EventBus.getDefault().post(MessageEvent(2001))
            } else {
                // 滚动中间状态
                EventBus.getDefault().post(MessageEvent(2002))
            }
        }
    }

    private fun init() {
        // Guests get no request, and the total TextView keeps its layout value; getUserMoney
        // repeats the check, so it also returns early when called directly.
        if (showApplication.hasLogin()) {
            getUserMoney()
        }
    }

    /**
     * 获取用户总积分
     */
    private fun getUserMoney() {
        if (!showApplication.hasLogin()) return
        SendRequest.getUserTotalAccountInfo(this, showApplication.token, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                val jsonObject = JSONObject(data)
                // getDouble throws JSONException if incomeMoney is missing or not numeric.
                // Double.toString always keeps a decimal point, so 100 is shown as "100.0" and
                // 12.5 as "12.5".
                val money = jsonObject.getDouble("incomeMoney")
                findViewById<TextView>(R.id.tv_user_money_total).text = money.toString()
            }

            override fun onJsonFail(jsonBean: JSonResultBean) {
                // The server's message is appended after the fixed prefix, and the toast uses the
                // application object as its context.
                ToastUtil.show(showApplication, "获取数据出错，${jsonBean.message}")
            }
        })
    }

    /**
     * 初始化收入、支出、充值三个Fragment，并将其添加到ViewPager中去
     */
    private fun initViewPager() {
        // The order of this list fixes the page indices: 0 is income, 1 is outcome and 2 is
        // recharge, and the titles set below depend on it.
        val list = ArrayList<Fragment>()
        list.add(IncomeFragment())
        list.add(OutcomeFragment())
        list.add(RechargeFragment())
        val pagerAdapter = ViewPagerAdapter(supportFragmentManager)
        pagerAdapter.setDataList(list)
        mViewPager.adapter = pagerAdapter
        /**
         * Add the [Tab][Tab] to this layout. The tab will be added at
         * the end of the list. If this is the first tab to be added it will become the selected tab.
         */
        mTabLayout.addTab(mTabLayout.newTab())/** 收入 */
        mTabLayout.addTab(mTabLayout.newTab())/** 支出 */
        mTabLayout.addTab(mTabLayout.newTab())/** 充值 */
        mTabLayout.setupWithViewPager(mViewPager)
        // Titles are assigned only after setupWithViewPager has linked the pager. Each !! assumes
        // a tab exists at indices 0 to 2.
        mTabLayout.getTabAt(0)!!.text = "收入"
        mTabLayout.getTabAt(1)!!.text = "支出"
        mTabLayout.getTabAt(2)!!.text = "充值"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a recharge request that ends with RESULT_OK shows a toast. Cancelled or other
        // results are ignored, and the total is not fetched again.
        if (requestCode == IntentExtra.RequestCode.REQUEST_RECHARGE
                && resultCode == Activity.RESULT_OK) {
            ToastUtil.show(showApplication, "充值成功")
        }
    }

    companion object {
        /**
         * Starts the screen with no extras. The given context is used as it is, so a non-activity
         * context would need FLAG_ACTIVITY_NEW_TASK.
         */
        fun start(context: Context) {
            val starter = Intent(context, PersonAccountActivity::class.java)
            context.startActivity(starter)
        }
    }
}
