/*
 * Tests the settings screens and the gallery scan they steer. storage() makes three folders with
 * one video each, one of them holding a .nomedia file. The tests check that the nomedia and resume
 * settings, changed through the screens, shape the next scan and open; that the ignored-folders
 * list stays at its height cap; and that GalleryScanner keeps folders marked ignored across
 * rescans. The last two tests check the floor of the subtitle size and that trimCache empties a
 * cache table only once it passes a thousand rows.
 */
package com.callevex

import android.view.View
import com.activeandroid.ActiveAndroid
import com.activeandroid.query.Select
import com.callevex.data.GalleryScanner
import com.callevex.data.VideoRepository
import com.callevex.data.entity.GalleryDir
import com.callevex.data.entity.GalleryVideoItem
import com.callevex.data.entity.VideoItem
import com.callevex.host.Host
import com.callevex.ui.activity.SettingsSubtitleActivity
import com.lime.video.player.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.danmaku.ijk.Settings
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private fun storage(): File {
        val root = tmp.newFolder("sdcard")
        // Hidden holds a .nomedia file of 100 bytes beside its video.
        for (f in listOf("Movies/a.mp4", "Clips/c.mp4", "Hidden/h.mp4", "Hidden/.nomedia")) {
            File(root, f).parentFile.mkdirs()
            File(root, f).writeBytes(ByteArray(100))
        }
        return root
    }

    /**
     * Sorted, so the checks do not depend on scan order.
     */
    private fun titles(dirs: Iterable<GalleryDir>) = dirs.map { it.title!! }.sorted()

    @Test
    fun resumeModeAndNomediaChangedThroughTheScreensRuleTheNextScanAndOpen() {
        val host = Host(storage()).start()
        // Hidden is listed too, so the .nomedia file is not honored at first.
        assertTrue(host.screen().contains("galleryView RecyclerView (3 rows)"))
        // a.mp4 watched for 30 s; the next open asks
        host.act("item galleryView 2")
        host.act("item galleryView 0")
        host.act("wait 30")
        host.act("back")

        host.act("click menu")
        host.act("click settings")
        host.act("click player_container")
        host.act("click resume_container")
        // Row 2 of the resume list is "Play from start".
        var screen = host.act("item list 2")
        assertTrue(screen.contains("resume_value AppCompatTextView \"Play from start\""))
        host.act("back")
        host.act("click gallery_container")
        host.act("click ignore_no_media_check")
        host.act("back")
        // back in the folder's videos: the rescan waits for the folder list
        screen = host.act("back")
        assertTrue(screen.contains("toolbarTitle AppCompatTextView \"Movies\""))
        screen = host.act("back")
        // After the toggle, the folder with .nomedia drops out of the rescan.
        assertTrue(screen.contains("galleryView RecyclerView (2 rows)"))
        assertFalse(screen.contains("Hidden"))

        screen = host.act("item galleryView 1")
        // Row 1 is now Movies. a.mp4 starts from 00:00 with no dialog, despite the 30 s saved for
        // it.
        screen = host.act("item galleryView 0")
        assertFalse(screen.contains("MessageDialog"))
        assertTrue(screen.contains("[playing 00:00 / 02:00"))
    }

    @Test
    fun theIgnoredFoldersListStopsAtItsCapAndSettlesThere() {
        val root = tmp.newFolder("sdcard")
        // Twelve folders, F0 to F11, give the dialog more rows than fit under the cap.
        repeat(12) { File(root, "F$it/v.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(100)) } }
        val host = Host(root).start()
        host.act("click menu")
        host.act("click settings")
        host.act("click gallery_container")
        assertTrue(host.act("click ignore_container").contains("== dialog IgnoredFolderDialog"))
        val list = host.find("list")
        // The cap for portrait, read from the dimension resources in pixels.
        val cap = host.app.resources.getDimensionPixelOffset(R.dimen.dialog_ignore_max_h_port)
        // fixed at the cap, which the next measure keeps
        assertEquals(cap, list.height)
        assertEquals(cap, list.layoutParams.height)
        // a row ticked lays the list out again, at the same height
        host.act("item list 0")
        assertEquals(cap, list.height)
        assertEquals(cap, list.layoutParams.height)
    }

    @Test
    fun rescanKeepsIgnoredFoldersAndSkipsNomediaFoldersOnlyWhenAsked() {
        val root = storage()
        File(root, "Hidden/Sub").mkdirs()
        File(root, "Hidden/Sub/s.mp4").writeBytes(ByteArray(100))
        val repository = VideoRepository()
        val found = ArrayList<GalleryDir>()
        // With true, the scan skips Hidden and also Sub below it. It emits each folder it keeps.
        GalleryScanner().scan(true, root).blockingSubscribe { found.add(it) }
        assertEquals(listOf("Clips", "Movies"), titles(found))

        // With false, every folder is scanned and stored, Hidden and Sub included.
        GalleryScanner().scan(false, root).blockingSubscribe()
        val dirs = repository.getGalleryDirs(1)
        assertEquals(listOf("Clips", "Hidden", "Movies", "Sub"), titles(dirs))
        dirs.first { it.title == "Clips" }.ignored = true
        // Saves the ignored flag that was just set on Clips.
        repository.updateIgnoredDirs(dirs)
        found.clear()
        GalleryScanner().scan(false, root).blockingSubscribe { found.add(it) }
        // The rescan keeps the stored flag instead of resetting it, in what it emits and in the
        // repository alike.
        assertEquals(listOf("Clips"), titles(found.filter { it.ignored }))
        assertEquals(listOf("Clips"), titles(repository.getGalleryDirs(1).filter { it.ignored }))
    }

    @Test
    fun subtitleSizeStopsAtOne() {
        val settings = Settings(RuntimeEnvironment.getApplication())
        settings.subtitleSize = 2
        val screen = Robolectric.buildActivity(SettingsSubtitleActivity::class.java).setup()
        // Trace: 2 drops to 1, and the next two clicks leave it at 1.
        repeat(3) { screen.get().findViewById<View>(R.id.sub_dec).performClick() }
        screen.pause()
        // Read after pause, once the screen has moved from the foreground.
        assertEquals(1, settings.subtitleSize)
    }

    @Test
    fun trimCacheEmptiesOnlyATablePastAThousandRows() {
        // One transaction for all 2001 rows, so the inserts do not each commit alone.
        ActiveAndroid.beginTransaction()
        repeat(1001) { VideoItem().apply { uri = "file:///v$it.mp4" }.save() }
        repeat(1000) { GalleryVideoItem().apply { uri = "/g$it.mp4" }.save() }
        ActiveAndroid.setTransactionSuccessful()
        ActiveAndroid.endTransaction()
        // Trace: 1001 VideoItem rows is more than a thousand, so that table is emptied completely;
        // 1000 GalleryVideoItem rows is not, so they all stay.
        VideoRepository().trimCache()
        assertEquals(0, Select().from(VideoItem::class.java).execute<VideoItem>().size)
        assertEquals(1000, Select().from(GalleryVideoItem::class.java).execute<GalleryVideoItem>().size)
    }
}
