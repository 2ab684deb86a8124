/*
 * Shows a static agreement layout through BaseActivity's setup steps, which need no views or data
 * here; the back icon closes it.
 */
package com.daltefen.app.neishow.activity

import android.content.Context
import android.content.Intent
import android.view.View

import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.BaseActivity

/**
 * Static page with the date agreement; the text is in the layout.
 */
class Agreement2Activity : BaseActivity() {

    override fun setContentViewId(): Int {
        return R.layout.activity_agreement2
    }

    override fun setUpView() {
    }

    override fun init() {
    }

    fun onClick(view: View) {
        when (view.id) {
            R.id.iv_back -> finish()
        }
    }

    companion object {
        fun start(context: Context) {
            // Start it from an Activity context: unlike ChatActivity.start, it adds no NEW_TASK
            // flag.
            context.startActivity(Intent(context, Agreement2Activity::class.java))
        }
    }
}
