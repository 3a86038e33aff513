/*
 * Passes queue playback and state queries through to the RemoteMediaClient that Casty hands in on
 * each change of session. The client may be null, so every call checks it first.
 */
package com.callevex.component.casting.casty;

import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/**
 * Plays on the RemoteMediaClient of Casty's current session. Without a session nothing is loaded
 * and every state reads false.
 */
public class CastyPlayer {
    private RemoteMediaClient remoteMediaClient;

    /**
     * Package-private, so only Casty's setSession sets the client, and it passes null when the
     * session ends.
     */
    void setRemoteMediaClient(RemoteMediaClient remoteMediaClient) {
        this.remoteMediaClient = remoteMediaClient;
    }

    /**
     * Loads the items as the receiver's queue and starts at startIndex, without repeat.
     */
    public void playQueue(MediaQueueItem[] items, int startIndex) {
        if (remoteMediaClient != null) {
            // No custom data goes with the load. startIndex picks the item within items, so 2
            // starts at the third item.
            remoteMediaClient.queueLoad(items, startIndex, MediaStatus.REPEAT_MODE_REPEAT_OFF, null);
        }
    }

    public boolean isPlaying() {
        return remoteMediaClient != null && remoteMediaClient.isPlaying();
    }

    public boolean isBuffering() {
        return remoteMediaClient != null && remoteMediaClient.isBuffering();
    }

    public boolean isPaused() {
        return remoteMediaClient != null && remoteMediaClient.isPaused();
    }
}
