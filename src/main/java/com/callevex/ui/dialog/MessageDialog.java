package com.callevex.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lime.video.player.R;

import tv.danmaku.ijk.Settings;

/**
 * Message dialog with optional positive (right) and negative (left) buttons.
 */
public class MessageDialog extends Dialog {
    private OnClickListener negativeListener;
    private OnClickListener positiveListener;
    /**
     * -1 means the button was never set up. It is then INVISIBLE but keeps its space.
     */
    private int positiveText = -1;
    private int negativeText = -1;
    private String message;
    private boolean focusPositive;
    private Settings settings;

    /**
     * Class constructor specifying the activity context
     *
     * @param activity
     */
    public MessageDialog(Activity activity) {
        super(activity, R.style.customDialog);
        settings = new Settings(activity);
    }

    /**
     * Method called when the negative button is clicked
     *
     * @param v
     */
    private void onNegativeClick(View v) {
        if (negativeListener != null) {
            // Always passes 1 as which, whichever button was pressed.
            negativeListener.onClick(this, 1);
        }
        dismiss();
    }

    /**
     * Method called when the positive button is clicked
     *
     * @param v
     */
    private void onPositiveClick(View v) {

        if (positiveListener != null) {
            positiveListener.onClick(this, 1);
        }
        dismiss();
    }

    /**
     * Makes the positive button request focus when the dialog is created
     */
    public void focusPositiveOnShow() {
        // Read in onCreate, so it must be called before the dialog is first shown.
        focusPositive = true;
    }

    /**
     * Sets the text and listener of the positive button
     *
     * @param text
     * @param listener
     */
    public void setPositiveButton(int text, OnClickListener listener) {
        positiveText = text;
        positiveListener = listener;
    }

    /**
     * Sets the text to read in the message body area of the dialog
     *
     * @param text
     */
    public void setMessageText(String text) {
        message = text;
    }

    /**
     * Sets the text and listener of the negative button
     *
     * @param text
     * @param listener
     */
    public void setNegativeButton(int text, OnClickListener listener) {
        negativeText = text;
        negativeListener = listener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_alert);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().getAttributes().dimAmount = 0.75F;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        findViewById(R.id.right).setOnClickListener(v -> onPositiveClick(v));

        findViewById(R.id.left).setOnClickListener(v -> onNegativeClick(v));


        if (positiveText != -1) {
            findViewById(R.id.right).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.right)).setText(positiveText);
            // Focus is requested only when the positive button is shown.
            if (focusPositive) {
                findViewById(R.id.right).requestFocus();
            }
        } else {
            findViewById(R.id.right).setVisibility(View.INVISIBLE);
        }

        if (negativeText != -1) {
            findViewById(R.id.left).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.left)).setText(negativeText);
        } else {
            findViewById(R.id.left).setVisibility(View.INVISIBLE);
        }
        ((TextView) findViewById(R.id.message)).setText(message);
    }
}
