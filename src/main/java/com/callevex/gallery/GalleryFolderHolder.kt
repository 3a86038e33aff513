/*
 * ViewHolder that shows a folder's title and its video count, using a singular label for counts up
 * to 1 and a plural label above that.
 */
package com.callevex.gallery

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lime.video.player.R
import com.callevex.MadApp
import com.callevex.data.entity.GalleryDir

class GalleryFolderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(galleryFolder: GalleryDir) {
        var stringLabel = MadApp.appContext.getString(R.string.folder_video_title)
        // Example: counts 0 and 1 keep the singular string, while 2 switches to the plural string.
        if (galleryFolder.videoCount > 1) {
            stringLabel = MadApp.appContext.getString(R.string.folder_videos_title)
        }

        itemView.findViewById<TextView>(R.id.title).text = galleryFolder.title
        itemView.findViewById<TextView>(R.id.count).text = String.format(stringLabel, galleryFolder.videoCount)
    }

}
