/*
 * Shows and edits the logged-in user's profile: avatar, nickname, memo, sex and an age bracket.
 * init copies the stored userInfo into the fields and views, and taps on the sex and age options
 * go through setSex and setAgeId, which store the choice and restyle the options. A picked gallery
 * image is previewed in onActivityResult and uploaded at once, with isUploading set until the
 * upload callback stores the returned id in mAvatar. Tapping save copies the text fields and runs
 * updateUserInfo. Its background task waits for any upload, sends the profile request and the
 * age/sex request, and waits for both answers; the screen closes only if both succeed.
 */
package com.daltefen.app.neishow.activity.user

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.constants.IntentExtra
import com.daltefen.app.base.http.callback.OkCallback
import com.daltefen.app.base.http.callback.UploadCallback
import com.daltefen.app.base.http.parser.OkStringParser
import com.daltefen.app.base.utils.AsyncTaskUtil
import com.daltefen.app.base.utils.LogUtil
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.BaseActivity
import com.daltefen.app.neishow.http.HttpUrl
import com.daltefen.app.neishow.http.SendRequest
import com.daltefen.app.neishow.utils.ImageLoaderUtils
import com.daltefen.app.neishow.view.CircleImageView
import com.daltefen.app.neishow.view.gallery.MultiImageSelectorActivity
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

class MyInformationActivity : BaseActivity() {
    // Cleared on the upload thread while the save task's thread polls it.
    @Volatile
    var isUploading = false
    /**
     * Age bracket index 0 to 4, matching the tv_70, tv_80, tv_90, tv_95 and tv_00 options in
     * onClick; it is sent as-is to userRegister2.
     */
    var mAgeId = 0
    /**
     * Local file of the picked image. It is set from the gallery result and emptied after a
     * successful upload. uploadAvatar builds a File from it, so it must be set first.
     */
    var path: String? = null
    /**
     * mNickName and mYmMemo are refreshed from their EditTexts only when save is tapped. Typing
     * alone does not change them.
     */
    var mNickName = ""
    var mYmMemo = ""
    /**
     * Avatar id sent to the server: the stored userInfo.avatar or the fid from a finished upload.
     * It stays empty when the user has no avatar and no upload has succeeded.
     */
    var mAvatar = ""
    /**
     * 1 means male and 0 female, as set by onClick. setSex treats any value other than 1 as female
     * when styling.
     */
    var mSex = 1
    private val mInterest = ""

    override fun setUpView() {}

    /**
     * Fields and views are filled only when logged in with non-null userInfo. Otherwise the fields
     * keep their defaults (sex 1, age 0) and no option is highlighted until the user taps one.
     */
    override fun init() {
        if (mApplication.hasLogin()) {
            val userInfo = mApplication.userInfo
            if (userInfo != null) {
                // An empty avatar string means no image. The view is not loaded and mAvatar stays
                // empty.
                if (userInfo.avatar != "") {
                    ImageLoaderUtils.instance.loadBitmap(findViewById<CircleImageView>(R.id.ci_user_avatar)!!, HttpUrl.getImageUrl(userInfo.avatar))
                    mAvatar = userInfo.avatar
                }

                mNickName = userInfo.nickName
                findViewById<EditText>(R.id.et_user_nickName).setText(mNickName)
                mYmMemo = userInfo.ymMemo
                findViewById<EditText>(R.id.et_user_memo).setText(mYmMemo)
                mSex = userInfo.sex
                // Goes through the setters rather than assigning directly, so the stored value and
                // the highlighted option cannot disagree.
                setSex(mSex)
                mAgeId = userInfo.ageId
                setAgeId(mAgeId)
            }
        }
    }

    /**
     * Dispatches on the tapped view's id. Sex and age taps only change local state; nothing
     * reaches the server until save.
     */
    fun onClick(view: View) {
        when (view.id) {
            // Single-image pick. The result is handled in onActivityResult only when it carries
            // REQUEST_CODE_GALLERY.
            R.id.iv_gallery -> MultiImageSelectorActivity.start(mContext!!, true, 1, MultiImageSelectorActivity.MODE_SINGLE)
            R.id.tv_male -> setSex(1)
            R.id.tv_female -> setSex(0)
            R.id.tv_70 -> setAgeId(0)
            R.id.tv_80 -> setAgeId(1)
            R.id.tv_90 -> setAgeId(2)
            R.id.tv_95 -> setAgeId(3)
            R.id.tv_00 -> setAgeId(4)
            R.id.iv_back -> finish()
            R.id.tv_menu_save -> {
                // Text is read here rather than on every edit, so whatever the fields hold at the
                // moment of save is what gets sent.
                mNickName = findViewById<EditText>(R.id.et_user_nickName).text
                        .toString()
                mYmMemo = findViewById<EditText>(R.id.et_user_memo).text.toString()
                updateUserInfo()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Other request codes, cancelled picks and a null intent are ignored, leaving the avatar
        // preview and mAvatar unchanged.
        if (requestCode == IntentExtra.RequestCode.REQUEST_CODE_GALLERY) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    return
                }
                path = data.getStringExtra(MultiImageSelectorActivity.EXTRA_RESULT)
                ImageLoaderUtils.instance.loadFileBitmap(findViewById<CircleImageView>(R.id.ci_user_avatar)!!, path!!)
                // The preview is shown first. The upload starts at once so it is likely done by
                // save time; a save tapped earlier waits for it.
                uploadAvatar()
            }
        }
    }

    private fun uploadAvatar() {
        // The flag is set before the request goes out, so a save tapped right after the pick still
        // waits for this upload.
        isUploading = true
        println("开始上传头像")
        SendRequest.uploadPicFile(mContext!!, "avatar", File(path), object : UploadCallback() {
            override fun onJsonFailure(message: String) {
                println(message)
                // Cleared on failure as well as success, so the wait loop in updateUserInfo always
                // ends. mAvatar keeps its previous id, so a later save sends the old avatar.
                isUploading = false
                // Posted to the UI thread because this callback runs on the upload thread.
                runOnUiThread { showToast("头像上传失败") }
                println("上传头像失败")
            }

            override fun onJsonSuccess(fid: String) {
                // This id replaces the old one and is what userRegister1 sends on the next save.
                mAvatar = fid
                path = ""
                isUploading = false
                println("上传头像成功")
            }
        })
    }

    private fun updateUserInfo() {
        hideKeyboard()

        // Both start true, and the failure and rejection branches set them false. For example, if
        // the profile request succeeds but age/sex is rejected, profileSaved stays true while
        // ageSexSaved becomes false, so the completion block does not finish the activity.
        var profileSaved = true
        var ageSexSaved = true
        AsyncTaskUtil.startTask({
            // 头像上传在另一个线程中，等待上传结束
            while (isUploading) {
                // Polls every 500 ms with no timeout. Sending only after this loop ends makes sure
                // mAvatar already holds a new upload's id.
                SystemClock.sleep(500)
            }

            // Each flag is cleared in every callback branch (success, rejected by the server, or
            // failed), so the wait loop below ends once both requests have answered. They are
            // cleared on the main thread while this task's thread polls them.
            val isSavingProfile = AtomicBoolean(true)
            val isSavingAgeSex = AtomicBoolean(true)

            SendRequest.userRegister1(mContext!!, mApplication.token, mNickName, mAvatar,
                    mYmMemo, object : OkCallback<String>(OkStringParser()) {
                override fun onSuccess(code: Int, response: String) {
                    LogUtil.d("$TAG: $response")
                    val bean = mGson!!.fromJson(response, JSonResultBean::class.java)
                    if (bean.isSuccess) {
                        // The in-memory userInfo is changed only after the server reports success,
                        // so a rejected save leaves the stored profile as it was.
                        mApplication.userInfo?.nickName = mNickName
                        mApplication.userInfo?.avatar = mAvatar
                        mApplication.userInfo?.ymMemo = mYmMemo
                        profileSaved = true
                        // Each branch writes its result flag before clearing the saving flag. When
                        // the wait loop sees both cleared, the results are already set.
                        isSavingProfile.set(false)
                    } else {
                        LogUtil.d("更新资料失败。" + bean.message)
                        showToast(bean.message)
                        profileSaved = false
                        isSavingProfile.set(false)
                    }
                }

                override fun onFailure(e: Throwable) {
                    LogUtil.e("$TAG: " + e.message)
                    showToast("更新失败，请稍候再试。")
                    profileSaved = false
                    isSavingProfile.set(false)
                }
            })

            // Sent without waiting for the first request, so both are in flight together and the
            // order of their answers does not matter.
            SendRequest.userRegister2(mContext!!, mApplication.token, mAgeId,
                    mSex, object : OkCallback<String>(OkStringParser()) {
                override fun onSuccess(code: Int, response: String) {
                    LogUtil.d("$TAG: $response")
                    val bean = mGson!!.fromJson(response, JSonResultBean::class.java)
                    if (bean.isSuccess) {
                        mApplication.userInfo?.ageId = mAgeId
                        mApplication.userInfo?.sex = mSex
                        ageSexSaved = true
                        isSavingAgeSex.set(false)
                    } else {
                        LogUtil.d("更新失败：" + bean.message)
                        showToast(bean.message)
                        ageSexSaved = false
                        isSavingAgeSex.set(false)
                    }
                }

                override fun onFailure(e: Throwable) {
                    LogUtil.e("$TAG: " + e.message)
                    showToast("更新失败，请稍候再试。")
                    ageSexSaved = false
                    isSavingAgeSex.set(false)
                }
            })

            // 等待接口请求结束
            while (isSavingProfile.get() || isSavingAgeSex.get()) {
                // Ends once both callbacks have cleared their flags. A callback that never fires
                // keeps this task waiting, since there is no timeout.
                SystemClock.sleep(500)
            }

        }, {
            // If either request failed, the screen stays open with the error toast already shown
            // by that callback, so the user can tap save again.
            if (profileSaved && ageSexSaved) {
                showToast("保存完成。")
                finish()
            }
        })
    }

    /**
     * Stores the value, then shows the chosen option in black and the other in grey. Only the
     * tv_user_male and tv_user_female labels are restyled.
     */
    private fun setSex(sex: Int) {
        mSex = sex
        if (mSex == 1) {
            findViewById<TextView>(R.id.tv_user_male).setTextColor(Color.BLACK)
            findViewById<TextView>(R.id.tv_user_female)
                    .setTextColor(Color.parseColor("#9B9B9B"))
        } else {
            findViewById<TextView>(R.id.tv_user_female).setTextColor(Color.BLACK)
            findViewById<TextView>(R.id.tv_user_male)
                    .setTextColor(Color.parseColor("#9B9B9B"))
        }
    }

    /**
     * Stores the id, then gives the chosen option black text and checked_shape, and the other four
     * grey text and unchecked_shape. An id outside 0 to 4 is stored and sent but changes no
     * styling.
     */
    private fun setAgeId(id: Int) {
        mAgeId = id
        when (mAgeId) {
            0 -> {
                findViewById<TextView>(R.id.tv_70).setTextColor(Color.BLACK)
                findViewById<TextView>(R.id.tv_80)
                        .setTextColor(Color.parseColor("#9B9B9B"))
                findViewById<TextView>(R.id.tv_90)
                        .setTextColor(Color.parseColor("#9B9B9B"))
                findViewById<TextView>(R.id.tv_95)
                        .setTextColor(Color.parseColor("#9B9B9B"))
                findViewById<TextView>(R.id.tv_00)
                        .setTextColor(Color.parseColor("#9B9B9B"))
                findViewById<TextView>(R.id.tv_70).setBackgroundResource(R.drawable.checked_shape)
                findViewById<TextView>(R.id.tv_80).setBackgroundResource(R.drawable.unchecked_shape)
                findViewById<TextView>(R.id.tv_90).setBackgroundResource(R.drawable.unchecked_shape)
                findViewById<TextView>(R.id.tv_95).setBackgroundResource(R.drawable.unchecked_shape)
                findViewById<TextView>(R.id.tv_00).setBackgroundResource(R.drawable.unchecked_shape)
            }
            1 -> {
                findViewById<TextView>(R.id.tv_70)
                        .setTextColor(Color.parseColor("#9B9B9B"))
                findViewById<TextView>(R.id.tv_80).setTextColor(Color.BLACK)
                findViewById<TextView>(R.id.tv_90)
                        .setTextColor(Color.parseColor("#9B9B9B"))
                findViewById<TextView>(R.id.tv_95)
                        .setTextColor(Color.parseColor("#9B9B9B"))
                findViewById<TextView>(R.id.tv_00)
                        .setTextColor(Color.parseColor("#9B9B9B"))
                findViewById<TextView>(R.id.tv_70).setBackgroundResource(R.drawable.unchecked_shape)
                findViewById<TextView>(R.id.tv_80).setBackgroundResource(R.drawable.checked_shape)
                findViewById<TextView>(R.id.tv_90).setBackgroundResource(R.drawable.unchecked_shape)
                findViewById<TextView>(R.id.tv_95).setBackgroundResource(R.drawable.unchecked_shape)
                findViewById<TextView>(R.id.tv_00).setBackgroundResource(R.drawable.unchecked_shape)
            }
            2 -> {
                findViewById<TextView>(R.id.tv_70)
                        .setTextColor(Color.parseColor("#9B9B9B"))
                findViewById<TextView>(R.id.tv_80)
                        .setTextColor(Color.parseColor("#9B9B9B"))
                findViewById<TextView>(R.id.tv_90).setTextColor(Color.BLACK)
                findViewById<TextView>(R.id.tv_95)
                        .setTextColor(Color.parseColor("#9B9B9B"))
                findViewById<TextView>(R.id.tv_00)
                        .setTextColor(Color.parseColor("#9B9B9B"))
                findViewById<TextView>(R.id.tv_70).setBackgroundResource(R.drawable.unchecked_shape)
                findViewById<TextView>(R.id.tv_80).setBackgroundResource(R.drawable.unchecked_shape)
                findViewById<TextView>(R.id.tv_90).setBackgroundResource(R.drawable.checked_shape)
                findViewById<TextView>(R.id.tv_00).setBackgroundResource(R.drawable.unchecked_shape)
                findViewById<TextView>(R.id.tv_95).setBackgroundResource(R.drawable.unchecked_shape)
            }
            3 -> {
                findViewById<TextView>(R.id.tv_70)
                        .setTextColor(Color.parseColor("#9B9B9B"))
                findViewById<TextView>(R.id.tv_80)
                        .setTextColor(Color.parseColor("#9B9B9B"))
                findViewById<TextView>(R.id.tv_90)
                        .setTextColor(Color.parseColor("#9B9B9B"))
                findViewById<TextView>(R.id.tv_95).setTextColor(Color.BLACK)
                findViewById<TextView>(R.id.tv_00)
                        .setTextColor(Color.parseColor("#9B9B9B"))
                findViewById<TextView>(R.id.tv_70).setBackgroundResource(R.drawable.unchecked_shape)
                findViewById<TextView>(R.id.tv_80).setBackgroundResource(R.drawable.unchecked_shape)
                findViewById<TextView>(R.id.tv_90).setBackgroundResource(R.drawable.unchecked_shape)
                findViewById<TextView>(R.id.tv_95)
                        .setBackgroundResource(R.drawable.checked_shape)
                findViewById<TextView>(R.id.tv_00).setBackgroundResource(R.drawable.unchecked_shape)
            }
            4 -> {
                findViewById<TextView>(R.id.tv_70)
                        .setTextColor(Color.parseColor("#9B9B9B"))
                findViewById<TextView>(R.id.tv_80)
                        .setTextColor(Color.parseColor("#9B9B9B"))
                findViewById<TextView>(R.id.tv_90)
                        .setTextColor(Color.parseColor("#9B9B9B"))
                findViewById<TextView>(R.id.tv_95)
                        .setTextColor(Color.parseColor("#9B9B9B"))
                findViewById<TextView>(R.id.tv_00).setTextColor(Color.BLACK)
                findViewById<TextView>(R.id.tv_70).setBackgroundResource(R.drawable.unchecked_shape)
                findViewById<TextView>(R.id.tv_80).setBackgroundResource(R.drawable.unchecked_shape)
                findViewById<TextView>(R.id.tv_90).setBackgroundResource(R.drawable.unchecked_shape)
                findViewById<TextView>(R.id.tv_95).setBackgroundResource(R.drawable.unchecked_shape)
                findViewById<TextView>(R.id.tv_00)
                        .setBackgroundResource(R.drawable.checked_shape)
            }
        }
    }

    override fun setContentViewId(): Int {
        return R.layout.activity_my_information
    }

    companion object {

        /**
         * Starts the screen with no extras, since init reads everything it shows from
         * mApplication.userInfo.
         */
        fun start(context: Context) {
            val intent = Intent(context, MyInformationActivity::class.java)
            context.startActivity(intent)
        }
    }
}
