/*
 * A ViewPager fills the frame, and its adapter reads mImages; setImageResources replaces that list
 * and rebuilds every page. Autoplay reposts mPlayTask on the main looper every PLAY_INTERVAL ms.
 * mPlaying remembers that play was started, so that attaching again resumes it, while detaching
 * removes the pending task. A tap runs the full-screen action only when it is enabled and an
 * action has been set.
 */
package com.daltefen.app.neishow.view

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import com.daltefen.app.neishow.http.HttpUrl
import com.daltefen.app.neishow.utils.ImageLoaderUtils

/**
 * A swipeable picture banner. isLocal: the list holds local file paths instead of server file ids.
 * startPlay flips to the next picture every PLAY_INTERVAL ms while the banner is attached.
 */
class BannerFrame(context: Context, private val isLocal: Boolean) : FrameLayout(context) {
    private val mPager = ViewPager(context)
    private val mImages = ArrayList<String>()
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Set by startPlay so that onAttachedToWindow can restart the cycle after a detach.
     */
    private var mPlaying = false
    private var mFullScreenEnabled = false
    private var mFullScreenAction: (() -> Unit)? = null

    private val mPlayTask = object : Runnable {
        override fun run() {
            if (mImages.size > 1) {
                // Wraps around: with 3 pictures, page 2 moves to page 0. With one picture or none
                // the page stays, but the task still reposts itself.
                mPager.currentItem = (mPager.currentItem + 1) % mImages.size
            }
            // Reposting itself keeps the cycle going until removeCallbacks stops it.
            mHandler.postDelayed(this, PLAY_INTERVAL)
        }
    }

    init {
        addView(mPager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        mPager.adapter = object : PagerAdapter() {
            override fun getCount(): Int = mImages.size

            override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

            // Pages are rebuilt when the list changes.
            override fun getItemPosition(obj: Any): Int = POSITION_NONE

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val imageView = ImageView(context)
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                imageView.setOnClickListener {
                    // Both the enable flag and a set action are needed; otherwise a tap does
                    // nothing.
                    if (mFullScreenEnabled) mFullScreenAction?.invoke()
                }
                // Local paths are loaded as file URIs; server ids are first turned into full
                // addresses by getImageUrl.
                if (isLocal) {
                    ImageLoaderUtils.getInstance().loadFileBitmap(imageView, mImages[position])
                } else {
                    ImageLoaderUtils.getInstance().loadBitmap(imageView, HttpUrl.getImageUrl(mImages[position]))
                }
                container.addView(imageView)
                return imageView
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }
        }
    }

    fun setImageResources(list: List<String>) {
        mImages.clear()
        mImages.addAll(list)
        // Because getItemPosition returns POSITION_NONE, this destroys every page and builds them
        // again from the new list.
        mPager.adapter?.notifyDataSetChanged()
        // Each new list starts at its first picture.
        mPager.currentItem = 0
    }

    fun startPlay() {
        mPlaying = true
        // Removing any pending task first keeps repeated calls from stacking several tasks, which
        // would make the pages flip faster.
        mHandler.removeCallbacks(mPlayTask)
        mHandler.postDelayed(mPlayTask, PLAY_INTERVAL)
    }

    fun enableFullScreen(enable: Boolean) {
        mFullScreenEnabled = enable
    }

    fun setFullScreenAction(action: () -> Unit) {
        mFullScreenAction = action
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Restarts play after a reattach, since onDetachedFromWindow removed the pending task.
        if (mPlaying) startPlay()
    }

    override fun onDetachedFromWindow() {
        // Removes the pending flip, so the handler does not go on running the task for a detached
        // view.
        mHandler.removeCallbacks(mPlayTask)
        super.onDetachedFromWindow()
    }

    companion object {
        private const val PLAY_INTERVAL = 3000L
    }
}
