/*
 * Animates 32 bars toward a target chosen on every frame. The target is the delivered magnitudes
 * while they are fresh, a synthetic sine wave while playing without fresh data, and zero when
 * stopped. Each frame eases shown toward the target and posts the next frame while playing or
 * while any bar is still falling. After a pause, the loop therefore ends once the bars settle.
 */
package com.evbevex.aura.music.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sin

/**
 * Bar visualizer. Draws the magnitudes (0..1) that VisualizerManager delivers; while playing with
 * no recent magnitudes it draws a moving wave instead, and when paused the bars sink to a floor.
 */
class VisualizerView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF2DE8D0.toInt() }
    private var targets = FloatArray(BARS)
    private val shown = FloatArray(BARS)
    private var lastDataAtMs = 0L
    private var playing = false

    fun setPlaying(isPlaying: Boolean) {
        playing = isPlaying
        invalidate()
    }

    fun setMagnitudes(magnitudes: FloatArray) {
        // The array is kept by reference, not copied; onDraw reads one entry per bar, so it needs
        // at least BARS values.
        targets = magnitudes
        lastDataAtMs = SystemClock.uptimeMillis()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val now = SystemClock.uptimeMillis()
        // Magnitudes older than 500 ms count as stale, which switches a playing view to the
        // synthetic wave.
        val live = playing && now - lastDataAtMs < DATA_TIMEOUT_MS
        var moving = false
        for (i in shown.indices) {
            val target = when {
                live -> targets[i]
                // The wave stays between 0.05 and 0.45 and is offset by bar index, so it travels
                // across the bars.
                playing -> 0.25f + 0.2f * sin(now / 180.0 + i * 0.6).toFloat()
                else -> 0f
            }
            // Bars jump up at once and fall back gradually.
            val next = max(target, shown[i] * 0.85f)
            // A falling bar loses 15% per frame; for example, 0.5 becomes 0.425 and then 0.361,
            // until steps smaller than 0.002 end the redraw loop.
            if (abs(next - shown[i]) > 0.002f) moving = true
            shown[i] = next
        }
        val slot = width.toFloat() / shown.size
        val gap = slot * 0.25f
        for (i in shown.indices) {
            // FLOOR keeps a sliver of every bar visible even at zero.
            val h = max(FLOOR, shown[i]) * height
            canvas.drawRect(i * slot + gap / 2, height - h, (i + 1) * slot - gap / 2, height.toFloat(), paint)
        }
        if (playing || moving) postInvalidateOnAnimation()
    }

    private companion object {
        const val BARS = 32
        const val DATA_TIMEOUT_MS = 500L
        const val FLOOR = 0.04f
    }
}
