/*
 * Stands in for ijkplayer's misc.ITrackInfo (tv.danmaku.ijk.media.player, not served). The
 * tracks come from android.media.MediaPlayer through AndroidMediaPlayer.getTrackInfo, so the type
 * numbers are those of MediaPlayer.TrackInfo.
 */
package tv.danmaku.ijk.media.player.misc;

public interface ITrackInfo {
    /**
     * Only this type is declared; ijkplayer also declares video, audio and other track types.
     */
    int MEDIA_TRACK_TYPE_TIMEDTEXT = 3;

    String getLanguage();

    int getTrackType();
}
