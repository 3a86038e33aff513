package com.callevex.data.subtitle.format

/**
 * Thrown when a file is not of the format its parser reads.
 */
class SubtitleParseException(message: String) : Exception(message)
