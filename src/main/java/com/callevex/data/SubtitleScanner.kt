/*
 * Finds folders that hold subtitle files, matching on file extension. scanDirectories walks each
 * root depth-first when subscribed. It emits one SubtitleFolder per folder with at least one
 * match, before any of its subfolders, and completes after the last root. listSubtitleFiles gives
 * the matching paths inside one folder without recursing.
 */
package com.callevex.data

import com.callevex.data.entity.SubtitleFolder
import io.reactivex.Emitter
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import java.io.File
import java.util.Locale

class SubtitleScanner {
    /**
     * Names are lower-cased before matching, so ".SRT" counts. No extension here ends with
     * another, so each file counts once.
     */
    private val subtitleExtensions = arrayOf(".srt", ".vtt", ".ass", ".ssa", ".sub")

    fun scanDirectories(vararg dirs: File): Observable<SubtitleFolder> {
        return Observable.create(ObservableOnSubscribe<SubtitleFolder> { emitter ->
            for (dir in dirs) {
                scanFolderRecursive(dir, emitter)
            }
            // If the scan throws, Observable.create passes the error to onError and completion is
            // never reached.
            emitter.onComplete()
        }
        )
    }

    fun listSubtitleFiles(folder: SubtitleFolder): List<String> {
        val dir = File(folder.folderPath)
        val files: Array<File>? = dir.listFiles()
        val list: MutableList<String> = ArrayList()
        if (files != null && files.size > 0) {
            // Walks listFiles in reverse, and the order of listFiles itself is not defined.
            var i = files.size - 1
            while (i >= 0) {
                val file = files[i]
                if (!file.isDirectory) {
                    val fname = file.name.lowercase(Locale.getDefault())
                    for (ext in subtitleExtensions) {
                        if (fname.endsWith(ext)) {
                            list.add(file.absolutePath)
                        }
                    }
                }
                i--
            }
        }
        return list
    }

    fun scanFolderRecursive(dir: File, emitter: Emitter<SubtitleFolder>) {
        try {
            // Any path containing "Android/data" is skipped together with all of its subfolders.
            if (dir.absolutePath.contains("Android/data")) {
                return
            }
        } catch (e: Throwable) {
            // ignore
        }

        // listFiles returns null for unreadable paths or files, so nothing is emitted and nothing
        // below is visited.
        val files: Array<File>? = dir.listFiles()
        if (files != null && files.size > 0) {
            val folderPath = dir.absolutePath
            var subtitleCount = 0
            var i = files.size - 1
            while (i >= 0) {
                val file = files[i]
                if (!file.isDirectory) {
                    val fname = file.name.lowercase(Locale.getDefault())
                    for (ext in subtitleExtensions) {
                        if (fname.endsWith(ext)) {
                            subtitleCount++
                        }
                    }
                }
                i--
            }
            val subtitleFolder = SubtitleFolder().apply {
                this.folderPath = folderPath
                this.subtitleCount = subtitleCount
            }
            // Folders without subtitles are not emitted but are still searched below.
            if (subtitleCount > 0) {
                emitter.onNext(subtitleFolder)
            }

            // Continue scanning subdirectories
            i = files.size - 1
            while (i >= 0) {
                val file = files[i]
                if (file.isDirectory) {
                    // Recursion is as deep as the folder nesting.
                    scanFolderRecursive(file, emitter)
                }
                i--
            }
        }
    }
}
