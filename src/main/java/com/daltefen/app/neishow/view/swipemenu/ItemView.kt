package com.daltefen.app.neishow.view.swipemenu

/**
 * An item of a SwipeMenuRecyclerView.
 */
interface ItemView {

    interface OnDeleteListener {
        fun onDelete(position: Int)
    }
}
