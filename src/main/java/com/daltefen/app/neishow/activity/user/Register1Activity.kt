/*
 * First registration step: the user edits nickname, memo and avatar, prefilled from the cached
 * userInfo, then submits them and moves on to Register2Activity. Picking an image shows it at once
 * and starts its upload, and the returned file id replaces mAvatar. The isUploading flag links the
 * two paths: uploadAvatar sets it, its callbacks clear it, and userRegister waits on it. So while
 * an upload is in flight, the request waits and sends the new avatar id.
 */
package com.daltefen.app.neishow.activity.user

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.ImageView

import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.constants.IntentExtra
import com.daltefen.app.base.http.callback.JsonCallback
import com.daltefen.app.base.http.callback.UploadCallback
import com.daltefen.app.base.utils.LogUtil
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.DialogStyleActivity
import com.daltefen.app.neishow.http.HttpUrl
import com.daltefen.app.neishow.http.SendRequest
import com.daltefen.app.neishow.utils.ImageLoaderUtils
import com.daltefen.app.neishow.view.gallery.MultiImageSelectorActivity

import java.io.File

class Register1Activity : DialogStyleActivity() {

    private var mNickName = ""
    private var mYmMemo = ""
    var path: String? = null
    /**
     * Holds the server file id of the avatar, not an address; HttpUrl.getImageUrl builds the
     * display URL from it. It starts empty and keeps its earlier value if an upload fails.
     */
    var mAvatar = ""
    // Cleared on the upload thread while userRegister polls it.
    @Volatile
    var isUploading = false

    override fun setContentViewId(): Int {
        return R.layout.activity_register1
    }

    override fun setUpView() {

    }

    override fun init() {
        // With no cached userInfo, the fields stay blank and mAvatar stays empty.
        val userInfo = mApplication.userInfo
        if (userInfo != null) {
            mAvatar = userInfo.avatar
            mYmMemo = userInfo.ymMemo
            mNickName = userInfo.nickName
            ImageLoaderUtils.getInstance().loadBitmap(findViewById<ImageView>(R.id.ci_register_avatar), HttpUrl.getImageUrl(mAvatar))
            findViewById<EditText>(R.id.et_register_nickName).setText(mNickName)
            findViewById<EditText>(R.id.et_register_memo).setText(mYmMemo)
        }
    }

    fun onClick(view: View) {
        when (view.id) {
            R.id.ci_register_avatar -> MultiImageSelectorActivity.start(mContext!!, true, 1, MultiImageSelectorActivity.MODE_SINGLE)
            R.id.btn_register1 -> {
                // The fields are read at click time, so whatever the user typed after init is what
                // gets sent.
                mNickName = getTextViewString(findViewById<EditText>(R.id.et_register_nickName))
                mYmMemo = getTextViewString(findViewById<EditText>(R.id.et_register_memo))
                userRegister()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful gallery result is handled. The path!! below assumes the picker put
        // EXTRA_RESULT in the intent.
        if (requestCode == IntentExtra.RequestCode.REQUEST_CODE_GALLERY && resultCode == RESULT_OK) {
            if (data == null) return
            path = data.getStringExtra(MultiImageSelectorActivity.EXTRA_RESULT)
            ImageLoaderUtils.getInstance().loadFileBitmap(findViewById<ImageView>(R.id.ci_register_avatar), path!!)
            uploadAvatar()
        }
    }

    /**
     * Polls every 500 ms on the calling thread until an upload callback clears isUploading. If an
     * upload finishes 1.2 s after the click, the loop sleeps three times before the request is
     * sent.
     */
    private fun userRegister() {
        hideKeyboard()
        while (isUploading) {
            SystemClock.sleep(500)
        }
        SendRequest.userRegister1(mContext!!, mApplication.token, mNickName, mAvatar, mYmMemo, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                // The cached profile changes only after the server accepts the update, and only if
                // userInfo exists. This step is then finished, so Back does not return to it.
                mApplication.userInfo?.nickName = mNickName
                mApplication.userInfo?.avatar = mAvatar
                mApplication.userInfo?.ymMemo = mYmMemo
                Register2Activity.start(mContext!!)
                finish()
            }

            override fun onJsonFail(jsonBean: JSonResultBean) {
                LogUtil.d("更新资料失败。" + jsonBean.message)
                showToast(jsonBean.message)
            }
        })
    }

    private fun uploadAvatar() {
        // Set before the request starts, so a submit during the upload waits for it to end.
        isUploading = true
        SendRequest.uploadPicFile(mContext!!, "avatar", File(path), object : UploadCallback() {
            override fun onJsonFailure(message: String) {
                isUploading = false
                runOnUiThread {
                    showToast("头像上传失败")
                }
            }

            override fun onJsonSuccess(fid: String) {
                // On success the new id is kept for userRegister. On failure mAvatar keeps its
                // earlier value, and registration sends that value instead.
                mAvatar = fid
                path = ""
                isUploading = false
            }
        })
    }

    companion object {

        fun start(context: Context) {
            val intent = Intent(context, Register1Activity::class.java)
            context.startActivity(intent)
        }
    }
}
