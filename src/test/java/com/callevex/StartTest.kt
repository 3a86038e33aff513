/*
 * Drives the app through Host under Robolectric and checks the text that screen() prints after
 * each action. storage() writes a small external storage for each test in a fresh TemporaryFolder.
 * The tests cover the storage permission prompt, the folder list, opening a folder and switching
 * the list layout. The last test binds GalleryVideoAdapter rows directly, without an activity.
 */
package com.callevex

import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.callevex.data.entity.GalleryVideoItem
import com.callevex.gallery.GalleryVideoAdapter
import com.callevex.host.Host
import com.lime.video.player.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.danmaku.ijk.Settings
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Movies holds two videos and a text file that must not be listed, and Clips holds one video
     * and an empty subfolder "old". The expected counts are therefore 2 videos for Movies and 1
     * for Clips.
     */
    private fun storage(): File {
        val root = tmp.newFolder("sdcard")
        File(root, "Movies").mkdirs()
        File(root, "Movies/a.mp4").writeBytes(ByteArray(100))
        File(root, "Movies/b.mkv").writeBytes(ByteArray(100))
        File(root, "Movies/notes.txt").writeText("not a video")
        File(root, "Clips/old").mkdirs()
        File(root, "Clips/c.mp4").writeBytes(ByteArray(100))
        return root
    }

    @Test
    fun opensAsksForStorageAndListsTheFolders() {
        // storageGranted = false leaves the storage permissions ungranted, so the first
        // MainActivity stops at a permission request that screen() prints until it is answered.
        val host = Host(storage(), storageGranted = false).start()
        assertTrue(host.screen().contains("the system asks to allow android.permission.WRITE_EXTERNAL_STORAGE"))

        // "deny" answers the pending request through Host.answerPermission, and the app answers
        // with its explanation dialog.
        var screen = host.act("deny")
        assertTrue(screen.contains("== dialog MessageDialog"))
        assertTrue(screen.contains(host.app.getString(R.string.permission_local_alert)))
        // its grant button asks again
        screen = host.act("click left")
        assertTrue(screen.contains("the system asks to allow"))

        screen = host.act("grant")
        assertFalse(screen.contains("MessageDialog"))
        // Only video files count: notes.txt is left out of Movies, and the empty "old" folder adds
        // nothing to Clips.
        assertTrue(screen.contains("title AppCompatTextView \"Clips\"\n  count AppCompatTextView \"1 video\""))
        assertTrue(screen.contains("title AppCompatTextView \"Movies\"\n  count AppCompatTextView \"2 videos\""))
    }

    @Test
    fun opensAFolderTogglesTheListAndGoesBack() {
        val host = Host(storage()).start()
        // Row 1 is Movies, the second of the two folder rows in the order checked above.
        var screen = host.act("item galleryView 1")
        assertTrue(screen.contains("toolbarTitle AppCompatTextView \"Movies\""))
        assertTrue(screen.contains("name AppCompatTextView \"a.mp4\""))
        assertTrue(screen.contains("name AppCompatTextView \"b.mkv\""))
        assertFalse(screen.contains("notes.txt"))
        // Both videos show 02:00 because Host gives every file on the storage Host.DURATION,
        // 120000 ms, through MediaMetadataRetriever.
        assertEquals(2, Regex("duration AppCompatTextView \"02:00\"").findAll(screen).count())

        host.act("click grid_list")
        assertEquals(1, Settings(host.app).galleryListMode)
        assertTrue((host.find("galleryView") as RecyclerView).layoutManager is LinearLayoutManager)
        // GridLayoutManager extends LinearLayoutManager, so the check above alone would also pass
        // for a grid; this one rules the grid out.
        assertFalse((host.find("galleryView") as RecyclerView).layoutManager is GridLayoutManager)

        screen = host.act("back")
        assertTrue(screen.contains("toolbarTitle AppCompatTextView \"Local files\""))
        assertTrue(screen.contains("galleryView RecyclerView (2 rows)"))
        // the folder list keeps the list mode too
        assertFalse((host.find("galleryView") as RecyclerView).layoutManager is GridLayoutManager)
    }

    @Test
    fun aRowBoundToAnotherVideoKeepsThatVideosDuration() {
        val root = storage()
        val host = Host(root)
        // The adapter is built on the application context without start(), so only row creation
        // and binding run.
        val adapter = GalleryVideoAdapter(host.app)
        // a.mp4's duration is read from the file (02:00); c.mp4 has its own
        adapter.setVideos(arrayListOf(GalleryVideoItem().apply { uri = File(root, "Movies/a.mp4").path },
            GalleryVideoItem().apply { uri = File(root, "Clips/c.mp4").path; duration = 5000 }))
        val row = adapter.onCreateViewHolder(FrameLayout(host.app), 0)
        // Binding row 0 starts reading a.mp4's duration from the file, which finishes later.
        adapter.onBindViewHolder(row, 0)
        // scrolled: the row is used for c.mp4 before a.mp4's read comes back
        adapter.onBindViewHolder(row, 1)
        // The sleep lets that read finish, and idling the main looper then delivers its result.
        // The row must still show c.mp4's own 5000 ms as 00:05, not a.mp4's 02:00.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("00:05", row.itemView.findViewById<TextView>(R.id.duration).text.toString())
    }
}
