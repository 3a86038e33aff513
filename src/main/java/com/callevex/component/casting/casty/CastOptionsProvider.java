/*
 * Supplies the Cast framework's session options. A custom CastOptions set on
 * Casty.customCastOptions is returned unchanged. Otherwise options are built from Casty.receiverId
 * with a media notification and an expanded controller, both opening ExpandedControlsActivity. The
 * notification carries four actions: rewind, play/pause, forward and stop casting.
 */
package com.callevex.component.casting.casty;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.Arrays;
import java.util.List;

public class CastOptionsProvider implements OptionsProvider {
    private List<String> createButtonActions() {
        return Arrays.asList(
                "com.google.android.gms.cast.framework.action.REWIND",
                "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK",
                "com.google.android.gms.cast.framework.action.FORWARD",
                "com.google.android.gms.cast.framework.action.STOP_CASTING"
        );
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Null means no session providers beyond the default Cast one.
        return null;
    }

    @Override
    public CastOptions getCastOptions(Context context) {
        CastOptions castOptions = Casty.customCastOptions;
        if (castOptions == null) {
            // The list order matters: the compact-view indices below refer to positions in it.
            List<String> buttonActions = createButtonActions();
            // Indices 1 and 3 select TOGGLE_PLAYBACK and STOP_CASTING, so the compact notification
            // shows only play/pause and stop.
            NotificationOptions notificationOptions = new NotificationOptions.Builder()
                    .setActions(buttonActions, new int[]{1, 3})
                    .setTargetActivityClassName(ExpandedControlsActivity.class.getName())
                    .build();
            CastMediaOptions castMediaOptions = new CastMediaOptions.Builder()
                    .setNotificationOptions(notificationOptions)
                    .setExpandedControllerActivityClassName(ExpandedControlsActivity.class.getName())
                    .build();
            castOptions = new CastOptions.Builder()
                    .setReceiverApplicationId(Casty.receiverId)
                    .setCastMediaOptions(castMediaOptions)
                    .build();
        }

        return castOptions;
    }

}
