/*
 * A dialog-styled action sheet for one show, opened through start with the show's id and a list
 * position that init reads back from the Intent. Delete calls deleteOwnerShow with the application
 * token. On success it shows a toast, posts MessageEvent(30, position) on the default EventBus and
 * finishes. On failure it shows the server message and stays open. The close and cancel views just
 * finish the screen.
 */
package com.daltefen.app.neishow.activity.user

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import android.widget.LinearLayout

import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.constants.MessageEvent
import com.daltefen.app.base.http.callback.JsonCallback
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.DialogStyleActivity
import com.daltefen.app.neishow.http.SendRequest

import org.greenrobot.eventbus.EventBus

class OwnerActionActivity : DialogStyleActivity() {
    var position = 0
    var showId = 0L
    override fun setContentViewId(): Int {
        return R.layout.activity_owner_action
    }

    override fun init() {
        if (intent != null) {
            // Both keep their default of 0 when the extras are absent, so a missing showId sends 0
            // to deleteOwnerShow.
            showId = intent.getLongExtra("showId", 0)
            position = intent.getIntExtra("position", 0)
        }

        findViewById<ImageView>(R.id.iv_close_btn).setOnClickListener {
            finish()
        }
        findViewById<LinearLayout>(R.id.ll_action_delete).setOnClickListener {
            SendRequest.deleteOwnerShow(
                mContext!!,
                mApplication.token,
                showId,
                object : JsonCallback() {
                    override fun onJsonSuccess(data: String) {
                        showToast("操作完成")
                        // The position is passed back unchanged and is never checked here against
                        // any list size.
                        EventBus.getDefault()
                            .post(MessageEvent(30, position))
                        finish()
                    }

                    override fun onJsonFail(jsonBean: JSonResultBean) {
                        showToast(jsonBean.message)
                    }
                })
        }
        findViewById<LinearLayout>(R.id.ll_action_cancel).setOnClickListener {
            finish()
        }
    }

    override fun setUpView() {

    }

    companion object {
        /**
         * These extra keys must match the names that init reads.
         */
        fun start(context: Context, showId:Long,position: Int) {
            val intent = Intent(context, OwnerActionActivity::class.java)
            intent.putExtra("showId",showId)
            intent.putExtra("position", position)
            context.startActivity(intent)
        }
    }
}
