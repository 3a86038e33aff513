/*
 * Shows a settings menu under an anchor view with entries for settings, popup playback and
 * decoder, and forwards taps and the popup's closing to OnSettingsActionListener. show stores the
 * listener, displays the window, then wires every handler in setupViews, so each callback depends
 * on show having run. None of the entries dismiss the popup themselves.
 */
package com.callevex.ui.view

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.lime.video.player.R
import com.callevex.MadApp
import com.callevex.util.CastUtils

class SettingsPopup(private val context: Context) :
    PopupWindow(
        LayoutInflater.from(context).inflate(R.layout.popup_settings, null),
        context.resources.getDimensionPixelOffset(R.dimen.settings_menu_width),
        ViewGroup.LayoutParams.WRAP_CONTENT
    ) {
    interface OnSettingsActionListener {
        fun onPopupPlay()
        fun onSettings()
        fun onDecoder(view: View)
        fun onDismiss()
    }

    lateinit var settingsListener: OnSettingsActionListener
    /**
     * Gates the dismiss callback; it starts true and is read through isDismissEnabled.
     */
    private var dismissEnabled = true

    init {
        isOutsideTouchable = true
        isFocusable = true
        setBackgroundDrawable(BitmapDrawable())
    }

    fun show(anchor: View, listener: OnSettingsActionListener) {
        this.settingsListener = listener
        showAsDropDown(anchor, 0, 0)
        setupViews()
    }

    fun isDismissEnabled(): Boolean {
        return dismissEnabled
    }

    fun setupViews() {
        setOnDismissListener(object : OnDismissListener{
            override fun onDismiss() {
                if (isDismissEnabled()) {
                    settingsListener.onDismiss()
                }
            }
        })
        contentView.findViewById<TextView>(R.id.settings).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                settingsListener.onSettings()
            }
        })
        // Popup playback is hidden before Lollipop and on TV devices
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || CastUtils.isTvDevice(MadApp.appContext)) {
            // A GONE entry cannot be tapped, so onPopupPlay is only reachable where this entry
            // stays visible.
            contentView.findViewById<TextView>(R.id.popup).visibility = View.GONE
        }

        contentView.findViewById<TextView>(R.id.popup).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                settingsListener.onPopupPlay()
            }
        })
        contentView.findViewById<TextView>(R.id.decoder).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // onClick is given the tapped view, so the non-null assertion holds for real
                // clicks, and that view is handed on to the listener.
                settingsListener.onDecoder(v!!)
            }
        })
    }
}
