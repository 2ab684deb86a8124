/*
 * Shows a list of circle members in RecyclerView rows with avatar, name, relative join time and
 * role label, and gives each row a context menu whose entries depend on the viewer's roleId and
 * the member's role. setData replaces the adapter's own list but sends no change notification, so
 * the caller must refresh the view. A long-press stores the row position in mPosition, and
 * onCreateContextMenu then reads the member at that position, so the long-click listener has to
 * run before the menu is built. Tapping an avatar opens a chat with that member when the IM
 * session is logged in and the member is not the current user.
 */
package com.daltefen.app.neishow.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.daltefen.app.base.utils.DateUtil
import com.daltefen.app.im.extra.UserInfoExtra
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.app.ShowApplication
import com.daltefen.app.neishow.bean.CircleMember
import com.daltefen.app.neishow.http.HttpUrl
import com.daltefen.app.neishow.utils.ImageLoaderUtils
import com.daltefen.app.neishow.view.CircleImageView

/**
 * roleId is the viewer's own role in the circle, using the same 0, 1 and 2 codes as
 * CircleMember.roleId.
 */
class CircleMemberAdapter(private var context: Context, private var roleId: Int) : RecyclerView.Adapter<CircleMemberAdapter.ViewHolder>() {

    private val showApplication: ShowApplication
    private var mList: MutableList<CircleMember> = mutableListOf()
    /**
     * Starts at 0, so a menu built before any long-press would refer to the first row.
     */
    var mPosition: Int = 0

    init {
        // Throws at construction if the application instance is not yet set.
        this.showApplication = ShowApplication.instance!!
    }

    /**
     * Copies the items into the adapter's own list, so later changes to the passed list do not
     * show here.
     */
    fun setData(list: List<CircleMember>) {
        mList.clear()
        mList.addAll(list)
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_circle_member, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val member = mList[position]
        // An empty avatar path falls back to the bundled default image; any other path is turned
        // into a full URL by HttpUrl.
        if (member.avatar != "") {
            ImageLoaderUtils.instance.loadBitmap(viewHolder.userAvatar!!, HttpUrl.getImageUrl(member.avatar))
        } else {
            ImageLoaderUtils.instance.loadBitmap(viewHolder.userAvatar!!, R.mipmap.default_avatar)
        }
        viewHolder.userName!!.text = member.userName
        viewHolder.joinTimeText!!.text = DateUtil.getTimeInterval(member.joinTime)
        // Only roles 0, 1 and 2 set the label text; no other value changes it.
        when (member.roleId) {
            0 -> viewHolder.userRole!!.text = "成员"
            1 -> viewHolder.userRole!!.text = "管理"
            2 -> viewHolder.userRole!!.text = "圈主"
        }
        // Remember the long-pressed row so the context menu can look up its member
        viewHolder.itemView.setOnLongClickListener {
            // layoutPosition is read at click time, so it stays correct after items move.
            // Returning false lets the view go on to show its context menu.
            mPosition = viewHolder.layoutPosition
            false
        }
        viewHolder.userAvatar?.setOnClickListener {
            // The viewer's user id is compared with member.userId, so no chat opens with oneself.
            if (showApplication.imHasLogin && showApplication.userInfo != null) {
                val userInfo = showApplication.userInfo
                if (userInfo!!.id != member.userId) {
                    UserInfoExtra.getInstance().openUserChatWin(context, member.userCode, member.userName)
                }
            }
        }
    }

    override fun onViewRecycled(holder: ViewHolder) {
        // The long-click listener is cleared when the row is recycled and set again in
        // onBindViewHolder.
        holder.itemView.setOnLongClickListener(null)
        super.onViewRecycled(holder)
    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnCreateContextMenuListener {

        var userAvatar: CircleImageView? = null
        var userName: TextView? = null
        var joinTimeText: TextView? = null
        var userRole: TextView? = null

        init {
            this.userAvatar = v.findViewById(R.id.iv_user_avatar)
            this.joinTimeText = v.findViewById(R.id.tv_join_time)
            this.userName = v.findViewById(R.id.tv_user_name)
            this.userRole = v.findViewById(R.id.tv_user_role)
            // The context menu is attached to the whole row, not only to the avatar.
            v.setOnCreateContextMenuListener(this)
        }

        override fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
            val member = mList[mPosition]
            // Item 0 (remove): an owner (2) can remove anyone but another owner, and an admin (1)
            // can remove only ordinary members (0). Items 1 and 2 (promote and demote) are offered
            // only to owners, for members of role 0 and role 1. For example, an owner
            // long-pressing an admin gets items 0 and 2, and an admin long-pressing another admin
            // gets no items at all.
            if ((roleId == 2 && member.roleId != 2 || roleId == 1 && member.roleId == 0) && menu != null) {
                menu.add(0, 0, 0, "踢出圈子")
            }
            if (roleId == 2 && member.roleId == 0 && menu != null) {
                menu.add(0, 1, 0, "升为管理员")
            }
            if (roleId == 2 && member.roleId == 1 && menu != null) {
                menu.add(0, 2, 0, "降为普通成员")
            }
        }
    }
}
