/*
 * Shows a full-screen banner image loaded from a file, picking the portrait or landscape file by
 * the current orientation and reloading it when the configuration changes. It is launched through
 * start(), which puts both file paths and a Messenger into the intent. On destroy it sends a
 * message back through that Messenger. Tapping the banner opens an external link, and the onStop
 * and onResume pair then closes this screen once the user returns.
 */
package com.callevex.ui.activity

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.os.Messenger
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.lime.video.player.R
import java.io.File

class Interstitial321Activity : AppCompatActivity() {

    private lateinit var portBannerFile: File
    private lateinit var landBannerFile: File
    /**
     * Null when the intent carries no messenger extra, in which case onDestroy sends nothing.
     */
    private var messenger: Messenger? = null
    private var finishOnResume = false
    private var bannerClicked = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_interstitial321)
        messenger = intent.getParcelableExtra("messenger")
        // File(String) throws on a missing extra, so both paths must be supplied, as start() does.
        portBannerFile = File(intent.getStringExtra("port"))
        landBannerFile = File(intent.getStringExtra("land"))

        finishOnResume = false
        bannerClicked = false

        findViewById<ImageView>(R.id.banner).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse("http://banner.example")
                startActivity(i)
                // Set after startActivity, so the onStop caused by leaving for the link sees it
                // and arms finishOnResume.
                bannerClicked = true
            }
        })

        findViewById<ImageView>(R.id.viewClose).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        updateBanner()
    }


    override fun onDestroy() {
        // Sent on every destroy, whether the screen was closed by the close button, by returning
        // from the link or by back, and always before super.onDestroy.
        val message = Message.obtain(null, 123)
        messenger?.send(message)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        if (finishOnResume) {
            finish()
        }
    }

    // After the banner link was opened, close this screen once the user comes back
    override fun onStop() {
        super.onStop()
        if (bannerClicked) {
            finishOnResume = true
        }
    }

    private fun updateBanner() {
        // Every orientation other than portrait, including undefined, uses the landscape file.
        val imageFile = when (resources.configuration.orientation) {
            ORIENTATION_PORTRAIT -> portBannerFile
            else -> landBannerFile
        }
        Glide.with(this)
            .load(imageFile)
            .into(findViewById<ImageView>(R.id.banner))
    }

    /**
     * Called only when the activity handles configuration changes itself. Otherwise it is
     * recreated and onCreate loads the matching file.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateBanner()
    }

    companion object {
        fun start(context: Context, messenger: Messenger, portBannerPath: String, landBannerPath: String) {
            val i = Intent(context, Interstitial321Activity::class.java)
            i.putExtra("port", portBannerPath)
            i.putExtra("land", landBannerPath)
            i.putExtra("messenger", messenger)
            context.startActivity(i)
        }
    }
}
