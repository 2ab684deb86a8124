/*
 * Shows each UserCircle name as a grid tile, reusing rows through a ViewHolder kept in the view's
 * tag. checkedStatus is fixed at construction and styles every tile alike: white text on a red
 * background when true, gray on black otherwise. setData swaps in the caller's list without
 * notifying.
 */
package com.daltefen.app.neishow.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.bean.UserCircle

import java.util.ArrayList

class CircleGridViewAdapter(private val mContext: Context, private val checkedStatus: Boolean) : BaseAdapter() {
    /**
     * setData assigns the caller's list itself, so later changes to that list appear on the next
     * getView.
     */
    private var circleList: List<UserCircle> = ArrayList()

    override fun getCount(): Int {
        return circleList.size
    }

    override fun getItem(position: Int): UserCircle {
        return circleList[position]
    }

    override fun getItemId(position: Int): Long {
        // Item id is the circle's own id, not its position.
        return circleList[position].id
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val viewHolder: ViewHolder
        var rowView = convertView
        //判断view是否存在
        if (rowView == null) {
            // Inflating with a null parent means the root's layout params from the XML are not
            // applied.
            rowView = LayoutInflater.from(mContext).inflate(R.layout.item_circle_selector, null)

            viewHolder = ViewHolder()
            viewHolder.tv_circle_name = rowView!!.findViewById(R.id.tv_circle_name)
            rowView.tag = viewHolder//将数据存入到tag里面
        } else {
            viewHolder = rowView.tag as ViewHolder//从tag里面取出数据，进行数据绑定
        }
        viewHolder.tv_circle_name!!.text = getItem(position).name
        // This flag is the same for every position, so no tile is styled on its own.
        if (checkedStatus) {//显示选中
            viewHolder.tv_circle_name!!.setTextColor(ContextCompat.getColor(mContext, R.color.white))
            viewHolder.tv_circle_name!!.setBackgroundResource(R.drawable.square_red_bg)
        } else {
            viewHolder.tv_circle_name!!.setTextColor(ContextCompat.getColor(mContext, R.color.grayBG))
            viewHolder.tv_circle_name!!.setBackgroundResource(R.drawable.square_black_bg)
        }
        return rowView
    }

    fun setData(list: List<UserCircle>) {
        this.circleList = list
    }

    inner class ViewHolder {
        var tv_circle_name: TextView? = null
    }

}
