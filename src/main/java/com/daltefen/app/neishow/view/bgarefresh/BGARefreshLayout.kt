/*
 * A vertical LinearLayout that holds the holder's header (inserted at index 0 with height 0), the
 * content, and an optional footer. A downward drag beyond the touch slop, while canPull holds, is
 * intercepted. onTouchEvent then grows the header to half the drag distance, and releasing at or
 * past mHeaderHeight begins refreshing. Load-more starts when a RecyclerView scrolls to its end,
 * or after an upward drag at the end. mRefreshing and mLoadingMore each block the other until the
 * matching end call. Pulling needs setRefreshViewHolder first.
 */
package com.daltefen.app.neishow.view.bgarefresh

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.LinearLayout

/**
 * A vertical container around one content view (its child in the layout file). Dragging down
 * while the content is at its top refreshes; scrolling the content to its end loads more. Each
 * runs only when enabled and while neither is running, and ends with endRefreshing /
 * endLoadingMore.
 */
class BGARefreshLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * Stays null until setRefreshViewHolder; until then canPull is false and beginLoadingMore
     * returns at once.
     */
    private var mHolder: BGANormalRefreshViewHolder? = null
    private var mDelegate: BGARefreshLayoutDelegate? = null
    private var mContentView: View? = null
    private var mRefreshEnable = true
    private var mLoadingEnable = true
    private var mRefreshing = false
    private var mLoadingMore = false
    /**
     * True from the first accepted move until up or cancel, so the drag goes on even if canPull
     * would now fail.
     */
    private var mPulling = false
    private var mDownY = 0f
    private val mTouchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * 60 dp, which is 180 px at density 3. It is the release threshold, the height of the
     * refreshing header and the footer height; a pull may grow to twice this.
     */
    private val mHeaderHeight = (60 * resources.displayMetrics.density).toInt()
    private val mMainHandler = Handler(Looper.getMainLooper())

    init {
        orientation = VERTICAL
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Taken during inflation, before setRefreshViewHolder inserts the header at index 0.
        mContentView = getChildAt(0)
        // The content takes the room the header and footer leave.
        val lp = mContentView?.layoutParams as? LayoutParams
        // Height 0 with weight 1 makes the content fill whatever the header and footer leave.
        lp?.height = 0
        lp?.weight = 1f
        val target = scrollTarget()
        if (target is RecyclerView) {
            target.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // dy > 0 means the list moved toward its end, and canScrollVertically(1) being
                    // false means that end is reached.
                    if (dy > 0 && !recyclerView.canScrollVertically(1)) beginLoadingMore()
                }
            })
        }
    }

    fun setRefreshViewHolder(holder: BGANormalRefreshViewHolder) {
        mHolder = holder
        // The header starts at height 0, so it is hidden until a pull grows it.
        addView(holder.refreshHeaderView, 0, LayoutParams(LayoutParams.MATCH_PARENT, 0))
        val footer = holder.loadMoreFooterView
        if (footer != null) {
            footer.visibility = View.GONE
            // The footer goes after the content and stays hidden until loading more begins.
            addView(footer, LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight))
        }
    }

    fun setDelegate(delegate: BGARefreshLayoutDelegate) {
        mDelegate = delegate
    }

    fun setRefreshEnable(enable: Boolean) {
        mRefreshEnable = enable
    }

    fun setLoadingEnable(enable: Boolean) {
        mLoadingEnable = enable
    }

    /**
     * Shows the refreshing header and calls the delegate's refresh (posted to the main thread when
     * called from another thread).
     */
    fun beginRefreshing() = onMain {
        mRefreshing = true
        mHolder?.changeToRefreshing()
        setHeaderHeight(mHeaderHeight)
        mDelegate?.onBGARefreshLayoutBeginRefreshing(this)
    }

    fun endRefreshing() = onMain {
        mRefreshing = false
        setHeaderHeight(0)
        mHolder?.changeToPullDown()
    }

    fun endLoadingMore() = onMain {
        mLoadingMore = false
        mHolder?.loadMoreFooterView?.visibility = View.GONE
    }

    private fun beginLoadingMore() {
        val footer = mHolder?.loadMoreFooterView ?: return
        val delegate = mDelegate ?: return
        // Also requires a footer and a delegate, which the two lines above check.
        if (!mLoadingEnable || mLoadingMore || mRefreshing) return
        mLoadingMore = true
        footer.visibility = View.VISIBLE
        // false: there is nothing more to load.
        if (!delegate.onBGARefreshLayoutBeginLoadingMore(this)) endLoadingMore()
    }

    private fun canPull(): Boolean {
        // canScrollVertically(-1) is true when the list is not at its top; with no content at all,
        // the check passes.
        return mRefreshEnable && mHolder != null && !mRefreshing && !mLoadingMore && scrollTarget()?.canScrollVertically(-1) != true
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            mDownY = ev.y
        } else if (ev.actionMasked == MotionEvent.ACTION_UP && mDownY - ev.y > mTouchSlop && scrollTarget()?.canScrollVertically(1) == false) {
            // Dragged up at the end of the content.
            beginLoadingMore()
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Takes moves from the children only after the finger has gone down more than the slop, so
        // taps and small moves still reach the list.
        return ev.actionMasked == MotionEvent.ACTION_MOVE && ev.y - mDownY > mTouchSlop && canPull()
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            // Claims a down event that reaches this layout only when a pull is possible.
            MotionEvent.ACTION_DOWN -> return canPull()
            MotionEvent.ACTION_MOVE -> if (mPulling || ev.y - mDownY > mTouchSlop && canPull()) {
                mPulling = true
                // The header follows half the drag: 300 px down gives 150 px. It is capped at
                // twice mHeaderHeight and goes no lower than 0 when the finger moves above its
                // start.
                val height = ((ev.y - mDownY) / 2).toInt().coerceIn(0, mHeaderHeight * 2)
                setHeaderHeight(height)
                // The label switches at the threshold, so it shows whether letting go will
                // refresh.
                if (height >= mHeaderHeight) mHolder?.changeToReleaseRefresh() else mHolder?.changeToPullDown()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (mPulling) {
                mPulling = false
                // A cancel always snaps back. mPulling can be set only after canPull has seen a
                // holder.
                if (ev.actionMasked == MotionEvent.ACTION_UP && mHolder!!.refreshHeaderView.layoutParams.height >= mHeaderHeight) {
                    beginRefreshing()
                } else {
                    setHeaderHeight(0)
                }
            }
        }
        // Returning true keeps the rest of the gesture coming to this layout.
        return true
    }

    private fun setHeaderHeight(height: Int) {
        val header = mHolder?.refreshHeaderView ?: return
        header.layoutParams.height = height
        // requestLayout applies the new height on the next layout pass.
        header.requestLayout()
    }

    /**
     * The list inside the content (the content itself when it holds none).
     */
    private fun scrollTarget(): View? {
        val content = mContentView ?: return null
        return findList(content) ?: content
    }

    private fun findList(view: View): View? {
        // Depth-first, so the first list found in child order wins.
        if (view is RecyclerView || view is AbsListView) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                findList(view.getChildAt(i))?.let { return it }
            }
        }
        return null
    }

    private fun onMain(action: () -> Unit) {
        // Code not on the main thread posts the change, so the flags and views are changed only on
        // the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) action() else mMainHandler.post(action)
    }

    interface BGARefreshLayoutDelegate {
        fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout)

        /**
         * Returns false when there is nothing more to load.
         */
        fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout): Boolean
    }
}
