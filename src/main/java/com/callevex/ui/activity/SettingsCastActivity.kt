/*
 * Provides a single-choice screen for the cast mode kept in Settings: four rows write values 0
 * through 3 to castMode, and the check icons are redrawn from the stored value after each tap and
 * on create. Back finishes without setting a result, so the settings hub keeps its restart and
 * recreate flags as they were.
 */
package com.callevex.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.lime.video.player.R

import tv.danmaku.ijk.Settings

class SettingsCastActivity : AppCompatActivity() {

    lateinit var settings: Settings

    private val back: View get() = findViewById(R.id.back)
    private val chromecast_item: View get() = findViewById(R.id.chromecast_item)
    private val allcast_item: View get() = findViewById(R.id.allcast_item)
    private val localcast_item: View get() = findViewById(R.id.localcast_item)
    private val xcast_item: View get() = findViewById(R.id.xcast_item)
    private val check_chromecast: ImageView get() = findViewById(R.id.check_chromecast)
    private val check_allcast: ImageView get() = findViewById(R.id.check_allcast)
    private val check_localcast: ImageView get() = findViewById(R.id.check_localcast)
    private val check_xcast: ImageView get() = findViewById(R.id.check_xcast)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_casting)

        settings = Settings(this)

        back.setOnClickListener {
            finish()
        }

        // Each row writes its value straight away; there is no confirm step, and leaving the
        // screen does not undo the choice.
        chromecast_item.setOnClickListener {
            settings.castMode = 0
            updateCheckIcons()
        }
        allcast_item.setOnClickListener {
            settings.castMode = 1
            updateCheckIcons()
        }
        localcast_item.setOnClickListener {
            settings.castMode = 2
            updateCheckIcons()
        }
        xcast_item.setOnClickListener {
            settings.castMode = 3
            updateCheckIcons()
        }

        // The first draw shows whatever mode was stored before this screen opened.
        updateCheckIcons()
    }

    /**
     * All four checks are turned off first, then the one matching castMode is turned on, so at
     * most one is on. A stored value outside 0..3 leaves every check off. Example: castMode 2
     * turns on only check_localcast.
     */
    private fun updateCheckIcons() {
        check_chromecast.setImageResource(R.drawable.ic_cast_check_off_black)
        check_allcast.setImageResource(R.drawable.ic_cast_check_off_black)
        check_localcast.setImageResource(R.drawable.ic_cast_check_off_black)
        check_xcast.setImageResource(R.drawable.ic_cast_check_off_black)
        when (settings.castMode) {
            0 -> check_chromecast.setImageResource(R.drawable.ic_cast_check_on_black)
            1 -> check_allcast.setImageResource(R.drawable.ic_cast_check_on_black)
            2 -> check_localcast.setImageResource(R.drawable.ic_cast_check_on_black)
            3 -> check_xcast.setImageResource(R.drawable.ic_cast_check_on_black)
        }
    }
}
