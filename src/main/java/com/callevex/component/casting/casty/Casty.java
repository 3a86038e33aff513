/*
 * Wraps the shared CastContext for one Activity. The constructor takes the session that is already
 * running, then follows later sessions through a SessionManagerListener and a lifecycle observer.
 * Every change of session goes through setSession, which hands that session's RemoteMediaClient to
 * the single CastyPlayer, so the player always plays on the session Casty last saw. Connects and
 * disconnects reach the OnConnectChangeListener; a session found at construction is taken without
 * any callback. The Activity must also be a LifecycleOwner, or the cast in the constructor throws
 * a ClassCastException.
 */
package com.callevex.component.casting.casty;

import android.app.Activity;
import android.content.Intent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

/**
 * Follows the Cast session of one Activity and plays through it. Connection changes are reported
 * to the OnConnectChangeListener.
 */
public class Casty {
    /**
     * When set, CastOptionsProvider returns these options instead of building its own.
     */
    public static CastOptions customCastOptions;
    /**
     * The receiver application that CastOptionsProvider starts on the device.
     */
    public static String receiverId = CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID;

    private final Activity activity;
    /**
     * One player for the whole life of this Casty; only its RemoteMediaClient changes, following
     * the session.
     */
    private final CastyPlayer player = new CastyPlayer();
    /**
     * null until a session is seen and again after one ends; isConnected also asks the session
     * itself, so a held session that is not connected reads false.
     */
    private CastSession castSession;
    private OnConnectChangeListener onConnectChangeListener;

    /**
     * Each call builds a new Casty, which registers its own session listener and lifecycle
     * observer.
     */
    public static Casty create(Activity activity) {
        return new Casty(activity);
    }

    private Casty(Activity activity) {
        this.activity = activity;
        SessionManager sessionManager = CastContext.getSharedInstance(activity).getSessionManager();
        // The current session is taken before the listener is added, so a session that was already
        // running is followed as well.
        setSession(sessionManager.getCurrentCastSession());
        sessionManager.addSessionManagerListener(new SessionListener(), CastSession.class);
        // A running session is reported again each time the activity comes into view.
        ((LifecycleOwner) activity).getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
            // The session is read again at each event instead of being kept, so a session that
            // started while the activity was away is picked up when it comes back.
            CastSession current = sessionManager.getCurrentCastSession();
            if (event == Lifecycle.Event.ON_RESUME && current != null) onConnected(current);
        });
    }

    /**
     * The only place castSession changes. Updating the player's client in the same step keeps the
     * two in step: a null session also clears the player, which then loads nothing and reads every
     * state as false.
     */
    private void setSession(CastSession session) {
        castSession = session;
        player.setRemoteMediaClient(session == null ? null : session.getRemoteMediaClient());
    }

    public void setOnConnectChangeListener(OnConnectChangeListener listener) {
        onConnectChangeListener = listener;
    }

    public void setUpMediaRouteButton(MediaRouteButton button) {
        CastButtonFactory.setUpMediaRouteButton(activity, button);
    }

    public boolean isConnected() {
        // false when no session is held, and also when a held session reports that it is not
        // connected.
        return castSession != null && castSession.isConnected();
    }

    public CastyPlayer getPlayer() {
        return player;
    }

    /**
     * Starts a new ExpandedControlsActivity from the followed activity.
     */
    public void startExpandedControlsActivity() {
        activity.startActivity(new Intent(activity, ExpandedControlsActivity.class));
    }

    /**
     * Shared by session start, session resume and the ON_RESUME check, so the listener can hear
     * onConnected several times for one session, once on every return to the activity.
     */
    private void onConnected(CastSession session) {
        setSession(session);
        if (onConnectChangeListener != null) onConnectChangeListener.onConnected();
    }

    public interface OnConnectChangeListener {
        void onConnected();

        void onDisconnected();
    }

    /**
     * A started or resumed session connects, an ended one disconnects; the other steps are not
     * reported.
     */
    private class SessionListener implements SessionManagerListener<CastSession> {
        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            onConnected(session);
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            onConnected(session);
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            // The session is dropped before onDisconnected runs, so isConnected already reads
            // false inside the callback.
            setSession(null);
            if (onConnectChangeListener != null) onConnectChangeListener.onDisconnected();
        }

        /**
         * The steps in between leave castSession and the player as they are; isConnected still
         * asks the held session for its state.
         */
        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionEnding(CastSession session) {
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
        }
    }
}
