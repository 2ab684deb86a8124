package com.daltefen.app.neishow.view.swipemenu.touch

interface OnItemMoveListener {

    /**
     * Returns true when the item was moved.
     */
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean

    fun onItemDismiss(position: Int)
}
