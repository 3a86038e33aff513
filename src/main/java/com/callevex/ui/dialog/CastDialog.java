package com.callevex.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lime.video.player.R;

import tv.danmaku.ijk.Settings;

/**
 * Full-screen, non-cancelable list of cast modes. The chosen mode is saved in Settings and the
 * listener is told.
 */
public class CastDialog extends Dialog {
    private ImageView chromecastCheck;
    private ImageView allcastCheck;
    private ImageView localcastCheck;
    private ImageView xcastCheck;
    private Settings settings;
    private CastListener castListener;

    /**
     * Class constructor specifying the context
     *
     * @param context
     */
    public CastDialog(Context context) {
        super(context, R.style.customDialog);
    }

    /**
     * Updates all the check marks on the cast mode list to show the current selection
     */
    private void updateChecks() {
        // Valid only after onCreate, which creates settings and finds the check views. Every mark
        // is cleared first so only the saved mode is on.
        chromecastCheck.setImageResource(R.drawable.ic_cast_check_off);
        allcastCheck.setImageResource(R.drawable.ic_cast_check_off);
        localcastCheck.setImageResource(R.drawable.ic_cast_check_off);
        xcastCheck.setImageResource(R.drawable.ic_cast_check_off);
        // Modes: 0 chromecast, 1 allcast, 2 localcast, 3 xcast. Any other value leaves all four
        // marks off.
        switch (settings.getCastMode()) {
            case 3:
                xcastCheck.setImageResource(R.drawable.ic_cast_check_on);
                break;
            case 2:
                localcastCheck.setImageResource(R.drawable.ic_cast_check_on);
                break;
            case 1:
                allcastCheck.setImageResource(R.drawable.ic_cast_check_on);
                break;
            case 0:
                chromecastCheck.setImageResource(R.drawable.ic_cast_check_on);
                break;
        }

    }

    /**
     * Handles when the Xcast item is clicked where we will set the casting mode to xcast
     *
     * @param v
     */
    private void onXcastClick(View v) {
        // The mode is saved before the listener hears of it, so the listener reads the new value
        // from Settings.
        settings.setCastMode(3);
        updateChecks();
        if (castListener != null) {
            castListener.onCastMode(3);
        }
        dismiss();
    }

    /**
     * Handles when the Localcast item is clicked where we will set the casting mode to localcast
     *
     * @param v
     */
    private void onLocalcastClick(View v) {
        settings.setCastMode(2);
        updateChecks();
        if (castListener != null) {
            castListener.onCastMode(2);
        }
        dismiss();
    }

    /**
     * Handles when the Allcast item is clicked where we will set the casting mode to allcast
     *
     * @param v
     */
    private void onAllcastClick(View v) {
        settings.setCastMode(1);
        updateChecks();
        if (castListener != null) {
            castListener.onCastMode(1);
        }
        dismiss();
    }

    /**
     * Handles when the Chromecast item is clicked where we will set the casting mode to chromecast
     *
     * @param v
     */
    private void onChromecastClick(View v) {
        settings.setCastMode(0);
        updateChecks();
        if (castListener != null) {
            castListener.onCastMode(0);
        }
        dismiss();
    }

    /**
     * Sets the listener to notify of the chosen cast mode
     *
     * @param castListener
     */
    public void setCastListener(CastListener castListener) {
        this.castListener = castListener;
    }

    /**
     * setContentView has to run before any findViewById. requestWindowFeature has to come before
     * setContentView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_cast);
        settings = new Settings(getContext());

        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().getAttributes().dimAmount = 0.75F;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Back and outside taps do not close it. The only way out is to pick one of the four
        // modes.
        setCancelable(false);

        chromecastCheck = (ImageView) findViewById(R.id.check_chromecast);
        allcastCheck = (ImageView) findViewById(R.id.check_allcast);
        localcastCheck = (ImageView) findViewById(R.id.check_localcast);
        xcastCheck = (ImageView) findViewById(R.id.check_xcast);

        findViewById(R.id.chromecast_item).setOnClickListener(v -> onChromecastClick(v));
        findViewById(R.id.allcast_item).setOnClickListener(v -> onAllcastClick(v));
        findViewById(R.id.localcast_item).setOnClickListener(v -> onLocalcastClick(v));
        findViewById(R.id.cast_xcast).setOnClickListener(v -> onXcastClick(v));
        updateChecks();
    }

    public interface CastListener {
        void onCastMode(int mode);

    }
}
