/*
 * Stands in for ijkplayer's IMediaPlayer (tv.danmaku.ijk.media.player, not served): only the calls
 * that IjkVideoView and PlayerActivity make. The one implementation, AndroidMediaPlayer, hands on
 * to android.media.MediaPlayer; the native ijk renderer is not rebuilt.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.io.IOException;

import tv.danmaku.ijk.media.player.misc.ITrackInfo;

public interface IMediaPlayer {

    void setDisplay(SurfaceHolder holder);

    void setDataSource(Context context, Uri uri) throws IOException;

    void prepareAsync();

    void start();

    void stop();

    void pause();

    void setScreenOnWhilePlaying(boolean screenOn);

    int getVideoWidth();

    int getVideoHeight();

    boolean isPlaying();

    void seekTo(long msec);

    long getCurrentPosition();

    long getDuration();

    void release();

    ITrackInfo[] getTrackInfo();

    void selectTrack(int index);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    void setOnTimedTextListener(OnTimedTextListener listener);

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height);
    }

    /**
     * text is the caption of the selected embedded text track, or null when it ends.
     */
    interface OnTimedTextListener {
        /**
         * ijkplayer's listener receives an IjkTimedText, which also carries the text bounds; here
         * only the string arrives.
         */
        void onTimedText(IMediaPlayer mp, String text);
    }
}
