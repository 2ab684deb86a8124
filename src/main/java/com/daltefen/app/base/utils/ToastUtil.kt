/*
 * Shows toasts with a custom inflated layout; every overload funnels into the text-and-duration
 * show, which sets the title text and places the toast near the bottom.
 */
package com.daltefen.app.base.utils

import android.app.Application
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import com.daltefen.app.base.R

object ToastUtil {

    fun toast(application: Application, text: CharSequence) {
        show(application, text, Toast.LENGTH_SHORT)
    }

    fun show(application: Application, resId: Int) {
        show(application, application.resources.getText(resId), Toast.LENGTH_SHORT)
    }

    fun show(application: Application, resId: Int, duration: Int) {
        show(application, application.resources.getText(resId), duration)
    }

    /**
     * JvmOverloads also gives Java callers a version without the duration argument.
     */
    @JvmOverloads
    fun show(application: Application, text: CharSequence, duration: Int = Toast.LENGTH_SHORT) {
        // A fresh view is inflated for each toast with no parent, so the layout root's own layout
        // params are ignored.
        val mview = LayoutInflater.from(application).inflate(R.layout.layout_toast_center, null)
        val textView = mview.findViewById<TextView>(R.id.tv_title_toast)

        textView.text = text
        textView.textSize = 16f

        val mToast = Toast(application)
        // The offset of 100 is in pixels above the bottom edge.
        mToast.setGravity(Gravity.BOTTOM, 0, 100)
        mToast.setDuration(duration)

        mToast.setView(mview)
        mToast.show()
    }
}
