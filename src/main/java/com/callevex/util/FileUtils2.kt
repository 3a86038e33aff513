/*
 * File helpers for reading an asset as UTF-8 text, copying and recursively deleting files,
 * draining a stream into bytes, and judging a Uri's locality or name. Most of them catch failures
 * and return a fallback value, while copyFile lets IOException reach the caller.
 */
package com.callevex.util

import android.content.Context
import android.net.Uri

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale

object FileUtils2 {
    @JvmStatic
    fun readAsset(context: Context, fileName: String): String {
        var buffer: ByteArray? = null
        try {
            context.assets.open(fileName).use { stream ->
                buffer = ByteArray(stream.available())
                stream.read(buffer!!)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        try {
            // If opening the asset failed, the buffer is still null. The !! then throws, and the
            // empty catch leads to the "" result.
            return String(buffer!!, Charsets.UTF_8)
        } catch (e: Exception) {
        }
        return ""
    }

    fun deleteRecursively(fileOrDirectory: File) {
        try {
            if (fileOrDirectory.isDirectory)
                // Children are deleted first, so each directory is already empty when its own
                // delete runs. Any throw, such as iterating a null listFiles result, ends the walk
                // silently.
                for (child in fileOrDirectory.listFiles())
                    deleteRecursively(child)
            fileOrDirectory.delete()
        } catch (t: Throwable) {
        }
    }

    @Throws(IOException::class)
    fun copyFile(outFile: File, inFile: File) {
        if (!outFile.exists()) {
            outFile.createNewFile()
        }
        // both streams close on every way out
        FileInputStream(inFile).use { `in` ->
            FileOutputStream(outFile).use { out ->
                val buffer = ByteArray(1024)
                var read: Int
                while (true) {
                    read = `in`.read(buffer)
                    // read returns -1 at end of stream, which ends the loop. FileOutputStream
                    // replaces any existing content rather than appending to it.
                    if (read > 0) {
                        out.write(buffer, 0, read)
                    } else {
                        break
                    }
                }
                out.flush()
            }
        }
    }

    @JvmStatic
    fun existsLocally(uri: Uri?): Boolean {
        // The scheme check ignores case. A "FILE" or "content" scheme returns true without
        // touching storage, while anything else, e.g. a bare "/sdcard/a.mp4", is checked as a
        // filesystem path.
        var exists = uri?.scheme?.lowercase(Locale.getDefault()) == "file"
        if (!exists) {
            exists = uri?.scheme?.lowercase(Locale.getDefault()) == "content"
        }
        return if (!exists) {
            File(uri.toString()).exists()
        } else exists
    }

    /**
     * The stream is not closed here, so the caller keeps ownership of it. A read error returns the
     * bytes gathered so far.
     */
    fun readAllBytes(stream: InputStream): ByteArray {
        val outputStream = ByteArrayOutputStream()
        try {
            val buffer = ByteArray(0x4000)
            var read: Int
            while (true) {
                read = stream.read(buffer)
                if (read <= 0) {
                    break
                } else {
                    outputStream.write(buffer, 0, read)
                }
            }
        } catch (e: Exception) {
        }
        outputStream.flush()
        return outputStream.toByteArray()
    }

    @JvmStatic
    fun getFileName(uri: Uri): String {
        try {
            // Calling length forces a NullPointerException when there is no last segment. That
            // sends control to the File-name fallback and, if that also fails, to "----".
            uri.lastPathSegment!!.length
            return uri.lastPathSegment!!
        } catch (t: Throwable) {
            t.printStackTrace()
            try {
                val name = File(uri.toString()).name
                if (!name.isNullOrEmpty()) {
                    return name
                } else {
                    throw Exception()
                }
            } catch (t1: Throwable) {
                t1.printStackTrace()
            }
            return "----"
        }
    }
}
