/*
 * Wraps a file path as the Glide model for local video thumbnails.
 */
package com.callevex.data.glide

data class LocalVideo(val path: String = "")
