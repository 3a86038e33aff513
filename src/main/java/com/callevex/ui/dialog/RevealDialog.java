/*
 * Base class for dialogs that open with a circular reveal. Subclasses supply a layout and an
 * anchor. onCreate shows that layout in an untitled, transparent, lightly dimmed window, then
 * animates the view with id content the first time it is laid out. The layout must therefore
 * contain a view with that id.
 */
package com.callevex.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.WindowManager;

import com.lime.video.player.R;

public abstract class RevealDialog extends Dialog {

    public RevealDialog(Activity activity) {
        super(activity, R.style.customPickerDialog);
    }

    /**
     * Called from onCreate, so it must return a valid layout before the dialog is first shown.
     */
    protected abstract int getLayoutId();

    protected abstract RevealAnchor getRevealAnchor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutId());
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().getAttributes().dimAmount = 0.15F;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        final View content = findViewById(R.id.content);
        // Circular reveal needs API 21; on older versions the content simply appears without
        // animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            content.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Removing the listener first makes the reveal play only on the first layout
                    // pass, not on later resizes.
                    v.removeOnLayoutChangeListener(this);
                    int cx = 0;
                    int cy = 0;
                    float finalRadius = 0;
                    switch (getRevealAnchor()) {
                        case MIDDLE:
                            cx = content.getWidth() / 2;
                            cy = content.getHeight() / 2;
                            // The circle grows from the centre; a 600 px wide view gets a final
                            // radius of about 461.5 px.
                            finalRadius = content.getWidth() / 1.3f;
                            break;
                        case BOTTOM_LEFT:
                            cx = 0;
                            cy = content.getHeight();
                            // The circle grows from the bottom-left corner; a 600 px wide view
                            // gets a final radius of 780 px.
                            finalRadius = 1.3f * content.getWidth();
                            break;
                    }
                    android.animation.Animator anim = ViewAnimationUtils.createCircularReveal(content, cx, cy, 0, finalRadius);
                    anim.start();
                }
            });
        }
    }

    public enum RevealAnchor {
        MIDDLE,
        BOTTOM_LEFT
    }
}
