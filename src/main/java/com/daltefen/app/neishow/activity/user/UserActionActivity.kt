/*
 * Shows actions on another user's profile: inviting them on a date, following and unfollowing.
 * init reads the target's id, avatar and name from the extras set by start, then asks the server
 * for the follow status, which decides whether the follow or the unfollow button shows. On
 * success, follow and unfollow swap those buttons and close the page. The date action opens
 * UserDateActivity and closes this page.
 */
package com.daltefen.app.neishow.activity.user

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.LinearLayout

import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.http.callback.JsonCallback
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.DialogStyleActivity
import com.daltefen.app.neishow.http.SendRequest

/**
 * 用户动作页面
 */
class UserActionActivity : DialogStyleActivity() {

    /**
     * Null until init reads the extras; every request below is skipped while it is null.
     */
    private var userId: Long? = null
    private var userAvatar: String? = null
    private var userName: String? = null

    override fun init() {
        if (intent != null) {
            // getLong returns 0 when the key is missing, so once the extras are read, userId is
            // non-null even without a real id.
            userId = intent.extras.getLong("userId")
            userAvatar = intent.extras.getString("userAvatar")
            userName = intent.extras.getString("userName")
        }
        // Runs after the extras are read, because the status request needs userId.
        checkFollowStatus()
    }

    override fun setUpView() {

    }

    override fun setContentViewId(): Int {
        return R.layout.activity_user_action
    }

    fun onClick(view: View) {
        when (view.id) {
            R.id.ll_action_date -> {
                // 约Ta
                if (!mApplication.hasLogin()) {
                    return
                }
                if (userId == null) {
                    return
                }
                // Compares the cached user's id with the target so a user cannot invite
                // themselves. When no user info is cached, this check is skipped.
                if (mApplication.userInfo != null && mApplication.userInfo!!.id == userId) {
                    showToast("你不能邀约自己")
                    return
                }
                UserDateActivity.start(mContext!!, userId!!, userAvatar!!, userName!!)
                finish()
            }
            R.id.ll_action_follow -> {
                // 关注
                followUser()
            }
            R.id.ll_action_unfollow -> {
                // 取消关注
                unFollowUser()
            }
            R.id.iv_back_left -> {
                finish()
            }
        }
    }

    /**
     * 获取关注状态
     */
    private fun checkFollowStatus() {
        // Without login, no request is sent, and both buttons keep the visibility the layout gives
        // them.
        if (!mApplication.hasLogin()) {
            return
        }
        if (userId == null) {
            return
        }

        SendRequest.checkFollowStatus(mContext!!, mApplication.token, userId!!, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                super.onJsonSuccess(data)
                // Any body other than "0" counts as already following and shows the unfollow
                // button.
                if (data == "0") {
                    // "0": 未关注，可进行关注操作
                    findViewById<LinearLayout>(R.id.ll_action_follow).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.ll_action_unfollow).visibility = View.GONE
                } else {
                    // 已关注，可进行取消关注操作
                    findViewById<LinearLayout>(R.id.ll_action_follow).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.ll_action_unfollow).visibility = View.VISIBLE
                }
            }

            override fun onJsonFail(jsonBean: JSonResultBean) {
                super.onJsonFail(jsonBean)
                showToast(jsonBean.message)
            }
        })
    }

    /**
     * 关注用户
     */
    private fun followUser() {
        if (userId == null) {
            return
        }
        SendRequest.followUser(mContext!!, mApplication.token, userId!!, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                super.onJsonSuccess(data)
                // The buttons are swapped just before finish, so the change shows only until the
                // page closes.
                findViewById<LinearLayout>(R.id.ll_action_follow).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_action_unfollow).visibility = View.VISIBLE
                finish()
            }

            override fun onJsonFail(jsonBean: JSonResultBean) {
                super.onJsonFail(jsonBean)
                showToast(jsonBean.message)
            }
        })

    }

    /**
     * 取消关注
     */
    private fun unFollowUser() {
        if (userId == null) {
            return
        }
        SendRequest.unFollowUser(mContext!!, mApplication.token, userId!!, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                super.onJsonSuccess(data)
                findViewById<LinearLayout>(R.id.ll_action_follow).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_action_unfollow).visibility = View.GONE
                finish()
            }

            override fun onJsonFail(jsonBean: JSonResultBean) {
                super.onJsonFail(jsonBean)
                showToast(jsonBean.message)
            }
        })
    }

    companion object {
        fun start(context: Context, userId: Long, userAvatar: String, userName: String) {
            val intent = Intent(context, UserActionActivity::class.java)
            intent.putExtra("userId", userId)
            intent.putExtra("userAvatar", userAvatar)
            intent.putExtra("userName", userName)
            context.startActivity(intent)
        }
    }
}
