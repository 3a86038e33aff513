/*
 * Shows a fixed two-entry list as a drop-down under an anchor view, highlights the entry at
 * currentIndex, and reports the user's choice through OnTrackSelectedListener when the popup
 * closes. show must be called first: it stores the listener and index, resets chosenIndex,
 * displays the window and only then builds the adapter and handlers in setupViews. A tap only
 * records chosenIndex and dismisses, so the one report per showing comes from the dismiss
 * listener.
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

class AudioTrackPopup(private val context: Context) :
    PopupWindow(
        LayoutInflater.from(context).inflate(R.layout.popup_audio_tracks, null),
        CastUtils.dpToPx(context, 200),
        ViewGroup.LayoutParams.WRAP_CONTENT
    ) {
    interface OnTrackSelectedListener {
        /**
         * Receives the tapped position, or -1 when nothing different from the current entry was
         * picked.
         */
        fun onDismiss(index: Int)
    }

    val items : List<String>
    lateinit var itemListener: OnTrackSelectedListener
    /**
     * Position of the entry to highlight; only show changes it.
     */
    var currentIndex = -1
        private set
    /**
     * Set by an item tap; show resets it to -1 so closing the popup without a tap reports -1.
     */
    var chosenIndex = -1

    init {
        items = listOf(context.getString(R.string.decoder_hard), context.getString(R.string.decoder_soft))
        isOutsideTouchable = true
        isFocusable = true
        setBackgroundDrawable(BitmapDrawable())
    }

    fun show(anchor: View, currentIndex: Int, listener: OnTrackSelectedListener) {
        this.itemListener = listener
        this.currentIndex = currentIndex
        chosenIndex = -1
        showAsDropDown(anchor, 0, CastUtils.dpToPx(context, 100))
        setupViews()
    }

    /**
     * Rebuilt on every show; it assumes itemListener has already been set by show.
     */
    fun setupViews() {
        setOnDismissListener(object : OnDismissListener{
            override fun onDismiss() {
                // Report the chosen index only when it differs from the current one, otherwise -1
                var listenerIndex : Int
                // With currentIndex 0, tapping row 1 reports 1 and tapping row 0 reports -1.
                listenerIndex = if (chosenIndex != currentIndex) {
                    chosenIndex
                } else {
                    -1
                }

                itemListener.onDismiss(listenerIndex)
            }
        })
        val adapter = object  : ArrayAdapter<String>(context, R.layout.item_audio_track, R.id.text1, items) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val item = super.getView(position, convertView, parent)
                val label = items[position]
                // Only the row at currentIndex gets the selected-item background, so a
                // currentIndex of -1 highlights no row.
                val hlId =
                    if (position == currentIndex) R.drawable.sel_common_back_selected_item else R.drawable.sel_common_back_with_selected
                item.setBackgroundResource(hlId)
                val text = item.findViewById<TextView>(R.id.text1)
                text.text = label
                return item
            }
        }

        contentView.findViewById<ListView>(R.id.list).adapter = adapter
        contentView.findViewById<ListView>(R.id.list).divider = null
        contentView.findViewById<ListView>(R.id.list).dividerHeight = 0
        contentView.findViewById<ListView>(R.id.list).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View, pos: Int, id: Long) {
                chosenIndex = pos
                dismiss()
            }
        }
    }
}
