/*
 * A LinearLayoutManager without snapping that turns scroll events into page callbacks for an
 * OnShowPagerListener. Each scroll call stores its latest delta in mDrift. When scrolling goes
 * idle, it reports the first visible item and whether the last item is fully shown. Any other
 * scroll state reports a release with position 0, and mDrift's sign picks the direction. Callbacks
 * are skipped until setOnShowPagerListener is called.
 */
package com.daltefen.app.neishow.layout

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

class MultiShowLinearLayoutManager ( context: Context,  orientation: Int, reverseLayout: Boolean): LinearLayoutManager( context,  orientation, reverseLayout)  {

    /**
     * The last delta RecyclerView asked to scroll. For example, dy = 12 later gives
     * onPageRelease(true, 0) and dy = -12 gives onPageRelease(false, 0).
     */
    private  var  mDrift: Int = 0;
    private var mOnShowPagerListener: OnShowPagerListener? = null
    private var mRecyclerView: RecyclerView? = null

    /**
     * Defaults to vertical orientation, not reversed.
     */
    constructor(context: Context): this(context, LinearLayoutManager.VERTICAL)

    constructor(context: Context, orientation: Int): this(context, orientation, false)

    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)

        mRecyclerView = view
    }

    override fun onScrollStateChanged(state: Int) {
        //当前状态 滑动停止的时候RecyclerView.SCROLL_STATE_IDLE ，开始滑动的时候SCROLL_STATE_DRAGGING ，SCROLL_STATE_SETTLING
        println("onScrollStateChanged")
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            println("onScrollStateChanged#SCROLL_STATE_IDLE")
            // Reports the first visible item, and whether the last item is fully in view.
            mOnShowPagerListener?.onPageSelected(findFirstVisibleItemPosition(), findLastCompletelyVisibleItemPosition() == itemCount - 1)
        }else{
            println("onScrollStateChanged#SCROLL_STATE_OTHER")
            // Zero drift, as before any scroll, counts as moving to the next page.
            if (mDrift >= 0)
                mOnShowPagerListener?.onPageRelease(true, 0)
            else
                mOnShowPagerListener?.onPageRelease(false, 0)
        }
    }

    /**
     * Runs after every layout pass, not only the first, so the listener may hear this many times.
     */
    override fun onLayoutCompleted(state: RecyclerView.State?) {
        super.onLayoutCompleted(state)
        mOnShowPagerListener?.onLayoutComplete()
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        mDrift = dy
        return super.scrollVerticallyBy(dy, recycler, state)
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        mDrift = dx;
        return super.scrollHorizontallyBy(dx, recycler, state)
    }

    fun setOnShowPagerListener(listener: OnShowPagerListener)  {
        mOnShowPagerListener = listener
    }

}
