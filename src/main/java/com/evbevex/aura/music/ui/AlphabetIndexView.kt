/*
 * Draws A to Z in equal slots down the view's height and maps a touch's y position to a slot
 * index. selected holds the slot under the finger. It highlights that letter in onDraw and
 * suppresses repeat callbacks while the finger stays in the same slot. Lifting or cancelling
 * resets it to -1, so the next touch reports again.
 */
package com.evbevex.aura.music.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A vertical A-Z strip for fast scrolling; touching or dragging over it reports each letter once
 * to [onLetterSelected].
 */
class AlphabetIndexView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    var onLetterSelected: ((Char) -> Unit)? = null

    private val letters = ('A'..'Z').toList()
    private var selected = -1
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        // The size is in scaled pixels, so it follows the user's font scale.
        textSize = 11f * resources.displayMetrics.scaledDensity
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val slot = height.toFloat() / letters.size
        // Ascent is negative, so this puts the glyph's middle at the slot centre; for example,
        // slot 20, ascent -10 and descent 3 give a baseline of 13.5, and the glyph spans 3.5 to
        // 16.5.
        val baseline = (slot - paint.ascent() - paint.descent()) / 2
        letters.forEachIndexed { i, letter ->
            paint.color = if (i == selected) ACCENT else NORMAL
            canvas.drawText(letter.toString(), width / 2f, i * slot + baseline, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // Keeps a scrolling parent from taking the gesture over once the finger moves.
                if (event.actionMasked == MotionEvent.ACTION_DOWN) parent?.requestDisallowInterceptTouchEvent(true)
                // For example, height 260 and y 195 give 195/260*26 = 19.5, which is index 19
                // ('T'); coerceIn clamps drags above or below the view to the ends.
                val index = (event.y / height * letters.size).toInt().coerceIn(0, letters.size - 1)
                if (index != selected) {
                    selected = index
                    invalidate()
                    onLetterSelected?.invoke(letters[index])
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                selected = -1
                invalidate()
            }
        }
        // Consuming every event, DOWN included, is what makes the MOVE and UP events that follow
        // arrive here.
        return true
    }

    private companion object {
        const val NORMAL = 0xFF9E9E9E.toInt()
        const val ACCENT = 0xFF2DE8D0.toInt()
    }
}
