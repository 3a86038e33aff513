/*
 * Reads, downloads, lists and clears subtitle files under the app's external "subtitles"
 * directory. loadSubtitle detects a file's charset and parses it with the format
 * SubtitleFormatFactory chooses. fetchSubtitle prepares the subtitles, zipCache and zipCacheTemp
 * directories, checks the target paths and starts a download. When the download finishes,
 * ExtractCallback unzips it, keeps one matching file and reports through LoadCallback.
 */
package com.callevex.data.subtitle

import android.content.Context
import com.callevex.component.model.SubtitleInfo
import com.callevex.data.subtitle.format.Subtitle
import com.callevex.data.subtitle.format.SubtitleParseException
import com.callevex.util.DownloadTask
import com.callevex.util.ExtensionFileFilter
import com.callevex.util.FileUtils2
import com.callevex.util.HashUtils
import com.callevex.util.ZipUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.Locale

/**
 * 字幕加载器
 */
class SubtitleLoader {

    /**
     * 加载字幕文件
     */
    @Throws(SubtitleParseException::class, FileNotFoundException::class)
    fun loadSubtitle(filePath: String): Subtitle {
        val file = File(filePath)
        // FileInputStream throws FileNotFoundException for a missing path, and the method passes
        // it on.
        val bytes = FileUtils2.readAllBytes(FileInputStream(file))
        // Null when no charset is detected, and parsing then falls back to UTF-8.
        var encoding: String? = HashUtils.detectCharset(bytes)
        // MACCYRILLIC 按 cp1256 处理
        if (encoding == "MACCYRILLIC") {
            encoding = "cp1256"
        }
        // Throws for any extension other than srt, vtt, ass, ssa or sub.
        val format = SubtitleFormatFactory.createFormat(filePath)
        return format.parse(bytes, bytes.size, true, encoding ?: "UTF-8")
    }

    /**
     * 列出已保存的字幕文件路径
     */
    fun listSubtitleFiles(
        context: Context,
    ): List<String> {
        val file = File(context.getExternalFilesDir(null), "subtitles")
        // listFiles returns null for a missing or unreadable directory, which gives an empty list.
        // Subdirectories are listed too.
        val files = file.listFiles() ?: emptyArray<File>()
        val r = mutableListOf<String>()
        for (item in files) {
            r.add(item.absolutePath ?: "")
        }
        return r
    }

    fun fetchSubtitle(
        context: Context,
        subtitle: SubtitleInfo,
        callback: LoadCallback?
    ) {
        val zipDownloadLink = subtitle.zipDownloadLink
        val externalFilesDir = context.getExternalFilesDir(null)
        val subtitlesDir = File(externalFilesDir, "subtitles")
        val zipPath = File(externalFilesDir, "zipCache")
        val zipCacheTemp = File(externalFilesDir, "zipCacheTemp")
        if (!zipCacheTemp.exists()) {
            zipCacheTemp.mkdirs()
        }
        if (!subtitlesDir.exists()) {
            subtitlesDir.mkdirs()
        }
        if (!zipPath.exists()) {
            zipPath.mkdirs()
        }

        // The same name is used for the final subtitle and for the zip, in different directories.
        val f = File(subtitlesDir, subtitle.getFileName())
        val zipFile = File(zipPath, subtitle.getFileName())
        // Canonical paths resolve ".." segments, so a name such as "../x" that escapes either
        // directory fails here, before any download.
        if (!isInsideDir(subtitlesDir, f) || !isInsideDir(zipPath, zipFile)) {
            callback?.onFailure()
            return
        }

        DownloadTask(zipDownloadLink, zipFile.absolutePath, ExtractCallback(zipFile, zipCacheTemp, subtitle, f, zipPath, callback)).start()
    }

    private fun isInsideDir(baseDir: File, file: File): Boolean {
        // The trailing separator stops a sibling such as "subtitles2" from counting as inside
        // "subtitles".
        val basePath = baseDir.canonicalPath + File.separator
        return file.canonicalPath.startsWith(basePath)
    }

    class ExtractCallback(
        private val zipFile: File,
        private val zipCacheTemp: File,
        private val subtitle: SubtitleInfo,
        private val f: File,
        private val zipPath: File,
        private val callback: LoadCallback?
    ) : DownloadTask.Listener {
        override fun onComplete() {
            try {
                ZipUtils.unzip(zipFile.absolutePath, zipCacheTemp.absolutePath)
                // With no matching file the array is empty and [0] throws. The catch turns that
                // into onFailure.
                val matchingFiles = zipCacheTemp.listFiles(ExtensionFileFilter(subtitle.getFormat().lowercase(Locale.getDefault())))
                // Only the first match is kept. listFiles order is unspecified, so when several
                // files match, which one is kept is not fixed.
                FileUtils2.copyFile(f, matchingFiles!![0])
                FileUtils2.deleteRecursively(zipCacheTemp)
                // Removes the whole zipCache directory, not just this zip. fetchSubtitle recreates
                // it on its next call.
                FileUtils2.deleteRecursively(zipPath)
                callback?.onSuccess(f.absolutePath)
            } catch (e: Exception) {
                e.printStackTrace()
                callback?.onFailure()
            }
        }

        /**
         * Errors skip extraction and cleanup, and the error text is dropped.
         */
        override fun onError(errorText: String) {
            callback?.onFailure()
        }
    }

    /**
     * 清空字幕文件
     */
    fun clearSubtitles(
        context: Context,
    ) {
        // Deletes the subtitles directory itself. fetchSubtitle recreates it before the next
        // download.
        val file = File(context.getExternalFilesDir(null), "subtitles")
        FileUtils2.deleteRecursively(file)
    }

    interface LoadCallback {
        fun onSuccess(subtitlePath: String)
        fun onFailure()
    }
}
