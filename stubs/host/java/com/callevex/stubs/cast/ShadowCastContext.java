package com.callevex.stubs.cast;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stands in for Google Play services behind the cast-framework's CastContext (the real getSharedInstance throws
 * without them): one shared CastContext with one SessionManager (ShadowSessionManager) and the options of the
 * app's OptionsProvider named in its manifest. A Robolectric shadow, registered for the start and the tests in
 * robolectric.properties.
 */
@Implements(CastContext.class)
public class ShadowCastContext {
    private static CastContext instance;
    private static CastOptions options;
    private final SessionManager sessionManager = Shadow.newInstanceOf(SessionManager.class);

    @Implementation
    protected static CastContext getSharedInstance(Context context) throws Exception {
        // Unlike CastContext, which throws when called off the main thread, the shadow has no
        // thread check; options are built once, until reset.
        if (instance == null) {
            String provider = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY);
            options = ((OptionsProvider) Class.forName(provider).newInstance()).getCastOptions(context.getApplicationContext());
            instance = Shadow.newInstanceOf(CastContext.class);
        }
        return instance;
    }

    @Implementation
    protected CastOptions getCastOptions() {
        return options;
    }

    @Implementation
    protected SessionManager getSessionManager() {
        return sessionManager;
    }

    /** Forgets the shared instance with its session and listeners: Robolectric keeps static state between tests. */
    public static void reset() {
        instance = null;
    }
}
