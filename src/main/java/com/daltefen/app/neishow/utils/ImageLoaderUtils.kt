package com.daltefen.app.neishow.utils

import android.widget.ImageView
import com.daltefen.app.neishow.R
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader

/**
 * Loads images into views through Universal Image Loader (initialised by ShowApplication).
 */
class ImageLoaderUtils private constructor() {

    /** An empty url, or one that fails to load, shows the default avatar. */
    private val options = DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.mipmap.default_avatar)
        .showImageOnFail(R.mipmap.default_avatar)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .build()

    /** [url] is a full address, as HttpUrl.getImageUrl gives it. */
    fun loadBitmap(view: ImageView, url: String) {
        ImageLoader.getInstance().displayImage(url, view, options)
    }

    fun loadBitmap(view: ImageView, resId: Int) {
        // A load still pending for this (recycled) view must not replace the resource later.
        ImageLoader.getInstance().cancelDisplayTask(view)
        view.setImageResource(resId)
    }

    fun loadFileBitmap(view: ImageView, path: String) {
        ImageLoader.getInstance().displayImage("file://$path", view, options)
    }

    companion object {
        @JvmField
        val instance = ImageLoaderUtils()

        @JvmStatic
        fun getInstance() = instance
    }
}
