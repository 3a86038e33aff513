/*
 * RecyclerView adapter that shows video items with a name, a duration and a rounded thumbnail, in
 * a grid or list layout. When an item has no stored duration, its holder reads the duration from
 * the file on an io thread and shows it on the main thread. The adapter's CompositeDisposable
 * tracks these reads: rebinding a holder drops its earlier read, and releaseDisposables ends all
 * of them, so the owner should call it when the list goes away. Taps on an item's container go to
 * the listener with the item and its view.
 */
package com.callevex.gallery

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.ObservableOnSubscribe
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.callevex.data.glide.FRAME_MICROSECOND
import com.lime.video.player.R
import com.callevex.MadApp
import com.callevex.data.entity.GalleryVideoItem
import java.io.File
import tv.danmaku.ijk.Ijkcontroller.Util

class GalleryVideoAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds every pending duration read from every holder; clear() disposes all of them.
     */
    private val disposables = io.reactivex.disposables.CompositeDisposable()
    private val inflater = LayoutInflater.from(context)
    private var videos = ArrayList<GalleryVideoItem>()
    private var gridMode = true
    var listener: GalleryVideoAdapter.OnVideoClickListener? = null

    /**
     * Shared by all thumbnails: a 250 by 141 image, center cropped with 10-pixel rounded corners,
     * taken from the video at FRAME_MICROSECOND.
     */
    val requestOptions: com.bumptech.glide.request.RequestOptions = com.bumptech.glide.request.RequestOptions()
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .override(250, 141)
            .placeholder(R.drawable.ic_movie_stub_round)
            .transform(CenterCrop(), RoundedCorners(10))
            .priority(Priority.HIGH)
            .frame(FRAME_MICROSECOND)

    /**
     * gridMode is read only when a holder is created, and viewType is ignored.
     */
    fun createHolder(viewGroup: ViewGroup, viewType: Int): VideoViewHolder {
        return if (gridMode) {
            VideoViewHolder(inflater.inflate(R.layout.item_gallery_video_grid, null))
        } else {
            VideoViewHolder(inflater.inflate(R.layout.item_gallery_video, null))
        }
    }

    /**
     * The click is set on the main_item_container view, and the whole itemView is passed on with
     * the item.
     */
    fun bindHolder(holder: VideoViewHolder, position: Int) {
        holder.itemView.findViewById<View>(R.id.main_item_container).setOnClickListener {
            listener?.onVideoClick(videos[position], holder.itemView)
        }

        holder.bind(videos[position])
    }

    override fun getItemCount(): Int {
        return videos.size
    }

    fun setVideos(videos: List<GalleryVideoItem>) {
        // The given list is kept, not copied, and it must really be an ArrayList; any other list
        // type fails the cast with a ClassCastException.
        this.videos = videos as ArrayList<GalleryVideoItem>

        notifyDataSetChanged()
    }

    fun setGridMode(enabled: Boolean) {
        gridMode = enabled
    }

    fun releaseDisposables() {
        disposables.clear()
    }

    inner class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /** The duration read for the video bound last; a holder bound again stops the earlier one. */
        private var durationRead: io.reactivex.disposables.Disposable? = null

        fun bind(galleryItem: GalleryVideoItem) {
            // Removing the earlier read also disposes it, so a late result for the previous item
            // cannot write its duration into this reused row.
            durationRead?.let { disposables.remove(it) }
            // With no file_name, the name shown is the last segment of the uri path.
            itemView.findViewById<TextView>(R.id.name).text = if (TextUtils.isEmpty(galleryItem.file_name)) {
                File(galleryItem.uri).name
            } else {
                galleryItem.file_name
            }

            // A null duration counts as 0 and starts a read from the file.
            val duration = galleryItem.duration ?: 0
            if (duration > 0) {
                itemView.findViewById<TextView>(R.id.duration).text = Util.formatTime(duration)
                itemView.findViewById<TextView>(R.id.duration).visibility = View.VISIBLE
            } else {
                // read the duration from the file off the main thread
                val observable = Observable.create(
                        ObservableOnSubscribe<Int> { emitter ->
                            val retriever = MediaMetadataRetriever()
                            // The retriever is released in finally even if reading fails; any
                            // exception, such as missing or non-numeric metadata, reaches the
                            // empty onError and leaves the duration hidden.
                            val dur = try {
                                retriever.setDataSource(galleryItem.uri)
                                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toInt()
                            } finally {
                                retriever.release()
                            }
                            emitter.onNext(dur)
                            emitter.onComplete()
                        }
                ).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())

                // Results arrive on the main thread; a duration of 0 or less keeps the view
                // hidden.
                durationRead = observable.subscribeBy(onError = {}, onNext = {
                    if (it > 0) {
                        itemView.findViewById<TextView>(R.id.duration).text = Util.formatTime(it)
                        itemView.findViewById<TextView>(R.id.duration).visibility = View.VISIBLE
                    } else {
                        itemView.findViewById<TextView>(R.id.duration).visibility = View.INVISIBLE
                    }
                }).also { disposables.add(it) }


                // This runs before any result can arrive, because observeOn delivers the result
                // later through the main thread, so the field stays hidden while the read is
                // pending.
                itemView.findViewById<TextView>(R.id.duration).visibility = View.INVISIBLE
            }

            // Glide gets the application context, so these loads follow the app's lifecycle and
            // not the screen's.
            com.bumptech.glide.Glide.with(MadApp.appContext)
                    .load(Uri.fromFile(File(galleryItem.uri)))
                    .apply(requestOptions)
                    .into(itemView.findViewById<ImageView>(R.id.thumb))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindHolder(holder as GalleryVideoAdapter.VideoViewHolder, position)
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(group, viewType)
    }

    /**
     * Receives the tapped item and its row view.
     */
    interface OnVideoClickListener {
        fun onVideoClick(item: GalleryVideoItem, view: View)
    }
}
