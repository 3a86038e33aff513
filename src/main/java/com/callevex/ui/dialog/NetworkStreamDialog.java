package com.callevex.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.lime.video.player.R;
import com.callevex.ui.activity.PlayerActivity;
import com.callevex.util.CastUtils;

/**
 * Asks for a stream URL and opens it in PlayerActivity. The autoPlay flag is passed on unchanged.
 */
public class NetworkStreamDialog extends Dialog {
    private boolean autoPlay;

    /**
     * Class constructor specifying an activity context and a flag that is passed on to the player
     *
     * @param activity
     * @param autoPlay
     */
    public NetworkStreamDialog(Activity activity, boolean autoPlay) {
        super(activity, R.style.customPickerDialog);
        this.autoPlay = autoPlay;
    }

    /**
     * Method called when the left button is clicked where we will hide the keyboard and exit the dialog
     *
     * @param view
     */
    private void onCancelClick(View view) {
        EditText editText = ((EditText) findViewById(R.id.streamUrl));
        // The keyboard is hidden before dismissing so it does not stay up over the activity.
        CastUtils.hideKeyboard(getContext(), editText);
        dismiss();
    }

    /**
     * MEthod that is called when the Play button is clicked. If not empty then we will pass the URL to the Player Activity class
     *
     * @param view
     */
    private void onPlayClick(View view) {
        EditText editText = ((EditText) findViewById(R.id.streamUrl));
        String value = editText.getText().toString();
        // With empty input nothing happens and the dialog stays open.
        if (!TextUtils.isEmpty(value)) {
            // Dismissed before launching so the dialog is gone when the player opens.
            dismiss();
            PlayerActivity.launch(getContext(), Uri.parse(value), autoPlay);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_open_network_stream);
        setCancelable(true);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().getAttributes().dimAmount = 0.75F;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        ((EditText) findViewById(R.id.streamUrl)).setRawInputType(InputType.TYPE_CLASS_TEXT);
        ((EditText) findViewById(R.id.streamUrl)).setTextIsSelectable(true);
        findViewById(R.id.right).setOnClickListener(v -> onPlayClick(v));
        findViewById(R.id.left).setOnClickListener(v -> onCancelClick(v));
    }
}
