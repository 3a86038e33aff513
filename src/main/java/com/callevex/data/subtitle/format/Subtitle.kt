/*
 * Holds the parsed captions and finds the one showing at a given time in milliseconds.
 */
package com.callevex.data.subtitle.format

/**
 * A parsed subtitle file: its captions sorted by start time.
 */
class Subtitle(val captions: List<Caption>) {

    /**
     * The caption shown at timeMs (start <= timeMs < end), or null between captions.
     */
    fun getCaption(timeMs: Long): Caption? {
        // A linear search from the front, so with overlapping captions the one earlier in the list
        // wins; captions 1000-2000 and 1500-3000 give the first at 1800.
        return captions.firstOrNull { it.start <= timeMs && timeMs < it.end }
    }
}

/**
 * One caption; times in milliseconds, lines of text joined with "\n".
 */
class Caption(val start: Long, val end: Long, val text: String)
