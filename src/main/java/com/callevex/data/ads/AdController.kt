/*
 * Declares the ad operations the app calls for banners and interstitials. AdStateListener adds
 * expiry and failure events to the single load callback of AdCallback.
 */
package com.callevex.data.ads

import android.content.Context
import android.view.ViewGroup

abstract class AdController(protected val context: Context) {

    interface AdCallback {
        fun onAdLoaded()
    }

    interface AdStateListener : AdCallback {

        fun onAdExpired()

        fun onAdFailed()
    }

    abstract fun loadBanner(adType: Int)

    abstract fun loadInterstitial(listener: AdStateListener, autoShow: Boolean, adType: Int)

    abstract fun init(enableAds: Boolean)

    abstract fun showBanner(bannerContainer: ViewGroup?): Boolean

    abstract fun setAdEnabled(adEnabled: Boolean)

    abstract fun isBannerReady(): Boolean

    abstract fun isInterstitialReady(): Boolean

    abstract fun showInterstitial(): Boolean

    abstract fun destroy()


}
