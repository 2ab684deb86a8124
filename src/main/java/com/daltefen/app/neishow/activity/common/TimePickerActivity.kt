/*
 * Dialog-style 24-hour time chooser that returns a time as "hour:minute" text. start launches it
 * for a SELECT_TIME result with an optional time string, and init seeds the picker from it. The
 * change listener rewrites time as zero-padded text, and confirming returns time under
 * TIME_SELECTOR with RESULT_OK, while cancelling returns RESULT_CANCELED with no data.
 */
package com.daltefen.app.neishow.activity.common

import android.app.Activity
import android.content.Intent
import android.view.View
import com.daltefen.app.base.constants.IntentExtra
import com.daltefen.app.neishow.R
import com.daltefen.app.neishow.activity.base.DialogStyleActivity
import kotlinx.android.synthetic.main.activity_time_picker.*

class TimePickerActivity : DialogStyleActivity() {

    // Holds the incoming text until the picker is changed, then the picked time; null means
    // nothing usable.
    private var time: String? = null

    // Seeding runs before the listener is attached, so it does not rewrite time. An untouched
    // picker seeded from "9:5" returns "9:5" unchanged.
    override fun init() {
        if (null != intent) {
            time = intent.extras.getString("time")
            initTime()
        }
        tp_time_picker!!.setIs24HourView(true)
        // Hour 9 and minute 5 become "09:05".
        tp_time_picker!!.setOnTimeChangedListener { view, hourOfDay, minute -> time = String.format("%02d:%02d", hourOfDay, minute) }
    }

    override fun setContentViewId(): Int {
        return R.layout.activity_time_picker
    }

    override fun setUpView() {

    }

    fun onClick(view: View) {
        when (view.id) {
            R.id.btn_selected -> {
                // Null when no time was passed or it could not be parsed, and the picker was never
                // changed.
                if (null == time) {
                    time = String.format("%02d:%02d", tp_time_picker!!.currentHour, tp_time_picker!!.currentMinute)
                }
                val intent = Intent()
                intent.putExtra(IntentExtra.TIME_SELECTOR, time)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
            R.id.btn_cancel -> {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }
    }

    // Only the first two ":"-separated parts are read; anything after them is ignored.
    private fun initTime() {
        if (time == null) {
            return
        }
        try {
            // Expects "hour:minute". On bad input the picker keeps its own time, and that time is
            // returned if the picker is not touched.
            val hour = time!!.split(":")[0].toInt()
            val minute = time!!.split(":")[1].toInt()
            tp_time_picker!!.currentHour = hour
            tp_time_picker!!.currentMinute = minute
        } catch (e: Exception) {
            println(e.message)
            time = null
        }

    }

    companion object {
        /**
         * Uses the same "time" key that init reads.
         */
        fun start(activity: Activity, time: String?) {
            val intent = Intent(activity, TimePickerActivity::class.java)
            intent.putExtra("time", time)
            activity.startActivityForResult(intent, IntentExtra.RequestCode.SELECT_TIME)
        }
    }
}
