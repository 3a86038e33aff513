/*
 * Hosts the video library screen, swapping a folder browser and a per-folder video grid in and out
 * of one container, with isInPlayerMode recording which one is shown. Storage permission is
 * checked on create, and the browser appears only once it is granted; a refusal opens a dialog
 * that either asks again or finishes the activity. Toolbar buttons switch the gallery list mode
 * stored in Settings, open a popup leading to settings or a network stream, and open the cast
 * controls. The settings screen's result and needRestart decide whether the browser reloads when
 * the user goes back from the grid, while cast session callbacks drive the cast button and where
 * the progress indicator sits.
 */
package com.callevex.ui.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.lime.video.player.R
import com.callevex.MadApp
import com.callevex.component.casting.CastVideoController
import com.callevex.data.ads.AdController
import com.callevex.data.ads.AdControllerFactory
import com.callevex.ui.dialog.MessageDialog
import com.callevex.ui.dialog.NetworkStreamDialog
import com.callevex.ui.gallery.BrowseFragment
import com.callevex.ui.gallery.VideoGridFragment
import com.callevex.ui.view.CastingButton
import com.callevex.ui.view.GallerySettingsPopup
import com.callevex.util.CastUtils

import tv.danmaku.ijk.Settings

class MainActivity : AppCompatActivity(), MainView {

    private var browseFragment: BrowseFragment? = null
    private var videoFragment: VideoGridFragment? = null

    /**
     * Request code for the storage permission; onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    private val permissionRequestCode = 625
    lateinit var castController: CastVideoController
    lateinit var settings: Settings
    private lateinit var ad: AdController

    /**
     * True while the video grid is shown; back navigation, refreshFragment and the settings result
     * all branch on it.
     */
    var isInPlayerMode = false
    /**
     * Passed to the browse fragment when returning from the grid. It starts true, onLoadFinished
     * turns it off, and a settings result asking for a restart while in the grid turns it back on.
     */
    var needRestart = true

    /**
     * Each of these getters calls findViewById again on every access, so they can only be used
     * after setContentView in onCreate.
     */
    private val toolbarTitle: TextView get() = findViewById(R.id.toolbarTitle)
    private val back: View get() = findViewById(R.id.back)
    private val menu: View get() = findViewById(R.id.menu)
    private val grid_list: ImageView get() = findViewById(R.id.grid_list)
    private val casting: CastingButton get() = findViewById(R.id.casting)
    private val progress: View get() = findViewById(R.id.progress)
    private val main_content: ViewGroup get() = findViewById(R.id.main_content)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_main)
        // The ad controller is created for this activity and released in onDestroy, but only when
        // the activity is finishing.
        ad = AdControllerFactory.createController(this)
        ad.init(true)
        needRestart = true
        // The cast controller works inside the main content container. On connect, the cast button
        // shows only if media is already playing; on disconnect it is hidden.
        castController = CastVideoController(main_content)
        castController.setListener(object : CastVideoController.SessionListener {
            override fun onConnected() {
                updateCastButton(castController.isPlayingMedia)
            }

            override fun onDisconnected() {
                updateCastButton(false)
            }
        })

        casting.setOnClickListener {
            castController.openExpandedControls()
        }

        settings = Settings(this)
        menu.setOnClickListener {
            val popup = GallerySettingsPopup(this)
            popup.show(menu, object: GallerySettingsPopup.OnGallerySettingsListener{
                override fun onSettings() {
                    popup.dismiss()
                    val intent = Intent(this@MainActivity, MainSettingsActivity::class.java)
                    startActivityForResult(intent, 33)
                }

                override fun onOpenStream() {
                    popup.dismiss()
                    NetworkStreamDialog(this@MainActivity, false).show()
                }

                override fun onDismissed() {

                }
            })
        }

        // Sets the toggle icon from the stored mode before the first click.
        setGridIcon()

        // Stored mode 1 means list. Any other stored value counts as grid and is switched to 1.
        // Example: stored 0 becomes 1, isListMode is true, the icon changes to ic_switch_to_grid,
        // and the current fragment switches to list.
        grid_list.setOnClickListener {
            val isListMode = if (settings.galleryListMode == 1) {
                settings.galleryListMode = 0
                false
            } else {
                settings.galleryListMode = 1
                true
            }
            setGridIcon()
            refreshFragment(isListMode)

        }
        // In the grid this does the same as system back. In the browser it does nothing; it does
        // not finish the activity.
        back.setOnClickListener {
            if (isInPlayerMode) {
                isInPlayerMode = false
                showBrowseFragment(needRestart)
            }
        }

        // Without the permission, nothing is placed in the container until
        // onRequestPermissionsResult reports a grant.
        val hasPermission = hasStoragePermission(this)
        if (!hasPermission) {
            requestStoragePermission(permissionRequestCode)
        } else {
            showBrowseFragment(true)
        }
        // The cast button starts hidden until a session callback reports media playing.
        updateCastButton(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the listener stops cast callbacks from reaching this activity's views after it
        // is destroyed. The ad is destroyed only when finishing, not when the activity is
        // recreated, as on a configuration change.
        castController.setListener(null)
        if (isFinishing) {
            ad.destroy()
        }
    }

    private fun hasStoragePermission(context: Context): Boolean {
        // Below API 23, permissions are granted at install time, so no runtime check is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestStoragePermission(requestCode: Int) {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
    }

    /**
     * Applies the list mode to whichever fragment isInPlayerMode says is current; a null or
     * detached fragment is left alone.
     */
    private fun refreshFragment(isListMode: Boolean) {
        if (isInPlayerMode) {
            videoFragment?.let {
                if (!it.isDetached)
                    it.setListMode(isListMode)
            }
        } else {
            browseFragment?.let {
                if (!it.isDetached)
                    it.setGalleryMode(isListMode)
            }
        }

    }

    private fun showBrowseFragment(refresh: Boolean) {
        // A new BrowseFragment replaces whatever the container holds on every call, and refresh is
        // passed to its factory.
        browseFragment = BrowseFragment.newInstance(refresh)
        supportFragmentManager.beginTransaction()
                .replace(R.id.frgmContainer, browseFragment ?: return)
                .commit()
    }

    override fun onFolderSelected(path: String?, title: String?) {
        // A null path is ignored and leaves the current screen unchanged. Otherwise the grid
        // replaces the browser, isInPlayerMode is set so back returns to the browser, and the
        // progress indicator is hidden.
        if (path == null)
            return
        // Whether the player launched this screen comes from the intent's "from_player" extra,
        // defaulting to false when absent.
        val fromPlayer = intent.getBooleanExtra("from_player", false)

        videoFragment = VideoGridFragment.newInstance(path, fromPlayer, title)
        supportFragmentManager.beginTransaction()
                .replace(R.id.frgmContainer, videoFragment ?: return)
                .commit()
        isInPlayerMode = true
        setLoading(false)
    }

    override fun onLoadFinished() {
        // After this, going back from the grid creates the browser with refresh false, unless a
        // settings result sets needRestart again.
        needRestart = false
    }

    override fun setLoading(show: Boolean) {
        if (show) {
            progress.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the indicator's layout space.
            progress.visibility = View.INVISIBLE
        }
    }

    override fun setToolbarTitle(isInPlayer: Boolean, title: String?) {
        toolbarTitle.text = title
        if (isInPlayer) {
            back.visibility = View.VISIBLE
        } else {
            back.visibility = View.GONE
        }
    }

    /**
     * The cast button is shown and animating only when media is playing and CastUtils.initCast
     * returns true; otherwise it is INVISIBLE and still.
     */
    fun updateCastButton(isPlayingMedia: Boolean) {
        val params = progress.layoutParams as RelativeLayout.LayoutParams
        casting.setImageResource(R.drawable.ic_cast_now_black)
        // The progress indicator sits next to whichever toolbar button is visible
        if (isPlayingMedia && CastUtils.initCast(MadApp.appContext)) {
            casting.visibility = View.VISIBLE
            casting.setAnimating(true)
            // addRule replaces any earlier anchor for the same verb, so repeated calls switch the
            // anchor between the cast button and the grid toggle without adding up rules. START_OF
            // is only added from API 17, where it exists.
            params.addRule(RelativeLayout.LEFT_OF, R.id.casting)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.addRule(RelativeLayout.START_OF, R.id.casting)
            }
        } else {
            casting.visibility = View.INVISIBLE
            casting.setAnimating(false)
            params.addRule(RelativeLayout.LEFT_OF, R.id.grid_list)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.addRule(RelativeLayout.START_OF, R.id.grid_list)
            }
        }
        // Assigning the params back makes the view lay out again with the changed rules.
        progress.layoutParams = params
    }

    /**
     * The icon shows the mode a click would switch to: stored 0 shows the switch-to-list icon, and
     * any other value shows the switch-to-grid icon.
     */
    private fun setGridIcon() {
        if (settings.galleryListMode == 0) {
            grid_list.setImageResource(R.drawable.ic_switch_to_list)
        } else {
            grid_list.setImageResource(R.drawable.ic_switch_to_grid)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 33 matches the settings launch from the menu popup. A restart request while in the
        // grid is put off through needRestart until the next return to the browser. In the
        // browser, the current fragment reloads its folders at once, unless it is null or
        // detached.
        if (requestCode == 33 && resultCode == Activity.RESULT_OK && data != null) {
            val withRestart = data.getBooleanExtra("need_restart", false)
            if (withRestart) {
                if (isInPlayerMode)
                    needRestart = true
                else
                    browseFragment?.let {
                        if (!it.isDetached)
                            it.loadFolders(true)
                    }
            }
        }
    }

    override fun onBackPressed() {
        // In the grid, back returns to a new browser instead of leaving, and needRestart decides
        // whether that browser refreshes.
        if (isInPlayerMode) {
            isInPlayerMode = false
            showBrowseFragment(needRestart)
        } else {
            super.onBackPressed()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == permissionRequestCode) {
            // An empty grantResults, as when the request is interrupted, counts as a denial and
            // shows the dialog.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showBrowseFragment(true)
            } else {
                showPermissionDialog()
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must either finish the activity with the
     * cancel-labelled button or ask for the permission again, which comes back through
     * onRequestPermissionsResult.
     */
    private fun showPermissionDialog() {
        MessageDialog(this).apply {
            setMessageText(this@MainActivity.getString(R.string.permission_local_alert))
            setPositiveButton(R.string.cancel, DialogInterface.OnClickListener { _, _ ->
                finish()
            })
            setNegativeButton(R.string.grand_permission, DialogInterface.OnClickListener { _, _ ->
                requestStoragePermission(permissionRequestCode)
            })
            setCancelable(false)
            show()
        }
    }

}
