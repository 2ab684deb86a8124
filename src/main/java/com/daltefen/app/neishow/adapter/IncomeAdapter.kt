/*
 * Fills each income row's time, amount and reason text from an Income item, using the layout
 * returned by getRootResource.
 */
package com.daltefen.app.neishow.adapter

import android.content.Context
import android.widget.TextView

import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.bean.Income

class IncomeAdapter(private var context: Context) : RecyclerBaseAdapter<Income>(context) {

    /**
     * These fields hold the views of the row bound last and are overwritten on each getView call.
     */
    private var createTimeText: TextView? = null
    private var moneyText: TextView? = null
    private var reasonText: TextView? = null

    override fun getRootResource(): Int {
        return R.layout.item_income
    }

    override fun getView(viewHolder: BaseViewHolder, item: Income?, position: Int) {
        createTimeText = viewHolder.getView(R.id.tv_money_time)
        moneyText = viewHolder.getView(R.id.tv_money_num)
        reasonText = viewHolder.getView(R.id.tv_money_reason)
        // A null item leaves the row's texts as they were.
        item?.run {
            createTimeText!!.text = item.createTime
            // The amount is shown through toString with no number formatting.
            moneyText!!.text = item.money.toString()
            reasonText!!.text = item.reason
        }
    }
}
