/*
 * An ActiveAndroid row in table GalleryVideos for one video file, holding its name, folder, URI,
 * thumbnail reference and duration, all nullable.
 */
package com.callevex.data.entity

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table

@Table(name = "GalleryVideos")
public open class GalleryVideoItem : Model() {
    @Column(name = "fileName")
    var file_name: String? = null

    @Column(name = "folder")
    var folder: String? = null

    @Column(name = "folderPath")
    var folderPath: String? = null

    @Column(name = "video_uri")
    var uri: String? = null

    @Column(name = "imgThumb")
    var imgThumb: String? = null

    /**
     * Nullable, so a duration that was never set stays null instead of 0.
     */
    @Column(name = "duration")
    var duration: Int? = null
}
