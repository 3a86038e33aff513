/*
 * Wraps an IMediaPlayer in a FrameLayout that holds a SurfaceView and keeps two states:
 * currentState is what the player has reached, targetState is what the caller asked for. openVideo
 * builds a new AndroidMediaPlayer for the current URI and prepares it asynchronously.
 * onPlayerPrepared then applies the chosen tracks, a pending seek and a pending start. onMeasure
 * sizes the surface from the video size and aspectId, and onKeyDown turns remote keys into calls
 * on the IExtListener. File subtitles are drawn by updateSubtitle, which posts itself again on the
 * main handler while targetState is playing; embedded text tracks arrive through onTimedText
 * instead.
 */
package tv.danmaku.ijk;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lime.video.player.R;
import com.callevex.data.entity.TrackInfoWrapper;
import com.callevex.data.subtitle.SubtitleLoader;
import com.callevex.data.subtitle.format.Caption;
import com.callevex.data.subtitle.format.Subtitle;
import com.callevex.data.subtitle.format.SubtitleParseException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import tv.danmaku.ijk.Ijkcontroller.IjkPlayerControl;
import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;

/**
 * Plays one URI through IMediaPlayer on a SurfaceView, in the way of android.widget.VideoView:
 * start, pause and seekTo given before the player is prepared are kept as the target state and
 * carried out once it is. It also hosts the IjkPlayerControl over the video and shows the loaded
 * subtitle in the TextView it is given.
 */
public class IjkVideoView extends FrameLayout {
    /**
     * currentState and targetState take these values. isInPlaybackState counts only PREPARED,
     * PLAYING, PAUSED and PLAYBACK_COMPLETED.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * Milliseconds moved by one left or right key press.
     */
    private static final int SEEK_STEP = 10000;
    /**
     * Milliseconds between subtitle refreshes while playing.
     */
    private static final int SUBTITLE_UPDATE_INTERVAL = 200;

    private final SurfaceView surfaceView;
    /**
     * null while no surface exists. openVideo passes it on as it is, and surfaceCreated attaches
     * it to a player that was made before the surface.
     */
    private SurfaceHolder surfaceHolder;
    private final AudioManager audioManager;
    private final Settings settings;
    /**
     * Uses the main looper, so subtitle updates and deferred error reports run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Uri uri;
    private IMediaPlayer mediaPlayer;
    private int currentState = STATE_IDLE;
    private int targetState = STATE_IDLE;
    /**
     * 0 means no seek is pending; onPlayerPrepared applies any other value.
     */
    private int seekWhenPrepared;
    private int videoWidth;
    private int videoHeight;
    /**
     * Index into R.array.aspect_ratio. It starts from the saved setting and is read by onMeasure.
     */
    private int aspectId;
    /**
     * -1 leaves the player on its own audio track.
     */
    private int audioTrack = -1;
    /**
     * Index among all of the file's tracks, as getSubtitlesTracks reports it. At -1, onTimedText
     * also leaves the TextView alone.
     */
    private int subtitleEmbedId = -1;

    private IjkPlayerControl mediaController;
    private IExtListener keyDownListener;
    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnCompletionListener onCompletionListener;
    private IMediaPlayer.OnErrorListener onErrorListener;

    private TextView subtitleTextView;
    private float subtitleShift;
    private Subtitle subtitle;
    private String subtitlePath;
    /**
     * The async load in progress. It is disposed when another load starts, so a late result cannot
     * replace a newer choice.
     */
    private Disposable subtitleLoad;
    /**
     * A single Runnable instance, so removeCallbacks cancels exactly the posts made with it.
     */
    private final Runnable subtitleUpdater = () -> updateSubtitle();

    public interface IExtListener {
        void onKeyUp();

        void onKeyDown();

        void onVolumeUp();

        void onVolumeDown();

        void onSeekKeys(int position, int duration);

        void onControlPanelToggle();

        void onVolumeMute();
    }

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        settings = new Settings(context);
        aspectId = settings.getAspectId();
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                if (mediaPlayer != null) {
                    // A player made before the surface existed gets its display here.
                    mediaPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The player keeps going without a picture until a new surface arrives.
                surfaceHolder = null;
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(null);
                }
            }
        });
        // The surface is added first, so views added later, such as the controller, draw above it.
        addView(surfaceView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // Focus brings the remote and volume keys to onKeyDown.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    public void setVideoURI(Uri uri) {
        this.uri = uri;
        // A new URI drops any seek left pending from the previous one; a seekTo called after this
        // still applies once the player is prepared.
        seekWhenPrepared = 0;
        openVideo();
        requestLayout();
    }

    /**
     * Opens the current URI in a new player. The decoder choice, the audio track and the embedded
     * subtitle track are taken as they stand now.
     */
    public void openVideo() {
        if (uri == null) {
            return;
        }
        // release(false) keeps targetState, so a start asked for before reopening still happens
        // once the new player is prepared.
        release(false);

        AndroidMediaPlayer player = new AndroidMediaPlayer();
        player.setUsingMediaCodec(settings.getDecoder() == 0);
        // Each listener goes through a method of this view, so the state fields are updated before
        // the caller's own listeners run.
        player.setOnPreparedListener(mp -> onPlayerPrepared(mp));
        player.setOnCompletionListener(mp -> onPlayerCompleted(mp));
        player.setOnErrorListener((mp, what, extra) -> onPlayerError(mp, what, extra));
        player.setOnVideoSizeChangedListener((mp, width, height) -> onVideoSizeChanged(width, height));
        player.setOnTimedTextListener((mp, text) -> onTimedText(text));
        mediaPlayer = player;
        try {
            player.setDataSource(getContext(), uri);
            // surfaceHolder may be null here; the picture then appears once surfaceCreated sets
            // the display.
            player.setDisplay(surfaceHolder);
            player.setScreenOnWhilePlaying(true);
            player.prepareAsync();
            currentState = STATE_PREPARING;
        } catch (IOException | RuntimeException ex) {
            // Reported after the caller has set its listeners, as MediaPlayer reports its own
            // errors.
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            handler.post(() -> {
                // The report is dropped if the view has moved on to another player, or has
                // released this one, before the post runs.
                if (mediaPlayer == player) {
                    onPlayerError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            });
        }
    }

    private void onPlayerPrepared(IMediaPlayer mp) {
        currentState = STATE_PREPARED;
        // The size is read at prepare so onMeasure can size the surface even if no size-change
        // callback arrives.
        onVideoSizeChanged(mp.getVideoWidth(), mp.getVideoHeight());
        // A track the file doesn't have is skipped.
        try {
            if (audioTrack >= 0) {
                mp.selectTrack(audioTrack);
            }
            if (subtitleEmbedId >= 0) {
                mp.selectTrack(subtitleEmbedId);
            }
        } catch (RuntimeException ignore) {
        }
        // The caller's listener runs before the pending seek and start, so it sees a player that
        // is prepared but not yet started.
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared(mp);
        }
        if (seekWhenPrepared != 0) {
            // currentState is now PREPARED, so seekTo reaches the player and clears
            // seekWhenPrepared.
            seekTo(seekWhenPrepared);
        }
        // A start asked for during preparation is carried out here; otherwise the video stays
        // prepared without playing.
        if (targetState == STATE_PLAYING) {
            start();
            if (mediaController != null) {
                mediaController.show();
            }
        }
    }

    private void onPlayerCompleted(IMediaPlayer mp) {
        currentState = STATE_PLAYBACK_COMPLETED;
        // Moving targetState away from PLAYING also stops updateSubtitle from posting itself
        // again.
        targetState = STATE_PLAYBACK_COMPLETED;
        if (mediaController != null) {
            mediaController.hide();
        }
        if (onCompletionListener != null) {
            onCompletionListener.onCompletion(mp);
        }
    }

    private boolean onPlayerError(IMediaPlayer mp, int what, int extra) {
        currentState = STATE_ERROR;
        // Like completion, this ends the subtitle update chain, because targetState is no longer
        // PLAYING.
        targetState = STATE_ERROR;
        if (mediaController != null) {
            mediaController.hide();
        }
        if (onErrorListener != null) {
            onErrorListener.onError(mp, what, extra);
        }
        // Handled here, so MediaPlayer doesn't report a completion after the error.
        return true;
    }

    private void onVideoSizeChanged(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    private void onTimedText(String text) {
        // With subtitleEmbedId at -1 timed text is ignored, which leaves the TextView to the file
        // subtitle.
        if (subtitleTextView != null && subtitleEmbedId != -1) {
            subtitleTextView.setText(text != null ? text : "");
        }
    }

    private boolean isInPlaybackState() {
        // PREPARING is excluded because the player cannot start, seek or report its position
        // before it is prepared; calls made in that state only change the target.
        return mediaPlayer != null && currentState != STATE_ERROR && currentState != STATE_IDLE && currentState != STATE_PREPARING;
    }

    public void start() {
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
        }
        // Set even when the player is not ready, so onPlayerPrepared starts it later.
        targetState = STATE_PLAYING;
        // Removing pending posts first keeps a single update chain running however often start is
        // called.
        handler.removeCallbacks(subtitleUpdater);
        handler.post(subtitleUpdater);
    }

    public void pause() {
        // Checking isPlaying means pause is only called on a player that is actually playing.
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            currentState = STATE_PAUSED;
        }
        targetState = STATE_PAUSED;
    }

    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(msec);
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = msec;
        }
    }

    /**
     * 0 until the player is prepared.
     */
    public int getCurrentPosition() {
        return isInPlaybackState() ? (int) mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * -1 until the player is prepared.
     */
    public int getDuration() {
        return isInPlaybackState() ? (int) mediaPlayer.getDuration() : -1;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    public boolean isSeekable() {
        // getDuration is -1 before preparation, and any duration of 0 or less turns the seek keys
        // into no-ops.
        return getDuration() > 0;
    }

    public void stopPlayback() {
        if (mediaPlayer != null) {
            // stop is only called in the playback states, so a player that is still preparing is
            // released without it.
            if (isInPlaybackState()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            // Clearing targetState means a later openVideo prepares without starting until start
            // is called.
            currentState = STATE_IDLE;
            targetState = STATE_IDLE;
        }
    }

    /**
     * clearTargetState decides whether an earlier start or pause carries over into the next
     * openVideo; openVideo itself passes false.
     */
    public void release(boolean clearTargetState) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            if (clearTargetState) {
                targetState = STATE_IDLE;
            }
        }
    }

    /**
     * Stops the work that goes on beside the player: the subtitle updates and a subtitle that is
     * still loading.
     */
    public void stopBackgroundPlay() {
        // The player itself keeps running; updates begin again at the next start or subtitle load.
        handler.removeCallbacks(subtitleUpdater);
        disposeSubtitleLoad();
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setKeyDownListener(IExtListener listener) {
        keyDownListener = listener;
    }

    /**
     * The control is laid over the video, in place of any control set before.
     */
    public void setMediaController(IjkPlayerControl controller) {
        if (mediaController != null) {
            removeView(mediaController);
        }
        mediaController = controller;
        if (controller != null) {
            // A view can have only one parent, so it is taken out of any earlier one before being
            // added.
            if (controller.getParent() != null) {
                ((ViewGroup) controller.getParent()).removeView(controller);
            }
            controller.setMediaPlayer(this);
            // Added after the surface, so the control draws above the video.
            addView(controller, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * The URI being played, as a string.
     */
    public String getCast() {
        return uri != null ? uri.toString() : null;
    }

    /**
     * Steps to the next entry of R.array.aspect_ratio (Fit, Fill, Stretch, 16:9, 4:3) and returns
     * its index. The two arguments are not used; the caller passes (false, 0).
     */
    public int toggleAspectRatio(boolean reserved, float ratio) {
        // Wraps around at the array length: with five entries, index 4 steps back to 0.
        aspectId = (aspectId + 1) % getResources().getStringArray(R.array.aspect_ratio).length;
        requestLayout();
        return aspectId;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The sizes are taken whatever the spec mode. If either is 0, the check below leaves the
        // surface filling the view.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        LayoutParams lp = (LayoutParams) surfaceView.getLayoutParams();
        // Reset to fill on every pass. This is also the Stretch result and the result while the
        // video size is unknown.
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        if (videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
            float videoRatio = (float) videoWidth / videoHeight;
            // The cases follow the order of R.array.aspect_ratio; index 0 and any index not listed
            // fall to Fit in the default branch.
            switch (aspectId) {
                case 1:
                    sizeSurface(lp, width, height, videoRatio, true);
                    break;
                case 2:
                    // Stretch fills the view whatever the ratio.
                    break;
                case 3:
                    sizeSurface(lp, width, height, 16F / 9F, false);
                    break;
                case 4:
                    sizeSurface(lp, width, height, 4F / 3F, false);
                    break;
                default:
                    sizeSurface(lp, width, height, videoRatio, false);
                    break;
            }
        }
        // FrameLayout measures its children after lp is set here, so the surface gets the chosen
        // size, centred by the gravity given in the constructor.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Fit keeps the whole picture inside the view; fill covers the view and the centre gravity
     * crops what lies outside.
     */
    private static void sizeSurface(LayoutParams lp, int width, int height, float ratio, boolean fill) {
        // For fit, a 1920x1080 view showing a 4:3 video: 1920 > 1080*4/3 = 1440, so the surface is
        // 1440x1080 with bars at the sides. For fill the test is flipped: 1920 wide and 1920/(4/3)
        // = 1440 high, cropped at top and bottom.
        if ((width > height * ratio) != fill) {
            lp.height = height;
            lp.width = (int) (height * ratio);
        } else {
            lp.width = width;
            lp.height = (int) (width / ratio);
        }
    }

    public int getVolume() {
        // Measured in the music stream's own steps, from 0 up to getMaxVolume.
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public void setVolume(int volume) {
        // Flag 0 changes the volume without showing the system volume panel.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without a listener every key gets the default handling, the volume keys included.
        if (keyDownListener == null) {
            return super.onKeyDown(keyCode, event);
        }
        switch (keyCode) {
            // The volume keys are consumed and left to the listener, so the system does not change
            // the volume itself.
            case KeyEvent.KEYCODE_VOLUME_UP:
                keyDownListener.onVolumeUp();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                keyDownListener.onVolumeDown();
                return true;
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                keyDownListener.onVolumeMute();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                keyDownListener.onKeyUp();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                keyDownListener.onKeyDown();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (isSeekable()) {
                    int duration = getDuration();
                    // At 5000 ms, left asks for -5000, which is clamped to 0; near the end the
                    // position is clamped to the duration.
                    int position = getCurrentPosition() + (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? SEEK_STEP : -SEEK_STEP);
                    position = Math.max(0, Math.min(position, duration));
                    seekTo(position);
                    keyDownListener.onSeekKeys(position, duration);
                }
                // Left and right are consumed even when the video cannot seek.
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (mediaController != null) {
                    mediaController.toggleVisibility();
                }
                keyDownListener.onControlPanelToggle();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A touch that reaches the video toggles the controls; while they are locked the swipe panel
     * above passes every touch on to here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN toggles, so one tap toggles once.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && mediaController != null) {
            mediaController.toggleVisibility();
        }
        return super.onTouchEvent(ev);
    }

    public void setAudioTrack(int track) {
        // Like the embedded subtitle track, it is selected at the next prepare.
        audioTrack = track;
    }

    /**
     * The embedded text tracks, each with its index among all tracks of the file.
     */
    public List<TrackInfoWrapper> getSubtitlesTracks() {
        List<TrackInfoWrapper> result = new ArrayList<>();
        if (isInPlaybackState()) {
            ITrackInfo[] tracks = mediaPlayer.getTrackInfo();
            for (int i = 0; i < tracks.length; i++) {
                if (tracks[i].getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    // i is the index among all tracks, the value setSubtitleEmbedId expects; the
                    // third argument marks the track that is currently chosen.
                    result.add(new TrackInfoWrapper(tracks[i], i, i == subtitleEmbedId));
                }
            }
        }
        return result;
    }

    /**
     * -1 means none. The track is selected when the video is next opened.
     */
    public void setSubtitleEmbedId(int id) {
        subtitleEmbedId = id;
    }

    public int getEmbeddedSubtitleIndex() {
        return subtitleEmbedId;
    }

    public void setSubtitleTextView(TextView textView) {
        subtitleTextView = textView;
    }

    /**
     * In seconds; a caption shows at its time plus the shift.
     */
    public void setSubtitleShift(float shift) {
        subtitleShift = shift;
    }

    /**
     * Loads the file at once; a broken file throws and leaves the current subtitle. null clears the
     * subtitle and its path.
     */
    public void setSubtitle(String path) throws SubtitleParseException, FileNotFoundException {
        // A pending async load is cancelled first so it cannot replace this subtitle later.
        disposeSubtitleLoad();
        if (path == null) {
            subtitle = null;
            subtitlePath = null;
            if (subtitleTextView != null) {
                subtitleTextView.setText("");
            }
            return;
        }
        subtitle = new SubtitleLoader().loadSubtitle(path);
        subtitlePath = path;
        // Refreshing at once shows the caption for the current position even while paused; the
        // chain only continues if the video is meant to play.
        restartSubtitleUpdates();
    }

    /**
     * Loads the file off the main thread; a file that fails to load is ignored.
     */
    public void setSubtitleAsync(String path) {
        disposeSubtitleLoad();
        // The Disposable is kept so a newer load, setSubtitle or stopBackgroundPlay can cancel
        // this one before its result arrives.
        subtitleLoad = Observable.fromCallable(() -> new SubtitleLoader().loadSubtitle(path))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loaded -> onSubtitleLoaded(path, loaded), throwable -> {
                });
    }

    private void onSubtitleLoaded(String path, Subtitle loaded) {
        // Runs on the main thread because of observeOn.
        subtitle = loaded;
        subtitlePath = path;
        restartSubtitleUpdates();
    }

    /**
     * The path of the loaded subtitle file, or null.
     */
    public String getSubtitle() {
        return subtitlePath;
    }

    private void disposeSubtitleLoad() {
        if (subtitleLoad != null) {
            subtitleLoad.dispose();
            subtitleLoad = null;
        }
    }

    private void restartSubtitleUpdates() {
        handler.removeCallbacks(subtitleUpdater);
        // Removing pending posts first keeps a second update chain from starting.
        updateSubtitle();
    }

    /**
     * Shows the caption at the current position moved by the shift, and repeats while the video
     * is meant to play.
     */
    private void updateSubtitle() {
        if (subtitle != null && subtitleTextView != null) {
            // The shift is in seconds, so 1.5 becomes 1500 ms: at position 10000 the caption timed
            // at 8500 shows, which means captions appear 1.5 s later.
            Caption caption = subtitle.getCaption((long) (getCurrentPosition() - subtitleShift * 1000));
            // inline tags (<i>, <b>, <font>) are shown as styles
            subtitleTextView.setText(caption != null ? Html.fromHtml(caption.getText().replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY) : "");
        }
        // Pause, stop, completion and error all move targetState away from PLAYING, which ends the
        // chain after this run.
        if (targetState == STATE_PLAYING) {
            handler.postDelayed(subtitleUpdater, SUBTITLE_UPDATE_INTERVAL);
        }
    }
}
