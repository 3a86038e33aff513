package com.callevex.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lime.video.player.R;

/**
 * Non-cancelable prompt with Rate, Later and No Thanks.
 */
public class RateDialog extends Dialog {
    private RateListener listener;

    /**
     * Class constructor specifying the activity context and response listener
     *
     * @param activity
     * @param listener
     */
    public RateDialog(Activity activity, RateListener listener) {
        // The listener is called without a null check, so it must not be null.
        super(activity, R.style.customPickerDialog);
        this.listener = listener;
    }

    /**
     * Triggered when the No Thanks button is clicked where we will close the dialog
     *
     * @param view
     */
    private void onNoThanksClick(View view) {
        listener.onNoThanks();
        dismiss();
    }

    /**
     * Triggered when the Later button is clicked where we will close the dialog
     *
     * @param view
     */
    private void onLaterClick(View view) {
        listener.onLater();
        dismiss();
    }

    /**
     * Triggered when the Rate button is clicked where we will close the dialog
     *
     * @param view
     */
    private void onRateClick(View view) {
        listener.onRate();
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rate);
        // Back and outside taps do not close it, so one of the three buttons is always reported.
        setCancelable(false);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        findViewById(R.id.rate).setOnClickListener(v -> onRateClick(v));
        findViewById(R.id.later).setOnClickListener(v -> onLaterClick(v));
        findViewById(R.id.no_tnk).setOnClickListener(v -> onNoThanksClick(v));
    }

    public interface RateListener {
        void onRate();

        void onLater();

        void onNoThanks();

    }
}
