/*
 * Turns touch gestures on a view into three progress values plus taps, reported to a
 * TouchAdjustListener. On ACTION_DOWN it records the start point, fetches the listener's current
 * values and remembers the progress under the finger; once a move exceeds clickStep, the dominant
 * axis of that move fixes which value the gesture adjusts, and later moves set that value to its
 * start value plus the progress the finger has travelled. A release that stayed within clickStep
 * on both axes counts as a tap. Each maximum defaults to 100 and can be changed through the setMax
 * methods.
 */
package com.callevex.ui.view

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.callevex.util.CastUtils
import kotlin.math.abs

class TouchAdjustControl : View {
    interface TouchAdjustListener {
        fun getInitLeftProgress(): Int
        fun getInitRightProgress(): Int
        fun getInitMiddleProgress(): Int
        fun setLeftProgress(progress: Int)
        fun setRightProgress(progress: Int)
        fun setMiddleProgress(progress: Int)
        fun onTap()
    }

    /**
     * Progress under the finger for the latest event, recomputed for all three values on every
     * touch.
     */
    var currentProgressLeft = 0
    var currentProgressRight = 0
    var currentProgressMiddle = 0
    /**
     * Progress under the finger at ACTION_DOWN; the adjust methods subtract it to get the distance
     * travelled.
     */
    var prevProgressLeft = 0
    var prevProgressRight = 0
    var prevProgressMiddle = 0
    /**
     * Listener values captured at ACTION_DOWN, or 0 when no listener is set.
     */
    var initLeftProgress = 0
    var initRightProgress = 0
    var initMiddleProgress = 0

    var eventListener: TouchAdjustListener? = null
    /**
     * Movement threshold in pixels, 8 dp converted for the device, separating taps from drags.
     */
    var clickStep = 0

    var startY = 0f
    var startX = 0f
    var MAX_PROGRESS_LEFT = 100
    var MAX_PROGRESS_RIGHT = 100
    var MAX_PROGRESS_MIDDLE = 100

    /**
     * -1 until a gesture's direction is chosen; reset on each down and up.
     */
    var moveDirection = -1

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(context)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyle,
        defStyleRes
    ) {
        init(context)
    }

    // Maps an x position to a progress value, larger towards the left edge
    fun progressFromX(x: Float, MAX: Int): Int {
        var progress = (x / getMeasuredWidth().toFloat() * MAX.toFloat()).toInt()
        if (progress < 0) progress = 0
        // With width 1000 and MAX 100, x = 250 gives 25 and returns 75; x left of the view returns
        // MAX and x past the right edge returns 0.
        return MAX - if (progress > MAX) MAX else progress
    }

    fun notifyTap() {
        if (eventListener != null) {
            eventListener!!.onTap()
        }
    }

    fun init(context: Context) {
        moveDirection = -1
        clickStep = CastUtils.dpToPx(context, 8)
        setOnTouchListener(object: OnTouchListener{
            override fun onTouch(view: View?, event: MotionEvent): Boolean {
                currentProgressLeft = progressFromY(event.y, MAX_PROGRESS_LEFT)
                currentProgressRight = progressFromY(event.y, MAX_PROGRESS_RIGHT)
                currentProgressMiddle = progressFromX(event.x, MAX_PROGRESS_MIDDLE)
                when (event.action) {
                    MotionEvent.ACTION_UP -> {
                        moveDirection = -1
                        if (abs((startY - event.y).toDouble()) < clickStep
                            && abs((startX - event.x).toDouble()) < clickStep
                        ) {
                            notifyTap()
                        }
                        // Returning false leaves the up event unconsumed; clearing the direction
                        // lets the next gesture choose again.
                        return false
                    }

                    MotionEvent.ACTION_DOWN -> {
                        moveDirection = -1
                        startY = event.y
                        startX = event.x
                        if (eventListener != null) {
                            initLeftProgress = eventListener!!.getInitLeftProgress()
                            initRightProgress = eventListener!!.getInitRightProgress()
                            initMiddleProgress = eventListener!!.getInitMiddleProgress()
                        } else {
                            this@TouchAdjustControl.initLeftProgress = 0
                            this@TouchAdjustControl.initRightProgress = 0
                            this@TouchAdjustControl.initMiddleProgress = 0
                        }
                        prevProgressLeft = currentProgressLeft
                        prevProgressRight = currentProgressRight
                        prevProgressMiddle = currentProgressMiddle
                        // Returning true consumes the down event, so Android keeps delivering this
                        // gesture's later events to the listener.
                        return true
                    }

                    MotionEvent.ACTION_MOVE -> {
                        if (abs((startY - event.y).toDouble()) > clickStep
                            || abs((startX - event.x).toDouble()) > clickStep
                        ) {
                            // The move that first crosses clickStep only picks the direction and
                            // adjusts nothing. For example, from a start of (100,100) with
                            // clickStep 16, a move to (105,130) is mostly vertical and selects the
                            // right value.
                            if (moveDirection == -1) {
                                // The dominant axis of the first movement decides the direction for the whole gesture
                                moveDirection = if (abs((startY - event.y).toDouble()) > abs((startX - event.x).toDouble()))
                                    getRightDirection()
                                else
                                    getMiddleDirection()
                            } else if (moveDirection == getLeftDirection()) {
                                adjustLeftProgress()
                            } else if (moveDirection == getRightDirection()) {
                                adjustRightProgress()
                            } else if (moveDirection == getMiddleDirection()) {
                                adjustMiddleProgress()
                            }
                        }
                        return false
                    }

                    else -> return true
                }
            }

        })
    }

    /**
     * A disabled view does not pass touches to the OnTouchListener set in init, so gestures and
     * taps stop.
     */
    fun setTouchEnabled(enabled: Boolean) {
        isEnabled = enabled
    }

    // Maps a y position to a progress value, larger towards the top edge
    fun progressFromY(y: Float, MAX: Int): Int {
        var progress = (y / getMeasuredHeight().toFloat() * MAX.toFloat()).toInt()
        if (progress < 0) progress = 0
        return MAX - if (progress > MAX) MAX else progress
    }

    fun adjustLeftProgress() {
        var progress = currentProgressLeft + initLeftProgress - prevProgressLeft
        if (progress > MAX_PROGRESS_LEFT) progress = MAX_PROGRESS_LEFT
        if (progress < 0) progress = 0
        if (eventListener != null) {
            eventListener!!.setLeftProgress(progress)
        }
    }

    fun adjustRightProgress() {
        // For example, a down where the finger maps to 50 with a start value of 30, then a move to
        // where it maps to 70, gives 70 + 30 - 50 = 50; the result is clamped to
        // 0..MAX_PROGRESS_RIGHT.
        var progress = currentProgressRight + initRightProgress - prevProgressRight
        if (progress > MAX_PROGRESS_RIGHT) progress = MAX_PROGRESS_RIGHT
        if (progress < 0) progress = 0
        if (eventListener != null) {
            eventListener!!.setRightProgress(progress)
        }
    }

    fun adjustMiddleProgress() {
        // Same rule on the horizontal axis, where moving left raises the middle value.
        var progress = currentProgressMiddle + initMiddleProgress - prevProgressMiddle
        if (progress > MAX_PROGRESS_MIDDLE) progress = MAX_PROGRESS_MIDDLE
        if (progress < 0) progress = 0
        if (eventListener != null) {
            eventListener!!.setMiddleProgress(progress)
        }
    }

    fun setMaxLeft(max: Int) {
        MAX_PROGRESS_LEFT = max
    }

    fun setMaxMiddle(max: Int) {
        MAX_PROGRESS_MIDDLE = max
    }

    fun setMaxRight(max: Int) {
        MAX_PROGRESS_RIGHT = max
    }

    companion object {
        /**
         * Fixed codes compared against moveDirection; -1 stays outside them to mean undecided.
         */
        private var leftDirection = 1
        private var rightDirection = 2
        private var middleDirection = 3

        fun getLeftDirection(): Int {
            return leftDirection
        }

        fun getRightDirection(): Int {
            return rightDirection
        }

        fun getMiddleDirection(): Int {
            return middleDirection
        }
    }
}
