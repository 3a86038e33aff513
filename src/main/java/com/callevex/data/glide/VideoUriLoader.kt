/*
 * Produces a Bitmap thumbnail for a Uri whose text ends in .mkv by grabbing a frame with
 * MediaMetadataRetriever near FRAME_MICROSECOND. Glide first asks handles(), then calls
 * buildLoadData, which pairs an ObjectKey on the Uri with a fetcher. Glide then runs the fetcher's
 * loadData.
 */
package com.callevex.data.glide

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey

class VideoUriLoader : ModelLoader<Uri, Bitmap> {

    override fun buildLoadData(
            model: Uri,
            width: Int,
            height: Int,
            options: Options
    ): ModelLoader.LoadData<Bitmap>? {
        return ModelLoader.LoadData<Bitmap>(
                ObjectKey(model),
                VideoFrameFetcher(model)
        )
    }
    override fun handles(model: Uri): Boolean {
        // The test is case-sensitive and covers the whole string, so "clip.MKV", or a Uri with a
        // query after .mkv, is left to other loaders.
        return model.toString().endsWith(".mkv")
    }

    inner class VideoFrameFetcher(private val uri: Uri) : DataFetcher<Bitmap> {

        override fun getDataClass() = Bitmap::class.java

        override fun cleanup() {}

        override fun cancel() {}

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Bitmap>) {

            val retriever = MediaMetadataRetriever()
            val bmp = try {
                retriever.setDataSource(uri.path)
                retriever.getFrameAtTime(FRAME_MICROSECOND, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            } finally {
                // Runs even if setDataSource or getFrameAtTime throws, so the retriever is never
                // left open.
                retriever.release()
            }
            callback.onDataReady(bmp)
        }

        override fun getDataSource(): DataSource = DataSource.LOCAL

    }

    class VideoUriLoaderFactory : ModelLoaderFactory<Uri, Bitmap> {

        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<Uri, Bitmap> {
            return VideoUriLoader()
        }

        override fun teardown() {}
    }
}
