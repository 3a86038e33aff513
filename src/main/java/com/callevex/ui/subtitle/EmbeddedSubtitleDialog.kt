/*
 * Lists a video's embedded subtitle tracks in a reveal dialog and reports the chosen track's index
 * to a listener. Callers must set tracks and listener before the dialog is created, because
 * onCreate hands the current tracks list to the adapter, and the click handler reads the same
 * property.
 */
package com.callevex.ui.subtitle

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.lime.video.player.R
import com.callevex.data.entity.TrackInfoWrapper
import com.callevex.ui.dialog.RevealDialog
import com.callevex.ui.dialog.RevealDialog.RevealAnchor

class EmbeddedSubtitleDialog(activity: Activity) : RevealDialog(activity) {

    /**
     * Reassigning this after onCreate leaves the adapter showing the old list, while clicks index
     * into the new one.
     */
    var tracks: List<TrackInfoWrapper> = mutableListOf()
    var listener: SubtitleMenuDialog.SubtitleMenuCallback? = null

    override fun getLayoutId(): Int = R.layout.dialog_subtitle_embedded
    override fun getRevealAnchor(): RevealAnchor = RevealAnchor.BOTTOM_LEFT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val adapter =
            object : ArrayAdapter<TrackInfoWrapper>(context, R.layout.item_opensub_list, R.id.text1, tracks) {
                @SuppressLint("SetTextI18n")
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val v = super.getView(position, convertView, parent)
                    // The label uses the row position, not the track index; for example, the first
                    // row reads "Subtitle 0 - " followed by that track's language.
                    val text = "Subtitle $position - ${tracks[position].mediaTrack.language}"
                    v.findViewById<TextView>(R.id.text1).text = text
                    return v
                }
            }

        findViewById<ListView>(R.id.list).adapter = adapter
        findViewById<ListView>(R.id.list).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The dialog is dismissed before the listener is notified. The wrapper's own index
                // is passed, not the row position.
                dismiss()
                listener?.onSubtitleSelected(tracks[position].index, "")
            }

        }
    }
}
