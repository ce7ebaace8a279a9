/*
 * Turns a standard SeekBar upright by swapping width and height in its measure and size callbacks
 * and rotating the canvas before the base class draws. The base class therefore lays out a
 * horizontal bar whose length is this view's height. Touch handling is replaced entirely. The
 * listener is kept here instead of being passed to SeekBar, so only track, which turns a touch's y
 * position into progress, reports to it.
 */
package com.evbevex.aura.music.ui

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.SeekBar
import kotlin.math.roundToInt

/**
 * A SeekBar turned upright: minimum at the bottom, maximum at the top. Touches report
 * fromUser = true to the listener; progress set in code is not reported.
 */
class VerticalSeekBar(context: Context, attrs: AttributeSet?) : SeekBar(context, attrs) {

    private var listener: OnSeekBarChangeListener? = null

    override fun setOnSeekBarChangeListener(l: OnSeekBarChangeListener?) {
        listener = l
    }

    /**
     * The base class sizes its track from the swapped dimensions, so it sees a bar as long as this
     * view is tall.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = super.onSizeChanged(h, w, oldh, oldw)

    @Synchronized
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec)
        // The base class measured itself as a horizontal bar with the specs swapped; swapping the
        // result back makes the view tall and narrow.
        setMeasuredDimension(measuredHeight, measuredWidth)
    }

    override fun onDraw(canvas: Canvas) {
        // After the -90 degree rotation the base class's x axis points up; translating by -height
        // moves its origin to the bottom-left, so x = 0 is drawn at the bottom and x = height at
        // the top.
        canvas.rotate(-90f)
        canvas.translate(-height.toFloat(), 0f)
        super.onDraw(canvas)
    }

    @Synchronized
    override fun setProgress(progress: Int) {
        super.setProgress(progress)
        // The thumb position is computed from the swapped size, so refresh it after each change.
        onSizeChanged(width, height, 0, 0)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a scrolling parent from taking over a vertical drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                listener?.onStartTrackingTouch(this)
                track(event)
            }
            MotionEvent.ACTION_MOVE -> track(event)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                track(event)
                listener?.onStopTrackingTouch(this)
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        return true
    }

    private fun track(event: MotionEvent) {
        // Drawn rotated, the track runs from paddingLeft above the bottom up to paddingRight below the top.
        val usable = (height - paddingLeft - paddingRight).coerceAtLeast(1)
        // For example, height 300, both paddings 10 and a touch at y 150 give (300 - 150 - 10) /
        // 280 = 0.5; with min 0 and max 100, that is progress 50.
        val fraction = ((height - event.y - paddingLeft) / usable).coerceIn(0f, 1f)
        val value = min + ((max - min) * fraction).roundToInt()
        // Unchanged values are not reported, so a finger held still causes no repeated callbacks.
        if (value == progress) return
        progress = value
        listener?.onProgressChanged(this, value, true)
    }
}
