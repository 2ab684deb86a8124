/*
 * Turns the current drawable into a bitmap and keeps it until the drawable changes. Each onDraw
 * scales that bitmap to cover the padded content area, centres it, and paints it through a
 * BitmapShader as a circle whose diameter is the smaller side of that area.
 */
package com.daltefen.app.neishow.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView

/**
 * An ImageView that draws its picture centre-cropped into a circle.
 */
class CircleImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ImageView(context, attrs, defStyleAttr) {
    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val mMatrix = Matrix()
    private var mDrawable: Drawable? = null
    private var mBitmap: Bitmap? = null

    override fun onDraw(canvas: Canvas) {
        val w = width - paddingLeft - paddingRight
        val h = height - paddingTop - paddingBottom
        // The bitmap is rebuilt only when the drawable object changes, or when there is no bitmap
        // yet.
        if (drawable !== mDrawable || mBitmap == null) {
            mDrawable = drawable
            mBitmap = toBitmap(drawable, w, h)
        }
        val bitmap = mBitmap ?: return
        // Before layout the content area has no size, and nothing is drawn.
        if (w <= 0 || h <= 0) return
        // Cover scale: a 100x50 bitmap in an 80x80 area gives max(0.8, 1.6) = 1.6, so it is drawn
        // 160x80 and shifted by (80 − 160) / 2 = −40 horizontally to centre it.
        val scale = Math.max(w.toFloat() / bitmap.width, h.toFloat() / bitmap.height)
        mMatrix.setScale(scale, scale)
        mMatrix.postTranslate(paddingLeft + (w - bitmap.width * scale) / 2, paddingTop + (h - bitmap.height * scale) / 2)
        val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        shader.setLocalMatrix(mMatrix)
        mPaint.shader = shader
        // An 80x60 area gives a circle of radius 30 at the area's centre.
        canvas.drawCircle(paddingLeft + w / 2f, paddingTop + h / 2f, Math.min(w, h) / 2f, mPaint)
    }

    private fun toBitmap(d: Drawable?, w: Int, h: Int): Bitmap? {
        if (d == null) return null
        // A BitmapDrawable's own bitmap is used directly, with nothing drawn.
        if (d is BitmapDrawable && d.bitmap != null) return d.bitmap
        // Drawables without a size of their own (e.g. colours) take the view's size.
        val bw = if (d.intrinsicWidth > 0) d.intrinsicWidth else w
        val bh = if (d.intrinsicHeight > 0) d.intrinsicHeight else h
        // A zero size gives no bitmap, and since mBitmap stays null, the next onDraw tries again.
        if (bw <= 0 || bh <= 0) return null
        val bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
        d.setBounds(0, 0, bw, bh)
        d.draw(Canvas(bitmap))
        return bitmap
    }
}
