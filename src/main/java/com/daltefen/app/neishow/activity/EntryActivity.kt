/*
 * The menu of publish choices, a show or a circle, that opens the chosen creation screen.
 */
package com.daltefen.app.neishow.activity

import android.content.Context
import android.content.Intent
import android.view.View

import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.BaseActivity
import com.daltefen.app.neishow.activity.circle.CreateCircleActivity
import com.daltefen.app.neishow.activity.show.CreateShowActivity

/**
 * The publish menu behind the main tab bar's publish button.
 */
class EntryActivity : BaseActivity() {

    override fun setContentViewId(): Int {
        return R.layout.activity_entry
    }

    override fun setUpView() {
    }

    override fun init() {
    }

    /**
     * Every click routed here closes the menu, even one whose id matches neither choice.
     */
    fun onClick(view: View) {
        when (view.id) {
            R.id.tv_entry_show -> CreateShowActivity.start(this, null)
            R.id.tv_entry_circle -> CreateCircleActivity.start(this)
        }
        // Each choice closes the menu.
        finish()
    }

    companion object {
        /**
         * As with the other starters here, context should be an Activity, since no NEW_TASK flag
         * is set.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, EntryActivity::class.java))
        }
    }
}
