/*
 * Runs the screen for creating a circle. It collects a name, member count, price, memo, one of
 * four periods and an optional image, then sends them to the server. Picking an image starts an
 * upload at once. The returned file id is stored in mImage, and isUploading blocks submission
 * while the upload runs. On success the screen switches the main page, posts an event and closes
 * itself.
 */
package com.daltefen.app.neishow.activity.circle

import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.view.View

import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.constants.IntentExtra
import com.daltefen.app.base.constants.MessageEvent
import com.daltefen.app.base.http.callback.JsonCallback
import com.daltefen.app.base.http.callback.UploadCallback
import com.daltefen.app.base.utils.NumberUtil
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.MainActivity
import com.daltefen.app.neishow.activity.base.BaseActivity
import com.daltefen.app.neishow.http.SendRequest
import com.daltefen.app.neishow.utils.ImageLoaderUtils
import com.daltefen.app.neishow.view.gallery.MultiImageSelectorActivity

import kotlinx.android.synthetic.main.activity_create_circle.*

import java.io.File
import java.util.Calendar
import java.util.Locale

class CreateCircleActivity : BaseActivity() {

    /**
     * Set to true before each upload starts and cleared in both upload callbacks, so it is false
     * again whether the upload succeeded or failed.
     */
    var isUploading = false
    /**
     * Index 0 to 3 of the selected tv_period_* view, sent to the server as catalog. It starts at 0
     * unless setUpView moves it to 1.
     */
    private var period: Int = 0
    /**
     * Stays empty if no image upload ever succeeds, and the empty value is then sent as the image.
     * After a failed upload it keeps whatever id it held before.
     */
    var mImage = ""
    /**
     * Local file chosen in the gallery. It is set to an empty string once its upload succeeds.
     */
    var path: String? = null

    override fun setContentViewId(): Int {
        return R.layout.activity_create_circle
    }

    override fun init() {

    }

    override fun setUpView() {
        // The locale does not change the time zone: the hour comes from the device's default zone.
        // For example, 20:59 gives h = 20, which still disables period 1, while 21:00 gives 21 and
        // leaves period 0 selected.
        val calendar = Calendar.getInstance(Locale.CHINA)
        val h = calendar.get(Calendar.HOUR_OF_DAY)
        // Between 2 and 20 o'clock the first period can no longer be chosen
        if (2 <= h && 20 >= h) {
            // Making the view non-clickable stops onClick from ever calling setCirclePeriod(0) for
            // it.
            tv_period_1.isClickable = false
            tv_period_1.setBackgroundResource(R.drawable.unchecked_shape)
            tv_period_1.setTextColor(ContextCompat.getColor(mContext!!, R.color.grayBG))
            period = 1
            tv_period_2.setBackgroundResource(R.drawable.checked_shape)
            tv_period_2.setTextColor(ContextCompat.getColor(mContext!!, R.color.black))
        }
    }

    fun onClick(view: View) {
        when (view.id) {
            R.id.iv_back -> finish()
            R.id.ll_circle_image -> MultiImageSelectorActivity.start(
                    mContext!!, false, 1, MultiImageSelectorActivity.MODE_SINGLE)
            R.id.tv_period_1 -> setCirclePeriod(0)
            R.id.tv_period_2 -> setCirclePeriod(1)
            R.id.tv_period_3 -> setCirclePeriod(2)
            R.id.tv_period_4 -> setCirclePeriod(3)
            R.id.tv_create_circle -> {
                // Only an exactly empty name is rejected; a name of only spaces passes.
                if (et_circle_name.text.toString() == "") {
                    showToast("圈子名称不能为空")
                    return
                }
                // A null result means the count could not be read, and it stops submission. A
                // count of 1 passes this check but is rejected just below.
                val number = NumberUtil.getNumber(et_circle_num.text.toString())
                if (number == null) {
                    showToast("圈子人数不能为空")
                    return
                }
                if (number < 2) {
                    showToast("圈子人数不能小于2")
                    return
                }
                // The price has no null or range check here, unlike the member count.
                val price = NumberUtil.getNumber(et_circle_price.text.toString(), 0)
                // The chosen image's file id is in mImage only once its upload has finished.
                if (isUploading) {
                    showToast("图片上传中，请稍候")
                    return
                }
                createCircle(et_circle_name.text.toString(), mImage, period, number, et_circle_memo.text.toString(), price)
            }
        }
    }

    /**
     * Stores the index and restyles all four views so that exactly one looks checked. A value
     * outside 0 to 3 is stored but changes no styling.
     */
    private fun setCirclePeriod(period: Int) {
        this.period = period
        when (period) {
            0 -> {
                tv_period_1.setBackgroundResource(R.drawable.checked_shape)
                tv_period_1.setTextColor(ContextCompat.getColor(mContext!!, R.color.black))
                tv_period_2.setBackgroundResource(R.drawable.unchecked_shape)
                tv_period_2.setTextColor(ContextCompat.getColor(mContext!!, R.color.grayBG))
                tv_period_3.setBackgroundResource(R.drawable.unchecked_shape)
                tv_period_3.setTextColor(ContextCompat.getColor(mContext!!, R.color.grayBG))
                tv_period_4.setBackgroundResource(R.drawable.unchecked_shape)
                tv_period_4.setTextColor(ContextCompat.getColor(mContext!!, R.color.grayBG))
            }
            1 -> {
                tv_period_1.setBackgroundResource(R.drawable.unchecked_shape)
                tv_period_1.setTextColor(ContextCompat.getColor(mContext!!, R.color.grayBG))
                tv_period_2.setBackgroundResource(R.drawable.checked_shape)
                tv_period_2.setTextColor(ContextCompat.getColor(mContext!!, R.color.black))
                tv_period_3.setBackgroundResource(R.drawable.unchecked_shape)
                tv_period_3.setTextColor(ContextCompat.getColor(mContext!!, R.color.grayBG))
                tv_period_4.setBackgroundResource(R.drawable.unchecked_shape)
                tv_period_4.setTextColor(ContextCompat.getColor(mContext!!, R.color.grayBG))
            }
            2 -> {
                tv_period_1.setBackgroundResource(R.drawable.unchecked_shape)
                tv_period_1.setTextColor(ContextCompat.getColor(mContext!!, R.color.grayBG))
                tv_period_2.setBackgroundResource(R.drawable.unchecked_shape)
                tv_period_2.setTextColor(ContextCompat.getColor(mContext!!, R.color.grayBG))
                tv_period_3.setBackgroundResource(R.drawable.checked_shape)
                tv_period_3.setTextColor(ContextCompat.getColor(mContext!!, R.color.black))
                tv_period_4.setBackgroundResource(R.drawable.unchecked_shape)
                tv_period_4.setTextColor(ContextCompat.getColor(mContext!!, R.color.grayBG))
            }
            3 -> {
                tv_period_1.setBackgroundResource(R.drawable.unchecked_shape)
                tv_period_1.setTextColor(ContextCompat.getColor(mContext!!, R.color.grayBG))
                tv_period_2.setBackgroundResource(R.drawable.unchecked_shape)
                tv_period_2.setTextColor(ContextCompat.getColor(mContext!!, R.color.grayBG))
                tv_period_3.setBackgroundResource(R.drawable.unchecked_shape)
                tv_period_3.setTextColor(ContextCompat.getColor(mContext!!, R.color.grayBG))
                tv_period_4.setBackgroundResource(R.drawable.checked_shape)
                tv_period_4.setTextColor(ContextCompat.getColor(mContext!!, R.color.black))
            }
        }
    }

    private fun createCircle(circleName: String, image: String, catalog: Int, maxNum: Int,
                             memo: String, price: Int) {
        SendRequest.createUserCircle(mContext!!, mApplication.token, circleName, image, catalog, maxNum, memo, price,
                object : JsonCallback() {
                    // The order is toast, switch MainActivity to page 1 if an instance exists,
                    // post event 100 to listeners, and then close this screen.
                    override fun onJsonSuccess(data: String) {
                        super.onJsonSuccess(data)
                        showToast("圈子创建成功")
                        MainActivity.instance?.changeCurrentPage(1)
                        mEventBus?.post(MessageEvent(100))
                        finish()
                    }

                    // On failure the screen stays open with its inputs, so the user can correct
                    // them and submit again.
                    override fun onJsonFail(jsonBean: JSonResultBean) {
                        super.onJsonFail(jsonBean)
                        showToast(jsonBean.message)
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result from the gallery request is handled. A null Intent is ignored
        // and leaves the previous path and image untouched.
        if (requestCode == IntentExtra.RequestCode.REQUEST_CODE_GALLERY && resultCode == RESULT_OK) {
            if (data == null)
                return
            path = data.getStringExtra(MultiImageSelectorActivity.EXTRA_RESULT)
            // The preview is shown from the local file before the upload, so the user sees the
            // image even if the upload later fails.
            ImageLoaderUtils.instance.loadFileBitmap(iv_circle_image!!, path!!)
            uploadCircleImage()
        }
    }

    private fun uploadCircleImage() {
        isUploading = true
        // The file is uploaded under the "circle" category. isUploading is already true before the
        // request is issued.
        SendRequest.uploadPicFile(mContext!!, "circle", File(path!!), object : UploadCallback() {
            // This success path touches no views, so it does not switch to the UI thread, unlike
            // the failure path.
            override fun onJsonSuccess(fid: String) {
                mImage = fid
                path = ""
                isUploading = false
            }

            override fun onJsonFailure(message: String) {
                println(message)
                isUploading = false
                // The toast is posted to the UI thread because this callback is not assumed to run
                // on it.
                runOnUiThread {
                    showToast("图片上传失败")
                }
            }

        })
    }

    companion object {

        /**
         * Starts the screen with a plain Intent that carries no extras, since the screen reads
         * nothing from its Intent.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, CreateCircleActivity::class.java))
        }
    }
}
