package com.callevex.data.glide

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.d.a_2

class SPlayerModule : a_2() {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // LocalVideo and Uri models both decode to Bitmap; each factory builds a new loader every
        // time it is asked.
        registry.b<LocalVideo, Bitmap>(LocalVideo::class.java, Bitmap::class.java, LocalVideoLoader.LocalVideoLoaderFactory())
        registry.b<Uri, Bitmap>(Uri::class.java, Bitmap::class.java, VideoUriLoader.VideoUriLoaderFactory())
    }
}
