/*
 * Drives a two-view swap from one animator: on each frame the incoming view's alpha and scale are
 * set to the animated value.
 */
package com.callevex.ui.view

import android.animation.ValueAnimator
import android.view.View

internal class AlphaUpdateListener(private val viewIn: View, private val viewOut: View) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        val animatedValue = animation.animatedValue as Float
        viewIn.alpha = animatedValue
        viewIn.scaleX = animatedValue
        viewIn.scaleY = animatedValue
        // The outgoing view gets the mirror value, so at 0.25 the outgoing view sits at 0.75.
        viewOut.alpha = 1 - animatedValue
        viewOut.scaleX = 1 - animatedValue
        viewOut.scaleY = 1 - animatedValue
    }
}
