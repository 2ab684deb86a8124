/*
 * Adds a fixed top gap to every RecyclerView item except the one at adapter position 0, so the
 * space appears only between items.
 */
package com.daltefen.app.base.decoration

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * 列表项之间的间隔
 */
class SpaceItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) != 0) {
            outRect.top = space
        }
    }
}
