/*
 * Shows the user's circles in a grid as a pick list and returns the picks to the caller. The
 * caller launches it through start to get a result, and init loads the circles from the server. A
 * tap toggles that circle in selectedCircleList, recolours its name and then presses the finish
 * button. The finish button sends the list back under the selectedCircleList extra with RESULT_OK
 * and closes the screen.
 */
package com.daltefen.app.neishow.activity.circle

import android.app.Activity
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.daltefen.app.base.bean.JSonResultBean
import com.daltefen.app.base.constants.IntentExtra
import com.daltefen.app.base.http.callback.JsonCallback
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.DialogStyleActivity
import com.daltefen.app.neishow.adapter.CircleGridViewAdapter
import com.daltefen.app.neishow.bean.UserCircle
import com.daltefen.app.neishow.http.SendRequest
import kotlinx.android.synthetic.main.activity_circle_selector.*

class CircleSelectorActivity : DialogStyleActivity() {

    // Holds the same items in the same order as the grid adapter, so a tapped position maps to the
    // circle shown there.
    private val circleList = arrayListOf<UserCircle>()
    private val selectedCircleList = arrayListOf<UserCircle>() //当前选择项
    private lateinit var circleAdapter: CircleGridViewAdapter

    // Creates the adapter that init attaches to the grid, so this must run before init.
    override fun setUpView() {
        circleAdapter = CircleGridViewAdapter(mContext!!, false)


    }

    override fun init() {

        gv_circle_list.adapter = circleAdapter
        gv_circle_list.setOnItemClickListener { _, view, position, _ ->
            val cObj = circleList[position]
            val tView = view.findViewById<TextView>(R.id.tv_circle_name)
            // Membership uses UserCircle equality; tapping an already picked circle removes it and
            // restores the grey unselected look.
            if (selectedCircleList.contains(cObj)) { //已经有包含
                selectedCircleList.remove(cObj)
                tView.setTextColor(ContextCompat.getColor(mContext!!,
                        R.color.grayBG))
                tView.setBackgroundResource(R.drawable.square_black_bg)
            } else {//不包含，新增
                selectedCircleList.add(cObj)
                tView.setTextColor(ContextCompat.getColor(mContext!!,
                        R.color.white))
                tView.setBackgroundResource(R.drawable.square_red_bg)
            }
            // Every tap closes the screen at once; because the list starts empty, a single tap
            // returns just the one circle it added.
            btn_selector_finish.performClick()
        }


        // 选择完成按钮
        btn_selector_finish.setOnClickListener {
            val intent = Intent()
            intent.putExtra("selectedCircleList", selectedCircleList)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        getCircleListInfo()
    }


    override fun setContentViewId(): Int {
        return R.layout.activity_circle_selector
    }


    private fun getCircleListInfo() {

        SendRequest.listUserCircle(mContext!!, mApplication.token, "",
                object : JsonCallback() {
                    override fun onJsonSuccess(data: String) {
                        super.onJsonSuccess(data)
                        val circles = Gson().fromJson<List<UserCircle>>(data,
                                object : TypeToken<List<UserCircle>>() {

                                }.type)
                        circleList.clear()
                        circleList.addAll(circles)
                        // The grid gets the parsed list itself while circleList gets its items, so
                        // both hold the server's order.
                        circleAdapter.setData(circles)
                        circleAdapter.notifyDataSetChanged()
                    }

                    override fun onJsonFail(jsonBean: JSonResultBean) {
                        super.onJsonFail(jsonBean)
                        showToast(jsonBean.message)
                    }
                })
    }

    companion object {

        fun start(context: Activity) {
            val intent = Intent(context, CircleSelectorActivity::class.java)
            // The picks come back to the caller's onActivityResult under
            // REQUEST_CODE_CIRCLE_SELECTOR.
            context.startActivityForResult(intent,
                    IntentExtra.RequestCode.REQUEST_CODE_CIRCLE_SELECTOR)
        }
    }
}
