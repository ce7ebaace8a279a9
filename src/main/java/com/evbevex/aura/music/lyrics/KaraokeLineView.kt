/*
 * Renders one lyric line as centred, wrapped text and, while the line is active, paints a left
 * share of it again in a highlight colour to show how much has been sung. bind stores the text,
 * active flag and progress, sets size, weight and font family, then rebuilds the StaticLayout and
 * invalidates the view. The layout is rebuilt again when measuring sees a new width or the size
 * changes, so the reported height follows the available width. onDraw draws the layout once, then
 * clips it to the progress fraction and draws it a second time.
 */
package com.evbevex.aura.music.lyrics

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View
import kotlin.math.max
import kotlin.math.roundToInt

class KaraokeLineView(context: Context) : View(context) {
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.LEFT
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }
    private var layout: StaticLayout? = null
    private var lineText: String = ""
    private var active: Boolean = false
    private var progress: Float = 0f

    init {
        setPadding(dp(16), dp(18), dp(16), dp(18))
        minimumHeight = dp(64)
        isClickable = true
    }

    fun bind(text: String, isActive: Boolean, fillProgress: Float) {
        lineText = text
        active = isActive
        // Out-of-range values are clamped, so 1.4 fills the whole line and -0.2 fills none of it.
        progress = fillProgress.coerceIn(0f, 1f)
        textPaint.textSize = sp(if (active) 24f else 18f)
        textPaint.typeface = Typeface.create(typefaceFamily(text), if (active) Typeface.BOLD else Typeface.NORMAL)
        textPaint.isElegantTextHeight = containsDevanagari(text)
        rebuildLayout()
        invalidate()
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        rebuildLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec).coerceAtLeast(1)
        // The layout is rebuilt only when the offered width differs from the current width, so the
        // layout height read below matches that width.
        if (width != getWidth()) {
            rebuildLayoutForWidth(width - paddingLeft - paddingRight)
        }
        val textHeight = layout?.height ?: 0
        val requestedHeight = textHeight + paddingTop + paddingBottom
        // A one-line layout 30px tall with 36px of padding gives 66, which is raised to
        // minimumHeight if that is larger.
        val height = max(minimumHeight, requestedHeight)
        setMeasuredDimension(
            resolveSize(width, widthMeasureSpec),
            resolveSize(height, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A blank line has no layout, so nothing is drawn.
        val currentLayout = layout ?: return
        val drawWidth = width - paddingLeft - paddingRight
        val drawHeight = height - paddingTop - paddingBottom
        // Centres the text vertically: with drawHeight 100 and a layout 60 tall, the text starts
        // 20 below the top padding; when the text is taller, it starts at the top padding.
        val top = paddingTop + ((drawHeight - currentLayout.height) / 2).coerceAtLeast(0)
        canvas.save()
        canvas.translate(paddingLeft.toFloat(), top.toFloat())

        currentLayout.draw(canvas)

        if (active) {
            // Overdraw the sung part of the active line, the first `progress` of the text's width,
            // in the highlight colour
            textPaint.color = Color.rgb(45, 232, 208)
            val textLeft = (0 until currentLayout.lineCount).minOf { currentLayout.getLineLeft(it) }
            val textRight = (0 until currentLayout.lineCount).maxOf { currentLayout.getLineRight(it) }
            // The cut spans from the leftmost line start to the rightmost line end across all
            // lines, so text spanning 40..240 at progress 0.5 is clipped at 140 on every line.
            canvas.clipRect(textLeft, 0f, textLeft + (textRight - textLeft) * progress, currentLayout.height.toFloat())
            currentLayout.draw(canvas)
        }
        canvas.restore()
    }

    private fun rebuildLayout() {
        rebuildLayoutForWidth((width - paddingLeft - paddingRight).coerceAtLeast(1))
    }

    private fun rebuildLayoutForWidth(contentWidth: Int) {
        if (lineText.isBlank()) {
            layout = null
            return
        }
        // The colour is set before building because the layout draws with this same paint.
        textPaint.color = if (active) Color.WHITE else Color.argb(155, 255, 255, 255)
        layout = StaticLayout.Builder.obtain(lineText, 0, lineText.length, textPaint, contentWidth)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setIncludePad(false)
            .build()
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()
    private fun sp(value: Float): Float = value * resources.displayMetrics.scaledDensity

    private fun typefaceFamily(text: String): String {
        return if (containsDevanagari(text)) {
            "Noto Sans Devanagari"
        } else {
            "sans-serif"
        }
    }

    // Devanagari Unicode block: U+0900..U+097F
    private fun containsDevanagari(text: String): Boolean {
        return text.any { it.code in 0x0900..0x097F }
    }
}
