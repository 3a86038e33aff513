/*
 * Shows previously loaded subtitle files in a reveal dialog, read through SubtitleLoader, and lets
 * the user pick one or clear them all. Choosing a row passes its full path to the listener.
 * Remove-all clears the files through the loader before calling onRemoveAll. In both cases the
 * dialog then closes.
 */
package com.callevex.ui.subtitle

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.lime.video.player.R
import com.callevex.data.subtitle.SubtitleLoader
import com.callevex.ui.dialog.RevealDialog
import com.callevex.ui.dialog.RevealDialog.RevealAnchor
import java.io.File

class RecentSubtitleDialog(activity: Activity) : RevealDialog(activity) {

    var listener: SubtitleSelectionListener? = null
    override fun getLayoutId(): Int = R.layout.dialog_subtitle_recent
    override fun getRevealAnchor(): RevealAnchor = RevealAnchor.BOTTOM_LEFT
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val loader = SubtitleLoader()

        findViewById<TextView>(R.id.remove_all).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Clearing happens before the listener is told, so onRemoveAll runs after the
                // loader has already cleared the files.
                loader.clearSubtitles(context)
                listener?.onRemoveAll()
                dismiss()
            }
        })

        // Read once in onCreate, so files added while the dialog is showing do not appear until it
        // is created again.
        val list = loader.listSubtitleFiles(context)
        val adapter =
            object : ArrayAdapter<String>(context, R.layout.item_opensub_list, R.id.text1, list) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val v = super.getView(position, convertView, parent)
                    // Rows show only the file name; for example, /x/subs/movie.srt shows as
                    // movie.srt, while the full path is kept for selection.
                    v.findViewById<TextView>(R.id.text1).text = File(list[position]).name
                    return v
                }
            }

        adapter.setDropDownViewResource(R.layout.item_subtitle_lang_spinner);

        findViewById<ListView>(R.id.subtitle_list).adapter = adapter
        findViewById<ListView>(R.id.subtitle_list).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Passes the full stored path from the list, not the shortened label.
                listener?.onSubtitleSelected(list[position])
                dismiss()
            }

        }
    }


    /**
     * Implemented by the host. This dialog always passes a list entry to onSelect, although the
     * signature allows null.
     */
    interface SubtitleSelectionListener {
        fun onSubtitleSelected(file: String?)
        fun onRemoveAll()
    }

}
