/*
 * Ad load callbacks with empty defaults, so callers override only the events they need.
 */
package com.callevex.data.ads.player

abstract class AdListenerAdapter {

    open fun onLoaded() {}

    open fun onFailed() {}
}
