/*
 * Declares the parser contract and the helpers the format parsers share. decodeText turns the
 * buffer into text. parseCues reads blank-line separated blocks for SRT and WebVTT using a times
 * regex from each format. toMillis converts the matched time parts, and toSubtitle sorts the
 * result and rejects it when it is empty. Every format ends in toSubtitle, so any parser throws
 * SubtitleParseException when it found no caption.
 */
package com.callevex.data.subtitle.format

/**
 * Parses the first length bytes of a subtitle file, decoded with encoding. With strict set, a
 * malformed entry throws instead of being skipped.
 */
interface SubtitleFormat {
    @Throws(SubtitleParseException::class)
    fun parse(bytes: ByteArray, length: Int, strict: Boolean, encoding: String): Subtitle
}

/**
 * The text of the first length bytes, without a leading byte order mark.
 */
internal fun decodeText(bytes: ByteArray, length: Int, encoding: String): String {
    return String(bytes, 0, length, charset(encoding)).removePrefix("\uFEFF")
}

/**
 * Milliseconds of a time given as hours (may be null), minutes, seconds and a decimal fraction,
 * e.g. "50" in "0:00:01.50" is 500 ms.
 */
internal fun toMillis(hours: String?, minutes: String, seconds: String, fraction: String): Long {
    // The fraction is padded and then cut to three digits: "5" and "50" both become 500, and "123"
    // stays 123.
    val ms = (fraction + "00").substring(0, 3).toLong()
    // Hours count as 0 when null or not a number. Hours "1", minutes "02", seconds "03" and
    // fraction "4" give ((1*60+2)*60+3)*1000+400 = 3723400.
    return (((hours?.toLongOrNull() ?: 0L) * 60 + minutes.toLong()) * 60 + seconds.toLong()) * 1000 + ms
}

/**
 * Blank-line separated cues as in SRT and WebVTT: an optional number or id line, the times line,
 * then the text lines. Groups 1-4 of times give the start (hours, minutes, seconds, fraction),
 * groups 5-8 the end; whatever follows the end time is ignored. Blocks without "-->" are skipped.
 */
internal fun parseCues(text: String, times: Regex, strict: Boolean): List<Caption> {
    val captions = mutableListOf<Caption>()
    // Splits at blank lines, including lines with CRLF endings and lines that hold only
    // whitespace.
    for (block in text.split(Regex("\\r?\\n\\s*\\r?\\n"))) {
        val lines = block.trim().lines()
        // The times line is found by its arrow, so a number or id line before it is skipped
        // whatever it holds.
        val timesIndex = lines.indexOfFirst { it.contains("-->") }
        if (timesIndex < 0) continue
        // find is used with a pattern anchored at the start, so cue settings after the end time do
        // not stop the match.
        val g = times.find(lines[timesIndex])?.groupValues
        if (g == null) {
            if (strict) throw SubtitleParseException("Malformed times: " + lines[timesIndex])
            continue
        }
        // An optional hours group that did not match is an empty string, which is turned into null
        // so toMillis counts it as 0.
        val start = toMillis(g[1].ifEmpty { null }, g[2], g[3], g[4])
        val end = toMillis(g[5].ifEmpty { null }, g[6], g[7], g[8])
        // The text is every line after the times line, with trailing spaces cut. A block with no
        // text lines gives a caption with empty text.
        captions.add(Caption(start, end, lines.drop(timesIndex + 1).joinToString("\n") { it.trimEnd() }))
    }
    return captions
}

/**
 * The captions sorted by start. No caption at all means the file is not of the format.
 */
internal fun toSubtitle(captions: List<Caption>): Subtitle {
    if (captions.isEmpty()) throw SubtitleParseException("No caption found")
    return Subtitle(captions.sortedBy { it.start })
}
