/*
 * Lets the user send a date invitation to another user and pay a chosen deposit with it. The
 * companion start puts the target user's id, avatar and name into the intent, and init reads them
 * back under the same keys. The date and time come back from picker activities through
 * onActivityResult, and the deposit index is set by onClick. All three are kept in fields that
 * createUserDate reads when it sends the request. If the server replies with error code "99", the
 * recharge screen opens, and an OK REQUEST_RECHARGE result sends the same request again.
 */
package com.daltefen.app.neishow.activity.user

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView

import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.constants.IntentExtra
import com.daltefen.app.base.constants.MessageEvent
import com.daltefen.app.base.http.callback.JsonCallback
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.Agreement2Activity
import com.daltefen.app.neishow.activity.base.BaseActivity
import com.daltefen.app.neishow.activity.common.DatePickerActivity
import com.daltefen.app.neishow.activity.common.TimePickerActivity
import com.daltefen.app.neishow.activity.common.UserRechargeActivity
import com.daltefen.app.neishow.http.HttpUrl
import com.daltefen.app.neishow.http.SendRequest
import com.daltefen.app.neishow.utils.ImageLoaderUtils
import kotlinx.android.synthetic.main.activity_user_date.*

import org.greenrobot.eventbus.EventBus

class UserDateActivity : BaseActivity() {

    private var userId: Long? = null
    private var userAvatar: String? = null
    private var userName: String? = null
    private var date: String? = null
    private var time: String? = null
    /**
     * Selected deposit option from 1 to 8, or 0 while none is chosen. It is used directly as an
     * index into moneyList, so 3 sends 30.
     */
    private var mIndex: Int = 0

    // Deposit amounts by selected option; index 0 means nothing selected
    private val moneyList = listOf(0, 20, 30, 50, 100, 200, 300, 500, 1000)

    override fun setUpView() {
    }

    override fun init() {
        if (intent != null) {
            // getLong yields a non-null Long, so once this branch runs, createUserDate's null
            // check on userId no longer stops the request.
            userId = intent.extras!!.getLong("userId")
            userAvatar = intent.extras!!.getString("userAvatar")
            userName = intent.extras!!.getString("userName")

            // The avatar and name are each applied only when present, so a missing extra leaves
            // that view as the layout defines it.
            if (userAvatar != null) {
                ImageLoaderUtils.getInstance().loadBitmap(ci_user_avatar,
                        HttpUrl.getImageUrl(userAvatar!!))
            }
            if (userName != null) {
                tv_user_name.text = userName
            }
        }
    }

    override fun setContentViewId(): Int {
        return R.layout.activity_user_date
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == IntentExtra.RequestCode.SELECT_DATE && resultCode == Activity.RESULT_OK) {
            // A result without the extra sets date back to null, which makes the save button's
            // date check fail again.
            date = data?.getStringExtra(IntentExtra.DATE_SELECTOR)
            tv_date_date.text = date
        } else if (requestCode == IntentExtra.RequestCode.SELECT_TIME && resultCode == Activity.RESULT_OK) {
            time = data?.getStringExtra(IntentExtra.TIME_SELECTOR)
            tv_date_time.text = time
        } else if (requestCode == IntentExtra.RequestCode.REQUEST_RECHARGE && resultCode == Activity.RESULT_OK) {
            // Resends the invitation with the date, time and deposit index still held in the
            // fields, so the user does not have to choose them again after recharging.
            createUserDate()
        }
    }

    /**
     * Handles every clickable view in the screen by its id. Ids that are not listed fall through
     * to the empty else branch.
     */
    fun onClick(view: View) {
        when (view.id) {
            R.id.iv_action_back -> finish()
            // Passes the current selection to the picker. The value picked is stored only by the
            // SELECT_DATE branch of onActivityResult.
            R.id.rl_action_date -> DatePickerActivity.start(this, date)
            R.id.rl_action_time -> TimePickerActivity.start(this, time)
            // The checks run in order (date, then time, then deposit), and each stops at the first
            // missing value with its own toast, so no request is sent while anything is unset.
            R.id.btn_date_save -> {
                if (date == null) {
                    showToast("请选择日期")
                    return
                }
                if (time == null) {
                    showToast("请选择时间")
                    return
                }
                if (mIndex == 0) {
                    showToast("请选择诚意金")
                    return
                }
                createUserDate()
            }
            // Each option view maps to its position in moneyList, so tv_yao_5 selects index 5,
            // which is 100.
            R.id.tv_yao_1 -> setMoneyIndex(1)
            R.id.tv_yao_2 -> setMoneyIndex(2)
            R.id.tv_yao_3 -> setMoneyIndex(3)
            R.id.tv_yao_4 -> setMoneyIndex(4)
            R.id.tv_yao_5 -> setMoneyIndex(5)
            R.id.tv_yao_6 -> setMoneyIndex(6)
            R.id.tv_yao_7 -> setMoneyIndex(7)
            R.id.tv_yao_8 -> setMoneyIndex(8)
            R.id.tv_action_agreement -> Agreement2Activity.start(getMContext()!!)
            else -> {}
        }

    }

    /**
     * Highlights exactly one of the eight option views and resets the other seven. An index
     * outside 1..8 still updates mIndex but changes no styles.
     */
    private fun setMoneyIndex(index: Int) {
        mIndex = index

        when (mIndex) {
            1 -> {
                selectedTextView(tv_yao_1)
                unSelectedTextView(tv_yao_2)
                unSelectedTextView(tv_yao_3)
                unSelectedTextView(tv_yao_4)
                unSelectedTextView(tv_yao_5)
                unSelectedTextView(tv_yao_6)
                unSelectedTextView(tv_yao_7)
                unSelectedTextView(tv_yao_8)
            }
            2 -> {
                unSelectedTextView(tv_yao_1)
                selectedTextView(tv_yao_2)
                unSelectedTextView(tv_yao_3)
                unSelectedTextView(tv_yao_4)
                unSelectedTextView(tv_yao_5)
                unSelectedTextView(tv_yao_6)
                unSelectedTextView(tv_yao_7)
                unSelectedTextView(tv_yao_8)
            }
            3 -> {
                unSelectedTextView(tv_yao_1)
                unSelectedTextView(tv_yao_2)
                selectedTextView(tv_yao_3)
                unSelectedTextView(tv_yao_4)
                unSelectedTextView(tv_yao_5)
                unSelectedTextView(tv_yao_6)
                unSelectedTextView(tv_yao_7)
                unSelectedTextView(tv_yao_8)
            }
            4 -> {
                unSelectedTextView(tv_yao_1)
                unSelectedTextView(tv_yao_2)
                unSelectedTextView(tv_yao_3)
                selectedTextView(tv_yao_4)
                unSelectedTextView(tv_yao_5)
                unSelectedTextView(tv_yao_6)
                unSelectedTextView(tv_yao_7)
                unSelectedTextView(tv_yao_8)
            }
            5 -> {
                unSelectedTextView(tv_yao_1)
                unSelectedTextView(tv_yao_2)
                unSelectedTextView(tv_yao_3)
                unSelectedTextView(tv_yao_4)
                selectedTextView(tv_yao_5)
                unSelectedTextView(tv_yao_6)
                unSelectedTextView(tv_yao_7)
                unSelectedTextView(tv_yao_8)
            }
            6 -> {
                unSelectedTextView(tv_yao_1)
                unSelectedTextView(tv_yao_2)
                unSelectedTextView(tv_yao_3)
                unSelectedTextView(tv_yao_4)
                unSelectedTextView(tv_yao_5)
                selectedTextView(tv_yao_6)
                unSelectedTextView(tv_yao_7)
                unSelectedTextView(tv_yao_8)
            }
            7 -> {
                unSelectedTextView(tv_yao_1)
                unSelectedTextView(tv_yao_2)
                unSelectedTextView(tv_yao_3)
                unSelectedTextView(tv_yao_4)
                unSelectedTextView(tv_yao_5)
                unSelectedTextView(tv_yao_6)
                selectedTextView(tv_yao_7)
                unSelectedTextView(tv_yao_8)
            }
            8 -> {
                unSelectedTextView(tv_yao_1)
                unSelectedTextView(tv_yao_2)
                unSelectedTextView(tv_yao_3)
                unSelectedTextView(tv_yao_4)
                unSelectedTextView(tv_yao_5)
                unSelectedTextView(tv_yao_6)
                unSelectedTextView(tv_yao_7)
                selectedTextView(tv_yao_8)
            }
        }

    }

    /**
     * The selected style pairs the red background with white text. unSelectedTextView undoes it
     * with the gray background and black text.
     */
    private fun selectedTextView(textView: TextView) {
        textView.setBackgroundResource(R.drawable.square_red_bg)
        textView.setTextColor(ContextCompat.getColor(this, R.color.white))
    }

    private fun unSelectedTextView(textView: TextView) {
        textView.setBackgroundResource(R.drawable.shape_gray_bg2)
        textView.setTextColor(ContextCompat.getColor(this, R.color.black))
    }

    private fun createUserDate() {
        // Without a target user id, no request is sent and the screen stays open.
        if (userId == null) return
        // The date and time strings are joined with one space into a single field. The deposit
        // sent is moneyList[mIndex], so mIndex 8 sends 1000.
        SendRequest.createUserDate(getMContext()!!, getMApplication().getToken(), userId!!,
                date + " " + time, 1, moneyList[mIndex],
                object : JsonCallback() {
                    override fun onJsonSuccess(data: String) {
                        super.onJsonSuccess(data)
                        showToast("邀约己经发出。")
                        // Notifies EventBus subscribers before the screen closes.
                        EventBus.getDefault().post(MessageEvent(70))
                        finish()
                    }

                    override fun onJsonFail(jsonBean: JSonResultBean) {
                        super.onJsonFail(jsonBean)
                        // Error code "99" opens the recharge screen instead of showing the server
                        // message. The REQUEST_RECHARGE branch of onActivityResult is the one that
                        // resubmits.
                        if (jsonBean.errorCode == "99") {
                            UserRechargeActivity.start(getMContext()!!)
                        } else {
                            showToast(jsonBean.message)
                        }
                    }
                })
    }

    companion object {

        /**
         * The extra keys must match the ones init reads. If a key is renamed here but not there,
         * init reads nothing for it.
         */
        fun start(context: Context, userId: Long, userAvatar: String, userName: String) {
            val intent = Intent(context, UserDateActivity::class.java)
            intent.putExtra("userId", userId)
            intent.putExtra("userAvatar", userAvatar)
            intent.putExtra("userName", userName)

            context.startActivity(intent)
        }
    }


}
