/*
 * Tests casting end to end under Robolectric: a video picked in the gallery is handed to the cast
 * session through CastServer, which serves the file over HTTP, keyed by the hash of its path. The
 * test then reads the file back and ends the session. The other tests drive CastServer directly to
 * check hash lookup and byte ranges, check which outside player CastUtils starts, and check
 * UrlResolver's redirect limit against a local HttpServer. The get helper is the one HTTP client
 * the server checks share. CastServer binds a fixed port, so every test must stop it before the
 * next one starts, through stopCastServer or a finally block.
 */
package com.callevex

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import com.callevex.component.casting.CastServer
import com.callevex.host.Host
import com.callevex.stubs.cast.ShadowCastContext
import com.callevex.util.CastUtils
import com.callevex.util.UrlResolver
import com.google.android.gms.cast.framework.CastContext
import com.lime.video.player.R
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class CastTest {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * Holds the service that castServerAnswersByHashAndRange builds itself, so that stopCastServer
     * can stop it. It stays null in tests that start the server through the app, and those stop it
     * themselves.
     */
    private var server: CastServer? = null

    /**
     * Resets ShadowCastContext before each test, so no test begins with a cast session left over
     * from the one before.
     */
    @Before
    fun forgetTheDevice() = ShadowCastContext.reset()

    // CastServer listens on the fixed port 8080: the next test can only have it once this one let it go
    @After
    fun stopCastServer() {
        // Null unless the test built the service itself, in which case nothing is stopped here.
        server?.stopServer()
    }

    /** The answer's status, Content-Range and body. */
    private fun get(url: String, range: String? = null): Triple<Int, String?, ByteArray> {
        // The connection is not opened here; the request goes out the first time responseCode is
        // read.
        val c = URL(url).openConnection() as HttpURLConnection
        // The header has to be set before responseCode is read, because reading it sends the
        // request.
        range?.let { c.setRequestProperty("Range", it) }
        // Bodies of statuses 400 and up sit on errorStream, and reading inputStream for them would
        // throw, so the stream is chosen by status. A null stream gives an empty body.
        val body = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.readBytes() ?: ByteArray(0)
        return Triple(c.responseCode, c.getHeaderField("Content-Range"), body)
    }

    @Test
    fun castsALocalFileToChromecastThroughCastServer() {
        val root = tmp.newFolder("sdcard")
        // The bytes vary with their position, so a body read from the wrong offset or cut short
        // cannot compare equal by chance.
        val video = File(root, "Movies/a.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(3000) { (it * 7).toByte() }) }
        val host = Host(root).start()
        // The first tap opens the only folder and the second plays the only video in it.
        host.act("item galleryView 0")
        host.act("item galleryView 0")
        host.act("click control_cast")
        host.act("click chromecast_item")
        val sessions = CastContext.getSharedInstance(host.app).sessionManager
        // the server's URL comes back through a background thread
        while (sessions.currentCastSession?.remoteMediaClient?.mediaStatus == null) host.settle()
        // The contentId of the single queued item is the URL the app built for CastServer.
        val url = sessions.currentCastSession!!.remoteMediaClient!!.mediaStatus!!.queueItems.single().media!!.contentId
        // The URL is the fixed loopback port plus the hash of the absolute path, the same key that
        // castServerAnswersByHashAndRange looks files up by.
        assertEquals("http://127.0.0.1:8080?hash=" + video.absolutePath.hashCode(), url)
        assertEquals("video/mp4", sessions.currentCastSession!!.remoteMediaClient!!.mediaInfo!!.contentType)
        // The field server is null here, so stopCastServer would not stop this server; the finally
        // block has to, even when an assertion fails.
        try {
            assertArrayEquals(video.readBytes(), get(url).third)
            // the player behind the cast controls shows that it casts; the gallery's casting button pulses
            assertTrue(host.act("back").contains("control_casting_now"))
            host.act("back")
            assertEquals(View.VISIBLE, host.top!!.findViewById<View>(R.id.casting).visibility)

            sessions.endCurrentSession(true)
            // "wait 1" gives the end of the session time to reach the service, and the screen dump
            // then no longer lists it as running.
            assertFalse(host.act("wait 1").contains("CastServer running"))
            assertEquals(View.INVISIBLE, host.top!!.findViewById<View>(R.id.casting).visibility)
            // Nothing listens on the port any more, so the connection is refused, which
            // HttpURLConnection reports as an IOException.
            assertThrows(IOException::class.java) { get(url) }
        } finally {
            // Stopped through the app context; settle runs the pending work, so the port is free
            // before the next test.
            CastServer.stop(host.app)
            host.settle()
        }
    }

    @Test
    fun castServerAnswersByHashAndRange() {
        // Two files of different sizes, so each hash has to pick the right one. The bytes of a
        // wrap every 256 positions.
        val a = tmp.newFile("a.mp4").apply { writeBytes(ByteArray(1000) { it.toByte() }) }
        val b = tmp.newFile("b.mp4").apply { writeBytes(ByteArray(10) { 7 }) }
        val host = Host()
        // Built through Robolectric's service controller and given paths directly, with no casting
        // flow. It is kept in server so that @After stops it.
        server = Robolectric.buildService(CastServer::class.java).create().get().apply { startServing(arrayOf(a.path, b.path)) }
        val url = CastServer.getServerUrl(host.app) + "?hash=" + a.path.hashCode()
        val bytes = a.readBytes()

        assertEquals(200, get(url).first)
        assertArrayEquals(bytes, get(url).third)
        assertArrayEquals(b.readBytes(), get(CastServer.getServerUrl(host.app) + "?hash=" + b.path.hashCode()).third)
        // A hash that matches neither file and a URL with no hash at all both get a 404.
        assertEquals(404, get(CastServer.getServerUrl(host.app) + "?hash=1").first)
        assertEquals(404, get(CastServer.getServerUrl(host.app)).first)

        // Worked cases on the 1000-byte file: "900-" has an open end and runs to byte 999; "-100"
        // asks for the last 100 bytes, which are 900 to 999; in "990-5000" the end falls past the
        // file and is clipped to 999.
        for ((range, from, to) in listOf(Triple("bytes=200-299", 200, 299), Triple("bytes=900-", 900, 999),
                Triple("bytes=-100", 900, 999), Triple("bytes=990-5000", 990, 999))) {
            val (status, contentRange, body) = get(url, range)
            // The range is passed as the message, so a failure names the case that broke.
            assertEquals(range, 206, status)
            assertEquals(range, "bytes $from-$to/1000", contentRange)
            assertArrayEquals(range, bytes.copyOfRange(from, to + 1), body)
        }
        // The start, 1000, equals the file's length, so no byte can satisfy the range.
        assertEquals(416, get(url, "bytes=1000-").first)
    }

    @Test
    fun castAppIsChosenByPackagePrefixOrNoneThrows() {
        // A plain Activity gives a package manager to register handlers on and records the
        // activities it starts.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val probe = Uri.parse("http://test.mp4")
        for (pkg in listOf("org.some.player", "de.stefanpledl.localcast.pro")) {
            shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW).setDataAndType(probe, "video/*"),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Play" } })
        }
        val video = Uri.fromFile(File("/sdcard/Movies/a.mp4"))

        CastUtils.openWithLocalCast(activity, video)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("de.stefanpledl.localcast.pro.Play", started.component!!.className)
        // The file URI reaches the started activity unchanged as its data.
        assertEquals(video, started.data)
        // Neither registered package is one these two methods accept, so both throw.
        assertThrows(Throwable::class.java) { CastUtils.openWithAllCast(activity, video) }
        assertThrows(Throwable::class.java) { CastUtils.openWithCastToTv(activity, video) }
    }

    @Test
    fun urlResolverFollowsAtMostThreeRedirects() {
        val asked = ArrayList<String>()
        // Port 0 lets the system pick a free port, which is then read back from http.address.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${http.address.port}"
        // /keep/n and /follow/n send on to n + 1 up to 5: 308 the JVM leaves to the caller, 302 it follows itself
        http.createContext("/") { ex ->
            val (kind, n) = ex.requestURI.path.split("/").drop(1).let { it[0] to it[1].toInt() }
            // Records every path served, so the test can show that no request goes past the third
            // hop.
            asked.add(ex.requestURI.path)
            if (n < 5) ex.responseHeaders.add("Location", "$base/$kind/${n + 1}")
            // A length of -1 means the response has no body.
            ex.sendResponseHeaders(if (n == 5) 200 else if (kind == "keep") 308 else 302, -1)
            ex.close()
        }
        http.start()
        try {
            // Trace: keep/0, keep/1 and keep/2 each answer 308 with the next URL. After three hops
            // the resolver returns keep/3 without requesting it, as asked shows.
            assertEquals("$base/keep/3", UrlResolver.resolveRedirect("$base/keep/0").blockingFirst())
            assertEquals(listOf("/keep/0", "/keep/1", "/keep/2"), asked)
            // The 302 hops happen inside the JVM's own connection, so the three-hop limit never
            // comes into play and the final URL, /follow/5, comes back.
            assertEquals("$base/follow/5", UrlResolver.resolveRedirect("$base/follow/0").blockingFirst())
        } finally {
            // Stops at once, without waiting for exchanges still in progress.
            http.stop(0)
        }
    }
}
