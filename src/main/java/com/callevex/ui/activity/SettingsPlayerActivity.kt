/*
 * Edits player preferences: resume mode, screen orientation, the notch-area mode (Android 9 and
 * later only), the double-tap option and keeping the screen on in the floating player. Each of the
 * three pickers opens a SingleChoiceDialog with the current index preselected. Picking an item
 * writes it to Settings, updates the row's label and dismisses the dialog. Only a notch change
 * sets changed, which makes both exit paths return RESULT_OK with "need_restart" and
 * "need_recreate". The keep-screen toggle also notifies FloatPlayerService right after saving.
 */
package com.callevex.ui.activity

import android.app.Activity
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lime.video.player.R
import com.callevex.component.float_player.FloatPlayerService
import com.callevex.ui.dialog.SingleChoiceDialog
import tv.danmaku.ijk.Settings

class SettingsPlayerActivity : AppCompatActivity() {

    lateinit var settings: Settings
    var changed = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_settings_player)

        settings = Settings(this)

        var resume = settings.getResumeMode()
        val resumes = arrayOf(
            getString(R.string.resume_video_ask),
            getString(R.string.resume_resume),
            getString(R.string.resume_play_from_start)
        )
        // The three labels are in a fixed order: 0 ask, 1 resume, 2 play from start. The stored
        // mode is used directly as an index here and below, so it must lie in 0..2.
        val resumeChoices = ArrayList(listOf(*resumes))
        findViewById<TextView>(R.id.resume_value).text = resumeChoices[resume]
        findViewById<RelativeLayout>(R.id.resume_container)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val dlg = SingleChoiceDialog(this@SettingsPlayerActivity)
                    // Cancel gets an empty listener, so backing out of the dialog changes no
                    // setting.
                    dlg.setRightButton(R.string.cancel, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {

                        }
                    })
                    dlg.setDialogTitle(getString(R.string.resume_video))
                    // The preselected item is read from settings each time the dialog opens, so it
                    // always matches what is stored.
                    dlg.setChoices(resumeChoices, settings.getResumeMode(), object : SingleChoiceDialog.ChoiceListener {
                        override fun onItemSelected(index: Int) {
                            settings.setResumeMode(index)
                            // The label is set from the value read back after the write, not from
                            // index directly.
                            findViewById<TextView>(R.id.resume_value).text = resumeChoices[settings.getResumeMode()]
                            dlg.dismiss()
                        }
                    })
                    dlg.show()
                }
            })

        // Kept as a local var captured by the listener and updated on every pick, so the next
        // dialog preselects the latest choice without reading settings again.
        var orientation = settings.getOrientationMode()
        // The array order must match the stored orientation values, because the stored mode
        // indexes into it.
        val orientations = resources.getStringArray(R.array.orientations).toCollection(ArrayList())
        findViewById<TextView>(R.id.orientation_value).text = orientations[orientation]
        findViewById<RelativeLayout>(R.id.orientation_container)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val dlg = SingleChoiceDialog(this@SettingsPlayerActivity)
                    dlg.setRightButton(R.string.cancel, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {

                        }
                    })
                    dlg.setDialogTitle(getString(R.string.settings_orientation_mode))
                    dlg.setChoices(orientations, orientation, object : SingleChoiceDialog.ChoiceListener {
                        override fun onItemSelected(index: Int) {
                            orientation = index
                            settings.setOrientationMode(index)
                            findViewById<TextView>(R.id.orientation_value).text = orientations[index]
                            dlg.dismiss()
                        }
                    })
                    dlg.show()
                }
            })

        // The notch row is shown and wired only from API 28 (P) on; on older versions it is hidden
        // and gets no listener, so the notch mode cannot change there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            findViewById<RelativeLayout>(R.id.notch_container).visibility = View.VISIBLE
            var notchMode = settings.getNotchMode()
            val notchModes =
                resources.getStringArray(R.array.settings_notch_modes).toCollection(ArrayList())
            findViewById<TextView>(R.id.notch_value).text = notchModes[notchMode]
            findViewById<RelativeLayout>(R.id.notch_container)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val dlg = SingleChoiceDialog(this@SettingsPlayerActivity)
                        dlg.setRightButton(
                            R.string.cancel,
                            object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface?, which: Int) {

                                }
                            })
                        dlg.setDialogTitle(getString(R.string.settings_notch_area_title))
                        dlg.setChoices(notchModes, notchMode, object : SingleChoiceDialog.ChoiceListener {
                            override fun onItemSelected(index: Int) {
                                // This is the only picker that sets changed, so only a notch
                                // change asks the caller to restart and recreate.
                                changed = true
                                notchMode = index
                                settings.setNotchMode(index)
                                findViewById<TextView>(R.id.notch_value).text = notchModes[index]
                                dlg.dismiss()
                            }
                        })
                        dlg.show()
                    }
                })
        } else {
            findViewById<RelativeLayout>(R.id.notch_container).visibility = View.GONE
        }
        // As with the other checkbox, the state is set before the listener so the initial value is
        // not written back.
        findViewById<CheckBox>(R.id.double_tap_check).isChecked = settings.getDoubleBack()
        findViewById<CheckBox>(R.id.double_tap_check)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(view: CompoundButton?, checked: Boolean) {
                    // This is saved at once but does not mark changed, so it never triggers the
                    // restart extras.
                    settings.setDoubleBack(checked)
                }
            })

        findViewById<CheckBox>(R.id.float_keep_screen_check).isChecked =
            settings.getKeepScreenInFloat()
        findViewById<CheckBox>(R.id.float_keep_screen_check)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, checked: Boolean) {
                    settings.setKeepScreenInFloat(checked)
                    // The value is written first so the update command is sent only after the new
                    // value has been saved.
                    FloatPlayerService.sendUpdateCommand(this@SettingsPlayerActivity)
                }
            })

        findViewById<ImageView>(R.id.back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (changed) {
                    intent.putExtra("need_restart", true)
                    // Both flags are set together; the caller gets them only when the notch mode
                    // was changed.
                    intent.putExtra("need_recreate", true)
                    setResult(Activity.RESULT_OK, intent)
                }
                finish()
            }
        })
    }

    /**
     * Mirrors the back-arrow handler: with a notch change it sets the result and finishes itself,
     * otherwise the default back handling finishes with no result.
     */
    override fun onBackPressed() {
        if (changed) {
            intent.putExtra("need_restart", true)
            intent.putExtra("need_recreate", true)
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else {
            super.onBackPressed()
        }
    }
}
