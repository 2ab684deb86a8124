/*
 * Collects a title, circles, two flags and either pictures or a video, then publishes through one
 * of two shared post managers, chosen by isVideo. init makes this screen the listener of both
 * managers and clears the ids an earlier post left in them. Picking pictures starts their upload
 * at once, and publish refuses while the chosen manager still uploads. The managers' callbacks
 * drive the upload status text and the publish button. onDestroy detaches the listener only if it
 * is still this screen.
 */
package com.daltefen.app.neishow.activity.show

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View

import com.daltefen.app.base.constants.IntentExtra
import com.daltefen.app.base.constants.MessageEvent
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.BaseActivity
import com.daltefen.app.neishow.activity.circle.CircleSelectorActivity
import com.daltefen.app.neishow.activity.photo.PhotoComposeActivity
import com.daltefen.app.neishow.bean.UserCircle
import com.daltefen.app.neishow.view.gallery.MultiImageSelectorActivity

import kotlinx.android.synthetic.main.activity_create_show.*

import org.greenrobot.eventbus.Subscribe

/**
 * Publishes a show: pictures are uploaded as soon as they are picked and posted through
 * PhotoShowPostManager; a video made from them (event 20000 from VideoProcessActivity) is
 * posted through VideoShowPostManager instead.
 */
class CreateShowActivity : BaseActivity(), AbstractShowPostManager.PostShowListener {

    /**
     * Circles whose ids are sent, comma-joined, with the post; each selector result replaces the
     * whole list.
     */
    private val selectedCircleList = arrayListOf<UserCircle>()
    /**
     * Local paths of the last picked pictures; each gallery result replaces the list, and the
     * make-video button hands it to PhotoComposeActivity.
     */
    private var pics = arrayListOf<String>()
    /**
     * Chooses the manager for publish and for the upload status; event 20000 sets it and a new
     * picture choice clears it.
     */
    private var isVideo = false

    override fun setContentViewId(): Int {
        return R.layout.activity_create_show
    }

    override fun setUpView() {
    }

    override fun init() {
        // A missing extra, or one that is not a UserCircle, leaves the list empty, so the label
        // shows its placeholder.
        val circle = intent.getSerializableExtra("circle")
        if (circle is UserCircle) {
            selectedCircleList.add(circle)
        }
        showCircles()
        // File ids left by an earlier post must not be sent with this one.
        PhotoShowPostManager.instance.mListener = this
        PhotoShowPostManager.instance.mFiles.clear()
        val videoManager = VideoShowPostManager.getInstance()
        videoManager.mListener = this
        // Clears the video and thumbnail ids an earlier video post left in the shared manager.
        videoManager.videoId = ""
        videoManager.thumbnailId = ""
    }

    fun onClick(view: View) {
        when (view.id) {
            R.id.iv_back -> finish()
            R.id.tv_show_circle -> CircleSelectorActivity.start(this)
            R.id.tv_show_pics -> MultiImageSelectorActivity.start(this, false, 9, MultiImageSelectorActivity.MODE_MULTI)
            R.id.tv_make_video -> {
                // A video is composed from the picked pictures, so at least one must have been
                // chosen.
                if (pics.isEmpty()) {
                    showToast("请先选择图片")
                    return
                }
                PhotoComposeActivity.start(this, pics)
            }
            R.id.tv_show_publish -> publish()
        }
    }

    private fun publish() {
        val title = et_show_title.text.toString()
        // Asks the manager of the current mode, so a video post waits only on the video's uploads
        // and not on the pictures'.
        if (currentManager().checkIsUploading()) {
            showToast("文件上传中，请稍候")
            return
        }
        // For example, circles with ids 3 and 7 give "3,7"; with no circle chosen the string is
        // empty.
        val ids = selectedCircleList.joinToString(",") { it.id.toString() }
        // Both checkboxes are sent as 1 for checked and 0 for unchecked.
        val isAnonymous = if (cb_anonymous.isChecked) 1 else 0
        val isMemberOnly = if (cb_member_only.isChecked) 1 else 0
        if (isVideo) {
            VideoShowPostManager.getInstance().createVideoShow(this, mApplication.token, title, ids, isAnonymous, isMemberOnly)
        } else {
            PhotoShowPostManager.instance.createPhotoShow(this, mApplication.token, title, ids, isAnonymous, isMemberOnly)
        }
    }

    private fun currentManager(): AbstractShowPostManager =
            if (isVideo) VideoShowPostManager.getInstance() else PhotoShowPostManager.instance

    private fun showCircles() {
        tv_show_circle.text = if (selectedCircleList.isEmpty()) "选择圈子" else selectedCircleList.joinToString(",") { it.name }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled screen or an empty result changes nothing and keeps the previous choice.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return
        }
        when (requestCode) {
            IntentExtra.RequestCode.REQUEST_CODE_CIRCLE_SELECTOR -> {
                @Suppress("UNCHECKED_CAST")
                val list = data.getSerializableExtra("selectedCircleList") as? ArrayList<UserCircle>
                if (list != null) {
                    selectedCircleList.clear()
                    selectedCircleList.addAll(list)
                    showCircles()
                }
            }
            IntentExtra.RequestCode.REQUEST_CODE_GALLERY -> {
                // Without a list the method returns, so pics and the mode stay as they were.
                val list = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT_LIST) ?: return
                pics = list
                // Picking pictures returns to photo mode, even after a video has been made.
                isVideo = false
                // For example, 3 pictures put the count 3 into the label.
                tv_show_pics.text = String.format("已选择%d张图片", pics.size)
                // A new choice replaces the pictures uploaded before (uploadPics starts from no ids).
                PhotoShowPostManager.instance.uploadPics(pics, this)
            }
        }
    }

    @Subscribe
    override fun onEvent(event: MessageEvent) {
        // Only event 20000 is handled. A plain @Subscribe is delivered on the posting thread, so
        // the label is changed through runOnUiThread.
        if (event.what == 20000) {
            isVideo = true
            runOnUiThread { tv_show_pics.text = "已选择视频" }
        }
    }

    override fun onDestroy() {
        // The managers are shared singletons, and a newer CreateShowActivity may already have put
        // itself in as listener. Clearing only when the listener is still this screen keeps that
        // newer screen's callbacks.
        if (PhotoShowPostManager.instance.mListener === this) PhotoShowPostManager.instance.mListener = null
        if (VideoShowPostManager.getInstance().mListener === this) VideoShowPostManager.getInstance().mListener = null
        super.onDestroy()
    }

    override fun onPostStart() {
        // Stops a second tap from sending a duplicate post while one is pending; onPostFail
        // enables the button again.
        tv_show_publish.isEnabled = false
    }

    override fun onPostSuccess() {
        showToast("发布成功")
        finish()
    }

    override fun onPostFail() {
        tv_show_publish.isEnabled = true
        showToast("发布失败")
    }

    override fun onUploadingFiles(percent: Int) {
        // %% prints a literal percent sign, so 42 shows as "42%" after the prefix.
        tv_upload_status.text = String.format("上传中 %d%%", percent)
    }

    override fun onUploadStart() {
        runOnUiThread { tv_upload_status.text = "上传中" }
    }

    override fun onUploadSuccess() {
        // With several files uploading, one finishing is not the end, so the label says done only
        // once checkIsUploading is false.
        runOnUiThread { tv_upload_status.text = if (currentManager().checkIsUploading()) "上传中" else "上传完成" }
    }

    override fun onUploadFail() {
        runOnUiThread { tv_upload_status.text = "上传失败" }
    }

    companion object {

        /**
         * A circle given here is already selected when the screen opens.
         */
        fun start(context: Context, circle: UserCircle?) {
            val intent = Intent(context, CreateShowActivity::class.java)
            intent.putExtra("circle", circle)
            context.startActivity(intent)
        }
    }
}
