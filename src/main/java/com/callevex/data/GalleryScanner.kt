/*
 * Walks folder trees for video files, matched by extension, and mirrors them into the gallery
 * tables through VideoRepository. scan returns a cold Observable. On subscription each root is
 * walked depth-first, and each visited folder with at least one video is saved and emitted, while
 * folders without any lose their stored record. Stored folders whose path no longer exists are
 * then deleted before onComplete. The skipNoMedia flag and the videoItems list are instance state
 * read by every scanDirectory call.
 */
package com.callevex.data

import com.callevex.data.entity.GalleryDir
import com.callevex.data.entity.GalleryVideoItem
import io.reactivex.Emitter
import io.reactivex.Observable
import java.io.File
import java.util.Locale

class GalleryScanner {

    private val videoExtensions = arrayOf(".mp4", ".3gp", ".avi", ".mkv", ".wmv", ".m4a", ".vob", ".ts", ".divx", ".webm", ".mov")
    /**
     * Reused for every folder: it is cleared at the start of each scanDirectory call and handed to
     * saveGalleryDir before any subfolder is visited, which is why recursion into subfolders comes
     * last.
     */
    private val videoItems = ArrayList<GalleryVideoItem>()
    val repository = VideoRepository()
    private var skipNoMedia = false

    fun scan(skipNoMedia: Boolean, vararg dirs: File): Observable<GalleryDir> {
        this.skipNoMedia = skipNoMedia
        return Observable.create<GalleryDir> {
            for (dir in dirs) {
                scanDirectory(dir, it)
            }
            val storedDirs = repository.getGalleryDirs(1) // sort asc
            for (storedDir in storedDirs) {
                val file = File(storedDir.folderFilePath)
                if (!file.exists()) {
                    repository.deleteGalleryDir(storedDir)
                }
            }
            it.onComplete()
        }
    }

    fun scanDirectory(dir: File, emitter: Emitter<GalleryDir>) {
        if (dir.absolutePath.contains("Android/data")) {
            return // skip
        }
        if (dir.absolutePath.contains(".nomedia")) {
            return // skip
        }
        var list: Array<File>? = dir.listFiles()

        @Suppress("LiftReturnOrAssignment")
        if (skipNoMedia) {
            if (list != null) {
                var i = list.size - 1
                while (i >= 0) {
                    val child = list!![i]
                    if (child.name.equals(".nomedia", true)) {
                        list = arrayOf()
                        break
                    }
                    i--
                }
            }
        }
        // A null listing, as listFiles gives for a path that is not a readable directory, also
        // ends up here.
        if (list == null || list.isEmpty()) {
            val empty = GalleryDir()
            empty.folderFilePath = dir.absolutePath
            repository.deleteGalleryDir(empty)
            return
        }
        var videoCount = 0
        videoItems.clear()
        var folderPath = dir.absolutePath
        var i = list.size - 1
        while (i >= 0) {
            val child = list[i]
            if (!child.isDirectory) {
                val nameLower = child.name.lowercase(Locale.getDefault())
                for (extension in videoExtensions) {
                    if (nameLower.endsWith(extension)) {
                        videoCount++
                        folderPath = File(child.parent).absolutePath
                        val video = GalleryVideoItem().apply {
                            folder = File(child.parent).name
                            this.folderPath = File(child.parent).absolutePath
                            uri = child.absolutePath
                        }
                        videoItems.add(video)
                    }
                }
            }
            i--
        }

        val item = GalleryDir().apply {
            title = File(folderPath).name
            folderFilePath = folderPath
            this.videoCount = videoCount
        }
        // Example: a folder holding a.mp4 and b.MKV gives videoCount 2 and is saved and emitted; a
        // folder of only .jpg files gives 0, and any old record for it is removed.
        if (videoCount > 0) {
            repository.saveGalleryDir(item, videoItems)
            emitter.onNext(item)
        } else {
            repository.deleteGalleryDir(item)
        }
        i = list.size - 1
        while (i >= 0) {
            val child = list[i]
            if (child.isDirectory) {
                scanDirectory(child, emitter)
            }
            i--
        }
    }
}
