package com.callevex.stubs.cast;

import android.content.Context;
import android.os.Bundle;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.app.MediaRouteChooserDialogFragment;
import androidx.mediarouter.app.MediaRouteDialogFactory;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the cast-framework's CastButtonFactory, whose route button lists the Chromecast devices that Play
 * services finds: here a click on the button connects the stand-in device (ShadowSessionManager.startSession), and
 * the button's device chooser, having nothing left to choose, shows nothing.
 */
@Implements(CastButtonFactory.class)
public class ShadowCastButtonFactory {
    @Implementation
    protected static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        // CastButtonFactory gives the button the CastContext's route selector; the shadow sets
        // none, and a click starts a session at once.
        button.setOnClickListener(v -> CastContext.getSharedInstance(context).getSessionManager().startSession(null));
        button.setDialogFactory(new MediaRouteDialogFactory() {
            @Override
            public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
                return new NoChooser();
            }
        });
    }

    public static class NoChooser extends MediaRouteChooserDialogFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setShowsDialog(false);
        }
    }
}
