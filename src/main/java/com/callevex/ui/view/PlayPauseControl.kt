/*
 * Stacks a play icon and a pause icon in one layout and swaps between them with one 0-to-1
 * animator. toggleImage and toggleImageInstant update the playing flag, choose which icon goes out
 * and which comes in, and pass both to crossfade. crossfade rebinds the animator's update listener
 * and runs it for 400 ms. The instant variant then ends the animator at once, so the final frame
 * is applied immediately. playing starts false, which matches the initial state of an opaque play
 * icon and a transparent pause icon.
 */
package com.callevex.ui.view

import android.animation.ValueAnimator
import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import com.lime.video.player.R

class PlayPauseControl:RelativeLayout{
    lateinit var playImageView:ImageView
    lateinit var pauseImageView:ImageView
    /**
     * Every crossfade shares this animator, so a new toggle can cancel one that is still running.
     */
    lateinit var animator:ValueAnimator
    var playing:Boolean = false
    constructor(context: Context) : super(context) {
        animator = ValueAnimator.ofFloat(0.0f,1.0f)
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        animator = ValueAnimator.ofFloat(0.0f,1.0f)
        initViews(context)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes){
        animator = ValueAnimator.ofFloat(0.0f,1.0f)
        initViews(context)
    }

    /**
     * Both icons stay VISIBLE and are shown or hidden only through alpha and scale. The pause icon
     * is added last, so it is drawn on top.
     */
    fun initViews(context: Context){
        playImageView = ImageView(context)
        pauseImageView = ImageView(context)
        playImageView.setImageResource(R.drawable.ic_play_def)
        pauseImageView.setImageResource(R.drawable.ic_pause_def)
        addView(playImageView)
        addView(pauseImageView)
        playImageView.visibility = View.VISIBLE
        pauseImageView.visibility = View.VISIBLE
        // Only alpha is zeroed here, so the pause icon keeps scale 1 until the first crossfade.
        pauseImageView.alpha = 0f
    }

    // Fades and scales viewIn up while viewOut fades and scales down.
    fun crossfade(viewOut: View, viewIn: View) {
        // Cancelling freezes any crossfade in progress, and clearing old listeners leaves exactly
        // one AlphaUpdateListener. The restart then begins at 0, so an interrupted swap jumps: the
        // new incoming view restarts from alpha 0.
        animator.cancel()
        animator.removeAllUpdateListeners()
        animator.interpolator = DecelerateInterpolator(1.5f)
        animator.addUpdateListener(AlphaUpdateListener(viewIn, viewOut))
        animator.duration = 400
        animator.start()
    }

    fun toggleImage(play:Boolean){
        System.out.println("toggleImage : $play  $playing")
        // A request that matches the current state is ignored, so repeated calls don't restart the
        // animation.
        if(playing == play){
            return
        }
        playing = play
        val viewOut:View
        val viewIn:View
        // Playing shows the pause icon, so play=true brings the pause icon in and sends the play
        // icon out.
        if(play){
            viewOut = playImageView
            viewIn = pauseImageView
        } else {
            viewOut = pauseImageView
            viewIn = playImageView
        }
        crossfade(viewOut,viewIn)
    }

    fun toggleImageInstant(play:Boolean){
        System.out.println("toggleImage : $play  $playing")
        // Unlike toggleImage, a matching state does not just return: it snaps both icons to the
        // end values for that state.
        if(playing == play){
            if(playing){
                playImageView.alpha = 0f
                playImageView.scaleX = 0f
                playImageView.scaleY = 0f
                pauseImageView.alpha = 1f
                pauseImageView.scaleX = 1f
                pauseImageView.scaleY = 1f
            } else {
                pauseImageView.alpha = 0f
                pauseImageView.scaleX = 0f
                pauseImageView.scaleY = 0f
                playImageView.alpha = 1f
                playImageView.scaleX = 1f
                playImageView.scaleY = 1f
            }
            return
        }
        playing = play
        val viewOut:View
        val viewIn:View
        if(play){
            viewOut = playImageView
            viewIn = pauseImageView
        } else {
            viewOut = pauseImageView
            viewIn = playImageView
        }
        crossfade(viewOut,viewIn)
        // jumps to the crossfade's last frame at once
        animator.end()
    }
}
