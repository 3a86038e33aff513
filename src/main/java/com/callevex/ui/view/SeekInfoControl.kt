/*
 * Shows the current time, the total time and a progress bar, then fades itself away. Each
 * showProgress call makes the control opaque and visible, updates the texts and bar, and
 * reschedules runnable for one second later. runnable then animates alpha from 1 to 0 over 600 ms
 * and sets the control to GONE at 0. Each call cancels both the pending runnable and the fade, so
 * continuous updates keep the control on screen. hide stops both and removes the control at once.
 */
package com.callevex.ui.view

import android.animation.ValueAnimator
import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.lime.video.player.R
import tv.danmaku.ijk.Ijkcontroller.Util

class SeekInfoControl : LinearLayout {
    lateinit var currectTimeView:TextView
    lateinit var durationView:TextView
    lateinit var drawBar:HDrawBarControl
    /**
     * It runs from 1 to 0, so its value is used directly as the alpha.
     */
    lateinit var animator:ValueAnimator
    lateinit var runnable:Runnable

    constructor(context: Context) : super(context) {
        animator = ValueAnimator.ofFloat(1.0f,0.0f)
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        animator = ValueAnimator.ofFloat(1.0f,0.0f)
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        animator = ValueAnimator.ofFloat(1.0f,0.0f)
        initViews(context)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes){
        animator = ValueAnimator.ofFloat(1.0f,0.0f)
        initViews(context)
    }

    /**
     * Both the pending runnable and a running fade are stopped, so neither can change alpha after
     * this.
     */
    fun hide(){
        removeCallbacks(runnable)
        animator.cancel()
        visibility = View.GONE
    }

    fun showProgress(progress:Int,total:Int){
        // The shown time is clamped to 0..total. For example, with total 60000, progress -500
        // shows 0 and progress 70000 shows 60000.
        var currentTime =  if(progress < 0) 0 else progress
        if(currentTime > total){
            currentTime = total
        }
        currectTimeView.text = Util.formatTime(currentTime)
        durationView.text = Util.formatTime(total)
        // The bar fraction uses the raw progress and is then clamped to 0..1; no duration yet gives 0.
        var percent = if (total > 0) progress.toFloat() / total else 0f
        if(percent < 0f){
            percent = 0f
        }
        // For example, progress 90000 of 60000 gives 1.5, which is cut to 1 here.
        if(percent > 1f){
            percent = 1f
        }
        // Cancelling a running fade and restoring alpha 1 lets an update during the fade bring the
        // control back fully.
        animator.cancel()
        alpha = 1f
        visibility = View.VISIBLE
        // Rescheduling restarts the one-second countdown, so the fade begins only after a full
        // second with no further update.
        removeCallbacks(runnable)
        postDelayed(runnable,1000)
        drawBar.setProgress(percent)
    }

    fun initViews(context: Context){
        // The layout is inflated without a parent and then added as this control's only child. The
        // three lookups need those ids to exist in view_seek_info.
        val view = LayoutInflater.from(context) .inflate(R.layout.view_seek_info, null)
        currectTimeView = view.findViewById<TextView>(R.id.current_time_text)
        durationView = view.findViewById<TextView>(R.id.total_time_text)
        drawBar = view.findViewById<HDrawBarControl>(R.id.drawBar)
        addView(view)
        // Fades the control out and hides it once fully transparent.
        runnable =  object :Runnable{
            override fun run() {
                animator.cancel()
                animator.removeAllUpdateListeners()
                animator.addUpdateListener { animation ->
                    alpha = animation.animatedValue as Float
                    // An uncancelled fade ends on exactly 0 (1 + 1 × (0 − 1)), so GONE is set only
                    // when the fade completes. A cancelled fade leaves the partial alpha in place.
                    if(alpha == 0f){
                        visibility = View.GONE
                    }
                }
                animator.duration = 600
                animator.start()
            }
        }
    }

}
