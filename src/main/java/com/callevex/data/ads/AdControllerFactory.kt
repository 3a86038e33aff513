package com.callevex.data.ads

import android.content.Context
import com.callevex.data.ads.player.PlayerAdController

object AdControllerFactory {

    /**
     * Every call builds a new PlayerAdController from the given context.
     */
    fun createController(context: Context): AdController {
        return PlayerAdController(context)
    }
}
