/*
 * Shows subtitle folders in a RecyclerView and, when a row is clicked, lists that folder's
 * subtitle files in a popup. The chosen file goes to the registered SubtitleSelectListener. The
 * adapter owns the backing list. upsertFolder and setFolders change it and then redraw every row.
 */
package com.callevex.gallery

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lime.video.player.R
import com.callevex.MadApp
import com.callevex.data.SubtitleScanner
import com.callevex.data.entity.SubtitleFolder
import com.callevex.ui.view.SubtitleScanPopup

class SubtitleFolderAdapter(context: Context) : RecyclerView.Adapter<SubtitleFolderViewHolder>() {

    private val _folders = mutableListOf<SubtitleFolder>()
    private val inflater = LayoutInflater.from(context)
    /**
     * Must be set through setListener before a subtitle is picked, because reading a lateinit
     * property before it is set throws.
     */
    private lateinit var subtitleSelectListener: SubtitleSelectListener

    /**
     * A read-only view of the same backing list, so it reflects later upserts and replacements.
     */
    val folders: List<SubtitleFolder> get() = _folders

    fun setListener(listener: SubtitleSelectListener) {
        this.subtitleSelectListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubtitleFolderViewHolder {
        val itemView = inflater.inflate(R.layout.item_subtitle_folder_list, null)
        return SubtitleFolderViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: SubtitleFolderViewHolder, position: Int) {
        holder.itemView.setOnClickListener {
            val subtitlePopupWindow = SubtitleScanPopup(MadApp.appContext, MadApp.appContext.resources.getDimensionPixelOffset(R.dimen.m3u_list_play_popup_width))
            // The files are listed when the row is clicked, so each popup shows what the scanner
            // returns at that moment.
            val subs = SubtitleScanner().listSubtitleFiles(folders[position])
            subtitlePopupWindow.show(holder.itemView, subs, object : SubtitleScanPopup.OnSubtitleSelectedListener{
                override fun onSubtitleSelected(file: String) {
                    subtitleSelectListener.onSelect(file)
                }
            })
        }

        val item = folders[position]
        holder.bind(item)
    }

    override fun getItemCount(): Int = _folders.size

    fun upsertFolder(f: SubtitleFolder) {
        var found = false
        // The loop has no break, so every entry with a matching path gets the new count. A new
        // path is appended instead, so two upserts of one path still leave one row.
        _folders.forEach {
            if (it.folderPath == f.folderPath) {
                it.subtitleCount = f.subtitleCount
                found = true
            }
        }
        if (!found) {
            _folders.add(f)
        }
        notifyDataSetChanged()
    }

    fun setFolders(folders: List<SubtitleFolder>) {
        _folders.clear()
        _folders.addAll(folders)
        notifyDataSetChanged()
    }

    interface SubtitleSelectListener {
        fun onSelect(file: String)
    }
}
