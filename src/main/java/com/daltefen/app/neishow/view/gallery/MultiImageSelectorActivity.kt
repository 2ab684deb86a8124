/*
 * Lets the user pick pictures from a grid and returns their file paths to the activity that
 * started it. onCreate reads the mode and maximum count from the intent, fills mImages once
 * through loadImages, and then wires the grid, the commit button and the camera button. In multi
 * mode each tap toggles a path in mSelected, and the adapter reads mSelected to set the check
 * boxes; in single mode a tap finishes at once. Every exit goes through finishWith, which reads
 * the first path, so each caller passes at least one. The camera's output file is kept in
 * mCameraFile between openCamera and onActivityResult.
 */
package com.daltefen.app.neishow.view.gallery

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.daltefen.app.base.constants.IntentExtra
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.utils.ImageLoaderUtils

import java.io.File

/**
 * Picks pictures on the device. MODE_SINGLE returns the tapped picture; MODE_MULTI toggles up to
 * maxCount pictures and returns them on 完成. The first path is under EXTRA_RESULT, all paths
 * under EXTRA_RESULT_LIST. With showCamera a new photo can be taken and returned instead.
 */
class MultiImageSelectorActivity : AppCompatActivity() {
    /**
     * Every path shown in the grid, in grid order; the grid's positions index straight into this
     * list.
     */
    private val mImages = ArrayList<String>()
    /**
     * Selected paths in the order they were tapped; the first of them is the one returned under
     * EXTRA_RESULT.
     */
    private val mSelected = ArrayList<String>()
    private var mMode = MODE_MULTI
    private var mMaxCount = 9
    /**
     * Set only once a camera app has been found, so onActivityResult knows which file to check.
     */
    private var mCameraFile: File? = null
    private lateinit var mCommit: TextView

    /**
     * Reads mImages and mSelected directly, so onImageClick calls notifyDataSetChanged after each
     * change to mSelected.
     */
    private val mAdapter = object : BaseAdapter() {
        override fun getCount(): Int = mImages.size

        override fun getItem(position: Int): Any = mImages[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row when the grid offers one; the image and check state are reset
            // each time because that row may have shown another path.
            val view = convertView ?: layoutInflater.inflate(R.layout.item_multi_image_selector, parent, false)
            val path = mImages[position]
            ImageLoaderUtils.getInstance().loadFileBitmap(view.findViewById<ImageView>(R.id.iv_image), path)
            val check = view.findViewById<CheckBox>(R.id.cb_check)
            check.visibility = if (mMode == MODE_MULTI) View.VISIBLE else View.GONE
            // contains is a linear search, but mSelected never grows past mMaxCount.
            check.isChecked = mSelected.contains(path)
            return view
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_multi_image_selector)
        mMode = intent.getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI)
        // Falls back to 9 when the starter passed no count.
        mMaxCount = intent.getIntExtra(EXTRA_SELECT_COUNT, 9)
        // Fills mImages before the adapter is attached, so the grid's first layout already sees
        // every path.
        loadImages()
        val grid = findViewById<GridView>(R.id.gv_image)
        // Shown instead of the grid when mImages is empty.
        grid.emptyView = findViewById(R.id.tv_empty)
        grid.adapter = mAdapter
        grid.setOnItemClickListener { _, _, position, _ -> onImageClick(mImages[position]) }
        mCommit = findViewById(R.id.tv_commit)
        mCommit.visibility = if (mMode == MODE_MULTI) View.VISIBLE else View.GONE
        mCommit.setOnClickListener {
            // Passes a copy, so the result list is separate from mSelected; a tap with nothing
            // selected does nothing.
            if (mSelected.isNotEmpty()) finishWith(ArrayList(mSelected))
        }
        val camera = findViewById<View>(R.id.tv_camera)
        camera.visibility = if (intent.getBooleanExtra(EXTRA_SHOW_CAMERA, false)) View.VISIBLE else View.GONE
        camera.setOnClickListener { openCamera() }
    }

    /**
     * The pictures the media store knows, newest first, then those found on the external storage.
     */
    private fun loadImages() {
        // Keeps first-seen order and drops repeats: a path returned by the media store and found
        // again by the walk stays once, at its media-store place.
        val found = LinkedHashSet<String>()
        contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media.DATA),
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")?.use {
            while (it.moveToNext()) {
                // Rows with a null DATA column are skipped.
                it.getString(0)?.let { path -> found.add(path) }
            }
        }
        // Returning false from onEnter skips a hidden directory's whole subtree; extensions are
        // lowercased first, so "IMG.JPG" matches "jpg".
        Environment.getExternalStorageDirectory().walkTopDown().onEnter { !it.isHidden }
                .filter { it.isFile && it.extension.lowercase() in IMAGE_TYPES }
                .forEach { found.add(it.path) }
        // Media-store paths come first, newest first, followed by the walk's extra finds.
        mImages.addAll(found)
    }

    private fun onImageClick(path: String) {
        if (mMode == MODE_SINGLE) {
            finishWith(arrayListOf(path))
            return
        }
        // remove returns true when the path was already selected, which deselects it; otherwise
        // the path is added if there is room. With mMaxCount 9 and 9 selected, tapping a tenth
        // picture only shows the toast and changes nothing.
        if (!mSelected.remove(path)) {
            if (mSelected.size >= mMaxCount) {
                Toast.makeText(this, "最多选择${mMaxCount}张图片", Toast.LENGTH_SHORT).show()
                return
            }
            mSelected.add(path)
        }
        // For example, 3 of 9 selected shows "完成(3/9)".
        mCommit.text = "完成(${mSelected.size}/$mMaxCount)"
        mAdapter.notifyDataSetChanged()
    }

    private fun openCamera() {
        // Returns silently when there is no app-specific external pictures directory.
        val dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: return
        dir.mkdirs()
        // The name comes from the current time in milliseconds, giving each shot a new file.
        val file = File(dir, "IMG_${System.currentTimeMillis()}.jpg")
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Stops before mCameraFile is set when no app handles ACTION_IMAGE_CAPTURE.
        if (intent.resolveActivity(packageManager) == null) {
            Toast.makeText(this, "没有可用的相机", Toast.LENGTH_SHORT).show()
            return
        }
        // FileProvider needs this authority to match a provider declared for the app; the camera
        // writes its picture into the content URI.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.daltefen.app.neishow.share", file))
        // Lets the camera app write to the content URI it was given.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        mCameraFile = file
        startActivityForResult(intent, REQUEST_CAMERA)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val file = mCameraFile
        // Finishes only if the camera reported success and the file exists; a cancel or another
        // request code leaves the picker open.
        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK && file != null && file.exists()) {
            finishWith(arrayListOf(file.path))
        }
    }

    private fun finishWith(paths: ArrayList<String>) {
        val data = Intent()
        data.putExtra(EXTRA_RESULT, paths[0])
        data.putStringArrayListExtra(EXTRA_RESULT_LIST, paths)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    companion object {
        const val MODE_SINGLE = 0
        const val MODE_MULTI = 1
        const val EXTRA_RESULT = "select_result"
        const val EXTRA_RESULT_LIST = "select_result_list"
        private const val EXTRA_SHOW_CAMERA = "show_camera"
        private const val EXTRA_SELECT_COUNT = "max_select_count"
        private const val EXTRA_SELECT_MODE = "select_count_mode"
        private const val REQUEST_CAMERA = 100
        /**
         * Lowercase extensions, compared against the lowercased extension of each walked file.
         */
        private val IMAGE_TYPES = setOf("jpg", "jpeg", "png")

        /**
         * The result comes back to ctx under REQUEST_CODE_GALLERY.
         */
        fun start(ctx: Activity, showCamera: Boolean, maxCount: Int, mode: Int) {
            // The extras carry the showCamera flag, count and mode that onCreate reads back.
            val intent = Intent(ctx, MultiImageSelectorActivity::class.java)
            intent.putExtra(EXTRA_SHOW_CAMERA, showCamera)
            intent.putExtra(EXTRA_SELECT_COUNT, maxCount)
            intent.putExtra(EXTRA_SELECT_MODE, mode)
            ctx.startActivityForResult(intent, IntentExtra.RequestCode.REQUEST_CODE_GALLERY)
        }
    }
}
