/*
 * Wraps ActiveAndroid queries for three tables: per-video playback records (VideoItem), scanned
 * folders (GalleryDir) and the videos in them (GalleryVideoItem). Every string put into a where
 * clause goes through DatabaseUtils.sqlEscapeString, which quotes it as an SQL literal. Gallery
 * rows are keyed by folder path. The two multi-row gallery writes each run inside one
 * ActiveAndroid transaction, so their deletes and inserts commit together.
 */
package com.callevex.data

import android.content.Context
import android.database.DatabaseUtils
import android.net.Uri
import com.activeandroid.ActiveAndroid
import com.activeandroid.query.Delete
import com.activeandroid.query.Select
import com.activeandroid.query.Update
import com.callevex.data.entity.GalleryDir
import com.callevex.data.entity.GalleryVideoItem
import com.callevex.data.entity.VideoItem
import com.callevex.util.FileUtils2
import java.io.File

class VideoRepository {
    fun findVideoByUri(uri: Uri): VideoItem? {
        val select = Select().from(VideoItem::class.java).where("uri=" + DatabaseUtils.sqlEscapeString(uri.toString()))
        return select.executeSingle()
    }

    /**
     * Looks up by uri first and falls back to externalId only when one is given; a record found by
     * externalId is returned without its uri being updated. A new record starts with progress and
     * audioTrack at -1 and an empty subtitle path. It is saved before it is returned, so a
     * repeated call with the same uri finds that row.
     */
    fun findOrCreateVideo(uri: Uri, externalId: String?): VideoItem {
        var video = findVideoByUri(uri)
        if (video == null && externalId != null) {
            video = findVideoByExternalId(externalId)
        }
        if (video == null) {
            video = VideoItem().apply {
                this.uri = uri.toString()
                progress = -1
                audioTrack = -1
                subtitlePath = ""
                this.external_id = externalId
            }
            video.save()
        }
        return video
    }

    fun findVideoByExternalId(externalId: String?): VideoItem? {
        // a null id is matched as the text "null"
        return Select().from(VideoItem::class.java).where("external_id=" + DatabaseUtils.sqlEscapeString(externalId.toString())).executeSingle()
    }

    /**
     * Only sort 1 orders the rows, by title ignoring case; any other value leaves the order to the
     * database.
     */
    fun getGalleryDirs(sort: Int): List<GalleryDir> {
        return if (sort == 1) {
            Select().from(GalleryDir::class.java).orderBy("title COLLATE NOCASE ASC").execute()
        } else {
            Select().from(GalleryDir::class.java).execute()
        }
    }

    fun getGalleryVideos(sort: Int, folder: GalleryDir): List<GalleryVideoItem> {
        return if (sort == 1) {
            Select().from(GalleryVideoItem::class.java)
                    .where("folderPath=" + DatabaseUtils.sqlEscapeString(folder.folderFilePath))
                    .orderBy("fileName COLLATE NOCASE ASC")
                    .execute()
        } else {
            Select().from(GalleryVideoItem::class.java)
                    .where("folderPath=" + DatabaseUtils.sqlEscapeString(folder.folderFilePath))
                    .execute()
        }
    }

    /**
     * Each table is cleared in full, not trimmed, once it holds more than 1000 rows: 1001 rows
     * become 0, while 1000 stay. The count is taken by loading every row.
     */
    fun trimCache() {
        if (Select().from(VideoItem::class.java).execute<VideoItem>().size > 1000) {
            Delete().from(VideoItem::class.java).execute<VideoItem>()
        }
        if (Select().from(GalleryVideoItem::class.java).execute<GalleryVideoItem>().size > 1000) {
            Delete().from(GalleryVideoItem::class.java).execute<GalleryVideoItem>()
        }
    }

    fun clearCache(context: Context) {
        Delete().from(VideoItem::class.java).execute<VideoItem>()
        val dir: File? = context.getExternalFilesDir(null)
        val subtitlesDir = File(dir, "subtitles")
        val zipCache = File(dir, "zipCache")
        val zipCacheTmp = File(dir, "zipCacheTemp")
        FileUtils2.deleteRecursively(subtitlesDir)
        FileUtils2.deleteRecursively(zipCache)
        FileUtils2.deleteRecursively(zipCacheTmp)
    }

    /**
     * Matches on folderFilePath alone, so a GalleryDir carrying only a path is enough to delete
     * its row.
     */
    fun deleteGalleryDir(folder: GalleryDir) {
        Delete().from(GalleryDir::class.java).where("folder_file_path=" + DatabaseUtils.sqlEscapeString(folder.folderFilePath)).execute<GalleryDir>()
    }

    /**
     * Replaces the folder row while keeping the ignored flag of any earlier row at the same path,
     * then replaces all video rows under that path. Before saving, file_name is set from the last
     * segment of each video's uri.
     */
    fun saveGalleryDir(folder: GalleryDir, galleryItems: List<GalleryVideoItem>) {
        ActiveAndroid.beginTransaction()
        val prev: GalleryDir? = Select().from(GalleryDir::class.java).where("folder_file_path=" + DatabaseUtils.sqlEscapeString(folder.folderFilePath)).executeSingle()
        Delete().from(GalleryDir::class.java).where("folder_file_path=" + DatabaseUtils.sqlEscapeString(folder.folderFilePath)).execute<GalleryDir>()
        if (prev != null) {
            folder.ignored = prev.ignored
        }
        folder.save()

        Delete().from(GalleryVideoItem::class.java).where("folderPath=" + DatabaseUtils.sqlEscapeString(folder.folderFilePath)).execute<GalleryVideoItem>()
        for (video in galleryItems) {
            video.file_name = File(video.uri).name
            video.save()
        }
        ActiveAndroid.setTransactionSuccessful()
        ActiveAndroid.endTransaction()
    }

    fun saveVideo(videoItem: VideoItem) {
        videoItem.save()
    }

    fun updateIgnoredDirs(folders: List<GalleryDir>) {
        ActiveAndroid.beginTransaction()
        for (folder in folders) {
            val flag = if (folder.ignored) 1 else 0
            Update(GalleryDir::class.java).set("ignored=$flag")
                    .where("folder_file_path=" + DatabaseUtils.sqlEscapeString(folder.folderFilePath))
                    .execute()
        }
        ActiveAndroid.setTransactionSuccessful()
        ActiveAndroid.endTransaction()
    }
}
