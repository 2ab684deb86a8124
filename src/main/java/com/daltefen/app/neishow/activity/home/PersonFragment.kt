/*
 * Shows the signed-in user's profile page. setUpView finds the views and reports the app bar's
 * collapse state as MessageEvent codes. init sets the click actions, starts three count requests
 * and builds a two-page tab pager. onResume repaints the name, ID, memo and a blurred avatar
 * background from the cached UserInfo. userInfo is set only in init, and only when the user is
 * logged in, so every later step that reads it is skipped while it is null. The visibility hint
 * and the selected page decide whether 3101 or 3100 is posted on the default EventBus.
 */
package com.daltefen.app.neishow.activity.home

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.support.design.widget.AppBarLayout
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import com.daltefen.app.base.bean.UserInfo
import com.daltefen.app.base.constants.MessageEvent
import com.daltefen.app.base.http.callback.JsonCallback
import com.daltefen.app.base.utils.BitmapUtils
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.BaseFragment
import com.daltefen.app.neishow.activity.user.MyInformationActivity
import com.daltefen.app.neishow.activity.user.PersonAccountActivity
import com.daltefen.app.neishow.activity.user.UserSettingActivity
import com.daltefen.app.neishow.adapter.ViewPagerAdapter
import com.daltefen.app.neishow.app.ShowApplication
import com.daltefen.app.neishow.http.HttpUrl
import com.daltefen.app.neishow.http.SendRequest
import com.daltefen.app.neishow.utils.ImageLoaderUtils
import com.daltefen.app.neishow.view.CircleImageView

import org.greenrobot.eventbus.EventBus

class PersonFragment : BaseFragment() {
    private var mUserEdit: LinearLayout? = null
    private var mUserSetting: LinearLayout? = null

    private var mUserName: TextView? = null
    private var mUserAvatar: CircleImageView? = null
    private var mAvatarBackground: ImageView? = null

    private var mUserCode: TextView? = null

    private var mUserActionMore: ImageView? = null

    private var mUserMemo: TextView? = null

    private var mAppBarLayout: AppBarLayout? = null

    /**
     * Read once when the fragment is constructed; the !! throws at that point if the application
     * instance has not been set.
     */
    private val showApplication = ShowApplication.instance!!

    /**
     * Cached profile taken in init. It stays null when logged out or when the application holds no
     * UserInfo, and that turns off the whole refresh in onResume.
     */
    private var userInfo: UserInfo? = null

    internal var mUserCircleNum: TextView? = null
    internal var mUserGXNum: TextView? = null
    internal var mUserPZNum: TextView? = null
    private var mUserAccount: RelativeLayout? = null

    private var mViewPager: ViewPager? = null
    private var mTabLayout: TabLayout? = null

    /**
     * Holds the last value from setUserVisibleHint, so page changes inside the pager post events
     * only while this fragment is the visible one.
     */
    private var isCurrentFragment: Boolean = false

    override fun setContentViewId(): Int {
        return R.layout.fragment_person
    }

    override fun setUpView() {
        // Every lookup dereferences mRootView with !!, so this must run once mRootView is set. The
        // casts throw if an id is missing or belongs to a view of another type.
        mAppBarLayout = mRootView!!.findViewById(R.id.app_bar_layout) as AppBarLayout
        mUserName = mRootView!!.findViewById(R.id.tv_user_name) as TextView
        mUserAvatar = mRootView!!.findViewById(R.id.civ_home_my_ico) as CircleImageView
        mAvatarBackground = mRootView!!.findViewById(R.id.iv_bg_home_my) as ImageView
        mUserEdit = mRootView!!.findViewById(R.id.ll_user_edit) as LinearLayout
        mUserSetting = mRootView!!.findViewById(R.id.ll_user_setting) as LinearLayout
        mUserCode = mRootView!!.findViewById(R.id.tv_user_code) as TextView
        mUserActionMore = mRootView!!.findViewById(R.id.iv_person_action_more) as ImageView
        mUserMemo = mRootView!!.findViewById(R.id.tv_user_memo) as TextView

        mUserCircleNum = mRootView!!.findViewById(R.id.tv_user_circle_num) as TextView
        mUserGXNum = mRootView!!.findViewById(R.id.tv_user_gx_num) as TextView
        mUserPZNum = mRootView!!.findViewById(R.id.tv_user_pz_num) as TextView
        mUserAccount = mRootView!!.findViewById(R.id.rl_user_account) as RelativeLayout

        mTabLayout = mRootView!!.findViewById(R.id.tl_person) as TabLayout
        mViewPager = mRootView!!.findViewById(R.id.vp_person) as ViewPager

        // The offset is 0 when fully expanded and grows more negative as the bar collapses. With
        // totalScrollRange 300, offsets 0, -150 and -300 post 1000, 1002 and 1001. The listener
        // fires on every offset change, so the same code can be posted many times in a row.
        mAppBarLayout?.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(layout: AppBarLayout, i: Int) {
                if (i == 0) {
                    //展开状态
                    mEventBus?.post(MessageEvent(1000))
                } else if (Math.abs(i) >= layout.totalScrollRange) {
                    //折叠状态
                    mEventBus?.post(MessageEvent(1001))
                } else {
                    //中间状态
                    mEventBus?.post(MessageEvent(1002))
                }
            }
        })
    }

    override fun init() {
        //登录了
        if (showApplication.hasLogin()) {
            userInfo = showApplication.userInfo
            // Logged in but with no cached UserInfo, the listeners stay unset, the counts are not
            // loaded and the pager stays empty.
            if (userInfo == null) {
                return
            }

            mUserEdit?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    MyInformationActivity.start(mContext!!)
                }
            })
            mUserSetting?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    UserSettingActivity.start(mContext!!)
                }
            })

            mUserActionMore?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    println("更多按钮动作触发......")
                }
            })

            // The counts are requested only here, once per init; onResume does not reload them.
            getUserNumInfo(userInfo!!)

            mUserAccount?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    PersonAccountActivity.start(mContext!!)
                }
            })

            // initViewPager dereferences mTabLayout with !!, so setUpView must have run before
            // init.
            initViewPager()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        println("setUserVisibleHint#PersonFragment=" + isVisibleToUser)
        isCurrentFragment = isVisibleToUser
        // Before setUpView the pager is null, so early visibility calls post nothing. While page 1
        // is showing, no post is made in either direction.
        if (mViewPager == null || mViewPager!!.currentItem == 1) {
            //约会
            return
        }

        // For example, becoming visible on page 0 posts 3101, and becoming hidden on page 0 posts
        // 3100.
        if (isVisibleToUser) {//可见
            EventBus.getDefault().post(MessageEvent(3101))
        } else {
            EventBus.getDefault().post(MessageEvent(3100))
        }
    }

    private fun initViewPager() {
        val fragmentList: MutableList<Fragment> = mutableListOf()
        fragmentList.add(PersonShowFragment())
        fragmentList.add(PersonDateFragment())

        // childFragmentManager ties the two page fragments to this fragment's lifecycle rather
        // than to the activity's.
        val viewPagerAdapter = ViewPagerAdapter(childFragmentManager)
        viewPagerAdapter.setDataList(fragmentList)

        mViewPager?.adapter = viewPagerAdapter
        mTabLayout?.addTab(mTabLayout!!.newTab())
        mTabLayout?.addTab(mTabLayout!!.newTab())
        // setupWithViewPager rebuilds the tabs from the adapter, which is why the titles are set
        // after it. Tab positions 0 and 1 follow the list order: PersonShowFragment, then
        // PersonDateFragment.
        mTabLayout?.setupWithViewPager(mViewPager)
        mTabLayout?.getTabAt(0)!!.setText("动态")
        mTabLayout?.getTabAt(1)!!.setText("约会")

        mViewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Reacts only while isCurrentFragment is true. Position 0 posts 3101, and any other
            // position, here only 1, posts 3100, the same codes setUserVisibleHint sends.
            override fun onPageSelected(position: Int) {
                println("onPageSelected#PersonFragment")
                if (isCurrentFragment) {
                    if (position == 0) {//动态
                        EventBus.getDefault().post(MessageEvent(3101))
                    } else {
                        EventBus.getDefault().post(MessageEvent(3100))
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume but reads only the userInfo field set in init; a null field skips
        // the whole refresh.
        if (userInfo != null) {
            if (mUserName != null) {
                mUserName?.text = userInfo?.nickName
            }

            // A non-empty avatar path is loaded twice. One load goes straight into the round view;
            // the other goes into the background after fastBlur with 20 in the completion
            // callback.
            if (userInfo!!.avatar.isNotEmpty() && mUserAvatar != null) {
                ImageLoaderUtils.instance.loadBitmap(mUserAvatar!!, HttpUrl.getImageUrl(userInfo!!.avatar))

                val imageLoader = ImageLoader.getInstance()
                imageLoader.displayImage(HttpUrl.getImageUrl(userInfo!!.avatar), mAvatarBackground, object : SimpleImageLoadingListener() {
                    override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                        val newBitmap = BitmapUtils.fastBlur(loadedImage, 20)
                        mAvatarBackground?.setImageBitmap(newBitmap)
                    }
                })
            } else {
                // An empty avatar falls back to the bundled default image, blurred the same way,
                // for the background only; mUserAvatar is left unchanged.
                val bitmap = BitmapFactory.decodeResource(resources, R.mipmap.default_avatar)
                mAvatarBackground?.setImageBitmap(BitmapUtils.fastBlur(bitmap, 20))
            }

            // For example, ymCode 12345 shows as ID：12345, keeping the full-width colon.
            mUserCode?.text = String.format("ID：%s", userInfo!!.ymCode)
            mUserMemo?.text = userInfo!!.ymMemo
        }
    }

    /**
     * The three requests are independent and may finish in any order; each one writes only its own
     * label.
     */
    private fun getUserNumInfo(userInfo: UserInfo) {
        getCircleNum(userInfo)
        getUserContribution(userInfo)
        getPingZanNum(userInfo)
    }

    private fun getCircleNum(userInfo: UserInfo) {
        // mContext!! throws if the context is null when init runs. The result is applied through
        // runOnUiThread because it touches a view. Only success is handled here, and data is shown
        // as received: 7 becomes 圈子数：7.
        SendRequest.getCircleNum(mContext!!, userInfo.id, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                super.onJsonSuccess(data)
                mContext?.runOnUiThread {
                    if (mUserCircleNum != null) {
                        mUserCircleNum?.text = String.format("圈子数：%s", data)
                    }
                }
            }
        })
    }

    private fun getPingZanNum(userInfo: UserInfo) {
        // Same pattern as getCircleNum: raw data goes into mUserPZNum behind the 获评赞 label, and
        // only on success.
        SendRequest.getPingZanNum(mContext!!, userInfo.id, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                super.onJsonSuccess(data)
                mContext?.runOnUiThread {
                    if (mUserPZNum != null) {
                        mUserPZNum?.text = String.format("获评赞：%s", data)
                    }
                }
            }
        })
    }

    private fun getUserContribution(userInfo: UserInfo) {
        // Same pattern again: raw data goes into mUserGXNum behind the 贡献值 label, and only on
        // success.
        SendRequest.getUserContribution(mContext!!, userInfo.id, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                super.onJsonSuccess(data)
                mContext?.runOnUiThread {
                    if (mUserGXNum != null) {
                        mUserGXNum?.text = String.format("贡献值：%s", data)
                    }
                }
            }
        })
    }
}
