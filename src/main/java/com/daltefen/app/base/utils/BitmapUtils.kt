/*
 * Blurs bitmaps with a two-pass box average and saves bitmaps as PNG files.
 */
package com.daltefen.app.base.utils

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

object BitmapUtils {

    /**
     * 模糊处理：横向与纵向各做一次均值模糊
     */
    fun fastBlur(bitmap: Bitmap?, radius: Int): Bitmap? {
        // A null bitmap, or a radius below 1, is returned as given and not copied.
        if (bitmap == null || radius < 1) return bitmap
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        // The first pass averages along rows (pixels 1 apart, rows width apart). The second
        // averages along columns (pixels width apart, columns 1 apart) over the first pass's
        // output.
        blur(pixels, width, height, radius, 1, width)
        blur(pixels, height, width, radius, width, 1)
        // The result is a new mutable ARGB_8888 copy; the input bitmap keeps its pixels.
        val result = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        result.setPixels(pixels, 0, width, 0, 0, width, height)
        return result
    }

    // 沿一个方向对每一行求窗口均值；step为行内相邻像素的间隔，lineStep为行间隔
    private fun blur(pixels: IntArray, length: Int, lines: Int, radius: Int, step: Int, lineStep: Int) {
        // Each line is copied out first, so every average reads the line's values from before this
        // pass.
        val line = IntArray(length)
        for (l in 0 until lines) {
            val start = l * lineStep
            for (i in 0 until length) line[i] = pixels[start + i * step]
            for (i in 0 until length) {
                var a = 0; var r = 0; var g = 0; var b = 0
                // The window is clipped at the ends. With radius 2, pixel 0 averages pixels 0 to
                // 2, so n is 3.
                val from = maxOf(0, i - radius)
                val to = minOf(length - 1, i + radius)
                for (j in from..to) {
                    val c = line[j]
                    a += c ushr 24; r += (c shr 16) and 0xFF; g += (c shr 8) and 0xFF; b += c and 0xFF
                }
                val n = to - from + 1
                // Integer division truncates each channel, and alpha is averaged like the colors.
                pixels[start + i * step] = (a / n shl 24) or (r / n shl 16) or (g / n shl 8) or (b / n)
            }
        }
    }

    fun saveBitmap(bitmap: Bitmap?, file: File) {
        if (bitmap == null) return
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality value 100 has no effect.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
