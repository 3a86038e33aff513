/*
 * Tests what happens when the player closes. The rate prompt appears once enough watch time has
 * built up, and its rate, later and no-thanks answers are checked. The ad banner and interstitial
 * come from a local AdServer. The clock is moved forward through SystemClock to reach the
 * three-day retry, and leftover ad timers are counted as live threads named Timer-. watchAndClose
 * is the step every test repeats: it opens the video, presses back and returns the screen, where
 * closed marks a player that ended with no dialog in the way.
 */
package com.callevex

import android.os.SystemClock
import android.view.Surface
import com.callevex.host.Host
import com.callevex.stubs.ads.AdServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import tv.danmaku.ijk.Settings
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RateAdsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * What Host prints once no activity is left.
     */
    private val closed = "== no screen: the app has closed"

    private fun video(): String {
        // The video sits directly in the sdcard folder, not in a subfolder.
        val file = File(tmp.newFolder("sdcard"), "a.mp4")
        file.writeBytes(ByteArray(100))
        return file.path
    }

    private fun host(vararg settings: Pair<String, String>) = Host(File(tmp.root, "sdcard"), mapOf(*settings))

    /** Opens the video, closes the player with back and returns the screen. */
    private fun watchAndClose(host: Host, path: String): String {
        host.act("open $path")
        return host.act("back")
    }

    /** The ad controllers' expiry timers still running. */
    private fun adTimers(): Int {
        Thread.sleep(200) // a cancelled timer's thread ends on its own
        // java.util.Timer names its threads Timer-0, Timer-1 and so on, so this counts every live
        // Timer in the JVM. Callers compare a count taken before with one taken after.
        return Thread.getAllStackTraces().keys.count { it.name.startsWith("Timer-") }
    }

    /**
     * 86400000 ms is one day. The extra second moves the clock past the day boundary, not onto it.
     */
    private fun daysLater(days: Int) = SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + days * 86400000L + 1000)

    @Test
    fun ratePromptComesAfterTenMinutesAndRateOpensTheStore() {
        val path = video()
        val host = host()
        // No watch time yet, so closing shows no prompt.
        assertTrue(watchAndClose(host, path).contains(closed))

        // 600000 ms, ten minutes of watching, set directly.
        Settings(host.app).timeVideoWatched = 600000
        var screen = watchAndClose(host, path)
        assertTrue(screen.contains("== dialog RateDialog"))
        screen = host.act("click rate")
        // host.out collects everything Host has printed; the market: URI opens the store outside
        // the app.
        assertTrue(host.out.contains("== intent left the app: Intent { act=android.intent.action.VIEW dat=market:"))
        assertTrue(screen.contains(closed))
        // once rated, never again
        daysLater(4)
        assertFalse(watchAndClose(host, path).contains("RateDialog"))
    }

    @Test
    fun laterAsksAgainAfterThreeDaysAndNoThanksNever() {
        val path = video()
        val host = host("timeVideoWatched" to "700000")
        assertTrue(watchAndClose(host, path).contains("== dialog RateDialog"))
        assertTrue(host.act("click later").contains(closed))
        // Right after later, the prompt does not come back.
        assertTrue(watchAndClose(host, path).contains(closed))

        daysLater(3)
        assertTrue(watchAndClose(host, path).contains("== dialog RateDialog"))
        assertTrue(host.act("click no_tnk").contains(closed))
        // Four days after no thanks, there is still no prompt.
        daysLater(4)
        assertTrue(watchAndClose(host, path).contains(closed))
    }

    @Test
    fun pausingShowsTheBannerAndBackTheInterstitialWhoseCloseEndsThePlayer() {
        val server = AdServer(File("stubs/host/ads"), 0)
        try {
            val host = host("adServerUrl" to "http://127.0.0.1:${server.port}").start(video())
            host.act("wait 1") // the images arrive on Glide's threads
            // Pausing shows a 320x50 image inside rect_ad.
            var screen = host.act("click control_play_pause")
            assertTrue(screen.contains("rect_ad FrameLayout\n  - ImageView [image 320x50]"))

            host.act("back")
            screen = host.act("wait 1")
            assertTrue(screen.contains("== activity Interstitial321Activity"))
            // the portrait image, in portrait
            val (w, h) = Regex("banner AppCompatImageView \\[image (\\d+)x(\\d+)]").find(screen)!!.destructured
            // Height greater than width, so the portrait image was chosen.
            assertTrue(h.toInt() > w.toInt())
            assertTrue(host.act("click viewClose").contains(closed))
        } finally {
            server.stop()
        }
    }

    @Test
    fun inLandscapeTheAdsStayHiddenAndTheirTimerEndsWithThePlayer() {
        val server = AdServer(File("stubs/host/ads"), 0)
        try {
            val timers = adTimers()
            // Rotated before the player starts, so it opens in landscape.
            shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90)
            val host = host("adServerUrl" to "http://127.0.0.1:${server.port}").start(video())
            host.act("wait 1")
            assertFalse(host.act("click control_play_pause").contains("rect_ad"))
            assertTrue(host.act("back").contains(closed))
            // Back to the count taken before the player started, so the ads' timer ended with it.
            assertEquals(timers, adTimers())
        } finally {
            server.stop()
        }
    }

    @Test
    fun withNothingServedPausingShowsNoBannerAndBackClosesThePlayer() {
        val server = AdServer(File("stubs/host/ads"), 0)
        // Stopped at once, so its port no longer answers, while port can still be read to build
        // the URL.
        server.stop()
        val host = host("adServerUrl" to "http://127.0.0.1:${server.port}").start(video())
        assertFalse(host.act("click control_play_pause").contains("rect_ad"))
        assertTrue(host.act("back").contains(closed))
    }
}
