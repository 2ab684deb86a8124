package com.daltefen.app.neishow.activity.chart

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.support.v7.app.AlertDialog
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.http.callback.JsonCallback
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.BaseActivity
import com.daltefen.app.neishow.activity.circle.CircleShowActivity
import com.daltefen.app.neishow.activity.show.ShowDetailActivity
import com.daltefen.app.neishow.activity.user.DateDetailActivity
import com.daltefen.app.neishow.activity.user.UserCenterActivity
import com.daltefen.app.neishow.adapter.MsgItemAdapter
import com.daltefen.app.neishow.bean.UserMsg
import com.daltefen.app.neishow.http.SendRequest
import com.daltefen.app.neishow.view.bgarefresh.BGANormalRefreshViewHolder
import com.daltefen.app.neishow.view.bgarefresh.BGARefreshLayout
import kotlinx.android.synthetic.main.activity_msg.*

import java.util.ArrayList

class MsgActivity : BaseActivity() {

    private var TYPE_REFRESH = 0
    private var mAdapter: MsgItemAdapter? = null
    private var msgType = 0
    private val TYPE_LOADMORE = 1
    private var hasMore = true
    private val pageSize = 15
    private var pageNum = 1
    private var msgList: MutableList<UserMsg> = ArrayList()

    private val SET_NOT_READ = 2
    private val DELETE_ID = 3

    override fun setUpView() {
        //设置下拉刷新
        rl_fresh_layout!!.setRefreshViewHolder(BGANormalRefreshViewHolder(mContext!!, true))
        rl_fresh_layout.setDelegate(mDelegate)

        registerForContextMenu(rv_list_view)

        rv_list_view!!.setOnItemClickListener({ parent, view, position, id ->

            val userMsg = msgList[position]
            userMsg.hasRead = 1
            mAdapter?.notifyDataSetChanged()

            setMsgHasRead(id)

            val targetType = userMsg.targetType

            when (targetType) {
                "appendDate" -> {
                    DateDetailActivity.start(mContext!!, userMsg.targetId)
                }
                "acceptDate" -> {
                    DateDetailActivity.start(mContext!!, userMsg.targetId)
                }
                "rejectDate" -> {
                    DateDetailActivity.start(mContext!!, userMsg.targetId)
                }
                "dateOutOf" -> {
                    DateDetailActivity.start(mContext!!, userMsg.targetId)
                }
                "createDate" -> {
                    DateDetailActivity.start(mContext!!, userMsg.targetId)
                }
                "leaveCircle" -> {
                    CircleShowActivity.start(mContext!!, userMsg.targetId)
                }
                "postShow" -> {
                    CircleShowActivity.start(mContext!!, userMsg.targetId)
                }
                "joinCircle" -> {
                    CircleShowActivity.start(mContext!!, userMsg.targetId)
                }
                "follow" -> {
                    UserCenterActivity.start(mContext!!, userMsg.targetId)
                }

                "ping" -> {
                    ShowDetailActivity.start(mContext!!, userMsg.targetId)
                }
            }
        })

        ll_back_btn.setOnClickListener {
            onBackPressed()
        }
    }


    override fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        menu?.setHeaderTitle("消息操作")
        menu?.setHeaderIcon(R.mipmap.logo)
        menu?.add(1, SET_NOT_READ, 1, "设为未读")
        menu?.add(1, DELETE_ID, 1, "删除此项")
    }

    override fun onContextItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            val info = item.menuInfo as AdapterView.AdapterContextMenuInfo
            val position = info.position //得到当前菜单对应的position
            if (item.itemId == SET_NOT_READ) {
                setMsgHasNotRead(msgList[position].id, position)
            } else if (item.itemId == DELETE_ID) {
                val alertDialog = AlertDialog.Builder(mContext!!)

                alertDialog.setTitle("是否确定删除此消息")

                alertDialog.setPositiveButton(getString(android.R.string.yes))
                { dialog, which ->
                    deleteMsg(msgList[position].id, position)
                }

                alertDialog.setNegativeButton(getString(android.R.string.no))
                { dialog, which ->
                }
                alertDialog.setCancelable(false)
                alertDialog.create().show()
            }
        }
        return super.onContextItemSelected(item)
    }

    override fun init() {


        mAdapter = MsgItemAdapter(mContext!!)
        mAdapter!!.setDataList(msgList)
        rv_list_view.adapter = mAdapter

        if (null != intent) {
            msgType = intent.getIntExtra("msgType", 0)
        }

        //下拉刷新之后回调refreshing
        rl_fresh_layout.beginRefreshing()
    }

    private val mDelegate = object : BGARefreshLayout.BGARefreshLayoutDelegate {
        override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout) {
            pageNum = 1
            getMsgListInfo()
        }

        override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout): Boolean {
            if (hasMore) {
                pageNum++
                getMsgListInfo()
                return true
            }
            showToast("没有更多数据!")
            return false
        }
    }

    private fun getMsgListInfo() {
        SendRequest.getUserMsgList(mContext!!, mApplication.token, pageNum, pageSize, msgType,
                object : JsonCallback() {
                    override fun onJsonSuccess(data: String) {
                        //刷新或者加载数据
                        if (pageNum == 1) {
                            val message = msgHandler.obtainMessage()
                            message.what = TYPE_REFRESH
                            message.obj = data
                            msgHandler.sendMessage(message)
                        } else {
                            val message = msgHandler.obtainMessage()
                            message.what = TYPE_LOADMORE
                            message.obj = data
                            msgHandler.sendMessage(message)
                        }
                    }

                    override fun onJsonFail(jsonBean: JSonResultBean) {
                        if (pageNum > 1) {
                            // 加载更多失败：页码退回，下次重试同一页
                            pageNum--
                            rl_fresh_layout.endLoadingMore()
                        } else {
                            rl_fresh_layout.endRefreshing()
                        }
                    }
                })
    }

    private fun setMsgHasRead(msgId: Long) {
        SendRequest.updateUserMsgStatus(mContext!!, mApplication.token, msgId, 1,
                object : JsonCallback() {
                    override fun onJsonSuccess(data: String) {}
                })
    }

    private fun setMsgHasNotRead(msgId: Long, position: Int) {
        SendRequest.updateUserMsgStatus(mContext!!, mApplication.token, msgId, 0,
                object : JsonCallback() {
                    override fun onJsonSuccess(data: String) {
                        msgList[position].hasRead = 0
                        mAdapter?.notifyDataSetChanged()
                    }
                })
    }

    private fun deleteMsg(msgId: Long, position: Int) {
        SendRequest.deleteUserMsg(mContext!!, mApplication.token, msgId,
                object : JsonCallback() {
                    override fun onJsonSuccess(data: String) {
                        msgList.removeAt(position)
                        mAdapter?.notifyDataSetChanged()
                    }
                })
    }

    private val msgHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            //解析数据并绑定显示

            val listType = object : TypeToken<List<UserMsg>>() {

            }.type
            val msgArray = Gson().fromJson<List<UserMsg>>(msg.obj.toString(), listType)
            //判断是否还有更多数据
            hasMore = msgArray!!.size == pageSize
            if (msg.what == TYPE_REFRESH) {
                rl_fresh_layout.endRefreshing()
                msgList.clear()
                msgList.addAll(msgArray)
            } else if (msg.what == TYPE_LOADMORE) {
                rl_fresh_layout.endLoadingMore()
                msgList.addAll(msgArray)
            }
            mAdapter?.setDataList(msgList)
            mAdapter?.notifyDataSetChanged()
        }
    }

    override fun setContentViewId(): Int {
        return R.layout.activity_msg
    }

    companion object {

        fun start(context: Context, msgType: Int) {
            val starter = Intent(context, MsgActivity::class.java)
            starter.putExtra("msgType", msgType)
            context.startActivity(starter)
        }
    }
}
