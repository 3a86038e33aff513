package com.callevex.stubs.media;

import android.media.MediaFormat;
import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the tracks a video file carries, which Robolectric's ShadowMediaPlayer doesn't report: every media
 * source has a video track, an audio track and one embedded text track in English. Otherwise ShadowMediaPlayer's own
 * behaviour. A Robolectric shadow, registered for the start and the tests in robolectric.properties.
 */
@Implements(MediaPlayer.class)
public class ShadowTrackedMediaPlayer extends ShadowMediaPlayer {
    @Implementation
    protected MediaPlayer.TrackInfo[] getTrackInfo() {
        // The same three tracks whatever the data source, where MediaPlayer reports the tracks of
        // the file actually set.
        return new MediaPlayer.TrackInfo[]{
                track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO, MediaFormat.createVideoFormat("video/avc", 1280, 720)),
                track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)),
                track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, MediaFormat.createSubtitleFormat("text/vtt", "eng"))};
    }

    // ShadowMediaPlayer's own state, which Robolectric resets through the registered shadow only
    @Resetter
    public static void reset() {
        ShadowMediaPlayer.resetStaticState();
    }

    private static MediaPlayer.TrackInfo track(int type, MediaFormat format) {
        return ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                ClassParameter.from(int.class, type), ClassParameter.from(MediaFormat.class, format));
    }
}
