/*
 * Turns a LocalVideo path into a thumbnail Bitmap for Glide by reading one frame with
 * MediaMetadataRetriever. The factory builds the loader, and the loader pairs each model with an
 * ObjectKey cache key and a fetcher. Glide then calls the fetcher's loadData, which takes the
 * frame near FRAME_MICROSECOND and releases the retriever before delivering the result.
 */
package com.callevex.data.glide

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey

class LocalVideoLoader : ModelLoader<LocalVideo, Bitmap> {

    override fun buildLoadData(
            model: LocalVideo,
            width: Int,
            height: Int,
            options: Options
    ): ModelLoader.LoadData<Bitmap>? {
        // The key relies on the data class's equals, so two LocalVideo values with the same path
        // share one cache entry.
        return ModelLoader.LoadData<Bitmap>(
                ObjectKey(model),
                LocalVideoFetcher(model)
        )
    }
    /**
     * Accepts every LocalVideo whatever its path, so failures surface only when loadData runs.
     */
    override fun handles(model: LocalVideo): Boolean {
        return true
    }

    inner class LocalVideoFetcher(private val model: LocalVideo) : DataFetcher<Bitmap> {

        override fun getDataClass() = Bitmap::class.java

        override fun cleanup() {}

        override fun cancel() {}

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Bitmap>) {

            val retriever = MediaMetadataRetriever()
            // OPTION_CLOSEST_SYNC picks the key frame nearest 19 s. The finally block frees the
            // retriever even when setDataSource throws, and in that case the exception leaves
            // loadData without onDataReady being called.
            val bmp = try {
                retriever.setDataSource(model.path)
                retriever.getFrameAtTime(FRAME_MICROSECOND, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            } finally {
                retriever.release()
            }
            callback.onDataReady(bmp)
        }

        override fun getDataSource(): DataSource = DataSource.LOCAL

    }

    class LocalVideoLoaderFactory : ModelLoaderFactory<LocalVideo, Bitmap> {

        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<LocalVideo, Bitmap> {
            return LocalVideoLoader()
        }

        override fun teardown() {}
    }

}


// Position of the thumbnail frame, in microseconds (19 s)
const val FRAME_MICROSECOND: Long = 19 * 1000000
