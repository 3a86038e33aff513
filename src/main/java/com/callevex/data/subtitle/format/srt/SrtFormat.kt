/*
 * Parses SubRip text with the shared cue parser; only the times pattern belongs to this format.
 */
package com.callevex.data.subtitle.format.srt

import com.callevex.data.subtitle.format.Subtitle
import com.callevex.data.subtitle.format.SubtitleFormat
import com.callevex.data.subtitle.format.decodeText
import com.callevex.data.subtitle.format.parseCues
import com.callevex.data.subtitle.format.toSubtitle

/**
 * SubRip: numbered blocks with "00:00:01,000 --> 00:00:02,500" and one or more lines of text.
 */
class SrtFormat : SubtitleFormat {

    override fun parse(bytes: ByteArray, length: Int, strict: Boolean, encoding: String): Subtitle {
        return toSubtitle(parseCues(decodeText(bytes, length, encoding), TIMES, strict))
    }

    companion object {
        /**
         * Takes a comma or a dot before the fraction, and one or two digits for minutes and
         * seconds, so "0:0:1.5 --> 0:0:2,5" still parses. Hours are required.
         */
        private val TIMES = Regex("^\\s*(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})\\s*-->\\s*(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})")
    }
}
