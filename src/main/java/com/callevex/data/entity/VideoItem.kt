/*
 * An ActiveAndroid row in table VideoItems holding playback state for one video URI: saved
 * progress, chosen subtitle path and index, and audio track.
 */
package com.callevex.data.entity

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table

@Table(name = "VideoItems")
open class VideoItem : Model() {
    @Column(name = "uri")
    var uri: String? = null

    @Column(name = "external_id")
    var external_id: String? = null

    /**
     * Null until a value is assigned, so unsaved progress cannot be told from a saved 0 by reading
     * 0.
     */
    @Column(name = "progress")
    var progress: Int? = null

    @Column(name = "subtitle_path")
    var subtitlePath: String? = null

    @Column(name = "subtitle_index")
    var subtitle_index: Int? = null

    @Column(name = "audio_track")
    var audioTrack: Int? = null

}
