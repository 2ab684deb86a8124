/*
 * Shows the strings passed as "urls" full screen in a ViewPager. Each page is an ImageView built
 * on demand by the adapter and removed when the pager drops it. A tap on any page finishes the
 * screen.
 */
package com.daltefen.app.neishow.activity.show

import android.content.Context
import android.content.Intent
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.BaseActivity
import com.daltefen.app.neishow.http.HttpUrl
import com.daltefen.app.neishow.utils.ImageLoaderUtils

import kotlinx.android.synthetic.main.activity_photo_player.*

/**
 * A show's pictures full screen, one a page; a tap closes it.
 */
class PhotoPlayerActivity : BaseActivity() {

    // When the extra is missing this is an empty list, and the pager has no pages.
    private var urls = arrayListOf<String>()

    override fun setContentViewId(): Int {
        return R.layout.activity_photo_player
    }

    override fun setUpView() {
    }

    override fun init() {
        urls = intent.getStringArrayListExtra("urls") ?: arrayListOf()
        vp_photo_player.adapter = object : PagerAdapter() {
            override fun getCount(): Int = urls.size

            // Each page's key object is its ImageView, so matching is by identity.
            override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val imageView = ImageView(this@PhotoPlayerActivity)
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                imageView.setOnClickListener { finish() }
                // The show passes its file ids; getImageUrl leaves full addresses as they are.
                ImageLoaderUtils.getInstance().loadBitmap(imageView, HttpUrl.getImageUrl(urls[position]))
                container.addView(imageView)
                return imageView
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                // Pages that leave the pager's kept range are removed here; instantiateItem builds
                // and loads them again when they come back.
                container.removeView(obj as View)
            }
        }
    }

    companion object {
        fun start(context: Context, urls: ArrayList<String>) {
            val intent = Intent(context, PhotoPlayerActivity::class.java)
            // Sent as a string ArrayList extra, which init reads back under the same key.
            intent.putStringArrayListExtra("urls", urls)
            context.startActivity(intent)
        }
    }
}
