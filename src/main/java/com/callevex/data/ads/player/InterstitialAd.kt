/*
 * Downloads a portrait image and a landscape image into files through Glide and shows them in
 * Interstitial321Activity. Each successful download calls listener.onLoaded, so a full load
 * reports twice, and isReady turns true only after both have arrived. show passes the Messenger to
 * the activity. A message with code 123 sent back through it is turned into listener.onFailed.
 */
package com.callevex.data.ads.player

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Message
import android.os.Messenger
import com.bumptech.glide.Glide
import com.callevex.ui.activity.Interstitial321Activity
import java.io.File

class InterstitialAd(private val context: Context) {

    private var portFile: File? = null
    private var landFile: File? = null
    private val handler: Handler
    private val messenger: Messenger

    var listener: AdListenerAdapter? = null

    init {
        // The no-argument Handler binds to the Looper of the constructing thread, so an instance
        // must be built on a thread that has one.
        handler = object : Handler() {
            override fun handleMessage(msg: Message?) {
                if (msg?.what == 123) {
                    listener?.onFailed()
                }
                super.handleMessage(msg)
            }
        }
        messenger = Messenger(handler)
    }

    fun load(portUrl: String, landUrl: String) {
        // onLoadFailed is not overridden here, so a failed download leaves that file null and the
        // listener hears nothing about it.
        Glide.with(context).downloadOnly().load(portUrl).into(object : com.bumptech.glide.request.target.CustomTarget<File>() {
            override fun onLoadCleared(drawable: Drawable?) {
            }

            override fun onResourceReady(resource: File, transition: com.bumptech.glide.request.transition.Transition<in File>?) {
                if (resource.exists()) {
                    portFile = resource
                    if (listener != null) {
                        listener!!.onLoaded()
                    }
                }
            }

        })
        Glide.with(context).downloadOnly().load(landUrl).into(object : com.bumptech.glide.request.target.CustomTarget<File>() {
            override fun onLoadCleared(drawable: Drawable?) {
            }

            override fun onResourceReady(resource: File, transition: com.bumptech.glide.request.transition.Transition<in File>?) {
                if (resource.exists()) {
                    landFile = resource
                    if (listener != null) {
                        listener!!.onLoaded()
                    }
                }
            }

        })
    }

    fun isReady(): Boolean {
        return landFile != null && portFile != null
    }

    fun show() {
        // Can be called before both files exist; a missing one is passed as an empty path.
        Interstitial321Activity.start(context,
                messenger,
                portFile?.absolutePath ?: "",
                landFile?.absolutePath ?: "")
    }

    fun deleteFiles() {
        if (landFile != null && landFile!!.exists()) landFile!!.delete()
        if (portFile != null && portFile!!.exists()) portFile!!.delete()
    }

}
