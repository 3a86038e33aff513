/*
 * Tests the popup player. From the full player's menu, the video moves into a floating
 * IjkVideoView window run by FloatPlayerService, and opening the full player again ends that
 * window and offers to resume. Without overlay permission, the player first asks, sends the user
 * to the system's overlay screen, and starts the popup once Host grants it. Both tests share
 * video()'s one-file storage and read their results from Host's text dump of the screen.
 */
package com.callevex

import com.callevex.host.Host
import com.lime.video.player.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FloatPlayerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Each call makes a new sdcard folder, so it can run only once per test, since newFolder
     * throws if the folder already exists.
     */
    private fun video(): File {
        val root = tmp.newFolder("sdcard")
        File(root, "Movies").mkdirs()
        return File(root, "Movies/a.mp4").apply { writeBytes(ByteArray(100)) }
    }

    @Test
    fun popupPlaysTheVideoInAFloatingWindowUntilThePlayerOpensAgain() {
        val video = video()
        // The root is the sdcard folder two levels above the file. overlay = true grants the
        // overlay permission from the start, unlike the second test.
        val host = Host(video.parentFile.parentFile, overlay = true).start(video.path)
        // Twelve seconds of play, long enough for the controls to hide.
        host.act("wait 12")
        host.act("click touch_control") // a tap brings the controls back
        host.act("click control_menu")
        var screen = host.act("click popup")
        assertFalse(screen.contains("activity PlayerActivity"))
        assertTrue(screen.contains("== window - IjkVideoView [playing 00:00 / 02:00 file://${video.path}]"))
        assertTrue(screen.contains("== service FloatPlayerService running"))

        // opening the full player stops the floating one and offers the progress saved before it
        screen = host.act("open ${video.path}")
        // The floating window and its service are both gone.
        assertFalse(screen.contains("IjkVideoView [playing"))
        assertFalse(screen.contains("FloatPlayerService"))
        assertTrue(screen.contains("Resume playback"))
    }

    @Test
    fun withoutOverlayPermissionAsksForItAndPlaysOnceGranted() {
        val video = video()
        // No overlay flag is passed, so choosing popup has to ask first.
        val host = Host(video.parentFile.parentFile).start(video.path)
        host.act("click control_menu")
        var screen = host.act("click popup")
        assertTrue(screen.contains("== activity PlayerActivity"))
        assertTrue(screen.contains(host.app.getString(R.string.alert_enable_float)))
        assertFalse(screen.contains("FloatPlayerService"))
        assertFalse(screen.contains("window - IjkVideoView"))

        // OK opens the system's overlay screen; allowed there, the player retries on its return
        screen = host.act("click right")
        assertTrue(screen.contains("== a screen outside the app: android.settings.action.MANAGE_OVERLAY_PERMISSION"))
        assertFalse(screen.contains("PlayerActivity"))
        // Host grants the permission and brings the user back to the player, which then retries
        // the popup.
        screen = host.act("grant")
        assertTrue(screen.contains("== window - IjkVideoView [playing"))
        assertTrue(screen.contains("== service FloatPlayerService running"))
    }
}
