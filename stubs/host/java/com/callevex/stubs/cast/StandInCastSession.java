package com.callevex.stubs.cast;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.internal.zzap;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Stands in for a CastSession with a Chromecast device (made by Play services; CastSession itself can't be
 * shadowed): connected, with a RemoteMediaClient of the stand-in (ShadowRemoteMediaClient). Made without running
 * a constructor.
 */
public class StandInCastSession extends CastSession {
    private RemoteMediaClient client;

    private StandInCastSession() {
        super(null, null, null, null, null);
    }

    static CastSession create() {
        try {
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            // allocateInstance skips every constructor, so CastSession's own fields stay unset;
            // only the overridden members answer.
            StandInCastSession session = (StandInCastSession) ((Unsafe) f.get(null)).allocateInstance(StandInCastSession.class);
            session.client = new RemoteMediaClient(new zzap(null));
            return session;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public RemoteMediaClient getRemoteMediaClient() {
        return client;
    }

    /**
     * Listeners are dropped, so no Cast.Listener callback ever fires.
     */
    @Override
    public void addCastListener(Cast.Listener listener) {
    }

    @Override
    public void removeCastListener(Cast.Listener listener) {
    }

    @Override
    public boolean isMute() {
        return false;
    }
}
