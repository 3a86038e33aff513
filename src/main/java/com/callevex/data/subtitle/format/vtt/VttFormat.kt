/*
 * Checks the header, then runs the shared cue parser with a pattern in which hours are optional.
 */
package com.callevex.data.subtitle.format.vtt

import com.callevex.data.subtitle.format.Subtitle
import com.callevex.data.subtitle.format.SubtitleFormat
import com.callevex.data.subtitle.format.SubtitleParseException
import com.callevex.data.subtitle.format.decodeText
import com.callevex.data.subtitle.format.parseCues
import com.callevex.data.subtitle.format.toSubtitle

/**
 * WebVTT: a "WEBVTT" header, then cues with an optional id and "00:01.000 --> 00:02.500" (hours
 * optional); cue settings after the times are ignored.
 */
class VttFormat : SubtitleFormat {

    override fun parse(bytes: ByteArray, length: Int, strict: Boolean, encoding: String): Subtitle {
        val text = decodeText(bytes, length, encoding)
        // The header must start the text; decodeText has already removed any byte order mark in
        // front of it.
        if (!text.startsWith("WEBVTT")) throw SubtitleParseException("No WEBVTT header")
        return toSubtitle(parseCues(text, TIMES, strict))
    }

    companion object {
        /**
         * Minutes and seconds need exactly two digits and the fraction three, so "00:01.000"
         * parses but "0:01.000" does not, and a leading "01:" is read as hours.
         */
        private val TIMES = Regex("^\\s*(?:(\\d+):)?(\\d{2}):(\\d{2})\\.(\\d{3})\\s*-->\\s*(?:(\\d+):)?(\\d{2}):(\\d{2})\\.(\\d{3})")
    }
}
