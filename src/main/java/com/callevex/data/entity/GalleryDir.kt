/*
 * An ActiveAndroid row in table GalleryDir for one gallery folder, with its path, title, an
 * ignored flag and a video count.
 */
package com.callevex.data.entity

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table

@Table(name = "GalleryDir")
public open class GalleryDir : Model() {
    @Column(name = "folder_file_path")
    var folderFilePath: String? = null

    @Column(name = "title")
    var title: String? = null

    @Column(name = "ignored")
    var ignored = false

    /**
     * Starts at 1 rather than 0, so a new row counts one video.
     */
    @Column(name = "vCount")
    var videoCount = 1
}
