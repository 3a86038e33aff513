/*
 * A floating button that pops in with a random icon, shows a ripple pulse and then shakes and
 * spins its icon every 3 seconds until stopped. startAd starts the pulse, schedules the repeating
 * loop and runs the scale-in entry; stopAd cancels the loop and every running animator, then hides
 * the view. The view's GONE state is what lets the next startAd replay the entry animation.
 */
package com.callevex.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gauravbhola.ripplepulsebackground.RipplePulseLayout;
import com.lime.video.player.R;

import java.util.Random;

public class FakeAdButton extends RelativeLayout {

    private ImageView iconView;
    private RipplePulseLayout rippleLayout;
    private Runnable loopRunnable;

    /**
     * Animators are kept in fields so a new run or stopAd can cancel one that is still running.
     */
    private ObjectAnimator shakeAnimator;
    private ObjectAnimator rotateAnimator;
    private AnimatorSet entryAnimator;

    public FakeAdButton(Context context) {
        super(context);
        initViews(context);
    }

    public FakeAdButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public FakeAdButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflated with a null parent and then added, so layout attributes on the inflated root
        // are not applied by the inflater.
        View viewRoot = LayoutInflater.from(context).inflate(R.layout.view_fake_ad_button, null);
        iconView = viewRoot.findViewById(R.id.icon);
        rippleLayout = (RipplePulseLayout) viewRoot.findViewById(R.id.layout_ripplepulse);
        addView(viewRoot);

        // Reposts itself after each run, so the icon animates every 3 seconds
        loopRunnable = () -> {
            repeatAnimation();
        };
    }

    private void showWithIcon(final int iconRes) {
        // The entry only plays from GONE, so calling this while the button is already shown does
        // nothing.
        if (getVisibility() == View.GONE) {
            if ((entryAnimator != null) && entryAnimator.isRunning()) {
                entryAnimator.cancel();
            }
            entryAnimator = new AnimatorSet();

            ObjectAnimator alphaY = ObjectAnimator.ofFloat(this, View.SCALE_Y, (float) 0.0, (float) 1.0);
            ObjectAnimator alphaX = ObjectAnimator.ofFloat(this, View.SCALE_X, (float) 0.0, (float) 1.0);

            entryAnimator.playTogether(alphaY, alphaX);
            // The icon and visibility are set when the animation starts, so the view never shows
            // its old icon or appears before scaling from 0.
            entryAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    iconView.setImageResource(iconRes);
                    setVisibility(View.VISIBLE);
                }
            });
            entryAnimator.setDuration(500);
            // Tension 2.5 shrinks the view slightly below 0 at first, and extra tension 1.7 makes
            // it overshoot 1 before settling.
            entryAnimator.setInterpolator(new AnticipateOvershootInterpolator(2.5f, 1.7f));
            entryAnimator.start();
        }
    }

    private void startShakeAndSpin() {
        if ((shakeAnimator != null) && shakeAnimator.isRunning()) {
            shakeAnimator.cancel();
        }
        if ((rotateAnimator != null) && rotateAnimator.isRunning()) {
            rotateAnimator.cancel();
        }

        // The offsets swing by 7, then 4, then 1 pixels and return to 0, so the shake dies down
        // within 300 ms.
        shakeAnimator = ObjectAnimator.ofFloat(iconView, "translationX", 0, 7, -7, 7, -7, 4, -4, 1, -1, 0).setDuration(300);
        shakeAnimator.start();

        // The 3000 ms spin matches the 3000 ms loop period, so each spin ends about when the next
        // cycle starts.
        rotateAnimator = ObjectAnimator.ofFloat(iconView, View.ROTATION_Y, 360, 0).setDuration(3000);
        rotateAnimator.start();
    }

    private void repeatAnimation() {
        startShakeAndSpin();
        // Scheduling again after each run keeps the loop going until stopAd removes the callback.
        postDelayed(loopRunnable, 3000);
    }

    public void startAd() {
        rippleLayout.a();
        // The first shake and spin runs 3 seconds after start, not at once.
        postDelayed(loopRunnable, 3000);

        int[] iconDrawables = {
                R.drawable.ic_ad_button_alian,
                R.drawable.ic_ad_button_apple,
                R.drawable.ic_ad_button_body,
                R.drawable.ic_ad_button_bug,
                R.drawable.ic_ad_button_carrot,
                R.drawable.ic_ad_button_donut,
                R.drawable.ic_ad_button_eye,
                R.drawable.ic_ad_button_heart,
                R.drawable.ic_ad_button_pig,
                R.drawable.ic_ad_button_rocket,
                R.drawable.ic_ad_button_santa,
                R.drawable.ic_ad_button_star
        };
        Random random = new Random();
        // Picks one of the 12 icons with equal chance on each start.
        showWithIcon(iconDrawables[random.nextInt(iconDrawables.length)]);
    }

    public void stopAd() {
        rippleLayout.b();

        removeCallbacks(loopRunnable);

        if ((shakeAnimator != null) && shakeAnimator.isRunning()) {
            // Listeners are removed before cancelling so none of them run while the animation is
            // torn down.
            shakeAnimator.removeAllListeners();
            shakeAnimator.cancel();
        }

        if ((rotateAnimator != null) && rotateAnimator.isRunning()) {
            rotateAnimator.removeAllListeners();
            rotateAnimator.cancel();
        }

        if ((entryAnimator != null) && entryAnimator.isRunning()) {
            entryAnimator.removeAllListeners();
            entryAnimator.cancel();
        }

        // Returning to GONE lets showWithIcon play the entry again on the next startAd.
        setVisibility(View.GONE);
    }
}
