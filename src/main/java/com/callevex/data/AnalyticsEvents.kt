/*
 * Holds Flurry event and action names and two static helpers that send events. In each helper an
 * Exception thrown by FlurryAgent is logged instead of reaching the caller.
 */
package com.callevex.data

import com.flurry.android.FlurryAgent
import com.callevex.util.Logger

class AnalyticsEvents {
    companion object {
        private var videoPageOpenedActionValue = "ACTION_VIDEO_PAGE_OPENED"
        /**
         * Read-only view of a private value, so callers cannot change the action name.
         */
        val videoPageOpenedAction: String
            get() = videoPageOpenedActionValue

        private const val subtitleLocalSelectedAction = "ACTION_SUBTITLE_LOCAL_SELECTED"
        var subtitleSearchSelectedAction = "ACTION_SUBTITLE_SEARCH_SELECTED"
            private set

        var startCastAction = "ACTION_VIDEO_START_CAST"
            private set

        private const val adButtonLoadAction = "ACTION_AD_BUTTON_LOAD"
        private const val adButtonClickAction = "ACTION_AD_BUTTON_CLICK"
        private const val adPlayerRectLoadAction = "ACTION_AD_PLAYER_RECT_LOAD"

        fun logEvent(eventName: String) {
            try {
                FlurryAgent.logEvent(eventName)
            } catch (e: Exception) {
                Logger.log(e)
            }
        }

        /**
         * Sends the event with a single parameter, actionName mapped to actionValue.
         */
        fun logEventWithAction(eventName: String, actionName: String, actionValue: String) {
            try {
                val data = HashMap<String, String>()
                data[actionName] = actionValue
                FlurryAgent.logEvent(eventName, data)
            } catch (e: Exception) {
                Logger.log(e)
            }
        }
    }
}
