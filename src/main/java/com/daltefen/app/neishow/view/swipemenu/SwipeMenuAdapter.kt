package com.daltefen.app.neishow.view.swipemenu

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

/**
 * An adapter for SwipeMenuRecyclerView: subclasses give the item's content view and the holder
 * made from it.
 */
abstract class SwipeMenuAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return onCompatCreateViewHolder(onCreateContentView(parent, viewType), viewType)
    }

    abstract fun onCreateContentView(parent: ViewGroup, viewType: Int): View

    abstract fun onCompatCreateViewHolder(realContentView: View, viewType: Int): VH
}
