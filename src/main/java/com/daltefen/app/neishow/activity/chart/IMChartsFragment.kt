package com.daltefen.app.neishow.activity.chart

import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.BaseFragment

class IMChartsFragment : BaseFragment() {

    override fun setUpView() {

    }

    override fun init() {

    }

    override fun setContentViewId(): Int {
        return R.layout.fragment_im_charts
    }

}
