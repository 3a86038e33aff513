/*
 * RecyclerView adapter that lists video folders in a grid or a list layout and reports taps on a
 * folder to a listener. Ignored folders are never stored, whether they come in one at a time
 * through addFolder or all at once through setFolders. addFolder merges a folder by title, so a
 * repeated title updates the stored count instead of adding a second row. Any change redraws the
 * whole list.
 */
package com.callevex.gallery

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lime.video.player.R
import com.callevex.data.entity.GalleryDir

class GalleryFolderAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater = LayoutInflater.from(context)
    private val folders = ArrayList<GalleryDir>()
    private var gridMode = true
    var listener: GalleryFolderAdapter.OnFolderClickListener? = null

    /**
     * The layout depends on gridMode when the holder is created; viewType is not used, and
     * setGridMode does not rebind, so a change reaches only holders made after it.
     */
    fun createHolder(viewGroup: ViewGroup, viewType: Int): GalleryFolderHolder {
        return if (gridMode) {
            GalleryFolderHolder(inflater.inflate(R.layout.item_gallery_folder_grid, null))
        } else {
            GalleryFolderHolder(inflater.inflate(R.layout.item_gallery_folder_list, null))
        }
    }

    fun bindHolder(holder: GalleryFolderHolder, position: Int) {
        // The position captured at bind time picks the folder when the tap happens, not when the
        // listener is set.
        holder.itemView.setOnClickListener { listener?.onFolderClick(folders[position]) }
        holder.bind(folders[position])
    }

    override fun getItemCount(): Int {
        return folders.size
    }

    /**
     * Example: with a folder titled "Camera" holding 3 videos, adding "Camera" with 5 sets the
     * stored count to 5 and adds no row; every entry with that title gets the new count.
     */
    fun addFolder(galleryFolder: GalleryDir) {
        if (galleryFolder.ignored) return // skip
        var isFound = false
        for (folder in folders) {
            if (folder.title == galleryFolder.title) {
                folder.videoCount = galleryFolder.videoCount
                isFound = true
            }
        }
        if (!isFound) {
            folders.add(galleryFolder)
        }
        notifyDataSetChanged()
    }

    fun setFolders(galleryFolders: List<GalleryDir>) {
        folders.clear()
        // A new list replaces the old one fully, with ignored folders left out.
        folders.addAll(galleryFolders.filter { !it.ignored })
        notifyDataSetChanged()
    }

    fun setGridMode(enabled: Boolean) {
        gridMode = enabled
    }

    /**
     * Declared as a fun interface, so a Kotlin lambda can be assigned to listener.
     */
    fun interface OnFolderClickListener {
        fun onFolderClick(folder: GalleryDir)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindHolder(holder as GalleryFolderHolder, position)
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(group, viewType)
    }
}
