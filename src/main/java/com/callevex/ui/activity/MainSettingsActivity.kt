/*
 * Acts as the hub for the settings screens: each row opens a sub-screen with request code 33, and
 * the restart and recreate flags from the latest OK result are kept in two fields. Both the
 * toolbar back button and system back put those flags as extras on this activity's own launching
 * intent and return it with RESULT_OK, where MainActivity reads need_restart.
 */
package com.callevex.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.lime.video.player.R

import tv.danmaku.ijk.Settings

class MainSettingsActivity : AppCompatActivity() {

    lateinit var settings: Settings
    var isRestartRequested = false
    var isRecreateRequested = false
    private var active = true

    private val player_container: View get() = findViewById(R.id.player_container)
    private val subtitles_container: View get() = findViewById(R.id.subtitles_container)
    private val gallery_container: View get() = findViewById(R.id.gallery_container)
    private val back: View get() = findViewById(R.id.back)
    private val casting_container: View get() = findViewById(R.id.casting_container)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_settings)
        settings = Settings(this)
        player_container.setOnClickListener {
            val intent = Intent(this, SettingsPlayerActivity::class.java)
            startActivityForResult(intent, 33)
        }
        subtitles_container.setOnClickListener {
            val intent = Intent(this, SettingsSubtitleActivity::class.java)
            startActivityForResult(intent, 33)
        }
        gallery_container.setOnClickListener {
            val intent = Intent(this, SettingsGalleryActivity::class.java)
            startActivityForResult(intent, 33)
        }
        back.setOnClickListener {
            // Same result path as onBackPressed, so both ways of leaving report the flags.
            intent.putExtra("need_restart", isRestartRequested)
            intent.putExtra("need_recreate", isRecreateRequested)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        casting_container.setOnClickListener {
            val intent = Intent(this, SettingsCastActivity::class.java)
            startActivityForResult(intent, 33)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each OK result with data replaces both flags, so the latest sub-screen decides them. A
        // sub-screen that finishes without setting a result returns RESULT_CANCELED with null
        // data, which leaves both flags as they were.
        if (requestCode == 33 && resultCode == Activity.RESULT_OK && data != null) {
            isRestartRequested = data.getBooleanExtra("need_restart", false)
            isRecreateRequested = data.getBooleanExtra("need_recreate", false)
        }
    }

    override fun onBackPressed() {
        intent.putExtra("need_restart", isRestartRequested)
        intent.putExtra("need_recreate", isRecreateRequested)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
