/*
 * Binds invitation records into rows of a RecyclerBaseAdapter list that uses the item_my_date
 * layout. On each bind, getView looks up the row's views and keeps them in fields. It then fills
 * in the avatar, user name, a relative update time, a status message and an optional flag icon
 * from the MyDate item. A null item leaves the row as it was.
 */
package com.daltefen.app.neishow.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.daltefen.app.base.utils.DateUtil
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.bean.MyDate
import com.daltefen.app.neishow.http.HttpUrl
import com.daltefen.app.neishow.utils.ImageLoaderUtils
import com.daltefen.app.neishow.view.CircleImageView

/**
 * 邀约
 */

class MyDateAdapter(context: Context) : RecyclerBaseAdapter<MyDate>(context) {
    private var context: Context? = null
    /**
     * These view fields are reassigned on every getView call, so they only ever hold the views of
     * the row bound last.
     */
    private var userAvatar: CircleImageView? = null
    private var updateTimeText: TextView? = null
    private var userName: TextView? = null
    private var reasonText: TextView? = null
    private var dateFlag: ImageView? = null

    init {
        this.context = context
    }

    public override fun getRootResource(): Int
        = R.layout.item_my_date

    override fun getView(viewHolder: RecyclerBaseAdapter<MyDate>.BaseViewHolder, item: MyDate?, position: Int) {
        userAvatar = viewHolder.getView(R.id.ci_user_img_clip_circle_image)
        updateTimeText = viewHolder.getView(R.id.tv_item_my_date_time)
        userName = viewHolder.getView(R.id.tv_item_activitie_user_name)
        reasonText = viewHolder.getView(R.id.tv_item_my_date_reason)
        dateFlag = viewHolder.getView(R.id.iv_date_flag)
        if (item != null) {
            // An empty avatar path shows the default avatar.
            if (item.userAvatar != "") {
                ImageLoaderUtils.getInstance().loadBitmap(userAvatar!!, HttpUrl.getImageUrl(item.userAvatar))
            } else {
                ImageLoaderUtils.getInstance().loadBitmap(userAvatar!!, R.mipmap.default_avatar)
            }
            userName!!.text = item.userName
            // DateUtil.getTimeInterval turns updateTime into the relative time text shown in the
            // row.
            updateTimeText!!.text = DateUtil.getTimeInterval(item.updateTime)
            // Status codes 0 to 5 each pick a fixed message. Codes 3 and 4 append item.reason, or
            // a placeholder when it is empty. Any other code leaves the text as it was.
            when (item.status) {
                0 -> reasonText!!.text = "邀约正在进行中"
                1 -> {
                    reasonText!!.text = "邀约己接受。"
                }
                2 -> {
                    reasonText!!.text = "邀约己拒绝。"
                }
                3 -> {
                    val review = if (item.reason != "") item.reason else "无"
                    reasonText!!.text = "邀约己完成，评价：$review。"
                }
                4 -> {
                    val reason = if (item.reason != "") item.reason else "无"
                    reasonText!!.text = "邀约己中止，原因：$reason。"
                }
                5 -> reasonText!!.text = "邀约己超时。"
                else -> {
                }
            }
            // A flag of 1 shows the marker icon and anything else hides it. Setting visibility in
            // both cases keeps a recycled row from showing a stale icon.
            if (item.flag == 1) {
                if (dateFlag != null) {
                    dateFlag!!.visibility = View.VISIBLE
                }
            } else {
                if (dateFlag != null) {
                    dateFlag!!.visibility = View.GONE
                }
            }
        }
    }
}
