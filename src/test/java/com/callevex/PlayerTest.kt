/*
 * Drives PlayerActivity through Host with a 100-byte a.mp4 on the sdcard. It covers playback as
 * the video view's dump shows it, the position saved to VideoRepository on back, close and
 * completion, and how the resume mode decides whether reopening asks, resumes or starts over.
 * Other tests cover streams opened by URL or sent from another app, the error dialog for a missing
 * file, double back within 500 ms, the aspect ratio cycle and the volume keys. The helpers build
 * Host from settings given as pairs and read the saved progress back.
 */
package com.callevex

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import com.callevex.data.VideoRepository
import com.callevex.host.Host
import com.callevex.ui.activity.PlayerActivity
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
import org.robolectric.shadows.ShadowLooper
import tv.danmaku.ijk.IjkVideoView
import tv.danmaku.ijk.Settings
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Creates tmp/sdcard. newFolder throws on a second call, so this can run only once per test.
     */
    private fun video(): String {
        val root = tmp.newFolder("sdcard")
        File(root, "Movies").mkdirs()
        File(root, "Movies/a.mp4").writeBytes(ByteArray(100))
        return File(root, "Movies/a.mp4").path
    }

    /**
     * Points at the sdcard folder that video() creates, so tests call video() first, even when
     * they open some other path.
     */
    private fun host(vararg settings: Pair<String, String>) = Host(File(tmp.root, "sdcard"), mapOf(*settings))

    private fun videoView(host: Host) = host.find("video_view") as IjkVideoView

    /**
     * Throws if the repository has no record for the file. The progress is in milliseconds.
     */
    private fun saved(path: String) = VideoRepository().findVideoByUri(Uri.fromFile(File(path)))!!.progress

    /**
     * A resume offer needs both the MessageDialog and its "Resume playback" text.
     */
    private fun resumeAsked(screen: String) = screen.contains("== dialog MessageDialog") && screen.contains("Resume playback")

    @Test
    fun playsALocalFileSavesTheProgressAndOffersToResume() {
        val path = video()
        val host = host().start(path)
        var screen = host.screen()
        assertTrue(screen.contains("control_file_name AppCompatTextView \"a.mp4\""))
        // The view's dump shows its state, then position / duration, then the URI.
        assertTrue(screen.contains("[playing 00:00 / 02:00 file://$path]"))

        screen = host.act("wait 12")
        assertTrue(screen.contains("[playing 00:12 / 02:00"))
        screen = host.act("back")
        // Back ends the player with result -1, RESULT_OK, and the position in seconds. The
        // repository stores milliseconds, so 12 comes back after dividing by 1000.
        assertTrue(screen.contains("== returned to the app that opened it: result -1 position=12"))
        assertEquals(12, saved(path)!! / 1000)

        screen = host.act("open $path")
        assertTrue(resumeAsked(screen))
        // right is the dialog's resume button.
        screen = host.act("click right")
        assertTrue(screen.contains("[playing 00:12 / 02:00"))

        // the close control saves where it was left too
        host.act("wait 8")
        host.act("click touch_control")
        assertTrue(host.act("click control_close").contains("== returned to the app that opened it: result -1 position=20"))
        assertEquals(20, saved(path)!! / 1000)
    }

    @Test
    fun opensStreamsFromTheMenuAndVideosSentByOtherApps() {
        video()
        val host = host().start()
        host.act("click menu")
        host.act("click open_stream")
        var screen = host.act("click right")
        assertTrue(screen.contains("== dialog NetworkStreamDialog"))
        val server = ServerSocket(0) // a server that takes the connection
        val url = "http://127.0.0.1:${server.localPort}/live/v.mp4"
        host.act("type streamUrl $url")
        screen = host.act("click right")
        // Closed only after the OK click has run, since the port had to stay open while it did.
        server.close()
        assertFalse(screen.contains("NetworkStreamDialog"))
        // The file name is taken from the last segment of the URL's path.
        assertTrue(screen.contains("control_file_name AppCompatTextView \"v.mp4\""))
        assertTrue(screen.contains("[playing 00:00 / 02:00 $url]"))

        val sent = Uri.parse("content://media/external/video/7")
        // Built outside Host with an ACTION_SEND intent carrying the URI in EXTRA_STREAM, the way
        // another app shares a video.
        val player = Robolectric.buildActivity(PlayerActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, sent)).setup().get()
        // Runs the work posted to the main looper, so the view has its source before the check.
        ShadowLooper.idleMainLooper()
        assertEquals(sent.toString(), player.findViewById<IjkVideoView>(R.id.video_view).cast)
    }

    @Test
    fun aSourceThatCantBePlayedShowsTheErrorAndItsButtonClosesThePlayer() {
        video()
        // gone.mp4 is never written, so playback fails.
        val host = host().start(File(tmp.root, "sdcard/Movies/gone.mp4").path)
        val screen = host.screen()
        assertTrue(screen.contains("== dialog MessageDialog") && screen.contains(host.app.getString(R.string.error_playback)))
        // right on the error dialog finishes the player, and with nothing behind it Host reports
        // that the app has closed.
        assertTrue(host.act("click right").contains("== no screen: the app has closed"))
    }

    @Test
    fun resumeModesAndCompletion() {
        val path = video()
        val host = host("resumeMode" to "1").start(path)
        host.act("wait 30")
        host.act("back")
        // 1 resumes without asking
        var screen = host.act("open $path")
        assertFalse(resumeAsked(screen))
        assertTrue(screen.contains("[playing 00:30 / 02:00"))
        host.act("back")
        // 2 starts over
        Settings(host.app).resumeMode = 2
        screen = host.act("open $path")
        assertFalse(resumeAsked(screen))
        assertTrue(screen.contains("[playing 00:00 / 02:00"))
        // a video played to its end is saved at 0 and returns 0
        screen = host.act("wait 121")
        assertTrue(screen.contains("== returned to the app that opened it: result -1 position=0"))
        assertEquals(0, saved(path))
        Settings(host.app).resumeMode = 0
        // With 0 saved there is nothing to resume, so mode 0 opens without the dialog.
        assertFalse(resumeAsked(host.act("open $path")))
    }

    @Test
    fun doubleBackExitsOnlyWithin500Ms() {
        val host = host("doubleBack" to "true").start(video())
        // The first press only arms the exit; the player stays.
        var screen = host.act("back")
        assertTrue(screen.contains("== activity PlayerActivity"))
        screen = host.act("wait 0.6")
        assertTrue(screen.contains("== toast: " + host.app.getString(R.string.back_toast)))
        // the first press was 600 ms ago: this one starts a new pair
        assertTrue(host.act("back").contains("== activity PlayerActivity"))
        // Pressed 300 ms after the last one, within the 500 ms, so the player exits without a new
        // toast.
        host.act("wait 0.3")
        screen = host.act("back")
        assertTrue(screen.contains("== no screen: the app has closed"))
        assertFalse(screen.contains("== toast"))
    }

    @Test
    fun aspectRatioCyclesAndIsKept() {
        // Trace: id 3 is stored, one click gives 4, shown as names[4], and the next click wraps to
        // 0.
        val host = host("aspectId" to "3").start(video())
        val names = host.app.resources.getStringArray(R.array.aspect_ratio)
        val screen = host.act("click control_aspect")
        assertTrue(screen.contains("infoContainer AppCompatTextView \"${names[4]}\""))
        host.act("click control_aspect")
        assertEquals(0, Settings(host.app).aspectId)
    }

    @Test
    fun volumeKeysStopAtZeroAndBelowTheMaximum() {
        val host = host().start(video())
        val audio = host.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Starts at 1: one press down shows 0, and a second press leaves it at 0.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0)
        assertTrue(host.act("key KEYCODE_VOLUME_DOWN").contains("infoContainer AppCompatTextView \"0\""))
        host.act("key KEYCODE_VOLUME_DOWN")
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        // Trace: max - 2 goes to max - 1 on the first press up, and the second press leaves it
        // there, one below the maximum.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max - 2, 0)
        host.act("key KEYCODE_VOLUME_UP")
        host.act("key KEYCODE_VOLUME_UP")
        assertEquals(max - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }
}
