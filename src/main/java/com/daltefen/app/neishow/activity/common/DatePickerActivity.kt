/*
 * Dialog-style date chooser that returns a date as year-month-day text. start launches it for a
 * SELECT_DATE result with an optional date string; init parses that string to seed the picker, or
 * seeds it with today's date. Each picker change rewrites date, and confirming returns it under
 * DATE_SELECTOR with RESULT_OK, while cancelling returns RESULT_CANCELED with no data.
 */
package com.daltefen.app.neishow.activity.common

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.DatePicker
import com.daltefen.app.base.constants.IntentExtra
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.DialogStyleActivity
import kotlinx.android.synthetic.main.activity_date_picker.*
import java.util.Calendar
import java.util.Locale

class DatePickerActivity : DialogStyleActivity() {

    companion object {
        fun start(activity: Activity, date: String?) {
            val intent = Intent(activity, DatePickerActivity::class.java)
            intent.putExtra("date", date)
            activity.startActivityForResult(intent, IntentExtra.RequestCode.SELECT_DATE)
        }
    }

    /**
     * Holds the incoming text, then the latest picked date; null means no usable date yet.
     */
    private var date: String? = null

    override fun init() {
        if (null != intent) {
            date = intent.extras.getString("date")
        }
        initDate()
    }

    override fun setContentViewId(): Int {
        return R.layout.activity_date_picker
    }

    override fun setUpView() {

    }

    /**
     * Parses "year-month-day", taking 1 from the month because the picker's months start at 0
     * (text month 3 becomes picker month 2). The day is tried only after year and month parse, and
     * any failure clears date.
     */
    private fun initDate() {
        println("date is " + date)
        var year = 0
        var month = 0
        var dayOfMonth = 0


        if (null != date) {
            var throwable: Throwable? = null
            try {
                year = date!!.split("-")[0].toInt()
                month = date!!.split("-")[1].toInt() - 1
            } catch (e: Exception) {
                throwable = e
            }

            if (throwable == null) {
                try {
                    dayOfMonth = date!!.split("-")[2].toInt()
                } catch (e: Exception) {
                    throwable = e
                }

            }

            if (throwable != null) {
                System.out.println(throwable.message)
                // 未能解析的日期不返回，确认时取选择器显示的日期
                date = null
            }

        }
        // The fallback is keyed on year alone, so a parsed year of 0 also falls back to today.
        if (year == 0) {
            //默认获取当前年月日
            val cal = Calendar.getInstance(Locale.CHINA)
            year = cal.get(Calendar.YEAR)
            month = cal.get(Calendar.MONTH)
            dayOfMonth = cal.get(Calendar.DAY_OF_MONTH)
        }
        // Adds 1 back to the month and zero-pads month and day, so picker month 0 with day 5 is
        // written as "01" and "05".
        dp_date_picker.init(year, month, dayOfMonth, DatePicker.OnDateChangedListener { view, year, monthOfYear, dayOfMonth -> date = String.format("%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth) })

    }

    fun onClick(view: View) {
        when (view.id) {
            R.id.btn_selected -> {
                // Null when no date was passed or it could not be parsed, and the picker was never
                // changed, so the picker's current values are formatted.
                if (null == date) {
                    date = String.format("%d-%02d-%02d", dp_date_picker.year, dp_date_picker.month + 1, dp_date_picker.dayOfMonth)
                }
                val intent = Intent()
                intent.putExtra(IntentExtra.DATE_SELECTOR, date)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
            R.id.btn_cancel -> {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }
    }
}
