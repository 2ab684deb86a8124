/*
 * Lets the user choose one of six recharge tiers and a payment channel, creates a server order,
 * and pays it through Alipay before returning a result to the calling activity. init registers the
 * WeChat API and preselects tier 1 and Alipay; taps on the tier and channel views then update
 * payValue and payWay, which the recharge button reads. The Alipay order string is paid through
 * PayTask on a worker thread, and the result map comes back to the main thread through zfbHandler.
 * On success payFinish sets RESULT_OK with a payResult extra and finishes, which the caller
 * receives because start() opens this screen for a result.
 */
package com.daltefen.app.neishow.activity.common

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView

import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.constants.IntentExtra
import com.daltefen.app.base.http.callback.JsonCallback
import com.daltefen.app.base.utils.Md5Util
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.BaseActivity
import com.daltefen.app.neishow.http.SendRequest
import com.daltefen.app.neishow.utils.ImageLoaderUtils
import kotlinx.android.synthetic.main.activity_user_recharge.*

import java.util.Date

import org.json.JSONObject

class UserRechargeActivity : BaseActivity() {

    /**
     * Selected tier from 1 to 6; 0 means nothing is selected, and the recharge button refuses to
     * create an order in that state.
     */
    private var payValue = 0
    /**
     * 1 means Alipay and 2 means WeChat; setPayWay stores any value but only redraws the flags for
     * these two.
     */
    private var payWay = 0

    /**
     * Filled from the WeChat order reply; payFinish compares incoming data against it for channels
     * other than Alipay.
     */
    private var orderNo: String = ""

    private lateinit var msgApi: IWXAPI

    private val wxAppId = "error12345"
    private val wxPartnerId = "123456"

    override fun setContentViewId(): Int {
        return R.layout.activity_user_recharge
    }

    /**
     * The preselection calls leave payValue at 1 and payWay at 1, so a recharge tap right after
     * opening goes straight to an Alipay order for the first tier.
     */
    override fun init() {
        printDebugLog("begin init...")
        msgApi = WXAPIFactory.createWXAPI(this, null)
        msgApi.registerApp(wxAppId)
        setPayValue(1)
        setPayWay(1)
        printDebugLog("end init...")
    }

    override fun setUpView() {

    }

    fun onClick(v: View) {
        when (v.id) {
            R.id.btn_back -> finish()
            R.id.tv_v_1 -> {
                setPayValue(1)
            }
            R.id.tv_v_2 -> {
                setPayValue(2)
            }
            R.id.tv_v_3 -> {
                setPayValue(3)
            }
            R.id.tv_v_4 -> {
                setPayValue(4)
            }
            R.id.tv_v_5 -> {
                setPayValue(5)
            }
            R.id.tv_v_6 -> {
                setPayValue(6)
            }
            R.id.iv_wx_flag -> {
                setPayWay(2)
            }
            R.id.iv_zfb_flag -> {
                setPayWay(1)
            }
            R.id.btn_recharge -> {
                if (payValue == 0) {
                    showToast("请选择充值金额")
                    return
                }
                // Only payWay 1 reaches an order request here; payWay 2 just shows a message.
                if (payWay == 2) {
                    showToast("微信支付还在申请中")
                } else if (payWay == 1) {
                    createZfbOrder()
                }

            }
        }
    }

    override fun onDestroy() {
        printDebugLog("begin destroy...")
        // Drops any queued payment result so handleMessage cannot run against a destroyed activity
        // if the Alipay thread finishes late.
        zfbHandler.removeCallbacksAndMessages(null)
        printDebugLog("end destroy...")
        super.onDestroy()
    }

    private fun setPayValue(value: Int) {

        printDebugLog("set pay value: $value")

        payValue = value

        // Each branch highlights exactly one tier view, greys the other five and shows the
        // matching amount; a value outside 1 to 6 still updates payValue but leaves the views
        // unchanged.
        when (value) {
            1 -> {
                selectedTextView(tv_v_1)
                unSelectedTextView(tv_v_2)
                unSelectedTextView(tv_v_3)
                unSelectedTextView(tv_v_4)
                unSelectedTextView(tv_v_5)
                unSelectedTextView(tv_v_6)
                tv_money_value.text = "30元"
            }
            2 -> {
                unSelectedTextView(tv_v_1)
                selectedTextView(tv_v_2)
                unSelectedTextView(tv_v_3)
                unSelectedTextView(tv_v_4)
                unSelectedTextView(tv_v_5)
                unSelectedTextView(tv_v_6)
                tv_money_value.text = "50元"
            }
            3 -> {
                unSelectedTextView(tv_v_1)
                unSelectedTextView(tv_v_2)
                selectedTextView(tv_v_3)
                unSelectedTextView(tv_v_4)
                unSelectedTextView(tv_v_5)
                unSelectedTextView(tv_v_6)
                tv_money_value.text = "100元"
            }
            4 -> {
                unSelectedTextView(tv_v_1)
                unSelectedTextView(tv_v_2)
                unSelectedTextView(tv_v_3)
                selectedTextView(tv_v_4)
                unSelectedTextView(tv_v_5)
                unSelectedTextView(tv_v_6)
                tv_money_value.text = "200元"
            }
            5 -> {
                unSelectedTextView(tv_v_1)
                unSelectedTextView(tv_v_2)
                unSelectedTextView(tv_v_3)
                unSelectedTextView(tv_v_4)
                selectedTextView(tv_v_5)
                unSelectedTextView(tv_v_6)
                tv_money_value.text = "300元"
            }
            6 -> {
                unSelectedTextView(tv_v_1)
                unSelectedTextView(tv_v_2)
                unSelectedTextView(tv_v_3)
                unSelectedTextView(tv_v_4)
                unSelectedTextView(tv_v_5)
                selectedTextView(tv_v_6)
                tv_money_value.text = "500元"
            }
        }
    }

    /**
     * Selection is shown by swapping both the background drawable and the text colour, and
     * unSelectedTextView reverses both.
     */
    private fun selectedTextView(textView: TextView) {
        textView.setBackgroundResource(R.drawable.square_red_bg)
        textView.setTextColor(ContextCompat.getColor(this, R.color.white))
    }

    private fun unSelectedTextView(textView: TextView) {
        textView.setBackgroundResource(R.drawable.shape_gray_bg2)
        textView.setTextColor(ContextCompat.getColor(this, R.color.black))
    }

    private fun setPayWay(way: Int) {
        printDebugLog("set pay way: $way")
        payWay = way
        if (way == 2) {
            ImageLoaderUtils.getInstance().loadBitmap(iv_wx_flag, R.mipmap.checked)
            ImageLoaderUtils.getInstance().loadBitmap(iv_zfb_flag, R.mipmap.un_checked)
        } else if (way == 1) {
            ImageLoaderUtils.getInstance().loadBitmap(iv_wx_flag, R.mipmap.un_checked)
            ImageLoaderUtils.getInstance().loadBitmap(iv_zfb_flag, R.mipmap.checked)
        }
    }

    //创建微信订单
    private fun createWxOrder() {

        printDebugLog("check wx app...")

        if (!checkAppHasInstalled("com.tencent.mm")) {
            showToast("当前未安装微信，无法使用微信支付。")
            return
        }

        printDebugLog("begin create wx order...")

        // payValue - 1 turns the tier into a zero-based index, so tier 3 (100元) is sent as 2.
        SendRequest.createWxOrder(mContext!!, mApplication.token, payValue - 1, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                printDebugLog("wx order has created...")
                printDebugLog("before parse order json...")
                printDebugLog(data)
                // getString throws if prepayId, nonceStr or orderNo is missing from the reply, so
                // openWxWin is not reached in that case.
                val json = JSONObject(data)
                val prepayId = json.getString("prepayId")
                val nonceStr = json.getString("nonceStr")
                orderNo = json.getString("orderNo")
                printDebugLog("after parse order json...")
                openWxWin(prepayId, nonceStr)
            }

            override fun onJsonFail(jsonBean: JSonResultBean) {
                printDebugLog(jsonBean.message)
            }
        })
    }

    //调用微信
    private fun openWxWin(prepayId: String, nonceStr: String) {
        printDebugLog("before open wx win...")
        val req = PayReq()
        req.appId = wxAppId
        req.partnerId = wxPartnerId
        req.prepayId = prepayId
        req.packageValue = "Sign=WXPay"
        req.nonceStr = nonceStr
        // A single Date is reused so the timeStamp in the request and the one passed to getWxSign
        // are the same millisecond string.
        val date = Date()
        req.timeStamp = date.time.toString()
        req.sign = getWxSign(wxAppId, "Sign=WXPay", wxPartnerId, prepayId, nonceStr, date.time.toString())
        printDebugLog("call wx to open win...")
        msgApi.sendReq(req)
    }

    //支付宝下单
    private fun createZfbOrder() {
        printDebugLog("before create zfb order...")
        // Same zero-based tier index as the WeChat order; the success data is passed unchanged to
        // PayTask as the order string.
        SendRequest.createZfbOrder(mContext!!, mApplication.token, payValue - 1, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                printDebugLog("create zfb order success...")
                printDebugLog(data)
                openZfbWin(data)
            }

            override fun onJsonFail(jsonBean: JSonResultBean) {
                printDebugLog(jsonBean.message)
            }

        })
    }

    //调用支付宝
    private fun openZfbWin(data: String) {
        // payV2 blocks until the Alipay flow returns, so it runs on a new thread and only posts
        // the result map to zfbHandler instead of touching views.
        Thread(Runnable {
            printDebugLog("init alipay...")
            val task = PayTask(this@UserRechargeActivity)
            printDebugLog("call alipay")
            val result = task.payV2(data, true)
            println("result=$result")
            val msg = Message()
            msg.what = 10086
            msg.obj = result
            zfbHandler.sendMessage(msg)
        }).start()
    }

    // Receives the Alipay result from the payment thread (what = 10086)
    @SuppressLint("HandlerLeak")
    private val zfbHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                10086 -> {
                    // The cast relies on payV2 returning a map; success is decided only by its
                    // resultStatus entry equalling the string "9000".
                    val result = msg.obj as Map<*, *>
                    if (result["resultStatus"] == "9000") {
                        showToast("支付成功")
                        // Blocks the main thread for one second after the success toast and before
                        // payFinish closes the screen.
                        SystemClock.sleep(1000)
                        payFinish("")
                    } else {
                        showToast("支付失败")
                    }
                }
            }
        }
    }

    fun payFinish(data: String) {
        printDebugLog("receive result for pay")
        // For Alipay (payWay 1) the condition is always false, so the screen finishes whatever
        // data holds; for other channels it finishes only when data equals orderNo, e.g. payWay 2
        // with data "" and orderNo "A1" just prints.
        if ((payWay != 1) && (data != orderNo)) {
            println("data=$data")
        } else {
            printDebugLog("充值完成")
            val intent = Intent()
            intent.putExtra("payResult", true)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    private fun getWxSign(appId: String, packageValue: String, partnerId: String, prepayId: String, nonceStr: String, timeStamp: String): String {
        // Fields are joined in ascending order of their parameter names before the string is
        // handed to Md5Util.encode.
        val sign =
                "appId=" + appId +
                        "&nonceStr=" + nonceStr +
                        "&packageValue=" + packageValue +
                        "&partnerId=" + partnerId +
                        "&prepayId=" + prepayId +
                        "&timeStamp=" + timeStamp +
                        "key=YOUR_WX_API_KEY"

        return Md5Util.encode(sign)
    }

    private fun checkAppHasInstalled(appId: String): Boolean {
        // Scans the full installed package list for an exact package name match; a null mContext
        // yields a null list and the method returns false.
        val packageInfos = mContext?.packageManager?.getInstalledPackages(0)
        packageInfos?.forEach {
            if (it.packageName == appId) {
                return true
            }
        }
        return false
    }

    companion object {
        fun start(activity: Activity) {
            // The request code lets the caller's onActivityResult pick out the RESULT_OK and
            // payResult extra set in payFinish.
            activity.startActivityForResult(Intent(activity, UserRechargeActivity::class.java), IntentExtra.RequestCode.REQUEST_RECHARGE)
        }
    }
}
