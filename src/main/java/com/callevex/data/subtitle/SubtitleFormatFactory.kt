/*
 * Picks a subtitle parser from a file path's extension, matched case-insensitively, and throws for
 * any extension it does not recognise.
 */
package com.callevex.data.subtitle

import com.callevex.data.subtitle.format.SubtitleFormat
import com.callevex.data.subtitle.format.ass.AssFormat
import com.callevex.data.subtitle.format.sub.SubFormat
import com.callevex.data.subtitle.format.srt.SrtFormat
import com.callevex.data.subtitle.format.vtt.VttFormat
import java.io.File
import java.util.Locale

class SubtitleFormatFactory {

    companion object {

        private val SUBTITLE_EXTENSIONS = arrayOf("srt", "vtt", "ass", "ssa", "sub")

        fun createFormat(filePath: String): SubtitleFormat {
            val ext = File(filePath).extension
            // Lowercasing lets "Movie.SRT" map to SrtFormat. A path without a dot has an empty
            // extension and falls to the else branch.
            return when (ext.lowercase(Locale.getDefault())) {
                "srt" -> {
                    SrtFormat()
                }
                "vtt" -> {
                    VttFormat()
                }
                "ssa" -> {
                    AssFormat()
                }

                "ass" -> {
                    AssFormat()
                }

                "sub" -> {
                    SubFormat()
                }
                else -> {
                    // Any other extension, such as "txt", ends here with a bare Exception that has
                    // no message.
                    throw Exception()
                }
            }
        }
    }
}
