/*
 * Fills a folder row with the last path element as its title and the subtitle count as text, e.g.
 * "/sdcard/Movies/subs" with 4 files shows "subs" and "4".
 */
package com.callevex.gallery

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lime.video.player.R
import com.callevex.data.entity.SubtitleFolder

import java.io.File

class SubtitleFolderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(subtitleFolder: SubtitleFolder) {
        val title = subtitleFolder.folderPath.let { File(it).name }
        itemView.findViewById<TextView>(R.id.title).text = title
        itemView.findViewById<TextView>(R.id.count).text = subtitleFolder.subtitleCount.toString()
    }
}
