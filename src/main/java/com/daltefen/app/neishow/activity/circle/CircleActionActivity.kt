/*
 * A dialog-styled screen that runs one action on a circle show or a circle member and then closes.
 * The companion start method puts three Long ids into the Intent extras, and init reads them back
 * into fields. onClick picks an action by the tapped view's id. Each action method checks the ids
 * it needs and the login state, then sends one request through SendRequest. Every callback shows a
 * toast, and only success calls finish.
 */
package com.daltefen.app.neishow.activity.circle

import android.content.Context
import android.content.Intent
import android.view.View
import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.http.callback.JsonCallback
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.DialogStyleActivity
import com.daltefen.app.neishow.http.SendRequest

class CircleActionActivity : DialogStyleActivity() {
    /**
     * The three ids are written only by init. Bundle.getLong returns 0 for a missing key, so an
     * absent extra arrives as 0, not null, and passes the null checks below.
     */
    private var showId: Long? = null
    private var circleId: Long? = null
    private var userId: Long? = null

    override fun setContentViewId(): Int {
        return R.layout.activity_circle_action
    }

    /**
     * These keys must match the ones the companion start method writes. If a key differs, getLong
     * reads 0 and the request goes out with id 0.
     */
    override fun init() {
        if (intent != null) {
            showId = intent.extras.getLong("showId")
            circleId = intent.extras.getLong("circleId")
            userId = intent.extras.getLong("userId")
        }
    }

    override fun setUpView() {

    }

    /**
     * Ids not listed here fall through the when and do nothing. Only iv_close closes the screen
     * without a request.
     */
    fun onClick(view: View) {
        when (view.id) {
            R.id.iv_close -> finish()
            R.id.ll_action_jh -> setShowAsJH()
            R.id.ll_action_delete -> deleteShow()
            R.id.ll_action_admin -> upgradeRoleAsAdmin()
            R.id.ll_action_remove -> removeCircleMember()
            R.id.ll_action_jb -> tipShow()
        }
    }

    private fun tipShow() {
        if (showId == null) return
        // Without a login the method returns with no message, so the tap does nothing visible.
        if (!mApplication.hasLogin()) return
        // showId!! cannot throw here because of the null check above. The token comes from the
        // application object on each call.
        SendRequest.tipShow(mContext!!, mApplication.token, showId!!, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                super.onJsonSuccess(data)
                showToast("操作完成")
                finish()
            }

            // The screen stays open after a failure, so the user sees the server message and can
            // tap again.
            override fun onJsonFail(jsonBean: JSonResultBean) {
                super.onJsonFail(jsonBean)
                showToast(jsonBean.message)
            }
        })
    }

    /**
     * This action needs both circleId and userId, while the show actions need only showId.
     */
    private fun removeCircleMember() {
        if (circleId == null) return
        if (userId == null) return
        if (!mApplication.hasLogin()) return
        SendRequest.removeCircleMember(mContext!!, mApplication.token, circleId!!, userId!!, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                super.onJsonSuccess(data)
                showToast("操作完成")
                finish()
            }

            override fun onJsonFail(jsonBean: JSonResultBean) {
                super.onJsonFail(jsonBean)
                showToast(jsonBean.message)
            }
        })
    }

    /**
     * The guards match removeCircleMember's guards, and only the SendRequest call differs.
     */
    private fun upgradeRoleAsAdmin() {
        if (circleId == null) return
        if (userId == null) return
        if (!mApplication.hasLogin()) return
        SendRequest.upgradeCircleRole(mContext!!, mApplication.token, circleId!!, userId!!, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                super.onJsonSuccess(data)
                showToast("操作完成")
                finish()
            }

            override fun onJsonFail(jsonBean: JSonResultBean) {
                super.onJsonFail(jsonBean)
                showToast(jsonBean.message)
            }
        })
    }


    private fun deleteShow() {
        if (showId == null) return
        if (!mApplication.hasLogin()) return
        SendRequest.deleteCircleShow(mContext!!, mApplication.token, showId!!, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                super.onJsonSuccess(data)
                showToast("操作完成")
                finish()
            }

            override fun onJsonFail(jsonBean: JSonResultBean) {
                super.onJsonFail(jsonBean)
                showToast(jsonBean.message)
            }
        })
    }

    private fun setShowAsJH() {
        if (showId == null) return
        if (!mApplication.hasLogin()) return
        SendRequest.setShowJH(mContext!!, mApplication.token, showId!!, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                super.onJsonSuccess(data)
                showToast("操作完成")
                finish()
            }

            override fun onJsonFail(jsonBean: JSonResultBean) {
                super.onJsonFail(jsonBean)
                showToast(jsonBean.message)
            }
        })
    }

    companion object {
        /**
         * The only way shown to fill the extras that init reads. All three ids are required here.
         */
        fun start(context: Context, showId: Long, circleId: Long, userId: Long) {
            val intent = Intent(context, CircleActionActivity::class.java)
            intent.putExtra("showId", showId)
            intent.putExtra("circleId", circleId)
            intent.putExtra("userId", userId)
            context.startActivity(intent)
        }
    }
}
