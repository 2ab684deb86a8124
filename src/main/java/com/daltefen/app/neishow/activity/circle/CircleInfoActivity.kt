/*
 * Shows one circle's image, name, memo and member list, and lets the member list be managed
 * through a context menu. The circle arrives either whole in the "circle" extra or as a "circleId"
 * extra, which is first fetched from the server. Both paths end in loadInfo, which builds the
 * adapter and then requests the members. Member edits run through SendRequest callbacks, which
 * find the row by userId, change memberList and then refresh the adapter.
 */
package com.daltefen.app.neishow.activity.circle

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.view.MenuItem

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.daltefen.app.base.decoration.SpaceItemDecoration
import com.daltefen.app.base.http.callback.JsonCallback
import com.daltefen.app.im.extra.UserInfoExtra
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.adapter.CircleMemberAdapter
import com.daltefen.app.neishow.app.ShowApplication
import com.daltefen.app.neishow.bean.CircleMember
import com.daltefen.app.neishow.bean.UserCircle
import com.daltefen.app.neishow.http.HttpUrl
import com.daltefen.app.neishow.http.SendRequest
import com.daltefen.app.neishow.utils.ImageLoaderUtils

import kotlinx.android.synthetic.main.activity_circle_info.*

class CircleInfoActivity : AppCompatActivity() {
    // Read at construction, so ShowApplication.instance must already be set. It supplies the token
    // for every request and the IM login flag.
    internal var mApplication: ShowApplication = ShowApplication.instance!!
    // Stays null until it is read from the intent or the getCircleInfo reply arrives. Methods that
    // use circle!! must run only after that.
    internal var circle: UserCircle? = null
    internal var mAdapter: CircleMemberAdapter? = null
    // The single source of member rows. It is cleared and refilled in place, and each change is
    // pushed to the adapter with setData.
    internal var memberList: MutableList<CircleMember> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_circle_info)
        // setUpView has to run before init, because init can reach loadInfo, which sets the
        // collapsing toolbar title.
        setUpView()
        init()
    }

    private fun setUpView() {
        setSupportActionBar(toolbar)
        if (supportActionBar != null) supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        ci_circle_creator_avatar.setOnClickListener {
            // Taps are ignored until a circle is loaded, when the circle's roleId is 2, or while
            // the IM session is not logged in.
            if (circle == null || circle!!.roleId == 2 || !mApplication.imHasLogin) {
                return@setOnClickListener
            }
            UserInfoExtra.getInstance().openUserChatWin(this@CircleInfoActivity, circle!!.createCode, circle!!.createName)
        }
        collapsing_toolbar.setCollapsedTitleTextColor(Color.BLACK)
        collapsing_toolbar.setExpandedTitleColor(Color.WHITE)
    }

    private fun init() {
        rv_member_list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rv_member_list.itemAnimator = DefaultItemAnimator()
        rv_member_list.addItemDecoration(SpaceItemDecoration(2))
        // A full "circle" extra wins over "circleId". Bundle.getLong gives 0 when extras exist but
        // lack "circleId", so circleId is null only when there are no extras at all.
        if (intent != null) {
            circle = intent.extras?.get("circle") as UserCircle?
            if (circle != null) {
                loadInfo()
            } else {
                val circleId = intent.extras?.getLong("circleId")
                if (circleId != null) getCircleInfo(circleId)
            }
        }
    }

    override fun onContextItemSelected(item: MenuItem?): Boolean {
        if (item == null || mAdapter == null || circle == null) return super.onContextItemSelected(item)
        // The member is read once, and every callback below finds its row again by userId when the
        // reply arrives, as rows may have moved or gone since the menu was opened.
        val userId = memberList[mAdapter!!.mPosition].userId
        val circleId = circle!!.id
        // 0: remove member, 1: raise member role, 2: lower member role
        when (item.itemId) {
            0 -> showDeleteDialog(circleId, userId)
            1 -> SendRequest.upgradeCircleRole(this, mApplication.token, circleId, userId, object : JsonCallback() {
                override fun onJsonSuccess(data: String) {
                    val position = memberList.indexOfFirst { it.userId == userId }
                    if (position < 0) return
                    memberList[position].roleId = 1
                    mAdapter!!.notifyItemChanged(position)
                }
            })
            2 -> SendRequest.degradeCircleRole(this, mApplication.token, circleId, userId, object : JsonCallback() {
                override fun onJsonSuccess(data: String) {
                    val position = memberList.indexOfFirst { it.userId == userId }
                    if (position < 0) return
                    memberList[position].roleId = 0
                    mAdapter!!.notifyItemChanged(position)
                }
            })
            else -> {
            }
        }
        // The parent result is returned even when the item was handled here.
        return super.onContextItemSelected(item)
    }

    private fun showDeleteDialog(circleId: Long, userId: Long) {
        val builder = AlertDialog.Builder(this@CircleInfoActivity)
        builder.setTitle("是否确定踢出圈子？")
        // The member is removed only after the server confirms. Dismissing or pressing "no" sends
        // nothing.
        builder.setPositiveButton(getString(android.R.string.yes)) { _, _ ->
            SendRequest.removeCircleMember(this@CircleInfoActivity, mApplication.token, circleId, userId, object : JsonCallback() {
                override fun onJsonSuccess(data: String) {
                    val position = memberList.indexOfFirst { it.userId == userId }
                    if (position < 0) return
                    memberList.removeAt(position)
                    // The adapter holds its own copy, so it gets the shortened list before
                    // notifyItemRemoved. That keeps its item count in step with the removal
                    // animation.
                    mAdapter!!.setData(memberList)
                    mAdapter!!.notifyItemRemoved(position)
                }
            })
        }
        builder.setNegativeButton(getString(android.R.string.no)) { _, _ ->
        }
        builder.setCancelable(true)
        builder.create().show()
    }

    // Called from init on the main thread, or through runOnUiThread after getCircleInfo. Each call
    // replaces the adapter.
    internal fun loadInfo() {
        // The adapter is rebuilt on each call with the circle's roleId. It copies memberList, so
        // it starts empty and fills when getMembers replies.
        mAdapter = CircleMemberAdapter(this@CircleInfoActivity, circle!!.roleId)
        if (mAdapter != null) mAdapter!!.setData(memberList)
        if (rv_member_list != null) rv_member_list.adapter = mAdapter

        // Loads the image only for a non-null, non-empty path, which HttpUrl.getImageUrl turns
        // into a full URL.
        if (circle!!.image != null && circle!!.image != "") {
            ImageLoaderUtils.getInstance().loadBitmap(iv_circle_image, HttpUrl.getImageUrl(circle!!.image!!))
        }
        collapsing_toolbar.title = circle!!.name
        tv_circle_memo.text = circle!!.memo
        getMembers()
    }

    private fun getMembers() {
        if (circle == null) return
        SendRequest.getCircleMembers(this, mApplication.token, circle!!.id, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                // The anonymous TypeToken subclass keeps the generic List<CircleMember> type, so
                // Gson builds CircleMember objects rather than maps.
                val list = Gson().fromJson<MutableList<CircleMember>>(data, object : TypeToken<List<CircleMember>>() {}.type)
                // The list is cleared and refilled rather than replaced, so the object the other
                // callbacks search by userId stays the same.
                memberList.clear()
                memberList.addAll(list)
                if (mAdapter != null) mAdapter!!.setData(memberList)
                if (mAdapter != null) mAdapter!!.notifyDataSetChanged()
            }
        })
    }

    private fun getCircleInfo(circleId: Long) {
        SendRequest.getUserCircleInfo(this, mApplication.token, circleId, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                circle = Gson().fromJson<UserCircle>(data, object : TypeToken<UserCircle>() {}.type)
                if (circle != null) {
                    // Posted to the UI thread because loadInfo touches views, and this callback is
                    // not assumed to run on that thread.
                    runOnUiThread { loadInfo() }
                }
            }
        })
    }

    companion object {

        /**
         * Passes the whole circle, so init skips the network lookup.
         */
        fun start(context: Context, circle: UserCircle) {
            val starter = Intent(context, CircleInfoActivity::class.java)
            starter.putExtra("circle", circle)
            context.startActivity(starter)
        }

        /**
         * Passes only the id, which init sends to getCircleInfo before anything is shown.
         */
        fun start(context: Context, circleId: Long) {
            val starter = Intent(context, CircleInfoActivity::class.java)
            starter.putExtra("circleId", circleId)
            context.startActivity(starter)
        }
    }
}
