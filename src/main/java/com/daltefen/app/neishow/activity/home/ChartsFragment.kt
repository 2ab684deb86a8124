/*
 * Switches a tab area between a message list and a chart list by swapping child fragments into the
 * R.id.chart_fragment container. init shows index 0 first. Clicking either title restyles both
 * titles, with the chosen one black at 18f and the other gray at 16f, then replaces the shown
 * fragment.
 */
package com.daltefen.app.neishow.activity.home

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.BaseFragment
import com.daltefen.app.neishow.activity.chart.IMChartsFragment
import com.daltefen.app.neishow.activity.chart.MsgFragment

class ChartsFragment : BaseFragment() {
    private var msgTitle: TextView? = null
    private var chartTitle: TextView? = null

    override fun setContentViewId(): Int {
        return R.layout.fragment_charts
    }

    override fun setUpView() {
        msgTitle = mRootView!!.findViewById<View>(R.id.tv_msg_title) as TextView?
        chartTitle = mRootView!!.findViewById<View>(R.id.tv_chart_title) as TextView?

        msgTitle?.setOnClickListener(View.OnClickListener {
            msgTitle?.setTextColor(ContextCompat.getColor(mContext!!, R.color.black)) //设置字体颜色黑色
            chartTitle?.setTextColor(ContextCompat.getColor(mContext!!, R.color.gray))   //设置字体颜色灰色
            msgTitle?.setTextSize(18f)
            chartTitle?.setTextSize(16f)
            setFragment(0)
        })
        chartTitle?.setOnClickListener(View.OnClickListener {
            msgTitle?.setTextColor(ContextCompat.getColor(mContext!!, R.color.gray))
            chartTitle?.setTextColor(ContextCompat.getColor(mContext!!, R.color.black))
            msgTitle?.setTextSize(16f)
            chartTitle?.setTextSize(18f)
            setFragment(1)
        })
    }

    override fun init() {
        setFragment(0)
    }

    /**
     * Index 0 builds a MsgFragment and any other value builds an IMChartsFragment. A new instance
     * is created on every call, and replace drops whatever fragment was in the container before.
     * If fragmentManager is null, the whole transaction is skipped without notice.
     */
    private fun setFragment(index: Int) {
        val manager = fragmentManager
        val transaction = manager?.beginTransaction()
        val fragment = if (index == 0) MsgFragment() else IMChartsFragment()
        transaction?.replace(R.id.chart_fragment, fragment)
        transaction?.commit()
    }
}
