/*
 * Registers both custom video thumbnail loaders with Glide when it builds its registry. prepend
 * places them ahead of the built-in loaders, so a Uri is offered to VideoUriLoader first, and one
 * that fails its handles() check falls through to Glide's own Uri loaders.
 */
package com.callevex.data.glide

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class SPlayerModule : AppGlideModule() {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        registry.prepend<LocalVideo, Bitmap>(LocalVideo::class.java, Bitmap::class.java, LocalVideoLoader.LocalVideoLoaderFactory())
        registry.prepend<Uri, Bitmap>(Uri::class.java, Bitmap::class.java, VideoUriLoader.VideoUriLoaderFactory())
    }
}
