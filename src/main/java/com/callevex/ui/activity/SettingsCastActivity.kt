package com.callevex.ui.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.lime.video.player.R

import kotlinx.android.synthetic.main.act_casting.*

import tv.danmaku.ijk.Settings

/**
 * Each tap writes castMode at once; values 0 to 3 match the four rows in their listed order.
 */
class SettingsCastActivity : AppCompatActivity() {

    lateinit var settings: Settings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_casting)

        settings = Settings(this)

        back.setOnClickListener {
            finish()
        }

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

        // Shows the stored mode when the screen opens.
        updateCheckIcons()
    }

    /**
     * All four checks are cleared first so at most one is on; a stored value outside 0 to 3 leaves
     * all off.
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
