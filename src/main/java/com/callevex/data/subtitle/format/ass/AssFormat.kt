/*
 * Reads ASS and SSA files line by line. It tracks whether the current section is [Events] and
 * which field order the latest Format line in that section gave. Each Dialogue line is split by
 * that order to find its Start, End and Text fields, and the times go through the shared toMillis.
 * A file with no Format line in [Events] is rejected whatever else it holds, and a file in which
 * every dialogue line fails is rejected by toSubtitle.
 */
package com.callevex.data.subtitle.format.ass

import com.callevex.data.subtitle.format.Caption
import com.callevex.data.subtitle.format.Subtitle
import com.callevex.data.subtitle.format.SubtitleFormat
import com.callevex.data.subtitle.format.SubtitleParseException
import com.callevex.data.subtitle.format.decodeText
import com.callevex.data.subtitle.format.toMillis
import com.callevex.data.subtitle.format.toSubtitle

/**
 * ASS and SSA: the "Format:" line of [Events] gives the field order of its "Dialogue:" lines.
 * Text is the last field and may contain commas; override tags such as {\i1} are removed and
 * \N or \n break the line.
 */
class AssFormat : SubtitleFormat {

    override fun parse(bytes: ByteArray, length: Int, strict: Boolean, encoding: String): Subtitle {
        val captions = mutableListOf<Caption>()
        var inEvents = false
        var fields: List<String>? = null
        for (rawLine in decodeText(bytes, length, encoding).lines()) {
            val line = rawLine.trim()
            if (line.startsWith("[")) {
                // Every section header sets inEvents again, so Format and Dialogue lines in other
                // sections, such as a styles section, are ignored.
                inEvents = line.equals("[Events]", ignoreCase = true)
            } else if (inEvents && line.startsWith("Format:")) {
                // Names are lowercased so the lookups below match "Start" or "START"; a later
                // Format line replaces the earlier one.
                fields = line.substring(7).split(",").map { it.trim().lowercase() }
            } else if (inEvents && fields != null && line.startsWith("Dialogue:")) {
                // The limit keeps commas inside the last field: with ten fields, the tenth value
                // holds everything after the ninth comma, so "Hello, world" stays whole.
                val values = line.substring(9).split(",", limit = fields.size)
                // A field name that is missing gives index -1, so getOrNull returns null and the
                // line counts as malformed.
                val start = values.getOrNull(fields.indexOf("start"))?.let { TIME.matchEntire(it.trim()) }
                val end = values.getOrNull(fields.indexOf("end"))?.let { TIME.matchEntire(it.trim()) }
                val text = values.getOrNull(fields.indexOf("text"))
                if (start == null || end == null || text == null) {
                    if (strict) throw SubtitleParseException("Malformed dialogue: $line")
                    continue
                }
                // TAGS removes every brace group, so "{\i1}Hi{\i0}" becomes "Hi"; the line break
                // codes are replaced after that.
                captions.add(Caption(millis(start), millis(end), text.replace(TAGS, "").replace("\\N", "\n").replace("\\n", "\n")))
            }
        }
        if (fields == null) throw SubtitleParseException("No [Events] format line")
        return toSubtitle(captions)
    }

    private fun millis(time: MatchResult): Long {
        // destructured takes groups 1-4 in order: "0:00:05.25" gives 5250 ms, with the two
        // fraction digits padded to 250.
        val (h, m, s, fraction) = time.destructured
        return toMillis(h, m, s, fraction)
    }

    companion object {
        /**
         * At least one hour digit is needed. matchEntire after trim means nothing else may stand
         * around the time.
         */
        private val TIME = Regex("(\\d+):(\\d{1,2}):(\\d{1,2})\\.(\\d{1,3})")
        private val TAGS = Regex("\\{[^}]*\\}")
    }
}
