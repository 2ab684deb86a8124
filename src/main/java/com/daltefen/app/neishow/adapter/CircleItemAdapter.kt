/*
 * Lists UserCircle rows with an image and a name, reusing rows through a ViewHolder stored in the
 * view's tag. mList stays null until setDataList or a direct assignment, and getCount, getItem and
 * getItemId all dereference it with !!, so a list must be set before the adapter is attached. A
 * row image comes from HttpUrl.getImageUrl when the circle has an image name, otherwise the
 * default_circle mipmap.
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
import com.daltefen.app.neishow.bean.UserCircle
import com.daltefen.app.neishow.http.HttpUrl
import com.daltefen.app.neishow.utils.ImageLoaderUtils

class CircleItemAdapter(private val mContext: Activity) : BaseAdapter() {
    /**
     * Public and settable directly as well as through setDataList; either way no notify is issued.
     */
    var mList: List<UserCircle>? = null
    private var inflater: LayoutInflater? = null

    fun setDataList(data: List<UserCircle>) {
        this.mList = data
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        val holder: ViewHolder
        if (view == null) {
            inflater = LayoutInflater.from(mContext)
            // Inflated against parent with attachToRoot false, so the XML layout params apply and
            // the list view attaches the row itself.
            view = inflater!!.inflate(R.layout.list_item_circle, parent, false)
            holder = ViewHolder()
            initViewHolder(holder, view)
        } else {
            holder = view.tag as ViewHolder
        }
        val userCircle = getItem(position)
        // Both null and empty image names fall back to the default drawable.
        if (userCircle.image != "" && userCircle.image != null) {
            val image = HttpUrl.getImageUrl(userCircle.image!!)
            ImageLoaderUtils.getInstance().loadBitmap(holder.iv_circle_image!!, image)
        } else {
            ImageLoaderUtils.getInstance().loadBitmap(holder.iv_circle_image!!, R.mipmap.default_circle)
        }
        holder.tv_circle_name!!.text = userCircle.name
        return view!!
    }

    override fun getItem(position: Int): UserCircle {
        return mList!![position]
    }

    override fun getItemId(position: Int): Long {
        // Item id is the circle's id, not its position.
        return mList!![position].id
    }

    override fun getCount(): Int {
        return mList!!.size
    }

    /**
     * Setting the tag here is what lets the reuse branch in getView cast the tag back to a
     * ViewHolder.
     */
    private fun initViewHolder(viewHolder: ViewHolder, convertView: View?) {
        viewHolder.iv_circle_image = convertView?.findViewById(R.id.iv_circle_image)
        viewHolder.tv_circle_name = convertView?.findViewById(R.id.tv_circle_name)
        convertView?.tag = viewHolder
    }

    inner class ViewHolder {
        internal var iv_circle_image: ImageView? = null

        internal var tv_circle_name: TextView? = null
    }

}
