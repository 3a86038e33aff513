// in the package of the request classes and ResponseMapper, which only it can reach
package com.callevex.component.subtitle

import com.callevex.component.model.SubtitleInfo
import com.callevex.component.net.xmlrpc.RetryXmlRpcClient
import com.callevex.data.entity.MovieSuggestion
import com.callevex.data.subtitle.SubtitleLoader
import com.callevex.host.Host
import com.callevex.stubs.opensubtitles.OpenSubtitlesServer
import com.callevex.util.ZipUtils
import org.apache.xmlrpc.XmlRpcException
import org.apache.xmlrpc.client.XmlRpcTransport
import org.apache.xmlrpc.client.XmlRpcTransportFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Tests the OpenSubtitles flow from login to the shown subtitle, then its parts alone: the search
 * criteria, ResponseMapper, the retry count of RetryXmlRpcClient, the login status check, and how
 * download and unzip handle names that climb out of their folder.
 */
@RunWith(RobolectricTestRunner::class)
class OpenSubtitlesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * JUnit makes a new instance for each test, so every test gets its own stub server on a free
     * port, and stop shuts it afterwards.
     */
    private val server = OpenSubtitlesServer(File("stubs/host/opensubtitles"), 0)
    private val url = "http://127.0.0.1:${server.port}/xml-rpc"

    @After
    fun stop() = server.stop()

    @Test
    fun logsInSearchesAndShowsThePickedSubtitle() {
        val movies = File(tmp.newFolder("sdcard"), "Movies").apply { mkdirs() }
        File(movies, "a.mp4").writeBytes(ByteArray(100))
        // The openSubtitleUrl setting points the app at the stub server instead of a real one.
        val host = Host(movies.parentFile, mapOf("openSubtitleUrl" to url)).start(File(movies, "a.mp4").path)
        // Opens the subtitle control, chooses OpenSubtitles, and logs in as demo with the password
        // secret. It then types "night", waits a second for the suggestions to arrive and picks
        // the first one.
        listOf("click control_subtitle", "click opensubtitles", "type userName demo", "type etPassword secret", "click login",
            "type searchView night", "wait 1", "item searchView 0").forEach { host.act(it) }
        // In the dump, the field's text sits between the quotes after its label. Picking the
        // suggestion replaced the typed word with the movie's title.
        assertEquals("The Night Train", host.act("dump").substringAfter("searchView AppCompatAutoCompleteTextView \"").substringBefore('"'))
        assertTrue(host.act("click search").contains("text1 AppCompatTextView \"night.train.1999.eng.srt\""))

        val screen = host.act("item subtitle_list 0")
        // The file lands in subtitles under the app's external files folder, named as in the
        // search result.
        val file = File(host.app.getExternalFilesDir(null), "subtitles/night.train.1999.eng.srt")
        // The saved text equals the stub file.
        assertEquals(File("stubs/host/opensubtitles/night.train.1999.eng.srt").readText(), file.readText())
        assertTrue(screen.contains("subtitle AppCompatTextView \"The night train leaves at nine.\""))
    }

    @Test
    fun searchSendsOneCriterion() {
        // params[1] is an array whose first element is the criteria map. The last eight arguments
        // go in the order hash, size, tag, imdb, query, season, episode.
        fun criteria(hash: String?, size: String?, tag: String?, imdb: String?) =
            (SearchSubtitlesRequest("t", "eng", hash, size, tag, imdb, "q", "1", "2").params[1] as Array<*>)[0] as Map<*, *>
        // Only one criterion is sent, in order of priority. A hash with a size wins. With the size
        // empty, tag is next. With the hash null and the tag empty, imdbid is sent. When all of
        // them are null, query, season and episode go out together.
        assertEquals(mapOf("sublanguageid" to "eng", "moviehash" to "h", "moviebytesize" to "9"), criteria("h", "9", "tag", "tt1"))
        assertEquals(mapOf("sublanguageid" to "eng", "tag" to "tag"), criteria("h", "", "tag", "tt1"))
        assertEquals(mapOf("sublanguageid" to "eng", "imdbid" to "tt1"), criteria(null, "9", "", "tt1"))
        assertEquals(mapOf("sublanguageid" to "eng", "query" to "q", "season" to "1", "episode" to "2"), criteria(null, null, null, null))
    }

    @Test
    fun mapperConvertsStringsAndLeavesMissingKeys() {
        val mapper = ResponseMapper()
        // Keys map to fields by name. "42" is converted to the numeric id, and Other, which has no
        // field, is dropped. Fields missing from the map keep their defaults, 0 or null, as the
        // toString shows.
        val info = mapper.mapInto(SubtitleInfo(), mapOf("IDSubtitle" to "42", "SubDownloadsCnt" to 7, "SubFileName" to "a.srt", "Other" to "x"))
        assertEquals("SubtitleInfo{id=42, subtitleFileId=0, downloadsNo=7, language='null', fileName='a.srt', format='null', " +
            "osLink='null', downloadLink='null', zipDownloadLink='null', encoding='null'}", info.toString())
        // mapList maps each map in the array under "data", and getTitle joins the name and the
        // year.
        val list = mapper.mapList(MovieSuggestion::class.java, mapOf("data" to arrayOf<Any>(mapOf("MovieName" to "A", "MovieYear" to "1999"))))
        assertEquals("A 1999", list.single().getTitle())
    }

    @Test
    fun retriesUpToTheAttemptCount() {
        var calls = 0
        // The transport is replaced, so no request reaches the network. Each call adds one to
        // calls and throws while calls is no more than failures.
        fun client(attempts: Int, failures: Int) = RetryXmlRpcClient(URL(url), attempts, 0).apply {
            transportFactory = XmlRpcTransportFactory { XmlRpcTransport { if (++calls <= failures) throw XmlRpcException("down") else "ok" } }
        }
        // Three attempts against two failures: the third call succeeds and calls ends at 3.
        assertEquals("ok", client(3, 2).execute("M", arrayOf()))
        assertEquals(3, calls)
        calls = 0
        // the last failure, wrapped
        assertEquals("down", runCatching { client(3, 5).execute("M", arrayOf()) }.exceptionOrNull()!!.cause!!.message)
        assertEquals(3, calls)
        calls = 0
        // A count of 0 still makes one call.
        runCatching { client(0, 5).execute("M", arrayOf()) }
        assertEquals(1, calls)
    }

    @Test
    fun logInNeedsTheOkStatus() {
        val service = SubtitleService(URL(url))
        // A wrong password gets a status other than OK, which logIn turns into an XmlRpcException,
        // and the session stays null.
        assertTrue(runCatching { service.logIn("demo", "wrong", "en", "ua") }.exceptionOrNull() is XmlRpcException)
        assertNull(service.session)
        service.logIn("demo", "secret", "en", "ua")
        // Once logged in, the search for "night train" returns the stub's one result.
        assertEquals(1, service.searchSubtitles("eng", null, null, null, "night train", "", "", "").size)
    }

    @Test
    fun downloadRefusesANameThatLeavesTheFolder() {
        val app = RuntimeEnvironment.getApplication()
        // Both names resolve outside the subtitles folder. The second lands in a sibling whose
        // name starts with "subtitles", so comparing path strings by prefix would not catch it.
        for (name in listOf("../evil.srt", "../subtitles2/evil.srt")) {
            var failed = false
            // The zip link points at the stub server, so only the name decides the outcome.
            val info = ResponseMapper().mapInto(SubtitleInfo(), mapOf("SubFileName" to name, "ZipDownloadLink" to "$url/zip/1"))
            // failed is checked right after the call, so onFailure has to have run by the time
            // fetchSubtitle returns.
            SubtitleLoader().fetchSubtitle(app, info, object : SubtitleLoader.LoadCallback {
                override fun onSuccess(subtitlePath: String) {}
                override fun onFailure() { failed = true }
            })
            assertTrue(failed)
        }
    }

    @Test
    fun unzipSkipsEntriesThatLeaveTheTarget() {
        val zip = tmp.newFile("a.zip")
        ZipOutputStream(FileOutputStream(zip)).use { out ->
            for (name in listOf("../evil.srt", "../out2/evil.srt", "ok.srt")) {
                out.putNextEntry(ZipEntry(name))
                out.write(name.toByteArray())
            }
        }
        // Unpacked into tmp/out. "../evil.srt" would land in tmp itself, and "../out2/evil.srt" in
        // the sibling out2, whose name starts with "out".
        ZipUtils.unzip(zip.path, File(tmp.root, "out").path)
        assertTrue(File(tmp.root, "out/ok.srt").exists())
        assertFalse(File(tmp.root, "evil.srt").exists())
        assertFalse(File(tmp.root, "out2/evil.srt").exists())
    }
}
