/*
 * Shows the lines given to startWithList one at a time, flipping every three seconds. Each new
 * line slides up from below while the old one slides out through the top.
 */
package com.daltefen.app.neishow.view.marquee

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.TextView
import android.widget.ViewFlipper

/**
 * Shows the lines of startWithList one at a time, each sliding up in turn after the next.
 */
class MarqueeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewFlipper(context, attrs) {

    init {
        // Milliseconds between flips.
        flipInterval = 3000
        // Fractions of the view's own height: coming in moves from one height below to rest, going
        // out moves from rest to one height above.
        inAnimation = slide(1f, 0f)
        outAnimation = slide(0f, -1f)
    }

    fun startWithList(list: MutableList<String>) {
        // Stops and clears first, so a repeated call replaces the old lines instead of adding to
        // them.
        stopFlipping()
        removeAllViews()
        for (line in list) {
            val textView = TextView(context)
            textView.text = line
            textView.setTextColor(Color.WHITE)
            textView.textSize = 14f
            textView.gravity = Gravity.CENTER_VERTICAL
            textView.setSingleLine()
            textView.ellipsize = TextUtils.TruncateAt.END
            addView(textView)
        }
        // With zero or one line nothing flips, and flipping stopped above stays stopped.
        if (list.size > 1) startFlipping()
    }

    private fun slide(fromY: Float, toY: Float): Animation {
        val animation = TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY)
        animation.duration = 500
        return animation
    }
}
