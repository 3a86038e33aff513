/*
 * Shows a two-entry menu as a drop-down under an anchor view and forwards each entry tap, and the
 * popup's closing, to OnGallerySettingsListener. show stores the listener, displays the window and
 * only then wires the click and dismiss handlers, so every callback relies on show having run
 * first. Tapping an entry does not close the popup here; the listener receives the tap and the
 * popup stays open.
 */
package com.callevex.ui.view

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.lime.video.player.R

class GallerySettingsPopup(private val context: Context) :
    PopupWindow(
        LayoutInflater.from(context).inflate(R.layout.popup_gallery_settings, null),
        context.resources.getDimensionPixelOffset(R.dimen.settings_menu_width),
        ViewGroup.LayoutParams.WRAP_CONTENT
    ) {
    interface OnGallerySettingsListener {
        fun onOpenStream()
        fun onSettings()
        fun onDismissed()
    }

    init {
        isOutsideTouchable = true
        isFocusable = true
        setBackgroundDrawable(BitmapDrawable())
    }

    /**
     * Set only by show; the handlers installed in setupViews read it when they fire.
     */
    lateinit var settingsListener: OnGallerySettingsListener

    fun show(anchor: View, listener: OnGallerySettingsListener) {
        this.settingsListener = listener
        showAsDropDown(anchor, 0, 0)
        setupViews()
    }

    fun setupViews() {
        setOnDismissListener(object : OnDismissListener{
            override fun onDismiss() {
                settingsListener.onDismissed()
            }
        })
        contentView.findViewById<TextView>(R.id.open_stream).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                settingsListener.onOpenStream()
            }
        })
        contentView.findViewById<TextView>(R.id.settings).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                settingsListener.onSettings()
            }
        })
    }
}
