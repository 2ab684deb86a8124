/*
 * Shows a list of ShowPing entries in a RecyclerView, each row with an avatar, a user name and the
 * ping text. The style given to the constructor picks the layout for every row: 0 uses the black
 * variant and any other value the white one. setData replaces the list that getItemCount and
 * onBindViewHolder read from.
 */
package com.daltefen.app.neishow.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.bean.ShowPing
import com.daltefen.app.neishow.http.HttpUrl
import com.daltefen.app.neishow.utils.ImageLoaderUtils
import com.daltefen.app.neishow.view.CircleImageView

class PingItemAdapter(private var style: Int) : RecyclerView.Adapter<PingItemAdapter.ViewHolder>() {
    /**
     * Starts empty, so the adapter can be attached before setData and shows zero rows.
     */
    private var mList: List<ShowPing> = ArrayList()

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val avatar: CircleImageView = v.findViewById(R.id.ci_ping_user)
        val user: TextView = v.findViewById(R.id.tv_ping_user)
        val content: TextView = v.findViewById(R.id.tv_ping_content)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutId = if (style == 0) R.layout.item_show_user_ping_black else R.layout.item_show_user_ping_white
        val view = LayoutInflater.from(parent.context)
                .inflate(layoutId, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = mList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ping = mList[position]
        // Avatar and nickname are bound for non-anonymous pings (isAnonymous 0); an anonymous one
        // gets the default avatar and "匿名用户", as a fresh row shows. The content text is always set.
        if (ping.isAnonymous == 0) {
            // An empty avatar path falls back to the default avatar; otherwise HttpUrl.getImageUrl
            // builds the full URL.
            if (ping.avatar == "") {
                ImageLoaderUtils.getInstance().loadBitmap(holder.avatar, R.mipmap.default_avatar)
            } else {
                ImageLoaderUtils.getInstance().loadBitmap(holder.avatar, HttpUrl.getImageUrl(ping.avatar))
            }
            holder.user.text = ping.nickName
        } else {
            ImageLoaderUtils.getInstance().loadBitmap(holder.avatar, R.mipmap.default_avatar)
            holder.user.text = "匿名用户"
        }
        holder.content.text = ping.ping
    }

    /**
     * Only the list reference is stored, and no change notification is sent from here.
     */
    fun setData(list : List<ShowPing>){
        this.mList = list
    }
}
