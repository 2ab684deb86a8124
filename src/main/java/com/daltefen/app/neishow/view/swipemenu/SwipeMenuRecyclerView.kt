/*
 * Adds drag-to-reorder to RecyclerView through an ItemTouchHelper that is attached during
 * construction. The callback picks drag directions from the layout manager, forwards each move to
 * the OnItemMoveListener, and allows long-press dragging only while mLongPressDragEnabled is true.
 * That flag is read each time a drag may start, so setLongPressDragEnabled takes effect without
 * reattaching anything. Swiping is turned off.
 */
package com.daltefen.app.neishow.view.swipemenu

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.util.AttributeSet

import com.daltefen.app.neishow.view.swipemenu.touch.OnItemMoveListener

/**
 * A RecyclerView whose items can be dragged to a new place after a long press, once
 * setLongPressDragEnabled(true) is called. Each move is reported to the OnItemMoveListener.
 */
class SwipeMenuRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {
    /**
     * Off by default, so long presses start no drag until setLongPressDragEnabled(true).
     */
    private var mLongPressDragEnabled = false
    private var mOnItemMoveListener: OnItemMoveListener? = null

    private val mTouchHelper = ItemTouchHelper(object : ItemTouchHelper.Callback() {
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: ViewHolder): Int {
            val manager = recyclerView.layoutManager
            // GridLayoutManager is checked first because it extends LinearLayoutManager; otherwise
            // a horizontal grid would match the second branch and get only left and right. A
            // vertical list, or no layout manager, gets up and down.
            val dragFlags = when {
                manager is GridLayoutManager -> ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
                manager is LinearLayoutManager && manager.orientation == LinearLayoutManager.HORIZONTAL -> ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
                else -> ItemTouchHelper.UP or ItemTouchHelper.DOWN
            }
            // Swipe flags are zero, so only drags are offered.
            return makeMovementFlags(dragFlags, 0)
        }

        override fun onMove(recyclerView: RecyclerView, viewHolder: ViewHolder, target: ViewHolder): Boolean {
            // With no listener the move is reported as not done, and the item stays where it was.
            return mOnItemMoveListener?.onItemMove(viewHolder.adapterPosition, target.adapterPosition) ?: false
        }

        override fun onSwiped(viewHolder: ViewHolder, direction: Int) {
            mOnItemMoveListener?.onItemDismiss(viewHolder.adapterPosition)
        }

        override fun isLongPressDragEnabled(): Boolean = mLongPressDragEnabled

        override fun isItemViewSwipeEnabled(): Boolean = false
    })

    init {
        // Attached in init because mTouchHelper is created during construction and needs this
        // view.
        mTouchHelper.attachToRecyclerView(this)
    }

    fun setLongPressDragEnabled(enabled: Boolean) {
        mLongPressDragEnabled = enabled
    }

    fun setOnItemMoveListener(listener: OnItemMoveListener) {
        mOnItemMoveListener = listener
    }
}
