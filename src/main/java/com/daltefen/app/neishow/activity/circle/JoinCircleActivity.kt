/*
 * Shows a paid circle's details and joins the current user to it. init reads the circle id from
 * the launching intent and requests the circle; once the response parses, loadCircleInfo fills the
 * views. The join button sends a join request that, on success, opens the circle's page and closes
 * this screen. Error code "99" opens the recharge screen, and a REQUEST_RECHARGE result with
 * RESULT_OK sends the join request again.
 */
package com.daltefen.app.neishow.activity.circle

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import com.google.gson.reflect.TypeToken
import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.constants.IntentExtra
import com.daltefen.app.base.http.callback.JsonCallback
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.BaseActivity
import com.daltefen.app.neishow.activity.common.UserRechargeActivity
import com.daltefen.app.neishow.bean.UserCircle
import com.daltefen.app.neishow.http.HttpUrl
import com.daltefen.app.neishow.http.SendRequest
import com.daltefen.app.neishow.utils.ImageLoaderUtils
import kotlinx.android.synthetic.main.activity_join_circle.*

/**
 * 加入圈子（收费）
 */
class JoinCircleActivity : BaseActivity() {

    // Read from the "circleId" extra in init; getLong gives 0 when the extra is absent, and that
    // id is still requested.
    private var circleId: Long? = null

    // Null until the info request parses; joinCircle does nothing while it is null.
    private var circle: UserCircle? = null

    // Period labels indexed by the circle's catalog value: catalog 0 shows the first label and 3
    // the last, and any other value throws.
    private val typeList = listOf("邂逅", "半年", "一年", "永久")

    companion object {
        // Uses the same "circleId" key that init reads.
        fun start(context: Context, circleId: Long) {
            val intent = Intent(context, JoinCircleActivity::class.java)
            intent.putExtra("circleId", circleId)
            context.startActivity(intent)
        }
    }

    override fun init() {
        if (null != intent) {
            circleId = intent.extras.getLong("circleId")
            circleId?.let {
                getCircleInfo(it)
            }

        }

    }

    override fun setContentViewId(): Int {
        return R.layout.activity_join_circle
    }

    override fun setUpView() {

    }

    // Runs only after a non-null parse. The image is skipped when its name is null or empty. The
    // memo view is hidden only for an empty string; a null memo leaves it visible with no text.
    private fun loadCircleInfo() {

        if (circle?.image != null && circle?.image != "") {
            ImageLoaderUtils.getInstance().loadBitmap(iv_circle_image, HttpUrl.getImageUrl(circle?.image!!))
        }
        tv_circle_name.text = circle?.name
        tv_circle_price.text = circle?.price.toString()
        tv_circle_memo.text = circle?.memo
        if (circle?.memo == "") {
            tv_circle_memo.visibility = View.GONE
        }
        // Throws if catalog is null.
        tv_circle_period.text = typeList[circle?.catalog!!]
        tv_circle_validate.text = "圈子截止期: " + circle?.validate
        tv_circle_num.text = circle?.maxNum.toString()
    }

    // Only success is handled here, so on a failed request circle stays null and the views stay
    // unfilled.
    private fun getCircleInfo(circleId: Long) {
        SendRequest.getUserCircleInfo(mContext!!, mApplication.token, circleId, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                circle = mGson!!.fromJson(data, object : TypeToken<UserCircle>() {}.type)
                if (null != circle) {
                    loadCircleInfo()
                }
            }

        })
    }

    // Dispatches by view id; other ids are ignored.
    fun onClick(view: View) {
        when (view.id) {
            R.id.tv_join_circle -> {
                joinCircle()
            }
            R.id.btn_back -> this.finish()
        }
    }

    // A completed recharge retries the join that failed for lack of funds.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == IntentExtra.RequestCode.REQUEST_RECHARGE && resultCode == Activity.RESULT_OK) {
            joinCircle()
        }
    }

    // circle.id is forced non-null, so a circle parsed without an id throws here.
    private fun joinCircle() {
        if (null == circle) return
        SendRequest.joinUserCircle(mContext!!, mApplication.token, circle?.id!!, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                showToast("己成功加入圈子")
                if (null != circle) {
                    // circle is re-checked because it is a mutable property that could change
                    // before the callback runs.
                    CircleShowActivity.start(mContext!!, circle!!)
                }
                finish()
            }

            // The base handling runs first, then error code "99" sends the user to recharge
            // instead of showing the message.
            override fun onJsonFail(jsonBean: JSonResultBean) {
                super.onJsonFail(jsonBean)
                if (jsonBean.errorCode == "99") {
                    UserRechargeActivity.start(this@JoinCircleActivity)
                } else {
                    showToast(jsonBean.message)
                }
            }

        })
    }
}
