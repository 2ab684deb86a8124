/*
 * A screen of actions for a single show, where the only handled action is reporting it. init reads
 * showId and title from the extras that start puts in. tipShow sends the report with the user's
 * token, but only when an id is present and the user is logged in. A successful report shows a
 * toast and closes the screen, while a failed one shows the server's message.
 */
package com.daltefen.app.neishow.activity.show

import android.content.Context
import android.content.Intent
import android.view.View
import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.http.callback.JsonCallback
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.BaseActivity
import com.daltefen.app.neishow.http.SendRequest

class ShowActionActivity : BaseActivity() {

    /**
     * ShowId
     */
    private var showId: Long? = null
    private var title: String? = null

    override fun setContentViewId() = R.layout.activity_show_action

    override fun setUpView() {

    }

    override fun init() {
        if (null != intent) {
            // Bundle.getLong returns 0 when the key is absent, so showId is then 0 rather than
            // null.
            showId = intent.extras!!.getLong("showId")
            title = intent.extras!!.getString("title")

        }
    }

    fun onClick(view: View) {
        when (view.id) {
            R.id.iv_back -> finish()
            R.id.ll_action_jb -> tipShow()
        }
    }

    /**
     * 举报show
     */
    private fun tipShow() {
        if (null == showId) {
            return
        }
        // A user who is not logged in gets no request and no message.
        if (!mApplication.hasLogin()) {
            return
        }
        SendRequest.tipShow(
            mContext!!,
            mApplication.token,
            showId!!,
            object : JsonCallback() {
                override fun onJsonSuccess(data: String) {
                    // The base callback runs first, and then the screen confirms the report and
                    // closes.
                    super.onJsonSuccess(data)
                    showToast("操作完成")
                    finish()
                }

                override fun onJsonFail(jsonBean: JSonResultBean) {
                    super.onJsonFail(jsonBean)
                    showToast(jsonBean.message)
                }
            }
        )
    }

    companion object {
        fun start(context: Context, showId: Long, title: String) {
            val intent = Intent(context, ShowActionActivity::class.java)
            // These keys must match the ones that init reads.
            intent.putExtra("showId", showId)
            intent.putExtra("title", title)
            context.startActivity(intent)
        }
    }
}
