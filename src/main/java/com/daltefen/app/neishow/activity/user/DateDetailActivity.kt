/*
 * Shows one date invitation, picked by an id passed in the launching intent, loads its record from
 * the server and lets the viewer act on it. init reads the id and calls loadDateInfo, which parses
 * the reply into myDate and fills the labels, the status text and either the sender or the
 * receiver panel, chosen by flag. The sender can change date, time and amount, cancel or finish;
 * the receiver can accept or reject. Each action sends one request and, on success, reloads the
 * record and posts MessageEvent(70) on EventBus. The date, time and mIndex fields are shared by
 * the pickers, loadDateInfo and updateUserDate.
 */
package com.daltefen.app.neishow.activity.user

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.constants.IntentExtra
import com.daltefen.app.base.constants.MessageEvent
import com.daltefen.app.base.http.callback.JsonCallback
import com.daltefen.app.im.extra.UserInfoExtra
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.Agreement2Activity
import com.daltefen.app.neishow.activity.base.BaseActivity
import com.daltefen.app.neishow.activity.common.DatePickerActivity
import com.daltefen.app.neishow.activity.common.TimePickerActivity
import com.daltefen.app.neishow.activity.common.UserRechargeActivity
import com.daltefen.app.neishow.bean.MyDate
import com.daltefen.app.neishow.http.HttpUrl
import com.daltefen.app.neishow.http.SendRequest
import com.daltefen.app.neishow.utils.ImageLoaderUtils
import com.daltefen.app.neishow.view.CircleImageView

import org.greenrobot.eventbus.EventBus

/**
 * Holds the loaded record and the sender's pending edits. The edits are fields rather than view
 * state so that onActivityResult, onClick and the network callbacks all read the same values.
 */
class DateDetailActivity : BaseActivity() {
    /**
     * Amounts a sender can offer, indexed by mIndex. Entry 0 stands for "nothing chosen", and
     * tv_yao_1 to tv_yao_8 map to entries 1 to 8. For example, tapping tv_yao_4 sets mIndex to 4,
     * so updateUserDate sends moneyList[4] = 100.
     */
    private val moneyList: List<Int> = listOf(0, 20, 30, 50, 100, 200, 300, 500, 1000)
    /**
     * Chosen amount slot, from 0 to 8. It stays 0 until a tv_yao_* view is tapped, and the
     * btn_date_update check refuses to send while it is 0.
     */
    private var mIndex: Int = 0
    /**
     * Server id of the invitation. 0 means no id was supplied, and init then skips loading.
     */
    var dateId: Long = 0
    /**
     * Date part of the invitation's dateTime. It is set from the date picker result or from the
     * part of the loaded dateTime before the space.
     */
    var date: String? = null
    /**
     * Time part, set from the time picker result or from the part of the loaded dateTime after the
     * space.
     */
    var time: String? = null
    /**
     * Last record parsed by loadDateInfo. It is null until the first successful load, so the flag
     * checks in onClick fail and the pickers do not open before then.
     */
    var myDate: MyDate? = null


    /**
     * Layout that supplies every view id looked up with findViewById in this class.
     */
    override fun setContentViewId(): Int {
        return R.layout.activity_date_detail
    }

    override fun setUpView() {

    }

    /**
     * getLong returns 0 when the "dateId" extra is missing, so a launch without an id leaves the
     * screen unloaded. The key must match the one written by start.
     */
    override fun init() {
        if (intent != null) {
            dateId = intent.extras.getLong("dateId")
            if (dateId != 0L) {
                loadDateInfo()
            }
        }
    }


    /**
     * Results are matched by request code and handled only when resultCode is RESULT_OK; a
     * cancelled picker leaves the date, the time and the label unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == IntentExtra.RequestCode.SELECT_DATE &&
                resultCode == RESULT_OK) {
            // The picked value replaces the field as well as the label, so the next updateUserDate
            // sends it.
            date = data?.getStringExtra(IntentExtra.DATE_SELECTOR)
            findViewById<TextView>(R.id.tv_date_date).text = date
        } else if (requestCode == IntentExtra.RequestCode.SELECT_TIME &&
                resultCode == RESULT_OK) {
            time = data?.getStringExtra(IntentExtra.TIME_SELECTOR)
            findViewById<TextView>(R.id.tv_date_time).text = time
        } else if (requestCode == IntentExtra.RequestCode.REQUEST_RECHARGE &&
                resultCode == RESULT_OK) {
            // After a successful recharge, the same amount-and-time update is sent again, using
            // the current mIndex, date and time.
            updateUserDate()
        }
    }


    /**
     * Dispatches taps by view id. The add-money and finish-date buttons only switch panels; the
     * network calls happen later on btn_date_update, btn_cancel and btn_finish.
     */
    fun onClick(view: View) {
        when (view.id) {
            R.id.btn_close -> finish()
            R.id.tv_action_agreement -> Agreement2Activity.start(mContext!!)
            R.id.btn_reject_date -> rejectDate()
            R.id.btn_accept_date -> acceptDate()
            // Shows the add-money panel and hides the cancel and finish panels, so that only one
            // of the three is open.
            R.id.btn_add_money -> {
               var  llAddMoney = findViewById(R.id.ll_add_money) as LinearLayout
                llAddMoney.visibility = View.VISIBLE
                var  llCancelDate = findViewById(R.id.ll_cancel_date) as LinearLayout
                llCancelDate.visibility = View.GONE
                var  llFinishDate = findViewById(R.id.ll_finish_date) as LinearLayout
                llFinishDate.visibility = View.GONE
            }
            // Same switch as above, with only the finish panel left visible.
            R.id.btn_finish_date -> {
                var  llAddMoney = findViewById(R.id.ll_add_money) as LinearLayout
                llAddMoney.visibility = View.GONE
                var  llCancelDate = findViewById(R.id.ll_cancel_date) as LinearLayout
                llCancelDate.visibility = View.GONE
                var  llFinishDate = findViewById(R.id.ll_finish_date) as LinearLayout
                llFinishDate.visibility = View.VISIBLE
            }
            R.id.btn_cancel -> cancelDate()
            R.id.btn_finish -> finishDate()
            // The date and time pickers open only when flag is 0, the case where loadDateInfo
            // shows the sender panel, and never while myDate is still null.
            R.id.rl_action_date -> {
                if (myDate?.flag == 0) {
                    DatePickerActivity.start(this, date)
                }
            }
            R.id.rl_action_time -> {
                if (myDate?.flag == 0) {
                    TimePickerActivity.start(this, time)
                }
            }
            // Checks run in order: date, then time, then amount. Each failure shows a toast and
            // returns before any request is sent.
            R.id.btn_date_update -> {
                if (date == null) {
                    showToast("请选择日期")
                    return
                }
                if (time == null) {
                    showToast("请选择时间")
                    return
                }
                if (mIndex == 0) {
                    showToast("请选择服务金")
                    return
                }
                updateUserDate()
            }
            R.id.tv_yao_1 -> {
                setMoneyIndex(1)
            }
            R.id.tv_yao_2 -> {
                setMoneyIndex(2)
            }
            R.id.tv_yao_3 -> {
                setMoneyIndex(3)
            }
            R.id.tv_yao_4 -> {
                setMoneyIndex(4)
            }
            R.id.tv_yao_5 -> {
                setMoneyIndex(5)
            }
            R.id.tv_yao_6 -> {
                setMoneyIndex(6)
            }
            R.id.tv_yao_7 -> {
                setMoneyIndex(7)
            }
            R.id.tv_yao_8 -> {
                setMoneyIndex(8)
            }
        }
    }

    /**
     * Stores the slot and restyles all eight amount views so that exactly the chosen one looks
     * selected. An index outside 1 to 8 still updates mIndex but changes no styling.
     */
    private fun setMoneyIndex(index: Int) {
        this.mIndex = index
        when (mIndex) {
            1 -> {
                selectedTextView(findViewById(R.id.tv_yao_1) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_2) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_3) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_4) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_5) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_6) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_7) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_8) as TextView)
            }
            2 -> {
                unSelectedTextView(findViewById(R.id.tv_yao_1) as TextView)
                selectedTextView(findViewById(R.id.tv_yao_2) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_3) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_4) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_5) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_6) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_7) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_8) as TextView)
            }
            3 -> {
                unSelectedTextView(findViewById(R.id.tv_yao_1) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_2) as TextView)
                selectedTextView(findViewById(R.id.tv_yao_3) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_4) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_5) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_6) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_7) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_8) as TextView)
            }
            4 -> {
                unSelectedTextView(findViewById(R.id.tv_yao_1) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_2) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_3) as TextView)
                selectedTextView(findViewById(R.id.tv_yao_4) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_5) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_6) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_7) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_8) as TextView)
            }
            5 -> {
                unSelectedTextView(findViewById(R.id.tv_yao_1) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_2) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_3) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_4) as TextView)
                selectedTextView(findViewById(R.id.tv_yao_5) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_6) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_7) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_8) as TextView)
            }
            6 -> {
                unSelectedTextView(findViewById(R.id.tv_yao_1) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_2) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_3) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_4) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_5) as TextView)
                selectedTextView(findViewById(R.id.tv_yao_6) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_7) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_8) as TextView)
            }
            7 -> {
                unSelectedTextView(findViewById(R.id.tv_yao_1) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_2) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_3) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_4) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_5) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_6) as TextView)
                selectedTextView(findViewById(R.id.tv_yao_7) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_8) as TextView)
            }
            8 -> {
                unSelectedTextView(findViewById(R.id.tv_yao_1) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_2) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_3) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_4) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_5) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_6) as TextView)
                unSelectedTextView(findViewById(R.id.tv_yao_7) as TextView)
                selectedTextView(findViewById(R.id.tv_yao_8) as TextView)
            }
        }
    }

    /**
     * Selected look: red background with white text.
     */
    private fun selectedTextView(textView: TextView) {
        textView.setBackgroundResource(R.drawable.square_red_bg)
        textView.setTextColor(ContextCompat.getColor(this, R.color.white))
    }

    /**
     * Unselected look: grey background with black text.
     */
    private fun unSelectedTextView(textView: TextView) {
        textView.setBackgroundResource(R.drawable.shape_gray_bg2)
        textView.setTextColor(ContextCompat.getColor(this, R.color.black))

    }


    /**
     * Sends the amount moneyList[mIndex] and a single string made of date, a space and time.
     * loadDateInfo later splits that string on its first space, so the two parts must keep this
     * format. On success it reloads the record, hides the add-money panel on the UI thread and
     * posts MessageEvent(70).
     */
    private fun updateUserDate() {
        SendRequest.addDateMoney(mContext!!, mApplication.token, dateId,
                moneyList.get(mIndex), date + " " + time, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                super.onJsonSuccess(data)
                showToast("邀约已经更新。")
                loadDateInfo()
                runOnUiThread {
                    findViewById<View>(R.id.ll_add_money).visibility = View.GONE
                }
                EventBus.getDefault().post(MessageEvent(70))
            }

            override fun onJsonFail(jsonBean: JSonResultBean) {
                super.onJsonFail(jsonBean)
                // Error code "99" opens the recharge screen instead of showing the message. A
                // successful return from recharge reaches onActivityResult under REQUEST_RECHARGE,
                // which resends this update.
                if (jsonBean.errorCode.equals("99")) {
                    UserRechargeActivity.start(mContext!!)
                } else {
                    showToast(jsonBean.message)
                }
            }
        })
    }

    /**
     * Fetches the record for dateId, parses it with Gson into myDate and binds every view on the
     * UI thread. The action methods call it after each successful change, so the status text and
     * the button states always reflect the server's reply.
     */
    fun loadDateInfo() {
        SendRequest.viewDateInfo(mContext!!, mApplication.token, dateId,
                object : JsonCallback() {
                    override fun onJsonSuccess(data: String) {
                        // A reply that Gson parses to null leaves the previous myDate and the
                        // views untouched, because of the early return below.
                        myDate = Gson().fromJson<MyDate>(data, object : TypeToken<MyDate>() {}.type)
                        if (myDate == null) {
                            return
                        }
                        runOnUiThread {
                            kotlin.run {
                                var date = myDate!!
                                // The avatar is loaded only for a non-empty path; otherwise the
                                // view keeps whatever image it already shows.
                                if (date.userAvatar != "") {
                                    ImageLoaderUtils.getInstance().loadBitmap(findViewById(R.id.ci_user_avatar) as CircleImageView,
                                            HttpUrl.getImageUrl(date.userAvatar))
                                }
                                // chat bind
                                (findViewById(R.id.ci_user_avatar) as CircleImageView).setOnClickListener {
                                    // The avatar and both chat buttons open a chat only when the
                                    // IM login flag is set; otherwise the tap does nothing. They
                                    // read myDate when tapped, so they use the record from the
                                    // latest load.
                                    if (mApplication.imHasLogin) {
                                        UserInfoExtra.getInstance().openUserChatWin(
                                                this@DateDetailActivity,
                                                myDate!!.ymCode,
                                                myDate!!.userName)
                                    }
                                }
                                (findViewById(R.id.btn_open_chat1) as Button).setOnClickListener {
                                    if (mApplication.imHasLogin) {
                                        UserInfoExtra.getInstance().openUserChatWin(
                                                this@DateDetailActivity,
                                                myDate!!.ymCode,
                                                myDate!!.userName)
                                    }
                                }
                                (findViewById(R.id.btn_open_chat2) as Button).setOnClickListener {
                                    if (mApplication.imHasLogin) {
                                        UserInfoExtra.getInstance().openUserChatWin(
                                                this@DateDetailActivity,
                                                myDate!!.ymCode,
                                                myDate!!.userName)
                                    }
                                }
                                //bind user name
                                (findViewById(R.id.tv_user_name) as TextView).text = date.userName
                                //bind date
                                this@DateDetailActivity.date = date.dateTime.split(" ")[0]
                                // dateTime must contain a space: "D T" gives date "D" and time
                                // "T", and a value with no space makes index 1 out of range.
                                this@DateDetailActivity.time = date.dateTime.split(" ")[1]
                                (findViewById(R.id.tv_date_date) as TextView).text = this@DateDetailActivity.date
                                (findViewById(R.id.tv_date_time) as TextView).text = this@DateDetailActivity.time
                                //bind amount
                                (findViewById(R.id.tv_date_money) as TextView).text =
                                        "" + date.money

                                //bind createTime
                                (findViewById(R.id.tv_create_time) as TextView).text = date.createTime
                                //bind updateTime
                                (findViewById(R.id.tv_update_time) as TextView).text = date.updateTime

                                // Maps the status code to a message. Codes 3 and 4 also show the
                                // record's reason, with a different prefix for each. Status 0
                                // re-enables the add-money and finish buttons. Any code not listed
                                // leaves the previous text in place.
                                when (date.status) {
                                    0 -> {
                                        (findViewById(R.id.tv_date_status) as TextView).text = "邀约正在进行中。"
                                        (findViewById(R.id.tv_date_reason) as TextView).text = ""
                                        (findViewById(R.id.btn_add_money) as Button).isEnabled = true
                                        (findViewById(R.id.btn_finish_date) as Button).isEnabled = true
                                    }
                                    1 -> {
                                        (findViewById(R.id.tv_date_status) as TextView).text = "邀约已接受。"
                                        (findViewById(R.id.tv_date_reason) as TextView).text = ""
                                    }
                                    2 -> {
                                        (findViewById(R.id.tv_date_status) as TextView).text = "邀约已拒绝。"
                                        (findViewById(R.id.tv_date_reason) as TextView).text = ""
                                    }
                                    3 -> {
                                        (findViewById(R.id.tv_date_status) as TextView).text = "邀约已完成。"
                                        (findViewById(R.id.tv_date_reason) as TextView).text = "评价：" + date.reason
                                    }
                                    5 -> {
                                        (findViewById(R.id.tv_date_status) as TextView).text = "邀约已超时。"
                                        (findViewById(R.id.tv_date_reason) as TextView).text = ""
                                    }
                                    4 -> {
                                        (findViewById(R.id.tv_date_status) as TextView).text = "邀约已中止。"
                                        (findViewById(R.id.tv_date_reason) as TextView).text = "理由：" + date.reason
                                    }
                                }
                                // Flag 0 shows the sender panel and any other value the receiver
                                // panel, so exactly one of the two is visible after a load.
                                when (date.flag) {
                                    0 -> {
                                        findViewById<View>(R.id.ll_action_sender).visibility = View.VISIBLE
                                        findViewById<View>(R.id.ll_action_receiver).visibility = View.GONE
                                        // For the sender, any status above 1 (rejected, completed,
                                        // aborted or timed out) disables and greys the add-money
                                        // and finish buttons.
                                        if (date.status.toInt() > 1) {
                                            findViewById<View>(R.id.btn_add_money).isEnabled = false
                                            findViewById<View>(R.id.btn_add_money).setBackgroundColor(Color.GRAY)
                                            findViewById<View>(R.id.btn_finish_date).isEnabled = false
                                            findViewById<View>(R.id.btn_finish_date).setBackgroundColor(Color.GRAY)
                                        }
                                    }
                                    else -> {
                                        findViewById<View>(R.id.ll_action_sender).visibility = View.GONE
                                        findViewById<View>(R.id.ll_action_receiver).visibility = View.VISIBLE
                                        // For the receiver, accept and reject stay usable only
                                        // while the status is 0; any later status disables and
                                        // greys both.
                                        if (date.status != 0) {
                                            findViewById<View>(R.id.btn_accept_date).isEnabled = false
                                            findViewById<View>(R.id.btn_reject_date).isEnabled = false
                                            findViewById<View>(R.id.btn_accept_date).setBackgroundColor(Color.GRAY)
                                            findViewById<View>(R.id.btn_reject_date).setBackgroundColor(Color.GRAY)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A failed load only shows a toast; myDate and the views keep their previous
                    // values.
                    override fun onJsonFail(jsonBean: JSonResultBean) {
                        showToast("加载出错，" + jsonBean.message)
                    }

                })
    }

    /**
     * Reads the reason from the cancel panel, sending it even if it is empty. On success it
     * reloads the record, closes the cancel panel and posts MessageEvent(70).
     */
    private fun cancelDate() {
        val et = findViewById(R.id.et_cancel_reason) as EditText
        var reason = et.text.toString()
        SendRequest.cancelDate(mContext!!, mApplication.token, dateId, reason, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                showToast("邀约已经中止。")
                loadDateInfo()
                runOnUiThread {
                    findViewById<View>(R.id.ll_cancel_date).visibility = View.GONE
                }
                EventBus.getDefault().post(MessageEvent(70))
            }

            // On failure the panel stays open with the typed reason, so the user can retry.
            override fun onJsonFail(jsonBean: JSonResultBean) {
                showToast("操作出错，" + jsonBean.message)
            }
        })
    }

    /**
     * Same flow as cancelDate, but reads the finish panel's text as the reason and closes the
     * finish panel on success.
     */
    private fun finishDate() {
        val et = findViewById(R.id.et_finish_reason) as EditText
        var reason = et.text.toString()
        SendRequest.finishDate(mContext!!, mApplication.token, dateId, reason, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                showToast("邀约已经完成。")
                loadDateInfo()
                runOnUiThread {
                    findViewById<View>(R.id.ll_finish_date).visibility = View.GONE
                }
                EventBus.getDefault().post(MessageEvent(70))
            }

            override fun onJsonFail(jsonBean: JSonResultBean) {
                showToast("操作出错，" + jsonBean.message)
            }
        })
    }

    /**
     * Asks for confirmation first; the accept request is sent only from the positive button.
     */
    private fun acceptDate() {
        var builder = AlertDialog.Builder(mContext!!);
        builder.setTitle("是否确定接受此邀约？")
        builder.setPositiveButton(getString(android.R.string.yes), object : DialogInterface.OnClickListener {
            override fun onClick(p0: DialogInterface?, p1: Int) {
                SendRequest.acceptUserDate(mContext!!, mApplication.token, dateId, object : JsonCallback() {
                    // On success it reloads the record, hides the receiver panel and notifies
                    // EventBus subscribers with code 70.
                    override fun onJsonSuccess(data: String) {
                        showToast("邀约已经接受。")
                        loadDateInfo()
                        runOnUiThread {
                            findViewById<View>(R.id.ll_action_receiver).visibility = View.GONE
                        }
                        EventBus.getDefault().post(MessageEvent(70))
                    }

                    override fun onJsonFail(jsonBean: JSonResultBean) {
                        showToast("操作出错，" + jsonBean.message)
                    }
                })
            }
        })
        // The negative button has no listener and only closes the dialog. Because the dialog is
        // cancelable, back or an outside tap also closes it without sending anything.
        builder.setNegativeButton(getString(android.R.string.no), null)
        builder.setCancelable(true)
        builder.create().show()
    }

    /**
     * Same confirmation flow as acceptDate, but it sends the reject request instead.
     */
    private fun rejectDate() {
        var builder = AlertDialog.Builder(mContext!!);
        builder.setTitle("是否确定拒绝此邀约？")
        builder.setPositiveButton(getString(android.R.string.yes), object : DialogInterface.OnClickListener {
            override fun onClick(p0: DialogInterface?, p1: Int) {
                SendRequest.rejectUserDate(mContext!!, mApplication.token, dateId, object : JsonCallback() {
                    // On success it reloads the record and hides the receiver panel, as acceptDate
                    // does.
                    override fun onJsonSuccess(data: String) {
                        showToast("邀约已经拒绝。")
                        loadDateInfo()
                        runOnUiThread {
                            findViewById<View>(R.id.ll_action_receiver).visibility = View.GONE
                        }
                        EventBus.getDefault().post(MessageEvent(70))
                    }

                    override fun onJsonFail(jsonBean: JSonResultBean) {
                        showToast("操作出错，" + jsonBean.message)
                    }
                })
            }
        })
        builder.setNegativeButton(getString(android.R.string.no), null)
        builder.setCancelable(true)
        builder.create().show()
    }


    companion object {
        /**
         * Launches the screen for one invitation. The extra key "dateId" must match the key that
         * init reads, or the screen opens without loading.
         */
        fun start(context: Context, dateId: Long) {
            var intent = Intent(context, DateDetailActivity::class.java)
            intent.putExtra("dateId", dateId)
            context.startActivity(intent)
        }
    }
}
