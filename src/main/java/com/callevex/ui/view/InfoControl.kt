/*
 * Inflates a text-and-icon layout into itself and shows short messages that stay fully visible for
 * one second, then fade out over 600 ms and hide. Both show methods cancel any running fade, reset
 * alpha and re-post the same fade runnable. Each new message therefore restarts the one-second
 * wait.
 */
package com.callevex.ui.view

import android.animation.ValueAnimator
import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lime.video.player.R

/**
 * Short info alert that fades out shortly after being shown.
 */
class InfoControl : LinearLayout {
    lateinit var textView: TextView
    lateinit var imageView: ImageView
    lateinit var runnable: Runnable

    constructor(context: Context?) : super(context) {
        initViews()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initViews()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {

        initViews()
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes) {
        initViews()
    }

    var animator: ValueAnimator = ValueAnimator.ofFloat(1f, 0f)

    fun initViews() {
        val myView = LayoutInflater.from(context).inflate(R.layout.view_info_alerts, null)
        textView = myView.findViewById(R.id.infoContainer) as TextView
        imageView = myView.findViewById(androidx.mediarouter.R.id.icon) as ImageView
        addView(myView)

        // The runnable clears update listeners before adding its own, so repeated fades never
        // stack listeners. The view goes GONE once the fade reaches alpha 0.
        runnable = Runnable {
            animator.cancel()
            animator.removeAllUpdateListeners()
            animator.addUpdateListener { animation ->
                setAlpha(animation.animatedValue as Float)
                if (getAlpha() == 0f) {
                    visibility = View.GONE
                }
            }
            animator.duration = 600
            animator.start()
        }
    }

    /**
     * Displays a message in the info control
     *
     * @param message message to show
     */
    fun showMessage(message: String) {
        animator.cancel()
        textView.text = message
        // Text-only messages hide the icon left by showMessageWithIcon.
        imageView.visibility = View.GONE
        alpha = 1f
        visibility = View.VISIBLE
        // Removing the pending runnable first means rapid calls show only the latest message for a
        // full second instead of fading early.
        this.removeCallbacks(runnable)
        this.postDelayed(runnable, 1000)
    }

    /**
     * Displays a message with an image in the info control
     *
     * @param message   message to show
     * @param resId     image resource to show
     */
    fun showMessageWithIcon(message: String, resId: Int) {
        // Uses the same timing as showMessage, but the icon is made visible with the given
        // resource.
        animator.cancel()
        textView.text = message
        alpha = 1f
        imageView.visibility = View.VISIBLE
        imageView.setImageResource(resId)
        visibility = View.VISIBLE
        this.removeCallbacks(runnable)
        this.postDelayed(runnable, 1000)
    }
}
