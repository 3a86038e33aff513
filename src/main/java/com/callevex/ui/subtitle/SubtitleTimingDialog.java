/*
 * Shifts the subtitle timing stored in Settings by steps of one second or a tenth of a second, or
 * resets it to zero, and shows each new value in a toast. Every click writes the setting at once.
 * When the dialog is dismissed after at least one click, the callback receives onTimingChanged
 * once.
 */
package com.callevex.ui.subtitle;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.lime.video.player.R;
import com.callevex.ui.dialog.RevealDialog;

import java.util.Locale;

import tv.danmaku.ijk.Settings;

public class SubtitleTimingDialog extends RevealDialog implements View.OnClickListener {

    private Settings settings;
    /**
     * Kept so that each new toast cancels the previous one, rather than queuing stale values.
     */
    private Toast toast;
    private SubtitleMenuDialog.SubtitleMenuCallback callback;
    /**
     * Set by any click, including reset, even if the shift ends up unchanged.
     */
    private boolean hasChanged;

    public SubtitleTimingDialog(Activity activity, SubtitleMenuDialog.SubtitleMenuCallback listener) {
        super(activity);
        settings = new Settings(activity);
        callback = listener;
    }

    private void onDismissed(DialogInterface dialog) {
        if (hasChanged && callback != null)
            callback.onTimingChanged();
    }

    /**
     * Shows "Reset" or the stored shift with one decimal; only positive values get a plus sign:
     * 1.5 gives "+1.5 sec", -0.3 gives "-0.3 sec", and 0 gives "0.0 sec".
     */
    private void updateShiftLabel(boolean reset) {
        float shift = settings.getSubtitleShift();
        String text = reset ? "Reset" : String.format(Locale.US, "%.1f", shift);
        if (!reset) {
            text = (shift > 0 ? "+" + text : text) + " sec";
        }
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_subtitle_timing;
    }

    @Override
    protected RevealAnchor getRevealAnchor() {
        return RevealAnchor.MIDDLE;
    }

    /**
     * Reads the stored shift, applies the step and writes it back, so 0.3 becomes 0.4 after
     * plus_0_1. Reset returns early to store 0 and show "Reset"; any other id writes back the
     * unchanged value.
     */
    @Override
    public void onClick(View v) {
        hasChanged = true;
        float offs = settings.getSubtitleShift();
        switch (v.getId()) {
            case R.id.plus_1:
                offs += 1;
                break;

            case R.id.min_1:
                offs -= 1;
                break;

            case R.id.plus_0_1:
                offs += .1;
                break;

            case R.id.min_0_1:
                offs -= .1;
                break;
            case R.id.reset:
                settings.setSubtitleShift(0);
                updateShiftLabel(true);
                return;
        }
        settings.setSubtitleShift(offs);
        updateShiftLabel(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset on each creation, so only clicks made in this showing lead to onTimingChanged.
        hasChanged = false;
        findViewById(R.id.min_0_1).setOnClickListener(this);
        findViewById(R.id.plus_0_1).setOnClickListener(this);
        findViewById(R.id.min_1).setOnClickListener(this);
        findViewById(R.id.plus_1).setOnClickListener(this);
        findViewById(R.id.reset).setOnClickListener(this);
        setOnDismissListener(this::onDismissed);
    }
}
