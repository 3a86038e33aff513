package com.callevex.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lime.video.player.R;

/**
 * Hint dialog that only closes through OK, and then tells the listener.
 */
public class CastHintDialog extends Dialog {
    private CastHintListener listener;

    /**
     * Class constructor specifying the activity context and reference to the listener to notify when an event is triggered on this dialog
     *
     * @param activity
     * @param listener
     */
    public CastHintDialog(Activity activity, CastHintListener listener) {
        super(activity, R.style.customPickerDialog);
        this.listener = listener;
    }

    /**
     * Method triggered when the OK button is clicked where we will close the dialog and notify the listener of this event
     *
     * @param view
     */
    private void onOkClick(View view) {
        if (listener != null) {
            listener.onOk();
        }
        dismiss();
    }

    /**
     * Returns a reference to the listener object
     *
     * @return
     */
    public CastHintListener getListener() {
        return listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Orientation is read once at creation. Rotating while open keeps the layout chosen then.
        setContentView(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? R.layout.dialog_xcast_hint : R.layout.dialog_xcast_hint_land);
        // Back and outside taps do not close it, so onOk is reached only through the OK button.
        setCancelable(false);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        findViewById(R.id.ok).setOnClickListener(v -> onOkClick(v));
    }

    public interface CastHintListener {
        void onOk();

    }
}
