/*
 * Shows the user's circles in a pull-to-refresh list. A refresh can start from init, from a pull
 * gesture, or from an event whose what is 100 or 0. Each one goes through mDelegate to
 * listUserCircle. On success the JSON is posted to mHandler, which parses it into UserCircle
 * objects, refills circleList in place and notifies the adapter. The adapter and the item click
 * listener both read that same list. init uses mListView and mRefreshLayout, so it depends on
 * setUpView having assigned them.
 */
package com.daltefen.app.neishow.activity.home

import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.RelativeLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.constants.MessageEvent
import com.daltefen.app.base.http.callback.JsonCallback
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.BaseFragment
import com.daltefen.app.neishow.activity.circle.CircleSearchActivity
import com.daltefen.app.neishow.activity.circle.CircleShowActivity
import com.daltefen.app.neishow.adapter.CircleItemAdapter
import com.daltefen.app.neishow.app.ShowApplication
import com.daltefen.app.neishow.bean.UserCircle
import com.daltefen.app.neishow.http.SendRequest
import com.daltefen.app.neishow.view.bgarefresh.BGANormalRefreshViewHolder
import com.daltefen.app.neishow.view.bgarefresh.BGARefreshLayout
import org.greenrobot.eventbus.Subscribe

class CircleFragment : BaseFragment() {
    private val showApplication: ShowApplication = ShowApplication.instance!!
    /**
     * This is the only message code used. handleMessage's when branch matches on it, and its value
     * is 0.
     */
    private var TYPE_REFRESH = 0
    /**
     * The adapter keeps this same instance. It is cleared and refilled, never reassigned, so item
     * positions stay in step with the rows on screen.
     */
    private var circleList: MutableList<UserCircle> = arrayListOf()
    private lateinit var mAdapter: CircleItemAdapter
    private var searchBar: RelativeLayout? = null
    private lateinit var mListView: ListView
    private lateinit var mRefreshLayout: BGARefreshLayout

    override fun setContentViewId(): Int {
        return R.layout.fragment_circle
    }

    override fun setUpView() {
        mListView = mRootView!!.findViewById<View>(R.id.rv_list_view) as ListView
        mRefreshLayout = mRootView!!.findViewById<View>(R.id.rl_fresh_layout) as BGARefreshLayout
        searchBar = mRootView!!.findViewById<View>(R.id.rl_title_bar) as RelativeLayout?
        //设置刷新监听
        mRefreshLayout.setRefreshViewHolder(BGANormalRefreshViewHolder(mContext!!, true))
        // mDelegate is a property that is set up when the fragment is constructed, so it already
        // exists when setUpView runs.
        mRefreshLayout.setDelegate(mDelegate)

        mListView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // position is used as a direct index into circleList, because the adapter was
                // given this same list.
                CircleShowActivity.start(mContext!!, circleList[position])
            }
        }
        searchBar!!.setOnClickListener {
            CircleSearchActivity.start(mContext!!)
        }
    }

    override fun init() {
        mAdapter = CircleItemAdapter(mContext!!)
        mAdapter.setDataList(circleList)
        mListView.adapter = mAdapter
        // Registering lets onEvent receive refresh events. onDestroyView unregisters it again.
        mEventBus?.register(this)
        // This starts the first load by way of the delegate's onBGARefreshLayoutBeginRefreshing.
        mRefreshLayout.beginRefreshing()
    }

    private fun getCircleListInfo() {
        // The success callback does not parse here. It hands the raw JSON to mHandler, so parsing
        // and list changes happen in handleMessage.
        SendRequest.listUserCircle(mContext!!, showApplication.token, "", object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                super.onJsonSuccess(data)
                val msg = mHandler.obtainMessage()
                msg.what = TYPE_REFRESH
                msg.obj = data
                mHandler.sendMessage(msg)
            }

            override fun onJsonFail(jsonBean: JSonResultBean) {
                super.onJsonFail(jsonBean)
                // On failure only the spinner stops, and circleList keeps whatever it held before.
                mRefreshLayout.endRefreshing()
            }
        })
    }

    override fun onDestroyView() {
        mEventBus?.unregister(this)
        super.onDestroyView()
    }

    @Subscribe
    override fun onEvent(event: MessageEvent) {
        super.onEvent(event)
        // Event codes 100 and 0 both cause a full reload. Any other code is only passed to super.
        if (event.what == 100) {
            mRefreshLayout.beginRefreshing()
        } else if (event.what == 0) {
            mRefreshLayout.beginRefreshing()
        }
    }

    private val mDelegate = object : BGARefreshLayout.BGARefreshLayoutDelegate {

        override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout) {
            getCircleListInfo()
        }

        override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout): Boolean {
            // Returning false turns off load-more, so the list is only ever replaced as a whole.
            return false
        }
    }

    /**
     * A Handler built with no arguments is bound to the looper of the thread that creates the
     * fragment, so the updates run on that thread.
     */
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Parsing runs before the when check, so every message must carry a JSON array of
            // UserCircle in msg.obj.
            val circles: List<UserCircle> = Gson().fromJson(msg.obj.toString(), object : TypeToken<List<UserCircle>>() {
            }.type)
            when (msg.what) {
                TYPE_REFRESH -> {
                    mRefreshLayout.endRefreshing()
                    circleList.clear()
                    circleList.addAll(circles)
                }
            }
            // This runs for every message, after any list change, so the adapter always shows the
            // current content of circleList.
            mAdapter.setDataList(circleList)
            mAdapter.notifyDataSetChanged()
        }
    }

}
