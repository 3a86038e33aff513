/*
 * Loads one banner image with Glide into an ImageView that the class builds itself and keeps GONE
 * until show is called. The caller adds view to its layout, calls load, waits for the listener's
 * onLoaded before calling show, and calls destroy when the owner goes away. The listener is read
 * only when Glide reports back, so it can also be set after load as long as the result has not
 * arrived.
 */
package com.callevex.data.ads.player

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * A banner image in its own ImageView, hidden until show(). The listener hears onLoaded once the
 * image has arrived, or onFailed.
 */
class BannerAd(private val context: Context) {

    var listener: AdListenerAdapter? = null

    val view: ImageView = ImageView(context).apply {
        // adjustViewBounds lets the view take on the image's aspect ratio.
        adjustViewBounds = true
        visibility = View.GONE
    }

    /**
     * Loaded at its original size, since the view is not laid out before it is shown.
     */
    fun load(url: String) {
        Glide.with(context).load(url).override(Target.SIZE_ORIGINAL).listener(object : RequestListener<Drawable> {
            // Both callbacks return false, so Glide goes on with its usual handling: it sets the
            // image, or any error placeholder, on the view.
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                listener?.onFailed()
                return false
            }

            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                listener?.onLoaded()
                return false
            }
        }).into(view)
    }

    fun show() {
        view.visibility = View.VISIBLE
    }

    /**
     * Called from the activity's onDestroy, when Glide no longer takes the activity itself.
     */
    fun destroy() {
        // Clearing cancels a load that is still pending and releases the image the view holds.
        Glide.with(context.applicationContext).clear(view)
    }
}
