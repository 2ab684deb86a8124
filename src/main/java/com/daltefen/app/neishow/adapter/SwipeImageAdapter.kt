/*
 * Swipe-menu adapter over a list of image paths, where each row shows a thumbnail loaded by
 * ImageLoader and a close icon. Pressing the close icon calls the delete listener with the row's
 * adapter position at tap time. The adapter itself does not remove the row; the caller decides and
 * can then call removeIndex, which removes the path and notifies RecyclerView. removeIndex,
 * addItem and getItem assume the list passed in is not null.
 */
package com.daltefen.app.neishow.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.nostra13.universalimageloader.core.ImageLoader
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.view.swipemenu.ItemView
import com.daltefen.app.neishow.view.swipemenu.SwipeMenuAdapter

/**
 * 待发送图片
 */
class SwipeImageAdapter(private val mContext: Context, val all: MutableList<String>?) : SwipeMenuAdapter<SwipeImageAdapter.ImageViewHolder>() {
    private var mOnDeleteListener: ItemView.OnDeleteListener? = null

    fun removeIndex(position: Int) {
        all!!.removeAt(position)
        notifyItemRemoved(position)
        // Marks rows from the removed index onward as changed, so they rebind after the shift.
        notifyItemRangeChanged(position, all.size)
    }

    fun addItem(fileInfo: String) {
        all!!.add(fileInfo)
        // New paths always go at the end, so the inserted index is the new last one.
        notifyItemInserted(all.size - 1)
    }

    fun setOnItemDeleteListener(onDeleteListener: ItemView.OnDeleteListener) {
        mOnDeleteListener = onDeleteListener
    }

    override fun getItemCount(): Int {
        return if (all != null) all.size else 0
    }

    fun getItem(position: Int): String {
        return all!![position]
    }

    override fun onCreateContentView(parent: ViewGroup, viewType: Int): View {
        return LayoutInflater.from(parent.context).inflate(R.layout.swipe_menu_item, parent, false)
    }

    override fun onCompatCreateViewHolder(realContentView: View, viewType: Int): ImageViewHolder {
        return ImageViewHolder(realContentView)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val path = getItem(position)
        // The listener is set again on every bind, so a listener changed later reaches rows as
        // they rebind.
        holder.setOnDeleteListener(mOnDeleteListener)
        ImageLoader.getInstance().displayImage(path, holder.ivThumb)
    }

    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ivThumb: ImageView
        var ivDelete: ImageView
        var mOnDeleteListener: ItemView.OnDeleteListener? = null

        fun setOnDeleteListener(onDeleteListener: ItemView.OnDeleteListener?) {
            mOnDeleteListener = onDeleteListener
        }

        init {
            ivThumb = itemView.findViewById(R.id.iv_icon)
            ivDelete = itemView.findViewById(R.id.iv_close)
            // The click listener is attached once per holder and reads mOnDeleteListener only when
            // tapped, so it uses whatever listener the last bind set.
            ivDelete.setOnClickListener(View.OnClickListener { if (mOnDeleteListener != null) mOnDeleteListener!!.onDelete(adapterPosition) })
        }
    }
}
