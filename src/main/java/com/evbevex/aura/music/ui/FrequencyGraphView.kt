/*
 * Plots the band levels as a smoothed line, with one equal-width column per level and each point
 * at its column's centre. The curve runs flat out to both edges. Levels are clamped to ±MAX_MB and
 * scaled so the extremes stay one stroke width inside the view.
 */
package com.evbevex.aura.music.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/**
 * Draws the equalizer curve through the ten band levels (millibels, -1200..1200) over a 0 dB line.
 */
class FrequencyGraphView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var levels = ShortArray(10)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF2DE8D0.toInt(); style = Paint.Style.STROKE; strokeWidth = 4f
    }
    private val zeroPaint = Paint().apply { color = 0x55FFFFFF; strokeWidth = 2f }
    private val path = Path()

    fun setLevels(bandLevels: ShortArray) {
        // The array is copied, so later changes to the caller's array do not alter the drawing
        // until setLevels is called again.
        levels = bandLevels.copyOf()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val mid = height / 2f
        canvas.drawLine(0f, mid, width.toFloat(), mid, zeroPaint)
        val step = width.toFloat() / levels.size
        fun x(i: Int) = step * (i + 0.5f)
        // For example, height 200 and stroke 4 give mid 100; level 600 maps to 100 - 0.5*96 = 52,
        // and 1200 maps to 4.
        fun y(i: Int) = mid - levels[i].toInt().coerceIn(-MAX_MB, MAX_MB) / MAX_MB.toFloat() * (mid - linePaint.strokeWidth)
        path.reset()
        path.moveTo(0f, y(0))
        path.lineTo(x(0), y(0))
        // Smooth curve: each segment bends through the midpoint between neighbouring bands.
        for (i in 1 until levels.size) {
            val cx = (x(i - 1) + x(i)) / 2
            // Both control points share cx, so the curve leaves and reaches each band point
            // horizontally.
            path.cubicTo(cx, y(i - 1), cx, y(i), x(i), y(i))
        }
        path.lineTo(width.toFloat(), y(levels.size - 1))
        canvas.drawPath(path, linePaint)
    }

    private companion object {
        const val MAX_MB = 1200
    }
}
