/*
 * Draws and drives the on-screen playback controls for an IjkVideoView, and hands every action the
 * view cannot carry out itself to the host's IMediaExtension. Two runnables posted on this view
 * share its state: a progress loop redraws the seek bar, times and play/pause icon every half
 * second while visible, and one pending hide task removes the controls after a quiet spell. The
 * flags locked, dragging and holdVisible gate both: locked blocks show and reroutes taps, while
 * dragging and holdVisible keep the hide task from being posted. Without a player, progress,
 * play/pause and the hide timer do nothing, and without an extension most buttons do nothing.
 */
package tv.danmaku.ijk.Ijkcontroller;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lime.video.player.R;
import com.callevex.ui.dialog.CastDialog;
import com.callevex.ui.view.AudioTrackPopup;
import com.callevex.ui.view.PlayPauseControl;
import com.callevex.ui.view.SettingsPopup;

import tv.danmaku.ijk.IjkVideoView;
import tv.danmaku.ijk.Settings;

/**
 * The controls laid over the video: a top bar with close, file name, cast, subtitle and menu
 * buttons, and a bottom bar with the seek bar, lock, rotate, play/pause and aspect ratio. They
 * start hidden and hide themselves a few seconds after the last touch while the video plays.
 * While locked they stay hidden and a tap is reported to onClickInLockMode.
 */
public class IjkPlayerControl extends FrameLayout {
    /**
     * Milliseconds from the last touch until the controls hide, counted only while the video
     * plays.
     */
    private static final int HIDE_TIMEOUT = 4000;
    /**
     * Milliseconds between redraws of the seek bar, times and play/pause icon.
     */
    private static final int PROGRESS_INTERVAL = 500;

    private IjkVideoView player;
    private IMediaExtension extension;
    private OnVisibilityChangedListener visibilityListener;
    /**
     * While true, show returns at once and taps go to onClickInLockMode; lock(false) clears it but
     * does not show the controls again.
     */
    private boolean locked;
    private boolean isLocalFile;
    /**
     * True from the start to the end of a seek-bar drag; it stops the progress loop from moving
     * the thumb and keeps the hide timer off.
     */
    private boolean dragging;
    // True while a popup or the subtitle menu opened from here is showing.
    private boolean holdVisible;

    private final PlayPauseControl playPauseView;
    private final SeekBar seekBar;
    private final TextView currentTimeView;
    private final TextView totalTimeView;
    private final TextView fileNameView;
    private final View subtitleButton;
    private final View castingNowButton;
    /**
     * Held in fields so removeCallbacks gets the very instance that was posted; a fresh lambda
     * would not match, and the old task would still run.
     */
    private final Runnable hideRunnable = () -> hide();
    private final Runnable progressRunnable = () -> updateProgress();

    /**
     * Callbacks to the host; the getters are asked again on each show, progress tick and cast
     * click, so their answers may change at any time.
     */
    public interface IMediaExtension {
        void onPlayPause(boolean paused);

        void closePlayer();

        void onLocalCast();

        void onAllCast();

        void onStartXCast();

        void onMenuSettings();

        void onSubClicked();

        void onChromeCastActivity();

        void changeOrientation();

        void onStartChromeCast();

        void onClickInLockMode();

        void onLock();

        void onVideoRestart();

        void onAspectRatioChanged();

        String getSubtitle();

        void switchToFloatPlayer();

        boolean isCasting();

        boolean isSeekable();
    }

    /**
     * Fired only on a real change: onShown when gone becomes visible, onHidden when visible
     * becomes gone.
     */
    public interface OnVisibilityChangedListener {
        void onShown(IjkPlayerControl view);

        void onHidden(IjkPlayerControl view);
    }

    public IjkPlayerControl(Context context) {
        super(context);
        // Inflated straight into this frame layout; starting GONE makes isShowing false, so no
        // loop runs until show is called.
        LayoutInflater.from(context).inflate(R.layout.view_player_control, this, true);
        setVisibility(View.GONE);

        playPauseView = findViewById(R.id.control_play_pause);
        seekBar = findViewById(R.id.control_seek);
        currentTimeView = findViewById(R.id.control_current_time);
        totalTimeView = findViewById(R.id.control_total_time);
        fileNameView = findViewById(R.id.control_file_name);
        subtitleButton = findViewById(R.id.control_subtitle);
        castingNowButton = findViewById(R.id.control_casting_now);

        playPauseView.setOnClickListener(v -> onPlayPauseClick(v));
        findViewById(R.id.control_close).setOnClickListener(v -> onCloseClick(v));
        findViewById(R.id.control_lock).setOnClickListener(v -> onLockClick(v));
        findViewById(R.id.control_rotate).setOnClickListener(v -> onRotateClick(v));
        findViewById(R.id.control_aspect).setOnClickListener(v -> onAspectClick(v));
        findViewById(R.id.control_menu).setOnClickListener(v -> onMenuClick(v));
        findViewById(R.id.control_cast).setOnClickListener(v -> onCastClick(v));
        subtitleButton.setOnClickListener(v -> onSubtitleClick(v));
        castingNowButton.setOnClickListener(v -> onCastingNowClick(v));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user moves seek; the progress loop's setProgress calls also land here with
                // fromUser false and must not seek. Each step of a drag seeks, and the time label
                // follows the thumb at once instead of waiting for the next tick.
                if (fromUser && player != null) {
                    player.seekTo(progress);
                    currentTimeView.setText(Util.formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dragging = true;
                // No hide while the finger is on the bar; the timer restarts when the drag ends.
                removeCallbacks(hideRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                dragging = false;
                scheduleHide();
            }
        });
    }

    /**
     * What IjkVideoView.setMediaController takes: this control.
     */
    public IjkPlayerControl getMediaControllerWrapper() {
        return this;
    }

    /**
     * Called by IjkVideoView when it takes this control.
     */
    public void setMediaPlayer(IjkVideoView player) {
        this.player = player;
    }

    public void setExtEventListener(IMediaExtension extension) {
        this.extension = extension;
    }

    public void setOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        visibilityListener = listener;
    }

    public void setIsLocalFile(boolean isLocalFile) {
        this.isLocalFile = isLocalFile;
    }

    public void setFileName(String name) {
        fileNameView.setText(name);
    }

    /**
     * A TV has no screen to lock or rotate.
     */
    public void hideNotTVControls() {
        findViewById(R.id.control_lock).setVisibility(View.GONE);
        findViewById(R.id.control_rotate).setVisibility(View.GONE);
    }

    public void showCastingNowButton(boolean show) {
        castingNowButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The subtitle button is selected and opaque while a subtitle is on, dimmed while off.
     */
    public void refreshSubIcon(boolean on) {
        subtitleButton.setSelected(on);
        subtitleButton.setAlpha(on ? 1F : 0.5F);
    }

    /**
     * The subtitle menu has closed, so the controls may hide again.
     */
    public void hideSubtitlePanel() {
        // holdVisible is cleared only here, in hide, or when the settings popup is dismissed, so
        // the host must call this once its subtitle menu closes or the controls never hide on
        // their own.
        holdVisible = false;
        scheduleHide();
    }

    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    public boolean isLocked() {
        return locked;
    }

    public void lock(boolean lock) {
        locked = lock;
        if (lock) {
            // Unlocking leaves the controls hidden; the next tap shows them.
            hide();
        }
    }

    /**
     * Does nothing while locked.
     */
    public void show() {
        if (locked) {
            return;
        }
        // Read before the visibility change so onShown fires only when the controls really were
        // hidden.
        boolean wasShowing = isShowing();
        setVisibility(View.VISIBLE);
        if (extension != null) {
            // A null or empty subtitle counts as off.
            refreshSubIcon(!TextUtils.isEmpty(extension.getSubtitle()));
        }
        // Drops any pending tick so repeated show calls keep one loop, not several running side by
        // side.
        removeCallbacks(progressRunnable);
        updateProgress();
        scheduleHide();
        if (!wasShowing && visibilityListener != null) {
            visibilityListener.onShown(this);
        }
    }

    public void hide() {
        // Both tasks are cancelled even when already hidden, and holdVisible is dropped so a later
        // show can start the timer again.
        removeCallbacks(hideRunnable);
        removeCallbacks(progressRunnable);
        holdVisible = false;
        if (isShowing()) {
            setVisibility(View.GONE);
            if (visibilityListener != null) {
                visibilityListener.onHidden(this);
            }
        }
    }

    public void toggleVisibility() {
        if (locked) {
            if (extension != null) {
                // While locked the controls stay hidden and the tap is only reported.
                extension.onClickInLockMode();
            }
        } else if (isShowing()) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Restarts the hide timer; the controls stay while paused, dragged or holding a popup.
     */
    private void scheduleHide() {
        removeCallbacks(hideRunnable);
        // Posts only while playing, so a paused video keeps its controls up until a tap; the
        // earlier remove leaves at most one hide pending.
        if (!holdVisible && !dragging && player != null && player.isPlaying()) {
            postDelayed(hideRunnable, HIDE_TIMEOUT);
        }
    }

    private void updateProgress() {
        // Returning without reposting is what ends the loop once the controls are gone.
        if (player == null || !isShowing()) {
            return;
        }
        int position = player.getCurrentPosition();
        // A negative duration is clamped, so -1 gives a seek bar with max 0 and a total of 00:00.
        int duration = Math.max(player.getDuration(), 0);
        // The bar stays enabled unless an extension says the media cannot seek.
        seekBar.setEnabled(extension == null || extension.isSeekable());
        // While dragging, only the total time and icon refresh, so the thumb and time label stay
        // under the user's finger.
        if (!dragging) {
            seekBar.setMax(duration);
            seekBar.setProgress(position);
            currentTimeView.setText(Util.formatTime(position));
        }
        totalTimeView.setText(Util.formatTime(duration));
        // Resyncs the icon when the play state changed without a click here.
        if (playPauseView.getPlaying() != player.isPlaying()) {
            playPauseView.toggleImage(player.isPlaying());
        }
        // Self-reposting: one tick per 500 ms for as long as updateProgress gets past its early
        // return.
        postDelayed(progressRunnable, PROGRESS_INTERVAL);
    }

    private void onPlayPauseClick(View v) {
        if (player == null) {
            return;
        }
        // The state before the click: true means this click pauses, and the same value goes to
        // onPlayPause and, negated, to the icon.
        boolean paused = player.isPlaying();
        if (paused) {
            player.pause();
        } else {
            player.start();
        }
        playPauseView.toggleImage(!paused);
        if (extension != null) {
            extension.onPlayPause(paused);
        }
        // Checked against the new play state, so a video that is no longer playing gets no hide
        // timer.
        scheduleHide();
    }

    private void onCloseClick(View v) {
        if (extension != null) {
            extension.closePlayer();
        }
    }

    private void onLockClick(View v) {
        // lock hides first, so the host's onLock sees the controls already gone.
        lock(true);
        if (extension != null) {
            extension.onLock();
        }
    }

    private void onRotateClick(View v) {
        if (extension != null) {
            extension.changeOrientation();
        }
        scheduleHide();
    }

    private void onAspectClick(View v) {
        if (extension != null) {
            extension.onAspectRatioChanged();
        }
        scheduleHide();
    }

    private void onSubtitleClick(View v) {
        // Keeps the controls up while the host's subtitle menu is open; hideSubtitlePanel undoes
        // this.
        holdVisible = true;
        removeCallbacks(hideRunnable);
        if (extension != null) {
            extension.onSubClicked();
        }
    }

    private void onCastingNowClick(View v) {
        if (extension != null) {
            extension.onChromeCastActivity();
        }
    }

    /**
     * While casting, the button opens the cast controls; otherwise the cast dialog, whose chosen
     * mode (0 chromecast, 1 allcast, 2 localcast, 3 xcast) starts that kind of cast.
     */
    private void onCastClick(View v) {
        if (extension == null) {
            return;
        }
        // While casting, the same host call as the casting-now button replaces the dialog.
        if (extension.isCasting()) {
            extension.onChromeCastActivity();
            return;
        }
        CastDialog dialog = new CastDialog(getContext());
        // The dialog only exists once the null check above has passed, so onCastMode relies on
        // extension being set.
        dialog.setCastListener(mode -> onCastMode(mode));
        dialog.show();
    }

    private void onCastMode(int mode) {
        // Any other mode falls through and starts nothing.
        switch (mode) {
            case 0:
                extension.onStartChromeCast();
                break;
            case 1:
                extension.onAllCast();
                break;
            case 2:
                extension.onLocalCast();
                break;
            case 3:
                extension.onStartXCast();
                break;
        }
    }

    private void onMenuClick(View anchor) {
        // The timer stays off for as long as the popup is open; onDismiss below restarts it.
        holdVisible = true;
        removeCallbacks(hideRunnable);
        SettingsPopup popup = new SettingsPopup(getContext());
        popup.show(anchor, new SettingsPopup.OnSettingsActionListener() {
            @Override
            public void onPopupPlay() {
                popup.dismiss();
                if (extension != null) {
                    extension.switchToFloatPlayer();
                }
            }

            @Override
            public void onSettings() {
                popup.dismiss();
                if (extension != null) {
                    extension.onMenuSettings();
                }
            }

            @Override
            public void onDecoder(View view) {
                // The settings popup is passed along so a decoder choice can close it too.
                showDecoderPopup(view, popup);
            }

            @Override
            public void onDismiss() {
                holdVisible = false;
                scheduleHide();
            }
        });
    }

    /**
     * A different decoder is stored and the video restarted with it; the same one changes nothing.
     */
    private void showDecoderPopup(View anchor, SettingsPopup settingsPopup) {
        Settings settings = new Settings(getContext());
        new AudioTrackPopup(getContext()).show(anchor, settings.getDecoder(), index -> {
            // -1 means nothing was picked; then nothing is stored and no restart is asked for.
            if (index != -1) {
                // apply() updates the shared in-memory preferences at once, so a Settings read
                // during the restart already sees the new index.
                settings.setDecoder(index);
                settingsPopup.dismiss();
                if (extension != null) {
                    extension.onVideoRestart();
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops both loops so no hide or progress tick runs against a view that has left its
        // window.
        removeCallbacks(hideRunnable);
        removeCallbacks(progressRunnable);
    }
}
