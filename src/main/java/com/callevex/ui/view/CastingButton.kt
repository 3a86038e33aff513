/*
 * Image view that can pulse its own alpha between full and 0.3 opacity. setAnimating switches
 * between startAnimation and stopAnimation, which share one ValueAnimator. Each start first clears
 * the animator's listeners, so only one update listener drives the alpha.
 */
package com.callevex.ui.view

import android.animation.ValueAnimator
import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.ImageView

class CastingButton : ImageView {

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(
        context,
        attrs
    ) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(context)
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
        init(context)
    }

    var animator: ValueAnimator = ValueAnimator.ofFloat(1f, 0.3f)

    fun init(ctx: Context) {
    }


    fun setAnimating(animating: Boolean) {
        if (animating) {
            startAnimation()
        } else {
            stopAnimation()
        }
    }

    /**
     * Each direction runs for 1000 ms with REVERSE, so alpha goes 1 to 0.3 and back to 1 in 2 s,
     * repeating up to 100000 times.
     */
    fun startAnimation() {
        stopAnimation()
        animator.cancel()
        animator.addUpdateListener { animation ->
            setAlpha(animation.animatedValue as Float)
        }
        animator.duration = 1000
        animator.repeatMode = ValueAnimator.REVERSE
        animator.repeatCount = 100000
        animator.start()
    }

    /**
     * Listeners are removed before cancelling, so the view keeps whatever alpha it last reached.
     */
    fun stopAnimation() {
        animator.removeAllListeners()
        animator.removeAllUpdateListeners()
        animator.cancel()
    }
}
