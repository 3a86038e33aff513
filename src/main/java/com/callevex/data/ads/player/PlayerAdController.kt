/*
 * Implements AdController with a banner and an interstitial whose images come from the ad server
 * URL in Settings. loadInterstitial drops any earlier interstitial, starts a 10-second expiry
 * timer and downloads two images. Readiness and showing are gated by adEnabled, which init and
 * setAdEnabled set, but the flag never stops a load. destroy cancels the Timer for good, and a
 * cancelled java.util.Timer rejects new tasks, so loadInterstitial must not be called after it.
 */
package com.callevex.data.ads.player

import android.content.Context
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import com.callevex.data.ads.AdController
import com.callevex.util.Logger
import java.util.Timer
import java.util.TimerTask
import tv.danmaku.ijk.Settings

class PlayerAdController(context: Context) : AdController(context) {

    private var interstitial: InterstitialAd? = null
    /**
     * Set only once its image has loaded, so non-null means a banner is ready.
     */
    private var banner: BannerAd? = null

    /**
     * Bound to the constructing thread's Looper; expiry callbacks from the Timer thread are posted
     * here.
     */
    private var handler = Handler()
    private var timer = Timer()
    private var hideTask: TimerTask? = null

    private var adEnabled = true
    private var listener: AdController.AdStateListener? = null

    /**
     * If both images haven't loaded within 10000 ms, the listener gets onAdExpired and is dropped,
     * and so is the interstitial, which is then never shown. handler.post moves the call off the
     * Timer thread.
     */
    private fun startHideTimer() {
        cancelHideTimer()
        hideTask = object : TimerTask() {
            override fun run() {
                Logger.log("ADS_LIME", "timerTask")
                handler.post {
                    listener?.onAdExpired()
                    listener = null
                    interstitial = null
                }
            }
        }
        timer.schedule(hideTask, 10000L)
    }

    /**
     * purge removes cancelled tasks from the Timer queue. The Timer thread itself keeps running
     * until destroy.
     */
    private fun cancelHideTimer() {
        hideTask?.cancel()
        hideTask = null
        timer.purge()
    }

    override fun destroy() {
        listener = null
        cancelHideTimer()
        timer.cancel()
        banner?.destroy()
        interstitial?.deleteFiles()
    }

    override fun loadBanner(adType: Int) {
        banner?.destroy()
        // The old banner is gone until the new one loads, so showBanner returns false meanwhile,
        // and keeps doing so if onLoaded never comes.
        banner = null
        val bannerAd = BannerAd(context)
        bannerAd.listener = object : AdListenerAdapter() {
            override fun onLoaded() {
                super.onLoaded()
                banner = bannerAd
                Logger.log("ADS_LIME", "player banner loaded success")
            }
        }
        bannerAd.load(Settings(context).adServerUrl + "/banner.jpg")
    }

    override fun loadInterstitial(listener: AdController.AdStateListener, autoShow: Boolean, adType: Int) {
        // Replacing the listener means the earlier caller gets no further events.
        this@PlayerAdController.listener = listener
        // an earlier load reports to nobody, and its images go
        interstitial?.listener = null
        interstitial?.deleteFiles()
        interstitial = InterstitialAd(context)
        interstitial?.listener = object : AdListenerAdapter() {
            // Runs once per image. Example with autoShow: the portrait image arrives first,
            // isReady is false, the timer keeps running, onAdLoaded fires and showInterstitial
            // returns false. Then the landscape image arrives, the timer is cancelled, onAdLoaded
            // fires again and the ad is shown.
            override fun onLoaded() {
                Logger.log("ADS_LIME", "PlayerInterstitialAd loaded")
                // The expiry is cancelled once both images are in.
                if (interstitial?.isReady() == true) cancelHideTimer()
                this@PlayerAdController.listener?.onAdLoaded()
                if (autoShow) showInterstitial()
            }

            override fun onFailed() {
                this@PlayerAdController.listener?.onAdFailed()
            }
        }
        startHideTimer()
        val server = Settings(context).adServerUrl
        interstitial?.load("$server/full_port.jpg", "$server/full_land.jpg")
    }

    override fun init(enableAds: Boolean) {
        this.adEnabled = enableAds
        Logger.log("ADS_LIME", "init Ad321")
    }

    /**
     * Returns whether a banner was shown; none is while ads are disabled.
     */
    override fun showBanner(bannerContainer: ViewGroup?): Boolean {
        val bannerAd = banner
        if (bannerAd != null && adEnabled) {
            bannerContainer?.visibility = View.VISIBLE
            // Clearing first leaves the new banner as the container's only child.
            bannerContainer?.removeAllViews()
            // Full width, natural height.
            bannerContainer?.addView(bannerAd.view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            bannerAd.show()
            Logger.log("ADS_LIME", "player banner shown")
            return true
        }
        return false
    }

    override fun setAdEnabled(adEnabled: Boolean) {
        this.adEnabled = adEnabled
    }

    override fun isBannerReady(): Boolean {
        return adEnabled && banner != null
    }

    /**
     * Returns false while ads are disabled, even if both images are loaded.
     */
    override fun isInterstitialReady(): Boolean {
        return adEnabled && interstitial != null && interstitial!!.isReady()
    }

    override fun showInterstitial(): Boolean {
        if (isInterstitialReady()) {
            interstitial?.show()
            Logger.log("ADS_LIME", "PlayerInterstitialAd shown")
            return true
        }
        return false
    }
}
