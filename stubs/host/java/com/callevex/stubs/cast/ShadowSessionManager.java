package com.callevex.stubs.cast;

import android.content.Intent;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for the cast-framework's SessionManager, which Play services drives: it keeps the listeners and the
 * current CastSession. startSession is the stand-in device connecting (starting, then started with a new
 * StandInCastSession), endCurrentSession the session ending (ending, then ended).
 */
@Implements(SessionManager.class)
public class ShadowSessionManager {
    private final List<SessionManagerListener<Session>> listeners = new ArrayList<>();
    private CastSession session;

    @Implementation
    @SuppressWarnings("unchecked")
    protected <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        // The session class is ignored: every listener hears every session, where SessionManager
        // notifies only listeners of the class they registered for.
        listeners.add((SessionManagerListener<Session>) listener);
    }

    @Implementation
    protected <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class sessionClass) {
        listeners.remove(listener);
    }

    @Implementation
    protected CastSession getCurrentCastSession() {
        return session;
    }

    @Implementation
    protected void startSession(Intent intent) {
        CastSession started = StandInCastSession.create();
        for (SessionManagerListener<Session> l : new ArrayList<>(listeners)) l.onSessionStarting(started);
        session = started;
        String id = UUID.randomUUID().toString();
        for (SessionManagerListener<Session> l : new ArrayList<>(listeners)) l.onSessionStarted(started, id);
    }

    @Implementation
    protected void endCurrentSession(boolean stopCasting) {
        CastSession ended = session;
        if (ended == null) return;
        for (SessionManagerListener<Session> l : new ArrayList<>(listeners)) l.onSessionEnding(ended);
        session = null;
        // stopCasting is ignored and the error code passed is always 0.
        for (SessionManagerListener<Session> l : new ArrayList<>(listeners)) l.onSessionEnded(ended, 0);
    }
}
