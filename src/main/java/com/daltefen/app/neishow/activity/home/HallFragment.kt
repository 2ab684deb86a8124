/*
 * The hall tab of the home screen, where three header labels switch a ViewPager between three
 * content pages. The selected label is shown in the accent color and the other two in gray.
 * setUpView binds the views, wires the clicks and installs a pager adapter that starts on page 0.
 * Each page is a HallContentFragment whose order type equals its position, and all pages share one
 * RecyclerView pool.
 */
package com.daltefen.app.neishow.activity.home

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.widget.TextView

import com.daltefen.app.base.constants.MessageEvent
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.BaseFragment
import com.daltefen.app.neishow.app.ShowApplication

import org.greenrobot.eventbus.EventBus

/**
 * @ info: 首页 大厅
 */
class HallFragment : BaseFragment() {
    // tv_order_last tv_order_hot tv_order_follow vp_hall
    private var mViewPager: ViewPager? = null
    private var mLastText: TextView? = null
    private var mHotText: TextView? = null
    private var mFollowText: TextView? = null

    private val showApplication: ShowApplication

    init {
        // The !! throws during construction if getInstance returns null.
        showApplication = ShowApplication.getInstance()!!
    }

    override fun setContentViewId(): Int {
        return R.layout.fragment_hall
    }

    override fun init() {
    }

    override fun setUpView() {
        // mRootView must already be inflated when setUpView runs, or these !! calls throw.
        mLastText = mRootView!!.findViewById(R.id.tv_order_last)
        mHotText = mRootView!!.findViewById(R.id.tv_order_hot)
        mFollowText = mRootView!!.findViewById(R.id.tv_order_follow)
        mViewPager = mRootView!!.findViewById(R.id.vp_hall)

        // Each handler recolors all three labels, so exactly one stays in the accent color.
        // mContext must be non-null at click time.
        mLastText?.setOnClickListener {
            mLastText?.setTextColor(ContextCompat.getColor(mContext!!, R.color.colorAccent))
            mHotText?.setTextColor(ContextCompat.getColor(mContext!!, R.color.gray))
            mFollowText?.setTextColor(ContextCompat.getColor(mContext!!, R.color.gray))
            mViewPager?.setCurrentItem(0)
        }
        mHotText?.setOnClickListener {
            mLastText?.setTextColor(ContextCompat.getColor(mContext!!, R.color.gray))
            mHotText?.setTextColor(ContextCompat.getColor(mContext!!, R.color.colorAccent))
            mFollowText?.setTextColor(ContextCompat.getColor(mContext!!, R.color.gray))
            mViewPager?.setCurrentItem(1)
        }
        mFollowText?.setOnClickListener {
            mLastText?.setTextColor(ContextCompat.getColor(mContext!!, R.color.gray))
            mHotText?.setTextColor(ContextCompat.getColor(mContext!!, R.color.gray))
            mFollowText?.setTextColor(ContextCompat.getColor(mContext!!, R.color.colorAccent))
            mViewPager?.setCurrentItem(2)
        }
        // The child fragment manager is used because the pages are nested inside this fragment.
        mViewPager?.setAdapter(HallPagerAdapter(childFragmentManager))

        mViewPager?.setCurrentItem(0)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        println("setUserVisibleHint#HALLFragment=$isVisibleToUser")
        // This hint can arrive before setUpView, so no event is posted until the pager has been
        // bound.
        if (mViewPager == null) {
            return
        }
        // 3001: 大厅可见, 3000: 大厅不可见
        if (isVisibleToUser) {
            EventBus.getDefault().post(MessageEvent(3001))
        } else {
            EventBus.getDefault().post(MessageEvent(3000))
        }
    }


    inner class HallPagerAdapter(var fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {
        /**
         * One pool for all pages lets the three lists reuse each other's recycled item views.
         */
        private val recycledViewPool: RecyclerView.RecycledViewPool

        init {
            recycledViewPool = RecyclerView.RecycledViewPool()
        }

        override fun getItem(position: Int): Fragment {
            val fragment = HallContentFragment()
            // Positions 0, 1 and 2 match the page indices the three label clicks select.
            fragment.orderType = position
            fragment.recycledViewPool = recycledViewPool
            return fragment
        }

        override fun getCount(): Int {
            // Must stay in step with the three labels and their indices 0 to 2.
            return 3
        }
    }

}
