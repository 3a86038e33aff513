/*
 * Hands out a new PlayerAdController, typed as AdController, on every call.
 */
package com.callevex.data.ads

import android.content.Context
import com.callevex.data.ads.player.PlayerAdController

class AdControllerFactory {
    companion object {

        fun createController(context: Context): AdController {
            return PlayerAdController(context)
        }
    }
}
