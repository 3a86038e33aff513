/*
 * Horizontal bar that fills a rectangle from the left edge in proportion to a progress fraction.
 * It uses the seek-thumb focused colour, and the view alpha is set to 0.8. setProgress clamps the
 * fraction to 0..1 and redraws, and onDraw turns the fraction into a width.
 */
package com.callevex.ui.view

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.lime.video.player.R

class HDrawBarControl : View {

    var paint = Paint()

    constructor(context: Context) : super(context) {
        initPaint(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(
        context,
        attrs
    ) {
        initPaint(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        initPaint(context)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)  constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        initPaint(context)
    }

    fun initPaint(context: Context) {
        paint.color = ContextCompat.getColor(context, R.color.seek_thumb_focused)
        alpha = 0.8f
    }

    private var progress = 0.0f

    /**
     * Reads and writes the same fraction as setProgress, but assigns it without clamping or
     * requesting a redraw.
     */
    var currentProgress: Float
        get() {
            return progress
        }
        set(value) {
           progress = value
        }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // For example, progress 0.5 on a 300-pixel-wide view fills 0 to 150.
        val progressWidth = progress * (this.measuredWidth)
        canvas?.drawRect(0f, 0f, progressWidth, measuredHeight.toFloat(), paint)
    }

    fun setProgress(prog: Float) {
        progress = prog
        // Out-of-range values are pinned, so -0.2 becomes 0 and 1.4 becomes 1.
        if (progress < 0) {
            progress = 0f
        }
        if (progress > 1) {
            progress = 1f
        }
        invalidate()
    }
}
