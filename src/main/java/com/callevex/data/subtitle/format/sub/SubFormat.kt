/*
 * Reads MicroDVD lines one at a time and converts frame numbers to milliseconds at the current
 * fps. Only the first matching line can set the rate; a later {1}{1} line is an ordinary caption.
 */
package com.callevex.data.subtitle.format.sub

import com.callevex.data.subtitle.format.Caption
import com.callevex.data.subtitle.format.Subtitle
import com.callevex.data.subtitle.format.SubtitleFormat
import com.callevex.data.subtitle.format.SubtitleParseException
import com.callevex.data.subtitle.format.decodeText
import com.callevex.data.subtitle.format.toSubtitle

/**
 * MicroDVD: "{startFrame}{endFrame}text" lines with "|" as line break. Frames are timed at
 * 23.976 fps, or at the rate a first line "{1}{1}<fps>" gives; that line is no caption.
 */
class SubFormat : SubtitleFormat {

    override fun parse(bytes: ByteArray, length: Int, strict: Boolean, encoding: String): Subtitle {
        val captions = mutableListOf<Caption>()
        var fps = 23.976
        var first = true
        for (rawLine in decodeText(bytes, length, encoding).lines()) {
            val line = rawLine.trim()
            // Empty lines are skipped before matching, so they never throw, even in strict mode.
            if (line.isEmpty()) continue
            val match = LINE.matchEntire(line)
            if (match == null) {
                if (strict) throw SubtitleParseException("Not a MicroDVD line: $line")
                continue
            }
            val (start, end, text) = match.destructured
            // The text must parse as a number to count as the rate, so "{1}{1}Hello" is kept as a
            // caption.
            val rate = if (first && start == "1" && end == "1") text.trim().toDoubleOrNull() else null
            first = false
            if (rate != null) {
                fps = rate
                continue
            }
            // At 25 fps, frames 50 and 75 give 2000 and 3000 ms. At the default rate, frame 24
            // gives 24000 / 23.976, cut to 1001 ms.
            captions.add(Caption((start.toLong() * 1000 / fps).toLong(), (end.toLong() * 1000 / fps).toLong(), text.replace("|", "\n")))
        }
        return toSubtitle(captions)
    }

    companion object {
        private val LINE = Regex("\\{(\\d+)\\}\\{(\\d+)\\}(.*)")
    }
}
