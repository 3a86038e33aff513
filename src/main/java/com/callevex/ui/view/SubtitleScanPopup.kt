/*
 * Shows subtitle file paths as a drop-down list under an anchor, displaying only each file's name
 * and reporting the full path of the tapped row before closing. show stores the listener and
 * items, sizes the window to fit the items up to a cap, displays it and then builds the adapter.
 * The width comes from the caller, and the height given to the constructor is replaced on each
 * show.
 */
package com.callevex.ui.view

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import com.lime.video.player.R
import com.callevex.util.CastUtils
import java.io.File

class SubtitleScanPopup(private val context: Context, width: Int) :
    PopupWindow(
        LayoutInflater.from(context).inflate(R.layout.popup_subtitle_scan, null),
        width,
        CastUtils.dpToPx(context, 150)
    ) {
    lateinit var listItems : List<String>
    interface OnSubtitleSelectedListener {
        fun onSubtitleSelected(filePath: String)
    }

    init {
        isOutsideTouchable = true
        isFocusable = true
        setBackgroundDrawable(BitmapDrawable())
    }

    lateinit var itemSelectListner: OnSubtitleSelectedListener

    fun show(anchor: View, items: List<String>, listener: OnSubtitleSelectedListener) {
        this.itemSelectListner = listener
        this.listItems = items
        val itemH = context.resources.getDimensionPixelOffset(R.dimen.subtitle_scan_item_h)
        val maxH = context.resources.getDimensionPixelOffset(R.dimen.playlist_m3u_max_h)
        // Height grows with the item count, capped at the maximum list height
        val allH = itemH * this.listItems.size
        // For example, with 48 px rows and a 200 px cap, 3 items give 144 px and 5 items give 200
        // px; an empty list gives height 0.
        height = if (allH > maxH) maxH else allH
        showAsDropDown(anchor, 0, 0)
        setupList()
    }

    fun setupList() {
        val adapter = object : ArrayAdapter<String>(context, R.layout.item_scan_subtitle, R.id.text1, listItems) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val item = super.getView(position, convertView, parent)
                val fileName = try {
                    // Keeps the last path segment, so "/sdcard/a.srt" shows as "a.srt"; any
                    // failure falls back to "Unknown".
                    File(listItems[position]).name
                } catch (e: Throwable) {
                    "Unknown"
                }
                item.setBackgroundResource(R.drawable.sel_common_back_with_selected)
                val text = item.findViewById<TextView>(R.id.text1)
                text.text = fileName
                return item
            }
        }

        contentView.findViewById<ListView>(R.id.list).adapter = adapter
        contentView.findViewById<ListView>(R.id.list).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                // The full path from listItems is reported, not the displayed name.
                itemSelectListner.onSubtitleSelected(listItems[pos])
                dismiss()
            }
        }
    }
}
