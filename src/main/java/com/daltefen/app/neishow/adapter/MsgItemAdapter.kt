/*
 * Fills a ListView of user messages, each row showing an avatar, the message text and a red unread
 * dot. Rows are recycled through a ViewHolder kept in the row view's tag. initViewHolder creates
 * that holder once per newly inflated row, and getView reads it back on reuse. setDataList must
 * supply the list before the adapter is asked for its count.
 */
package com.daltefen.app.neishow.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.bean.UserMsg
import com.daltefen.app.neishow.http.HttpUrl
import com.daltefen.app.neishow.utils.ImageLoaderUtils

/**
 * 消息Adapter
 */

class MsgItemAdapter(private var mContext: Activity) : BaseAdapter() {
    /**
     * Null until setDataList runs, and getCount, getItem and getItemId all dereference it with !!,
     * so those calls throw before the list is set.
     */
    var mList: List<UserMsg>? = null
    private var inflater: LayoutInflater? = null

    fun setDataList(list: List<UserMsg>) {
        this.mList = list
    }

    override fun getCount(): Int {
        return mList!!.size
    }

    override fun getItem(position: Int): UserMsg {
        return mList!![position]
    }

    override fun getItemId(position: Int): Long {
        return mList!![position].id
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        val viewHolder: ViewHolder
        // A null convertView means there is no row to recycle, so a new one is inflated and its
        // holder is stored as the tag; otherwise the tag stored earlier is reused.
        if (convertView == null) {
            inflater = LayoutInflater.from(mContext)
            convertView = inflater!!.inflate(R.layout.list_item_msg, parent, false)
            viewHolder = ViewHolder()
            initViewHolder(viewHolder, convertView)
        } else {
            viewHolder = convertView!!.tag as ViewHolder
        }
        val userMsg = getItem(position)

        // An empty avatar path loads the bundled logo; any other path is turned into a full URL by
        // HttpUrl.getImageUrl.
        if (userMsg.avatar == "") {
            ImageLoaderUtils.getInstance().loadBitmap(viewHolder.iv_msg_image!!, R.mipmap.logo2)
        } else {
            val avatarurl = HttpUrl.getImageUrl(userMsg.avatar)
            ImageLoaderUtils.getInstance().loadBitmap(viewHolder.iv_msg_image!!, avatarurl)
        }
        // hasRead 1 hides the dot and any other value shows it. Both branches set the visibility,
        // so a recycled row never keeps the previous item's dot. The null checks let this work
        // with a layout that lacks that view.
        if (userMsg.hasRead == 1) {
            if (viewHolder.iv_red_point != null) {
                viewHolder.iv_red_point!!.visibility = View.GONE
            }
        } else {
            if (viewHolder.iv_red_point != null) {
                viewHolder.iv_red_point!!.visibility = View.VISIBLE
            }
        }
        viewHolder.tv_msg_content!!.text = userMsg.msg

        return convertView!!
    }

    private fun initViewHolder(viewHolder: ViewHolder, convertView: View?) {
        viewHolder.iv_msg_image = convertView?.findViewById<ImageView>(R.id.iv_msg_image)
        viewHolder.tv_msg_content = convertView?.findViewById<TextView>(R.id.tv_msg_content)
        viewHolder.iv_red_point = convertView?.findViewById<ImageView>(R.id.iv_red_point)

        convertView?.tag = viewHolder
    }

    inner class ViewHolder {

        internal var iv_msg_image: ImageView? = null
        internal var tv_msg_content: TextView? = null
        internal var iv_red_point: ImageView? = null
    }

}
