/*
 * A screen that only inflates activity_income_rule, with empty init and setUpView hooks. start
 * launches it from any Context using a plain Intent that carries no extras.
 */
package com.daltefen.app.neishow.activity.user

import android.content.Context
import android.content.Intent

import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.BaseActivity

class IncomeRuleActivity : BaseActivity() {

    override fun setContentViewId(): Int {
        return R.layout.activity_income_rule
    }

    override fun init() {

    }

    override fun setUpView() {

    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, IncomeRuleActivity::class.java)
            context.startActivity(intent)
        }
    }
}
