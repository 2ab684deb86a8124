/*
 * Makes a RecyclerView page through one item at a time and reports paging to an
 * OnShowPagerListener. On attach, a PagerSnapHelper is bound to the view so scrolls settle on a
 * single item. Each scroll call records its delta in mDrift. On every scroll-state change it finds
 * the snapped item. When idle with exactly one child laid out, it reports that item as selected.
 * In other states it reports a release whose direction follows mDrift's sign.
 */
package com.daltefen.app.neishow.layout

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PagerSnapHelper
import android.support.v7.widget.RecyclerView
import android.view.View

class ShowLinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) :
    LinearLayoutManager(context, orientation, reverseLayout) {

    private var mDrift: Int = 0

    /**
     * One snap helper per manager. It is bound to whichever RecyclerView this manager attaches to.
     */
    private val mPagerSnapHelper = PagerSnapHelper()


    private var mOnShowPagerListener: OnShowPagerListener? = null
    private var mRecyclerView: RecyclerView? = null

    private val mChildAttachStateChangeListener = object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) {
            if (mOnShowPagerListener != null) {
                mOnShowPagerListener!!.onPageSelected(getPosition(view), false);
            }
        }

        override fun onChildViewDetachedFromWindow(view: View) {
            println("mChildAttachStateChangeListener#onChildViewDetachedFromWindow")
            if (mDrift >= 0)
                    mOnShowPagerListener?.onPageRelease(true, getPosition(view))
                else
                    mOnShowPagerListener?.onPageRelease(false, getPosition(view))
        }
    }

    constructor(context: Context): this(context, LinearLayoutManager.VERTICAL)

    constructor(context: Context, orientation: Int): this(context, orientation, false)


    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)
        // Binding here ties snapping to the RecyclerView that actually owns this manager.
        mPagerSnapHelper.attachToRecyclerView(view)
        mRecyclerView = view
    }

    override fun onScrollStateChanged(state: Int) {
        //当前状态 滑动停止的时候RecyclerView.SCROLL_STATE_IDLE ，开始滑动的时候SCROLL_STATE_DRAGGING ，SCROLL_STATE_SETTLING
        println("onScrollStateChanged")
        // The helper returns the child nearest the snap point, or null when nothing is laid out,
        // as with an empty adapter; in that case no callback fires.
        val snapView = mPagerSnapHelper.findSnapView(this)
        if (snapView != null) {
            val position = getPosition(snapView)
            when (state) {
                // With two partly visible pages there is more than one child, so idle is not
                // reported until the snap leaves one. For example, with 10 items snapped at
                // position 9, this gives onPageSelected(9, true).
                RecyclerView.SCROLL_STATE_IDLE -> if (childCount == 1)
                    mOnShowPagerListener?.onPageSelected(position, position == itemCount - 1)
                else ->
                    if (mDrift >= 0)
                        // Dragging or settling reports the snapped position. Drift of 0 or more
                        // means the next page.
                        mOnShowPagerListener?.onPageRelease(true, position)
                    else
                        mOnShowPagerListener?.onPageRelease(false, position)
            }
        }
    }

    override fun onLayoutCompleted(state: RecyclerView.State?) {
        super.onLayoutCompleted(state)
        mOnShowPagerListener?.onLayoutComplete()
    }

    /**
     * RecyclerView calls this with the requested delta. Recording it before super keeps mDrift
     * current for the next state change.
     */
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
