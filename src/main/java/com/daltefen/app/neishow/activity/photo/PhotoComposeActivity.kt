package com.daltefen.app.neishow.activity.photo

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PagerSnapHelper
import android.view.View

import com.qiniu.pili.droid.shortvideo.PLComposeItem
import com.qiniu.pili.droid.shortvideo.PLDisplayMode
import com.qiniu.pili.droid.shortvideo.PLShortVideoComposer
import com.qiniu.pili.droid.shortvideo.PLVideoEncodeSetting
import com.qiniu.pili.droid.shortvideo.PLVideoSaveListener
import com.daltefen.app.base.constants.AppConstant
import com.daltefen.app.base.constants.IntentExtra
import com.daltefen.app.base.utils.FileUtils
import com.daltefen.app.mediapicker.PickerAudioActivity
import com.daltefen.app.mediapicker.entity.Media
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.BaseActivity
import com.daltefen.app.neishow.activity.video.VideoEditActivity
import com.daltefen.app.neishow.adapter.SelectedImageAdapter
import com.daltefen.app.neishow.adapter.SwipeImageAdapter
import com.daltefen.app.neishow.view.swipemenu.ItemView
import com.daltefen.app.neishow.view.swipemenu.touch.OnItemMoveListener
import kotlinx.android.synthetic.main.activity_photo_compose.*

import java.util.Collections

/**
 *
 * 图片合成视频类
 */
class PhotoComposeActivity : BaseActivity() {

    private var mPics: MutableList<String> = ArrayList()

    private var mShortVideoComposer: PLShortVideoComposer? = null
    /**
     * Stays null until an audio file is picked, and is passed to composeImages as it is.
     */
    private var mAudioFilePath: String? = null
    // 处理动画
    internal var mProcessingDialog: ProgressDialog? = null
    private var mImageAdapter: SelectedImageAdapter? = null

    override fun setContentViewId(): Int {
        return R.layout.activity_photo_compose
    }

    override fun setUpView() {}

    override fun init() {
        // Runs before mPics is filled, so the bar adapter binds the empty list and is notified
        // only after filling.
        initSelectedImageBar()
        if (intent != null) {
            val pics = intent.getStringArrayListExtra(IntentExtra.PICTURE_LIST)
            if (pics.count() > 0) {
                mPics.clear()
                pics.forEach {
                    if (it.startsWith("file://", true)) {
                        mPics.add(it)
                    } else {
                        val filePath = String.format("file://%s", it)
                        mPics.add(filePath)
                    }
                }
                mImageAdapter?.notifyDataSetChanged()
            }

            swipe_photo_view.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            val swipeAdapter = SwipeImageAdapter(this, mPics)
            swipeAdapter.setOnItemDeleteListener (object :ItemView.OnDeleteListener{
                override fun onDelete(position: Int) {
                    // Refuses to delete the last image, so composing always has at least one
                    // image.
                    if (mPics.size == 1) {
                        showToast("这是最后一个图片了")
                        return
                    }
                    // The item is removed from the shared list before notifying, so both adapters
                    // see the new size.
                    mPics.removeAt(position)
                    swipeAdapter.notifyItemRemoved(position)
                    mImageAdapter?.notifyItemRemoved(position)
                }
            })

            swipe_photo_view.adapter = swipeAdapter
            // 移动必须打开
            swipe_photo_view.setLongPressDragEnabled(true)
            swipe_photo_view.setOnItemMoveListener( object : OnItemMoveListener {
                override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
                    // Swaps neighbours in the shared list; repeated calls during one drag walk the
                    // item step by step to its new place.
                    Collections.swap(mPics, fromPosition, toPosition)
                    swipeAdapter.notifyItemMoved(fromPosition, toPosition)
                    mImageAdapter?.notifyItemMoved(fromPosition, toPosition)
                    return true
                }

                override fun onItemDismiss(position: Int) {

                }
            })

            mProcessingDialog = ProgressDialog(this)

            mProcessingDialog?.max = 100
            mProcessingDialog?.setMessage("正在合成...")
            mProcessingDialog?.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            mProcessingDialog?.setCanceledOnTouchOutside(false)
            // Back-key cancel fires the cancel listener, which stops the composer; touches outside
            // the dialog are ignored.
            mProcessingDialog?.setCancelable(true)

            mShortVideoComposer = PLShortVideoComposer(this)
            mProcessingDialog?.setOnCancelListener { dialogInterface ->
                mShortVideoComposer?.cancelComposeImages()
            }

        }

    }

    private fun initSelectedImageBar() {

        rv_selected_image.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
        mImageAdapter = SelectedImageAdapter(mContext!!)
        mImageAdapter?.setDataList(mPics)
        rv_selected_image.adapter = mImageAdapter
        val snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(rv_selected_image)
    }

    fun onClick(view: View) {
        when (view.id) {
            R.id.iv_back -> {
                finish()
            }
            R.id.tv_video_create -> {
                videoCompose()
            }
            R.id.btn_music_select -> {
                val intent = Intent(this, PickerAudioActivity::class.java)
                // Picker options are passed by key: at most 18 * 1024 * 1024 = 18,874,368 bytes
                // and one file.
                intent.putExtra("select_mode", 103)
                intent.putExtra("max_select_size", 18 * 1024 * 1024L)
                intent.putExtra("max_select_count", 1)
                startActivityForResult(intent, IntentExtra.RequestCode.REQUEST_AUDIO)
            }
        }
    }

    private fun videoCompose(){
        // The dialog is shown before composing starts, and only the listener callbacks dismiss it.
        mProcessingDialog?.show()

        val composeEncodingSetting = PLVideoEncodeSetting(this)
        composeEncodingSetting.setEncodingSizeLevel(PLVideoEncodeSetting.VIDEO_ENCODING_SIZE_LEVEL.VIDEO_ENCODING_SIZE_LEVEL_480P_3)
        composeEncodingSetting.encodingBitrate = 800 * 1000

        // Each run gets a new directory named by the current milliseconds, so earlier outputs are
        // not overwritten.
        val composeDir = AppConstant.VIDEO_CACHE_PATH + System.currentTimeMillis()
        FileUtils.createDirs(composeDir)

        // Output is written to compose.mp4 inside that directory, scaled with FIT and encoded at
        // the 480P_3 level and 800,000 bps set above.
        mShortVideoComposer?.composeImages(getComposeItems(), mAudioFilePath, true, "$composeDir/compose.mp4", PLDisplayMode.FIT, composeEncodingSetting, mVideoSaveListener)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            IntentExtra.RequestCode.REQUEST_AUDIO -> {

                // Only the picker's result code is accepted; any other code keeps the earlier
                // audio choice.
                if (resultCode == PickerAudioActivity.RESULT_CODE) {
                    val mediaList = data?.getParcelableArrayListExtra<Media>("select_result")
                    if (mediaList != null && mediaList.isNotEmpty()) {
                        // Only the first selected item is used, for both the path and the shown
                        // name.
                        mAudioFilePath = mediaList.first().path
                        tv_music_name.text = mediaList.first().name
                    } else {
                        showToast("未选择音频文件")
                    }
                }
            }
        }
    }
    companion object {

        /**
         * Entry point; init reads the list back under the same extra key.
         */
        fun start(context: Activity, pics: ArrayList<String>) {
            val intent = Intent(context, PhotoComposeActivity::class.java)
            intent.putStringArrayListExtra(IntentExtra.PICTURE_LIST, pics)
            context.startActivity(intent)
        }
    }

    private fun getComposeItems(): List<PLComposeItem> {
        val composeItems = ArrayList<PLComposeItem>()

        for (pic in mPics) {
            val picPath = pic.substring(7)// 去掉file://
            println("picPath=$picPath")
            val item = PLComposeItem(picPath)
            // Every image gets the same 3000 ms duration and a 1000 ms transition setting.
            item.setDurationMs(3000)
            item.setTransitionTimeMs(1000)
            composeItems.add(item)
        }
        return composeItems
    }

    private val mVideoSaveListener =  object : PLVideoSaveListener {

        override fun onSaveVideoSuccess(filepath: String) {

            mProcessingDialog?.dismiss()
            // Opens the editor with the rendered file and closes this screen, so back does not
            // return here.
            VideoEditActivity.start(mContext!!,filepath)
            finish()
        }

        override fun onSaveVideoFailed(errorCode: Int) {
            println("errorCode=" + errorCode)
            // Dialog and toast work is posted to the main thread, because the callback's thread is
            // not assumed.
            runOnUiThread {
                mProcessingDialog?.dismiss()
                showToast("合成失败")
            }
        }

        override fun onSaveVideoCanceled() {
            // Closes the dialog after a cancel; the earlier picks stay, so the user can compose
            // again.
            mProcessingDialog?.dismiss()
        }

        override fun onProgressUpdate(percentage: Float) {

            runOnUiThread {
                // The percentage is treated as a fraction scaled to the dialog's max of 100, e.g.
                // 0.425 gives 42.5, which toInt truncates to 42.
                mProcessingDialog?.progress = (100 * percentage).toInt()
            }
        }
    }
}
