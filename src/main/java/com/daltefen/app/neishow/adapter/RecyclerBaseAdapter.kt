/*
 * Base list adapter that holds one mutable list, inflates a single layout for every row and passes
 * each row's holder and item to a subclass's getView. Subclasses supply the layout id through
 * getRootResource and fill rows in getView, while BaseViewHolder caches child view lookups per
 * row. setDataList keeps the caller's list by reference, so addItem and removeItem edit that same
 * list and tell RecyclerView what changed. Row clicks go to one optional listener, which is
 * attached during binding and so must be set before rows bind.
 */
package com.daltefen.app.neishow.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * @desc 包含添加删除功能的 RecyclerViewAdapter 封装
 */
abstract class RecyclerBaseAdapter<T>(protected var mContext: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    protected var TAG = this.javaClass.simpleName

    /**
     * Null means no data, and getItemCount then reports 0.
     */
    var mList: MutableList<T>? = null
    private var mOnItemClickListener: OnItemClickListener? = null

    fun setDataList(list: MutableList<T>) {
        mList = list
    }

    fun addItem(item: T, position: Int) {
        // Inserts into any list that has been set, an empty one too; with no list set the call is
        // ignored.
        if (mList != null) {
            var position = position
            // A negative position appends: with 3 items, addItem(x, -1) inserts at index 3; a
            // position above the size makes add throw.
            if (position < 0) {
                position = mList!!.size
            }
            mList!!.add(position, item)
            notifyItemInserted(position)
        }
    }


    fun removeItem(position: Int) {
        if (mList != null && mList!!.isNotEmpty()) {
            // Positions at or past the end are ignored, for example removeItem(2) on a 2-item
            // list.
            if (position < mList!!.size) {
                mList!!.removeAt(position)
                notifyItemRemoved(position)
            }
        }
    }

    fun clearDataList() {
        if (mList != null && mList!!.isNotEmpty()) {
            mList!!.clear()
        }
    }


    override fun getItemCount(): Int {
        return if (mList != null && mList!!.size > 0) {
            mList!!.size
        } else 0
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.mOnItemClickListener = listener
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): BaseViewHolder {
        val mRootView = LayoutInflater.from(mContext)
                .inflate(getRootResource(), viewGroup, false)
        return BaseViewHolder(mRootView)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates BaseViewHolder.
        val holder = viewHolder as RecyclerBaseAdapter<T>.BaseViewHolder
        // The item is null when no list is set or the position is past its end, so getView has to
        // accept a null item.
        val bean = if (mList != null && mList!!.size > position) mList!![position] else null
        getView(holder, bean, position)
        if (mOnItemClickListener != null) {
            // The click reports the holder's position when tapped, so a row shifted by addItem or
            // removeItem without a rebind reports its current index.
            holder.convertView.setOnClickListener { mOnItemClickListener!!.onItemClick(holder.layoutPosition) }
        }
    }

    abstract fun getRootResource(): Int

    abstract fun getView(viewHolder: BaseViewHolder, item: T?, position: Int)


    inner class BaseViewHolder(val convertView: View) : RecyclerView.ViewHolder(convertView) {
        private val views: SparseArray<View>

        init {
            views = SparseArray()
        }

        // The first lookup for an id searches convertView and later ones read the cache; a null
        // result is cached too, but SparseArray.get returns null for it, so a missing id is
        // searched again each time.
        fun <T : View> getView(resId: Int): T? {
            var view: View? = views.get(resId)
            if (view == null) {
                view = convertView.findViewById(resId)
                views.put(resId, view)
            }
            // The generic cast is unchecked, so a wrong view type only fails where the caller uses
            // the result.
            return view as T?
        }

    }
}
