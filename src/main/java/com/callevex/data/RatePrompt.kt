/*
 * Decides when to ask the user for a rating. Watch time accumulates in Settings across sessions,
 * and a three-day pause follows a "later" answer. Call resetStartTime when playback begins and
 * showRatePromptIfNeeded when it ends. Every path that skips the dialog calls the dismiss listener
 * at once, while a shown dialog leaves it to RateDialogCallback.
 */
package com.callevex.data

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.callevex.ui.dialog.RateDialog
import com.callevex.util.Logger
import tv.danmaku.ijk.Settings

class RatePrompt {
    private var startTime: Long = 0
    /**
     * 259,200,000 ms, which still fits in an Int.
     */
    private val rateLaterIntervalMs: Int = 1000 * 60 * 60 * 24 * 3 // 3 days
    private val minWatchTimeMs: Int = 1000 * 60 * 10 // 10 min
    var dialogShowing = false

    fun resetStartTime() {
        startTime = System.currentTimeMillis()
        dialogShowing = false
    }

    fun showRatePromptIfNeeded(settings: Settings, activity: Activity, dismissListener: DismissListener?) {
        if (dialogShowing) {
            return
        }

        if (settings.isRated) {
            //already rated, move on
            dismissListener?.onDismiss()
            return
        }

        // Time is added on every call that gets this far, even when the dialog is then skipped.
        // Two 6-minute sessions give 12 minutes and pass the 10-minute check.
        settings.timeVideoWatched += System.currentTimeMillis() - startTime
        if (settings.timeVideoWatched < minWatchTimeMs) {
            //not enough watching yet
            dismissListener?.onDismiss()
            return
        }

        val laterTime = settings.rateLaterTime
        val currentTime = System.currentTimeMillis()
        // Zero means the user never chose "later". A "later" given two days ago is within the
        // three days, so nothing is shown.
        if (laterTime != 0L && currentTime - laterTime <= rateLaterIntervalMs) {
            //not enough time passed from when user last said might rate later
            dismissListener?.onDismiss()
            return
        }

        // Blocks repeat prompts until the dialog's dismiss listener clears the flag.
        dialogShowing = true
        val rateDialog = RateDialog(activity, RateDialogCallback(dismissListener,
            settings, activity, currentTime))
        rateDialog.setOnDismissListener { dialogShowing = false }
        rateDialog.show()
    }

    class RateDialogCallback(
        private val dismissListener: DismissListener?,
        private val appPrefs: Settings,
        private val act: Activity,
        private val currentTime: Long
    ) : RateDialog.RateListener {
        override fun onRate() {
            dismissListener?.onDismiss()
            // Once marked rated, later calls return early at the isRated check. A failed store
            // launch is only logged.
            appPrefs.setRated()
            try {
                act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.app")))
            } catch (e: Throwable) {
                Logger.log(e)
            }

        }

        override fun onLater() {
            // Stores the time the dialog was shown, which starts the three-day pause.
            appPrefs.rateLaterTime = currentTime
            dismissListener?.onDismiss()
        }

        override fun onNoThanks() {
            appPrefs.setRated()
            dismissListener?.onDismiss()
        }

    }

    interface DismissListener {
        fun onDismiss()
    }
}
