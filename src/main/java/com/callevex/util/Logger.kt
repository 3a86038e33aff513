/*
 * Wraps Android debug logging behind a fixed flag. With DEBUG false, as here, every log overload
 * returns without writing anything.
 */
package com.callevex.util

import java.io.CharArrayWriter
import java.io.PrintWriter

class Logger {
    companion object {
        private val DEBUG = false
        private var tag = "com.lime.video.player"
        private var defaultError = "Unknown error"

        fun log(message: String) {
            if (DEBUG) android.util.Log.d(tag, message)
        }

        /**
         * The tag parameter replaces the default tag for this call only.
         */
        fun log(tag: String, message: String) {
            if (DEBUG) android.util.Log.d(tag, message)
        }

        fun log(throwable: Throwable) {
            if (DEBUG) android.util.Log.d(tag, this.stackTraceToString(throwable))
        }

        /**
         * Prints the trace into an in-memory writer and returns that text, or the default error
         * text if rendering throws.
         */
        private fun stackTraceToString(throwable: Throwable): String {
            try {
                val errors = CharArrayWriter()
                val pw = PrintWriter(errors)
                throwable.printStackTrace(pw)
                pw.close()
                return errors.toString()
            } catch (e: Exception) {
            }
            return defaultError
        }
    }
}
