/*
 * Collects an age option and a sex for a newly registered account and sends them to the server.
 * Clicks are routed by view id: each option updates a field and restyles its group so one option
 * is highlighted, and the submit button calls userRegister. That request sends both fields with
 * the application token. On success the values are copied into the cached user info and the page
 * closes; on failure a toast shows the server message.
 */
package com.daltefen.app.neishow.activity.user

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View

import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.http.callback.JsonCallback
import com.daltefen.app.base.utils.LogUtil
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.DialogStyleActivity
import com.daltefen.app.neishow.http.SendRequest
import kotlinx.android.synthetic.main.activity_register2.*

class Register2Activity : DialogStyleActivity() {

    // Index of the chosen age option, 0 to 4 in the order tv_70, tv_80, tv_90, tv_95, tv_00; stays
    // 0 if the user never taps one, so 0 is submitted by default.
    private var mAgeId: Int = 0
    // 1 for male and 0 for female, as passed by onClick; defaults to 1, so an untouched form
    // submits 1.
    private var mSex = 1
    private var mInterest = ""

    override fun init() {

    }

    override fun setUpView() {

    }

    override fun setContentViewId(): Int {
        return R.layout.activity_register2
    }

    fun onClick(view: View) {
        when (view.id) {
            R.id.tv_register_male -> {
                setSex(1)
            }
            R.id.tv_register_female -> {
                setSex(0)
            }

            R.id.tv_70 -> {
                setAgeId(0)
            }
            R.id.tv_80 -> {
                setAgeId(1)
            }
            R.id.tv_90 -> {
                setAgeId(2)
            }
            R.id.tv_95 -> {
                setAgeId(3)
            }
            R.id.tv_00 -> {
                setAgeId(4)
            }
            R.id.btn_register2 -> {
                userRegister()
            }
        }
    }

    // Stores the value as given, but the styling only tests for 1, so any other value highlights
    // the female option. The chosen view gets white text on shape_white_bg; the other gets the
    // grey unselected colour, and background resource 0 clears its background.
    private fun setSex(sex: Int) {
        mSex = sex
        if (sex == 1) {
            tv_register_male.setTextColor(Color.WHITE)
            tv_register_male.setBackgroundResource(R.drawable.shape_white_bg)
            tv_register_female.setTextColor(Color.parseColor("#9B9B9B"))
            tv_register_female.setBackgroundResource(0)
        } else {
            tv_register_female.setTextColor(Color.WHITE)
            tv_register_female.setBackgroundResource(R.drawable.shape_white_bg)
            tv_register_male.setTextColor(Color.parseColor("#9B9B9B"))
            tv_register_male.setBackgroundResource(0)
        }
    }

    // Each branch repaints all five views, so the previous choice is cleared without being
    // tracked. An ageId outside 0 to 4 is stored but changes no view. For example, setAgeId(2)
    // gives tv_90 white text on shape_white_bg and turns the other four grey with no background.
    private fun setAgeId(ageId: Int) {
        mAgeId = ageId
        when (ageId) {
            0 -> {
                tv_70.setTextColor(Color.WHITE)
                tv_80.setTextColor(Color.parseColor("#9B9B9B"))
                tv_90.setTextColor(Color.parseColor("#9B9B9B"))
                tv_95.setTextColor(Color.parseColor("#9B9B9B"))
                tv_00.setTextColor(Color.parseColor("#9B9B9B"))

                tv_70.setBackgroundResource(R.drawable.shape_white_bg)
                tv_80.setBackgroundResource(0)
                tv_90.setBackgroundResource(0)
                tv_95.setBackgroundResource(0)
                tv_00.setBackgroundResource(0)
            }
            1 -> {
                tv_70.setTextColor(Color.parseColor("#9B9B9B"))
                tv_80.setTextColor(Color.WHITE)
                tv_90.setTextColor(Color.parseColor("#9B9B9B"))
                tv_95.setTextColor(Color.parseColor("#9B9B9B"))
                tv_00.setTextColor(Color.parseColor("#9B9B9B"))

                tv_70.setBackgroundResource(0)
                tv_80.setBackgroundResource(R.drawable.shape_white_bg)
                tv_90.setBackgroundResource(0)
                tv_95.setBackgroundResource(0)
                tv_00.setBackgroundResource(0)
            }
            2 -> {
                tv_70.setTextColor(Color.parseColor("#9B9B9B"))
                tv_80.setTextColor(Color.parseColor("#9B9B9B"))
                tv_90.setTextColor(Color.WHITE)
                tv_95.setTextColor(Color.parseColor("#9B9B9B"))
                tv_00.setTextColor(Color.parseColor("#9B9B9B"))

                tv_70.setBackgroundResource(0)
                tv_80.setBackgroundResource(0)
                tv_90.setBackgroundResource(R.drawable.shape_white_bg)
                tv_95.setBackgroundResource(0)
                tv_00.setBackgroundResource(0)
            }
            3 -> {
                tv_70.setTextColor(Color.parseColor("#9B9B9B"))
                tv_80.setTextColor(Color.parseColor("#9B9B9B"))
                tv_90.setTextColor(Color.parseColor("#9B9B9B"))
                tv_95.setTextColor(Color.WHITE)
                tv_00.setTextColor(Color.parseColor("#9B9B9B"))

                tv_70.setBackgroundResource(0)
                tv_80.setBackgroundResource(0)
                tv_90.setBackgroundResource(0)
                tv_95.setBackgroundResource(R.drawable.shape_white_bg)
                tv_00.setBackgroundResource(0)
            }
            4 -> {
                tv_70.setTextColor(Color.parseColor("#9B9B9B"))
                tv_80.setTextColor(Color.parseColor("#9B9B9B"))
                tv_90.setTextColor(Color.parseColor("#9B9B9B"))
                tv_95.setTextColor(Color.parseColor("#9B9B9B"))
                tv_00.setTextColor(Color.WHITE)

                tv_70.setBackgroundResource(0)
                tv_80.setBackgroundResource(0)
                tv_90.setBackgroundResource(0)
                tv_95.setBackgroundResource(0)
                tv_00.setBackgroundResource(R.drawable.shape_white_bg)
            }
        }

    }

    /**
     * 用户注册-提交年龄段和性别
     */
    private fun userRegister() {
        // Submits whatever mAgeId and mSex hold when tapped; nothing checks that the user made a
        // choice.
        SendRequest.userRegister2(mContext!!, mApplication.token, mAgeId, mSex, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                // Because of the safe calls, nothing is cached when no user info is loaded, but
                // the page still closes.
                mApplication.userInfo?.ageId = mAgeId
                mApplication.userInfo?.sex = mSex
                finish()
            }

            override fun onJsonFail(jsonBean: JSonResultBean) {
                // The page stays open, so the user can change a choice and submit again.
                LogUtil.d("注册失败：" + jsonBean.message)
                showToast(jsonBean.message)
            }
        })
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, Register2Activity::class.java))
        }
    }
}
