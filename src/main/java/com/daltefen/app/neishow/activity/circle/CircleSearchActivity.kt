/*
 * Searches circles by name and routes a tapped result by the user's membership. Each edit in the
 * search box asks the server for matching names and feeds them to the drop-down. The search
 * button, or picking a suggestion, sends the full search, whose result replaces circleList and
 * refreshes the list view. Tapping a result asks the server whether the user belongs to that
 * circle, then opens either its detail screen or the join request screen.
 */
package com.daltefen.app.neishow.activity.circle

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.http.callback.JsonCallback
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.BaseActivity
import com.daltefen.app.neishow.adapter.AutoSuggestAdapter
import com.daltefen.app.neishow.adapter.CircleItemAdapter
import com.daltefen.app.neishow.app.ShowApplication
import com.daltefen.app.neishow.bean.UserCircle
import com.daltefen.app.neishow.http.SendRequest
import kotlinx.android.synthetic.main.activity_circle_search.*

class CircleSearchActivity : BaseActivity() {
    private val showApplication = ShowApplication.instance!!
    // Backing list shared by reference with mAdapter; item taps index into it by position, so it
    // must stay in the same order as the displayed rows.
    private val circleList = mutableListOf<UserCircle>()
    private lateinit var mAdapter: CircleItemAdapter
    private lateinit var nameAdapter: AutoSuggestAdapter


    override fun setUpView() {
        iv_search_button.setOnClickListener {
            val key = ed_search_key.text.toString()
            // Only exactly empty text is rejected; a key made only of spaces is still sent to the
            // server.
            if ("" == key) {
                showToast("请输入名称关键词进行搜索")
            } else {
                hideKeyboard()
                getCircleListInfo(key)

            }
        }

        ll_back_btn.setOnClickListener { finish() }

        // 点击项
        rv_list_view.setOnItemClickListener { _, _, position, _ ->
            val userCircle = circleList[position]
            checkIsMember(userCircle)
        }

        // 监听搜索输入动作
        ed_search_key.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            // Runs on every edit, so each keystroke sends its own name request, and each reply is
            // handed to nameAdapter as it arrives.
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                p0?.let {
                    getCircleNames(p0.toString())
                }
            }

            override fun afterTextChanged(p0: Editable?) {
                p0?.let { println("afterTextChanged, $it") }
            }

        })

        // Picking a suggestion closes the drop-down and reuses the search button's handler, so the
        // search runs with whatever text the field holds at that moment.
        ed_search_key.setOnItemClickListener{ _: AdapterView<*>, _: View, _: Int, _: Long ->
            if (ed_search_key.isPopupShowing) {
                ed_search_key.dismissDropDown()
            }
            iv_search_button.performClick()
        }
    }


    override fun setContentViewId(): Int {
        return R.layout.activity_circle_search
    }

    override fun init() {
        mAdapter = CircleItemAdapter(mContext!!)
        mAdapter.setDataList(circleList)
        nameAdapter = AutoSuggestAdapter(this, android.R.layout.simple_list_item_1)


        rv_list_view.adapter = mAdapter
        ed_search_key.setAdapter(nameAdapter)
    }

    private fun getCircleListInfo(key: String) {
        SendRequest.searchUserCircle(mContext!!,
                showApplication.token, key, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                super.onJsonSuccess(data)
                val circles = mGson!!.fromJson<List<UserCircle>>(data,
                        object : TypeToken<List<UserCircle>>() {

                        }.type)
                // Clearing and refilling keeps the same list object the adapter already holds, so
                // the following setDataList and notifyDataSetChanged redraw the new results.
                circleList.clear()
                circleList.addAll(circles)
                mAdapter.setDataList(circleList)
                mAdapter.notifyDataSetChanged()
            }

            override fun onJsonFail(jsonBean: JSonResultBean) {
                super.onJsonFail(jsonBean)
                showToast(jsonBean.message)
            }
        })
    }


    private fun getCircleNames(keyword: String) {

        SendRequest.searchCircleName(mContext!!, keyword, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                println("names: $data")
                // The reply is a JSON array of plain strings, for example ["a","b"] becomes a
                // two-item suggestion list.
                val names = Gson().fromJson<List<String>>(data, object : TypeToken<List<String>>() {}.type)
                nameAdapter.setData(names)
                nameAdapter.notifyDataSetChanged()
            }
        })
    }




    //检查是否为该圈子的成员
    private fun checkIsMember(userCircle: UserCircle) {
        SendRequest.checkCircleMember(mContext!!,
                showApplication.token,
                userCircle.id, object : JsonCallback() {
            override fun onJsonSuccess(data: String) {
                // parseBoolean gives true only for the word true in any letter case, so a reply of
                // TRUE enters the circle, while 1 or false opens the join request screen.
                if (java.lang.Boolean.parseBoolean(data)) {//是成员,进入圈子详情界面
                    CircleShowActivity.start(mContext!!, userCircle)
                } else {//不是成员，进入加入圈子申请界面
                    JoinCircleActivity.start(mContext!!, userCircle.id)
                }
            }

            override fun onJsonFail(jsonBean: JSonResultBean) {
                showToast(jsonBean.message)
            }
        })
    }


    companion object {
        /**
         * Plain launch with no extras; the list stays empty until the first search reply arrives.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, CircleSearchActivity::class.java))
        }
    }
}
