/*
 * Lets the user clear the media cache, choose whether folders without media are ignored, and pick
 * which gallery folders to ignore, then tells the launching screen whether anything changed.
 * onCreate wires every control. A folder choice from the dialog is saved through the repository on
 * an IO thread, and the folder list is then reloaded and its ignored titles shown on the main
 * thread. The shared changed flag decides whether leaving the screen returns RESULT_OK with
 * "need_restart". Every background job goes into one CompositeDisposable, which onDestroy disposes
 * so no result reaches the views afterwards.
 */
package com.callevex.ui.activity

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.lime.video.player.R
import com.callevex.data.VideoRepository
import com.callevex.data.entity.GalleryDir
import com.callevex.ui.dialog.IgnoredFolderDialog
import tv.danmaku.ijk.Settings

class SettingsGalleryActivity : AppCompatActivity() {

    lateinit var settings: Settings
    /**
     * Set by the no-media checkbox and by a folder selection, never by cache clearing; both exit
     * paths read it to decide whether to report "need_restart".
     */
    var changed = false
    /**
     * Holds the most recently opened dialog; each tap on the ignore row creates a new one and
     * replaces it.
     */
    var dialog: IgnoredFolderDialog? = null
    /**
     * Collects each save-and-reload job so onDestroy can dispose all of them at once.
     */
    val subscriptions = io.reactivex.disposables.CompositeDisposable()
    val galleryRepository = VideoRepository()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_settings_gallery)

        settings = Settings(this)
        findViewById<RelativeLayout>(R.id.clear_media_cache_container).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Runs synchronously on the UI thread before the toast appears, and leaves changed
                // untouched, so clearing the cache alone never asks the caller to restart.
                galleryRepository.clearCache(this@SettingsGalleryActivity)
                Toast.makeText(
                    this@SettingsGalleryActivity,
                    R.string.media_cache_cache_cleared, Toast.LENGTH_SHORT
                )
                    .show()
            }
        })
        // The saved value is set before the listener is attached, so this initial assignment does
        // not fire it and wrongly mark the screen as changed.
        findViewById<CheckBox>(R.id.ignore_no_media_check).isChecked =
            settings.getIgnoreNoMedia()
        findViewById<CheckBox>(R.id.ignore_no_media_check)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, checked: Boolean) {
                    settings.setIgnoreNoMedia(checked)
                    changed = true
                }
            })
        findViewById<ImageView>(R.id.back).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                if (changed) {
                    // The extra is put on the intent that launched this activity, and that same
                    // intent is handed back as the result.
                    intent.putExtra("need_restart", true)
                    setResult(Activity.RESULT_OK, intent)
                }
                finish()
            }
        })

        // Loaded synchronously on the UI thread in the sort order stored in settings; this list
        // labels the ignored row and is also what the dialog is given.
        val folders = galleryRepository.getGalleryDirs(settings.getFoldersSortId())
        showIgnoredFolders(folders)
        findViewById<RelativeLayout>(R.id.ignore_container)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dialog = IgnoredFolderDialog(this@SettingsGalleryActivity)
                    dialog?.setFolders(folders, object : IgnoredFolderDialog.FolderSelectListener {
                        override fun onFoldersSelected(dirs: List<GalleryDir>) {
                            // Marked before the save starts, so leaving the screen reports a
                            // restart even if the background save then fails.
                            changed = true
                            // Save the selection in the background, then show the reloaded folders
                            subscriptions.add(
                                Observable.create(object : ObservableOnSubscribe<List<GalleryDir>> {
                                    override fun subscribe(emitter: ObservableEmitter<List<GalleryDir>>) {
                                        try {
                                            // Update comes before reload so the emitted list
                                            // already carries the new ignored flags.
                                            galleryRepository.updateIgnoredDirs(dirs)
                                            emitter.onNext(
                                                galleryRepository.getGalleryDirs(
                                                    settings.getFoldersSortId()
                                                )
                                            )
                                            emitter.onComplete()
                                        } catch (err: Throwable) {
                                            // A failure in either the update or the reload ends
                                            // here and reaches the error consumer, which only
                                            // prints the trace, so the label keeps its old text.
                                            emitter.onError(err)
                                        }
                                    }
                                })
                                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                    .subscribe(object : io.reactivex.functions.Consumer<List<GalleryDir>> {
                                        override fun accept(list: List<GalleryDir>) {
                                            showIgnoredFolders(list)
                                        }
                                    }, object : io.reactivex.functions.Consumer<Throwable> {
                                        override fun accept(err: Throwable) {
                                            err.printStackTrace()
                                        }
                                    })
                            )
                        }
                    })
                    dialog?.show()
                }
            })
    }

    /**
     * With changes, the result is set and the activity finishes itself; without them the default
     * back handling runs and no result is set, so the caller gets RESULT_CANCELED.
     */
    override fun onBackPressed() {
        if (changed) {
            intent.putExtra("need_restart", true)
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops any save still in flight from delivering its list to showIgnoredFolders
        // on a destroyed activity.
        subscriptions.dispose()
    }

    /**
     * Joins the titles of the ignored folders in list order, each followed by "; ". For example, A
     * ignored, B not and C ignored give "A; C; ". An empty list, or one with nothing ignored,
     * clears the label.
     */
    fun showIgnoredFolders(folders: List<GalleryDir>) {
        var ignored = ""
        for (f in folders) {
            if (f.ignored) {
                ignored += f.title + "; "
            }
        }
        findViewById<TextView>(R.id.ignored_folders_value).text = ignored
    }
}
