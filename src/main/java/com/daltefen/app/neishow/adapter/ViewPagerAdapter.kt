/*
 * Fragment pager adapter over a list that the caller supplies, returning null and a count of 0
 * while no list is set.
 */
package com.daltefen.app.neishow.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.ViewGroup

class ViewPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    private var mList: List<Fragment>? = null

    fun setDataList(list: List<Fragment>) {
        mList = list
    }

    override fun getItem(position: Int): Fragment? {
        return if (mList != null && mList!!.size > position) {
            mList!![position]
        } else null

    }

    override fun getCount(): Int {
        return if (mList != null && mList!!.isNotEmpty()) {
            mList!!.size
        } else 0

    }

    /**
     * The empty body skips FragmentPagerAdapter's detach, so fragments that page out of range stay
     * attached.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
    }

}
