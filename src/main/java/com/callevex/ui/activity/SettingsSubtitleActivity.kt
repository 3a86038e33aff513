/*
 * Lets the user set the subtitle size with minus and plus buttons, using the number shown in a
 * TextView as the working value. Nothing is saved while the buttons are pressed. onPause parses
 * the label and writes it to Settings, which covers both the back arrow, since finish leads to
 * onPause, and any other way of leaving the screen.
 */
package com.callevex.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lime.video.player.R
import tv.danmaku.ijk.Settings

class SettingsSubtitleActivity : AppCompatActivity() {

    lateinit var settings: Settings
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_settings_subtitles)
        settings = Settings(this)
        findViewById<TextView>(R.id.subtitle_size_val).text = "" + settings.getSubtitleSize()
        findViewById<ImageView>(R.id.sub_dec).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var cursize = Integer.parseInt(
                    findViewById<TextView>(R.id.subtitle_size_val).text.toString()
                )
                // The lower bound is 1: from 2 a tap gives 1, and further taps leave it at 1.
                if (cursize <= 1) return
                cursize--
                findViewById<TextView>(R.id.subtitle_size_val).text = "" + cursize
            }
        })
        findViewById<ImageView>(R.id.sub_plus)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // There is no upper bound; each tap adds one to whatever the label shows.
                    val cursize = Integer.parseInt(
                        findViewById<TextView>(R.id.subtitle_size_val).text.toString()
                    )
                    findViewById<TextView>(R.id.subtitle_size_val).text = "" + (cursize + 1)
                }
            })
        findViewById<ImageView>(R.id.back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
    }

    override fun onPause() {
        super.onPause()
        // Saving in onPause keeps the setting in step with the label whenever the screen is left,
        // not only through the back arrow.
        settings.setSubtitleSize(
            Integer.parseInt(findViewById<TextView>(R.id.subtitle_size_val).text.toString())
        )
    }
}
