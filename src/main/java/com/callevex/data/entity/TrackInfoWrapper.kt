/*
 * Pairs an ijkplayer track with its index and selected state.
 */
package com.callevex.data.entity

import tv.danmaku.ijk.media.player.misc.ITrackInfo

data class TrackInfoWrapper(
    var mediaTrack: ITrackInfo,
    var index: Int,
    var selected: Boolean,
)
