/*
 * Checks subtitle loading both through the player screen driven by Host and by calling
 * SubtitleLoader directly on files in a TemporaryFolder. player() writes a.mp4 with a.srt beside
 * it in a Movies folder and opens the video as a VIEW intent. It returns the Host together with
 * the path, so a test can reopen the same video. The parsing tests check caption start and end
 * times in milliseconds and text with markup removed. They also check that a file lacking its
 * format's structure throws SubtitleParseException.
 */
package com.callevex

import com.callevex.data.subtitle.SubtitleLoader
import com.callevex.data.subtitle.format.SubtitleParseException
import com.callevex.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.danmaku.ijk.Settings
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SubtitleTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * There are two captions: 0–4 s with italic tags, and 4–30 s spanning two lines. The tests
     * expect the tags stripped and the line break kept.
     */
    private val srt = "1\n00:00:00,000 --> 00:00:04,000\n<i>First</i> caption\n\n2\n00:00:04,000 --> 00:00:30,000\nSecond caption\non two lines\n"

    private fun player(): Pair<Host, String> {
        val movies = File(tmp.newFolder("sdcard"), "Movies").apply { mkdirs() }
        File(movies, "a.mp4").writeBytes(ByteArray(100))
        File(movies, "a.srt").writeText(srt)
        val video = File(movies, "a.mp4").path
        return Host(movies.parentFile).start(video) to video
    }

    /**
     * screen() escapes a line break in a view's text as \n, so the expected caption is escaped the
     * same way before matching.
     */
    private fun captionShown(screen: String, text: String) =
        screen.contains("subtitle AppCompatTextView \"${text.replace("\n", "\\n")}\"")

    /**
     * TemporaryFolder.newFile fails when the file already exists, so each name is used once per
     * test.
     */
    private fun load(name: String, text: String) = SubtitleLoader().loadSubtitle(tmp.newFile(name).apply { writeText(text) }.path)

    @Test
    fun addsTheFileBesideTheVideoAndShowsItAgainWhenReopened() {
        val (host, video) = player()
        host.act("click control_subtitle")
        host.act("click add")
        // galleryView 0 is Movies, the only folder on this storage.
        host.act("item galleryView 0")
        var screen = host.act("item list 0")
        assertTrue(screen.contains("== toast: Subtitles loaded"))
        // Five seconds in, playback is past 4000 ms and inside the second caption's 4–30 s range.
        screen = host.act("wait 5")
        assertTrue(captionShown(screen, "Second caption\non two lines"))

        host.act("back")
        // The video is reopened through a new VIEW intent without adding the subtitle again. The
        // caption shown one second in proves it was kept.
        host.act("open $video")
        screen = host.act("wait 1")
        assertTrue(captionShown(screen, "First caption"))
    }

    @Test
    fun timingMovesTheCaptions() {
        val (host, _) = player()
        listOf("click control_subtitle", "click add", "item galleryView 0", "item list 0", "click control_subtitle", "click timing",
            "click min_1", "click min_1", "click min_1").forEach { host.act(it) }
        host.act("back")
        host.act("back")
        val screen = host.act("wait 2")
        assertEquals(-3f, Settings(host.app).subtitleShift)
        // two seconds in, the caption due at four seconds shows
        assertTrue(captionShown(screen, "Second caption\non two lines"))
    }

    @Test
    fun parsesEachFormat() {
        val s = load("a.srt", srt)
        // Times are in milliseconds, so 00:00:04,000 parses to 4000.
        assertEquals(listOf(0L, 4000L), s.captions.map { it.start })
        assertEquals("Second caption\non two lines", s.getCaption(29999)!!.text)
        // A caption's end is exclusive: at 30000, the second caption's end, nothing shows. The
        // same holds below for the VTT cue at 2250.
        assertNull(s.getCaption(30000))

        // The VTT cues have no hour part, 00:01.500 → 1500, or an hour part, 01:00:00.000 →
        // 3600000. The cue identifier "intro" and the setting after the times must not reach the
        // text.
        val vtt = load("a.vtt", "WEBVTT\n\nintro\n00:01.500 --> 00:02.250 align:start\nHello\nthere\n\n01:00:00.000 --> 01:00:01.000\nLate\n")
        assertEquals("Hello\nthere", vtt.getCaption(1500)!!.text)
        assertNull(vtt.getCaption(2250))
        assertEquals("Late", vtt.getCaption(3600000)!!.text)

        // ASS times are in centiseconds, so 0:01:02.05 is 62 s plus 5 hundredths, 62050 ms.
        // Override tags in braces are dropped and \N becomes a line break.
        val ass = load("a.ass", "[Script Info]\nTitle: t\n\n[Events]\nFormat: Layer, Start, End, Style, Text\n" +
            "Dialogue: 0,0:00:01.50,0:01:02.05,Default,{\\i1}Hi{\\i0}, you\\Nthere\n")
        assertEquals(1500L, ass.captions[0].start)
        assertEquals(62050L, ass.captions[0].end)
        assertEquals("Hi, you\nthere", ass.captions[0].text)

        // The first line {1}{1}25 sets 25 frames a second. Frame 50 is then 2000 ms and frame 100
        // is 4000 ms, and | splits the text into lines.
        val sub = load("a.sub", "{1}{1}25\n{50}{100}One|Two\n")
        assertEquals(2000L, sub.captions[0].start)
        assertEquals(4000L, sub.captions[0].end)
        assertEquals("One\nTwo", sub.captions[0].text)
        // without a rate line, 23.976 frames a second
        assertEquals(1001L, load("b.sub", "{24}{48}x\n").captions[0].start)
    }

    @Test
    fun aFileNotOfItsFormatThrows() {
        // Each text lacks what its format needs: timing in the srt, the WEBVTT header in the vtt,
        // an [Events] section in the ass, and a {start}{end} frame line in the sub.
        for ((name, text) in listOf("b.srt" to "just text\n", "b.vtt" to "00:01.000 --> 00:02.000\nno header\n",
            "b.ass" to "[Script Info]\nTitle: t\n", "c.sub" to "{1}{2}ok\nnot a frame line\n")) {
            try {
                load(name, text)
                // fail runs only when load returns. The catch takes only SubtitleParseException,
                // so any other exception fails the test as well.
                fail(name)
            } catch (e: SubtitleParseException) {
            }
        }
    }

    @Test
    fun detectsTheCharsetOfANonUtf8File() {
        val text = "Привет, мир! Как дела? Это русский текст субтитров."
        // The windows-1251 bytes are not valid UTF-8, so the text comes back equal only when the
        // loader detects the charset.
        val file = tmp.newFile("ru.srt").apply { writeBytes("1\n00:00:00,000 --> 00:00:09,000\n$text\n".toByteArray(charset("windows-1251"))) }
        assertEquals(text, SubtitleLoader().loadSubtitle(file.path).captions[0].text)
    }
}
