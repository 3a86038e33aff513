package com.callevex.stubs.cast;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

/**
 * Stands in for the media receiver on the Chromecast device behind the cast-framework's RemoteMediaClient: a queue
 * loaded is recorded and from then on reported playing, its start item the current media (the client's own
 * isPlaying, isBuffering, isPaused read this status). No network, no protocol.
 */
@Implements(RemoteMediaClient.class)
public class ShadowRemoteMediaClient {
    private MediaStatus status;

    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> queueLoad(MediaQueueItem[] items, int startIndex, int repeatMode, JSONObject customData) {
        status = new MediaStatus.Builder()
                .setQueueItems(Arrays.asList(items))
                .setMediaInfo(items[startIndex].getMedia())
                .setQueueRepeatMode(repeatMode)
                .setPlayerState(MediaStatus.PLAYER_STATE_PLAYING)
                .build();
        // Returns null where RemoteMediaClient returns a PendingResult, no registered callback
        // hears the new status, and customData is ignored.
        return null;
    }

    @Implementation
    protected MediaStatus getMediaStatus() {
        return status;
    }

    @Implementation
    protected MediaInfo getMediaInfo() {
        return status == null ? null : status.getMediaInfo();
    }
}
