/*
 * Full-screen video player screen built on an IjkVideoView with an IjkPlayerControl overlay.
 * onCreate reads the video URI, start position and labels from the launching intent. It then wires
 * views, the cast session listener, touch gestures and ads, checks storage permission and calls
 * openVideo, which may ask whether to resume before it builds the control and starts playback.
 * Progress, audio and subtitle choices live in a VideoItem from VideoRepository and are saved on
 * exit, on completion and on subtitle changes. The control's callbacks drive casting, locking,
 * orientation, subtitles and settings, exits pass through a rate prompt and an optional
 * interstitial ad, and screen size math keeps the control, subtitles and swipe panel clear of
 * system bars.
 */
package com.callevex.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lime.video.player.R;
import com.callevex.component.casting.CastItem;
import com.callevex.component.casting.CastVideoController;
import com.callevex.component.float_player.FloatPlayerService;
import com.callevex.data.AnalyticsEvents;
import com.callevex.data.RatePrompt;
import com.callevex.data.VideoRepository;
import com.callevex.data.ads.AdController;
import com.callevex.data.ads.AdControllerFactory;
import com.callevex.data.entity.TrackInfoWrapper;
import com.callevex.data.entity.VideoItem;
import com.callevex.ui.dialog.CastHintDialog;
import com.callevex.ui.dialog.MessageDialog;
import com.callevex.ui.subtitle.SubtitleMenuDialog;
import com.callevex.ui.view.InfoControl;
import com.callevex.ui.view.SeekInfoControl;
import com.callevex.ui.view.TouchAdjustControl;
import com.callevex.util.CastUtils;
import com.callevex.util.FileUtils2;
import com.callevex.util.Logger;
import com.callevex.util.UrlResolver;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.IjkVideoView;
import tv.danmaku.ijk.Ijkcontroller.IjkPlayerControl;
import tv.danmaku.ijk.Settings;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Expects the video in the intent's data or EXTRA_STREAM. When it closes through the back, close
 * or completion paths, it returns the playback position under "position" with RESULT_OK.
 */
public class PlayerActivity extends AppCompatActivity {

    /**
     * Upper bound given to the touch control's middle gesture; the middle setter ignores its value
     * and its start value is 0.
     */
    private static final int TOUCH_MIDDLE_MAX = 10000;
    /**
     * Milliseconds the unlock button stays visible after the last showUnlockButton call before
     * hideUnlockRunnable hides it.
     */
    private static final int UNLOCK_TIMEOUT = 3000;
    /**
     * Window in milliseconds for the double back exit: a second press sooner than this exits, and
     * the same delay schedules the hint toast after a first press.
     */
    private static int DOUBLE_BACK_TIMEOUT = 500;

    private IjkVideoView videoView;
    private IjkPlayerControl playerControl;
    /**
     * Set in onCreate from the intent and may stay null, which startPlaybackCheckingPermission
     * reports as a playback error.
     */
    private Uri videoUri;
    private String title;
    private String subtitleId;
    private VideoItem currentVideo;
    private AdController adController;
    private long lastBackTime;
    private Toast toast;
    /**
     * Orientation mode captured when settings are opened; onResume reapplies the mode when the
     * stored one differs. Starts at 0.
     */
    private int savedOrientationMode;
    private TextView subtitleView;
    private View progressView;
    /**
     * Set when the user toggles orientation from the control; once it is true,
     * applyOrientationLock leaves the requested orientation alone.
     */
    private boolean orientationChanging;
    private CastVideoController castManager;
    private ViewGroup adContainer;
    private RatePrompt ratePrompt;
    private Dialog preparingDialog;
    private VideoRepository historyStore;
    private ViewGroup rectAdContainer;
    /**
     * True while the float player waits on the overlay permission; cleared by the dialog's cancel
     * button or by the retry in resumeFloatPlayerIfPending.
     */
    private boolean overlayPermissionPending;
    private View swipePanel;
    private SeekInfoControl seekInfo;
    private TouchAdjustControl touchControl;
    private InfoControl infoControl;
    /**
     * Start position from the launching intent, or -1 for none. The first prepared callback from
     * openVideo seeks here and resets it to -1, so later prepares fall back to the position passed
     * to them.
     */
    private int seekPosition;
    private String sourceType;
    private Settings settings;
    private Handler handler;
    private Runnable backToastRunnable;
    /**
     * Posted 500 ms after each resume to retry the float player once the user returns from the
     * overlay settings screen.
     */
    private Runnable checkOverlayRunnable;
    private CastHintDialog castHintDialog;
    /**
     * Set in onPause only if the video was playing, with pausePosition holding where it stopped;
     * onResume seeks there, restarts and clears the flag.
     */
    private boolean wasPlaying;
    private long pausePosition;
    /**
     * Holds redirect-resolving subscriptions so onDestroy can dispose them and stop late
     * callbacks.
     */
    private CompositeDisposable disposables;
    private Runnable hideUnlockRunnable;

    /**
     * Request codes for the storage permission, told apart in onRequestPermissionsResult: the
     * local code reopens the video, the subtitle code opens the subtitle dialog.
     */
    private final int PERMISSION_FOR_LOCAL = 625;
    private final int PERMISSION_FOR_SUB = 628;
    /**
     * The control view as last attached to the window; applyRotationPadding pads it and does
     * nothing to it while it is null.
     */
    private View attachedView;


    /**
     * Shows the interstitial when one is loaded, else finishes right away; used as the back-press
     * exit after the rate prompt.
     */
    private void exitAfterInterstitial() {
        if (adController.isInterstitialReady()) {
            adController.showInterstitial();
        } else {
            finish();
        }
    }

    private void hideUnlockButton() {
        findViewById(R.id.unlock).setVisibility(View.GONE);
    }

    /**
     * Cancels any toast still on screen before showing a new one, so repeated first presses never
     * stack hints.
     */
    private void showBackToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }

        toast = Toast.makeText(this, R.string.back_toast, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Callback once the cast controller has started the media: marks casting on the control and
     * opens the expanded cast controls.
     */
    private void resumeCasting() {
        if (playerControl != null) {
            playerControl.showCastingNowButton(true);
        }
        castManager.openExpandedControls();
    }

    /**
     * Exit after playback ends, with the same choice between interstitial and finish as the other
     * exits.
     */
    private void exitAfterCompletion() {
        if (adController.isInterstitialReady()) {
            adController.showInterstitial();
        } else {

            finish();
        }
    }

    /**
     * Runs from checkOverlayRunnable. The flag is cleared before showFloatPlayer, so if the
     * permission is still missing, showFloatPlayer sets it again and shows its dialog; otherwise
     * the retry happens once.
     */
    private void resumeFloatPlayerIfPending() {
        if (overlayPermissionPending) {
            overlayPermissionPending = false;
            showFloatPlayer();
        }
    }



    /**
     * Size of the display area the app can use, without system decorations; compared with
     * getRealScreenSize to find how much room the bars take.
     */
    public static Point getScreenSize(Context context) {
        Display display = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size;
    }

    /**
     * Prepared callback after a settings-driven restart in onActivityResult. It hides the spinner
     * and seeks to the position captured before the restart, and -1 skips the seek. Failures are
     * printed, not thrown, so a bad seek can't crash the callback.
     */
    private void seekWhenPrepared(final int position, IMediaPlayer mediaPlayer) {
        try {
            hideProgress();
            if (position != -1)
                videoView.seekTo(position);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * With clearTop, NEW_TASK plus CLEAR_TASK makes the player the only activity in its task;
     * without it, the caller's task is kept. The URI goes in as data, which onCreate reads when
     * the intent has no action.
     */
    public static void launch(Context context, Uri uri, boolean clearTop) {
        Intent intent = new Intent(context, PlayerActivity.class);
        if (clearTop) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * Dismiss listener for the playback error dialog, so closing it by button or by cancel ends
     * the activity.
     */
    private void onDialogDismissedFinish(DialogInterface dialogInterface) {
        finish();
    }

    /**
     * Only button of the denied-permission alert: asks again with the local request code, and a
     * grant reopens the video.
     */
    private void requestStoragePermissionFromDialog(DialogInterface dialogInterface, int i) {
        requestStoragePermission(PERMISSION_FOR_LOCAL);
    }

    /**
     * Negative answer to the resume question: reopens with no seek and checkResume false, so the
     * prompt doesn't come back.
     */
    private void playFromStart(Uri videoUri, DialogInterface dialogInterface, int i) {
        openVideo(videoUri, false, -1);
    }

    /**
     * Receives the URI to cast, either the original or the one a redirect resolved to.
     */
    interface UriCallback {
        void onComplete(Uri uri);
    }

    /**
     * Local files are handed back at once on the calling thread. Remote URLs are resolved on the
     * io scheduler and delivered on the main thread. On error the original URI is passed instead,
     * so the callback runs once either way unless the subscription is disposed first.
     */
    private void resolveUri(Uri videoUri, UriCallback callback) {
        boolean localFile = FileUtils2.existsLocally(videoUri);
        if (localFile) {
            callback.onComplete(videoUri);
        } else {
            disposables.add(UrlResolver.Companion.resolveRedirect(videoUri.toString())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((s) -> notifyUriParsed(callback, s), (Throwable throwable) -> notifyUriFallback(callback, videoUri, throwable)));
        }
    }

    /**
     * Can run in two passes. The first pass looks up the VideoItem, and if the saved progress
     * qualifies it decides by resume mode: 1 resumes, 2 starts over, and any other mode asks the
     * user. The answer calls openVideo again with checkResume false. The setup pass builds a fresh
     * IjkPlayerControl, restores audio and subtitle choices, attaches listeners and starts
     * playback. The seekPosition parameter shadows the field of the same name.
     */
    private void openVideo(Uri videoUri, boolean checkResume, final int seekPosition) {

        // Looks up or creates the history record by URI and subtitleId; it carries the saved
        // progress, audio track and subtitle choice used below.
        currentVideo = historyStore.findOrCreateVideo(videoUri, subtitleId);
        int resumeMode = settings.getResumeMode();

        // The resume choice is made only on the first open (checkResume true) and only when the saved
        // progress is above 10000, in the same units as getCurrentPosition. Every recursive call
        // below passes false, so the second pass always takes the setup branch and can't prompt
        // again. A finished video is saved with progress 0, so it always reopens from the start.
        if (!(currentVideo.getProgress() != null && currentVideo.getProgress() > 10000 && checkResume)) {
            // A new control is built on every setup pass; the visibility and attach listeners
            // below tie its show and hide to the system bars and padding.
            playerControl = new IjkPlayerControl(PlayerActivity.this);
            playerControl.setIsLocalFile(FileUtils2.existsLocally(this.videoUri));
            if (CastUtils.isTvDevice(this)) {
                playerControl.hideNotTVControls();
            }
            playerControl.setOnVisibilityChangedListener(new IjkPlayerControl.OnVisibilityChangedListener() {
                @Override
                public void onShown(IjkPlayerControl view) {
                    // Showing the controls brings back the system bars and lifts the subtitles and
                    // swipe panel above the controls and the bar inset.
                    showSystemUi();
                    updateSubtitleBottomPadding(true);
                    updateSwipePanelMargins(true);
                }

                @Override
                public void onHidden(IjkPlayerControl view) {
                    hideSystemUi();
                    updateSubtitleBottomPadding(false);
                    updateSwipePanelMargins(false);
                }
            });
            playerControl.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Kept so applyRotationPadding can pad this view; insets are captured here
                    // because the window's root insets are read once the view is attached.
                    attachedView = v;

                    applyWindowInsets();
                    applyRotationPadding(getWindowManager().getDefaultDisplay().getRotation());
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // On detach the bars are hidden and padding is reset, so a later attach
                    // computes it again from scratch.
                    hideSystemUi();
                    v.setPadding(0, 0, 0, 0);
                    v.requestLayout();
                }
            });
            // The spinner stays until the prepared callback hides it.
            showProgress();
            // A null or -1 track means no stored audio choice, so the player keeps its default
            // track.
            if (currentVideo.getAudioTrack() != null && currentVideo.getAudioTrack() != -1) {
                videoView.setAudioTrack(currentVideo.getAudioTrack());
            }
            // An index above 0 means an embedded track was chosen. 0 is what the subtitle menu
            // stores when embedded subtitles are cleared, so that case falls through to the
            // external file path.
            if (currentVideo.getSubtitle_index() != null && currentVideo.getSubtitle_index() > 0) {
                videoView.setSubtitleEmbedId(currentVideo.getSubtitle_index());
                playerControl.refreshSubIcon(true);
            } else {
                String subtitlePath = currentVideo.getSubtitlePath();
                if (!TextUtils.isEmpty(subtitlePath)) {
                    // A failed load of the external file is ignored so playback still starts; the
                    // icon below reflects only whether a path is stored.
                    try {
                        videoView.setSubtitleAsync(currentVideo.getSubtitlePath());
                    } catch (Exception ignore) {
                    }
                }
                playerControl.refreshSubIcon(!TextUtils.isEmpty(subtitlePath));
            }

            // The timing shift and the target TextView are set before the URI, so subtitle output
            // has somewhere to go when playback begins.
            videoView.setSubtitleShift(settings.getSubtitleShift());
            videoView.setSubtitleTextView(subtitleView);
            videoView.setMediaController(playerControl.getMediaControllerWrapper());
            videoView.setVideoURI(videoUri);
            // Without a title from the intent, the file name taken from the URI is shown.
            if (TextUtils.isEmpty(title)) {
                title = FileUtils2.getFileName(videoUri);
            }
            playerControl.setFileName(title);
            // Reflects a cast session that is already playing when the screen opens.
            playerControl.showCastingNowButton(castManager.isPlayingMedia());
            // Key handling routes up and down to volume. Down while locked moves focus to the
            // unlock button instead, so a remote can reach it.
            videoView.setKeyDownListener(new IjkVideoView.IExtListener() {
                @Override
                public void onKeyUp() {
                    volumeUp();
                }

                @Override
                public void onKeyDown() {
                    try {
                        if (playerControl.isLocked()) {
                            findViewById(R.id.unlock).requestFocus();
                        } else {
                            volumeDown();
                        }
                    } catch (Throwable t) {
                        Logger.Companion.log(t);
                    }

                }

                @Override
                public void onVolumeUp() {
                    volumeUp();
                }

                @Override
                public void onVolumeDown() {
                    volumeDown();
                }

                @Override
                public void onSeekKeys(int position, int duration) {
                    // seekInfo shows seek progress for key seeks; the null check guards a missing
                    // view.
                    if (seekInfo != null) {
                        seekInfo.showProgress(position, duration);
                    }

                }

                @Override
                public void onControlPanelToggle() {
                    if (seekInfo != null) {
                        seekInfo.hide();
                    }

                }

                @Override
                public void onVolumeMute() {
                    mute();
                }
            });
            // The lambda captures this call's seekPosition argument, and seekToSavedWhenPrepared
            // prefers the intent's position field over it.
            videoView.setOnPreparedListener((mediaPlayer) -> seekToSavedWhenPrepared(seekPosition, mediaPlayer));
            videoView.setOnCompletionListener((mediaPlayer) -> onPlaybackCompleted(mediaPlayer));
            videoView.setOnErrorListener((mediaPlayer, what, extra) -> onPlaybackError(mediaPlayer, what, extra));
            videoView.start();

            // A seek is also issued right after start, besides the one in the prepared callback.
            if (seekPosition != -1) {
                videoView.seekTo(seekPosition);
            }

            playerControl.setExtEventListener(new IjkPlayerControl.IMediaExtension() {
                @Override
                public void onPlayPause(boolean paused) {
                    // Pausing shows the rectangle ad over a dimmed video; resuming hides it.
                    setRectAdVisible(paused);
                }

                // Exit used by closePlayer after the rate prompt: interstitial if ready, else
                // finish.
                private void exitPlayer() {
                    if (adController.isInterstitialReady()) {
                        adController.showInterstitial();
                    } else {
                        finish();
                    }
                }

                @Override
                public void closePlayer() {
                    Intent intent = getIntent();
                    // The current position is returned to the caller with RESULT_OK.
                    intent.putExtra("position", videoView.getCurrentPosition());
                    setResult(RESULT_OK, intent);
                    // Progress is written before the rate prompt and the exit it leads to.
                    saveProgress();
                    ratePrompt.showRatePromptIfNeeded(settings, PlayerActivity.this, () -> exitPlayer());
                }

                @Override
                public void onLocalCast() {
                    // Logs the cast start, then hands the cast URI to the helper; any throw leads
                    // to a dialog whose positive button opens a store page.
                    try {
                        AnalyticsEvents.Companion.logEventWithAction(AnalyticsEvents.Companion.getStartCastAction(), "type", "LocalCast");
                        CastUtils.openWithLocalCast(PlayerActivity.this, getCastUri());
                    } catch (Throwable t) {
                        t.printStackTrace();
                        showCastLocalHint();
                    }

                }

                @Override
                public void onAllCast() {
                    try {
                        AnalyticsEvents.Companion.logEventWithAction(AnalyticsEvents.Companion.getStartCastAction(), "type", "AllCast");
                        CastUtils.openWithAllCast(PlayerActivity.this, getCastUri());
                    } catch (Throwable t) {
                        t.printStackTrace();
                        showCastAllHint();
                    }

                }

                // Called with the resolved URI. The preparing dialog is dismissed whether the cast
                // call succeeds or throws, and only the failure path shows the store hint.
                private void castXCast(Uri uri) {
                    try {
                        AnalyticsEvents.Companion.logEventWithAction(AnalyticsEvents.Companion.getStartCastAction(), "type", "CastXCast");
                        CastUtils.openWithCastToTv(PlayerActivity.this, uri);
                        if (preparingDialog != null) {
                            preparingDialog.dismiss();
                            preparingDialog = null;
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                        if (preparingDialog != null) {
                            preparingDialog.dismiss();
                            preparingDialog = null;
                        }

                        showCastToTvHint();
                    }

                }

                @Override
                public void onStartXCast() {
                    // Remote sources get the one-time hint and a preparing dialog because their
                    // URI goes through redirect resolution first; local ones skip both.
                    boolean remoteSource = !FileUtils2.existsLocally(videoUri);
                    showCastHintIfNeeded(remoteSource, () -> startXCast(remoteSource));
                }

                // showPreparing is the remote flag; the dialog stays up until castXCast dismisses
                // it.
                private void startXCast(boolean showPreparing) {
                    if (showPreparing) {
                        preparingDialog = (new AlertDialog.Builder(PlayerActivity.this)).setMessage(R.string.preparing_message).show();
                    }

                    resolveUri(getCastUri(), (resolvedUri) -> castXCast(resolvedUri));
                }

                @Override
                public void onMenuSettings() {
                    // The mode is stored so onResume can tell whether settings changed it; request
                    // code 75 is the one onActivityResult reads.
                    savedOrientationMode = settings.getOrientationMode();
                    Intent intent = new Intent(PlayerActivity.this, MainSettingsActivity.class);
                    startActivityForResult(intent, 75);
                }

                @Override
                public void onSubClicked() {
                    // Without storage permission the dialog waits for onRequestPermissionsResult
                    // under the subtitle request code.
                    if (!hasStoragePermission(PlayerActivity.this)) {
                        requestStoragePermission(PERMISSION_FOR_SUB);
                    } else {
                        showSubtitleDialog();
                    }

                }

                @Override
                public void onChromeCastActivity() {
                    castManager.openExpandedControls();
                }

                @Override
                public void changeOrientation() {
                    // The flag is set first so later lock and unlock calls don't override the
                    // manual orientation.
                    orientationChanging = true;
                    setOrientationFromRotation();
                }

                @Override
                public void onStartChromeCast() {
                    AnalyticsEvents.Companion.logEventWithAction(AnalyticsEvents.Companion.getStartCastAction(), "type", "ChromeCast");
                    startChromeCast();
                }

                @Override
                public void onClickInLockMode() {
                    showUnlockButton();
                }

                @Override
                public void onLock() {
                    // Locking shows the unlock button, pins orientation to the current rotation
                    // and turns touch gestures off; onUnlockClicked undoes each step.
                    showUnlockButton();
                    infoControl.showMessage(getString(R.string.VideoView_player_locked));
                    applyOrientationLock(true);
                    touchControl.setTouchEnabled(false);
                }

                @Override
                public void onVideoRestart() {
                    // Shows the spinner, then rebuilds playback at the current position.
                    showProgress();
                    reloadPlayer();
                }

                @Override
                public void onAspectRatioChanged() {
                    // toggleAspectRatio returns an index into the aspect_ratio string array, used
                    // for the message and stored as the default.
                    int ratioId = videoView.toggleAspectRatio(false, 0.0F);
                    infoControl.showMessage(getResources().getStringArray(R.array.aspect_ratio)[ratioId]);
                    settings.setAspectId(ratioId);
                }

                @Override
                public String getSubtitle() {
                    // Returns the marker "embed" when an embedded track is active, otherwise
                    // whatever external subtitle the view holds.
                    return videoView.getEmbeddedSubtitleIndex() != -1 ? "embed" : videoView.getSubtitle();
                }

                @Override
                public void switchToFloatPlayer() {
                    // Progress is saved first because showFloatPlayer may finish every activity in
                    // the task.
                    saveProgress();
                    showFloatPlayer();
                }

                @Override
                public boolean isCasting() {
                    return castManager.isPlayingMedia();
                }

                @Override
                public boolean isSeekable() {
                    // Reports seekable while no view exists.
                    return videoView != null ? videoView.isSeekable() : true;
                }

            });
        } else {
            if (resumeMode == 1) {
                openVideo(videoUri, false, currentVideo.getProgress());
            } else {
                if (resumeMode == 2) {
                    openVideo(videoUri, false, -1);
                } else {
                    MessageDialog dialog = new MessageDialog(this);
                    dialog.setMessageText(getString(R.string.playback_resume));
                    dialog.focusPositiveOnShow();
                    dialog.setPositiveButton(R.string.yes, (dialogInterface, i) -> playFromSavedPosition(videoUri, dialogInterface, i));
                    dialog.setNegativeButton(R.string.no, (dialogInterface, i) -> playFromStart(videoUri, dialogInterface, i));
                    dialog.setCancelable(false);
                    dialog.show();
                }
            }
        }
    }

    /**
     * Reverses onLock: releases the orientation lock, hides the button, unlocks and shows the
     * control, re-enables touch and cancels the pending hide.
     */
    private void onUnlockClicked(View view) {
        applyOrientationLock(false);
        hideUnlockButton();
        playerControl.lock(false);
        playerControl.show();
        touchControl.setTouchEnabled(true);
        handler.removeCallbacks(hideUnlockRunnable);
    }

    /**
     * Error path of resolveUri: the error is dropped and the unresolved URI is used.
     */
    private static void notifyUriFallback(PlayerActivity.UriCallback callback, Uri videoUri, Throwable throwable) {
        callback.onComplete(videoUri);
    }

    /**
     * Success path of resolveUri: the resolved string is parsed back into a Uri.
     */
    private static void notifyUriParsed(PlayerActivity.UriCallback callback, String siteUrl) {
        callback.onComplete(Uri.parse(siteUrl));
    }

    /**
     * The dialog calls confirmCastHint with the listener on OK; the field keeps the dialog so a
     * configuration change can rebuild it.
     */
    private void showCastHint(CastHintDialog.CastHintListener okListener) {
        castHintDialog = new CastHintDialog(this, () -> confirmCastHint(okListener));
        castHintDialog.show();
    }

    /**
     * Returns position 0 with RESULT_OK to the caller, then goes through the rate prompt to
     * exitAfterCompletion.
     */
    private void onPlaybackCompleted(IMediaPlayer mp) {
        currentVideo.setProgress(0);
        historyStore.saveVideo(currentVideo);
        Intent intent = getIntent();
        intent.putExtra("position", 0);
        setResult(RESULT_OK, intent);
        ratePrompt.showRatePromptIfNeeded(settings, PlayerActivity.this, () -> exitAfterCompletion());
    }

    /**
     * Showing is skipped unless the banner is loaded and the container is hidden, so repeated
     * pause calls don't place the banner twice; hiding always restores full opacity. Example:
     * paused with a banner ready, the container turns visible, the video drops to alpha 0.4 and
     * the banner is placed in adContainer.
     */
    private void setRectAdVisible(boolean visible) {
        System.out.println("changeRectVisibility: " + visible);
        if (visible) {
            if (adController.isBannerReady() && rectAdContainer.getVisibility() != View.VISIBLE) {
                System.out.println("changeRectVisibility: isPlayerBannerReady true");
                rectAdContainer.setVisibility(View.VISIBLE);
                videoView.setAlpha(0.4F);
                adController.showBanner(adContainer);
            }
        } else {
            videoView.setAlpha(1.0F);
            rectAdContainer.setVisibility(View.GONE);
        }

    }

    /**
     * The hint appears once per install: the flag is stored before the dialog opens, and only when
     * show is true. In every other case the listener runs at once.
     */
    private void showCastHintIfNeeded(boolean show, CastHintDialog.CastHintListener listener) {
        if (!settings.getXCastHintShown() && show) {
            settings.setXCastHintShown(true);
            showCastHint(listener);
        } else {
            listener.onOk();
        }
    }

    /**
     * Every playback error shows one dialog and returns true, which tells the player the error was
     * handled. Dismissing the dialog by button or by cancel finishes the activity through
     * onDialogDismissedFinish.
     */
    private boolean onPlaybackError(IMediaPlayer mediaPlayer, int what, int extra) {
        MessageDialog dialog = new MessageDialog(PlayerActivity.this);
        dialog.setMessageText(getString(R.string.error_playback));
        dialog.setPositiveButton(R.string.cancel, null);
        dialog.setCancelable(true);
        dialog.setOnDismissListener(dialogInterface -> onDialogDismissedFinish(dialogInterface));
        dialog.show();

        return true;
    }


    /**
     * Full physical display size, including bar areas. API 17 and up use getRealSize, and API 14
     * to 16 call getRawWidth and getRawHeight by reflection. Any reflection failure, or an older
     * API, leaves 0 x 0; callers then see no inset, because the real size is never bigger.
     */
    public static Point getRealScreenSize(Context context) {
        Display display = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                size.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                size.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }

        return size;
    }

    private void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    /**
     * Pads the attached control away from the bar: at ROTATION_90 the side inset goes on the
     * right, at any other rotation on the left, and the bottom inset always goes at the bottom.
     * Example: an inset of (126, 0) at ROTATION_270 gives a left padding of 126. The subtitles and
     * swipe panel are then fitted to the control's visibility, and failures such as a null control
     * are printed and ignored.
     */
    private void applyRotationPadding(int rotation) {
        try {
            Point diff = getBarInsetSize();

            if (rotation == Surface.ROTATION_90) {
                if (attachedView != null) {
                    attachedView.setPadding(0, 0, diff.x, diff.y);
                }
            } else {
                if (attachedView != null) {
                    attachedView.setPadding(diff.x, 0, 0, diff.y);
                }
            }

            if (attachedView != null) {
                attachedView.requestLayout();
            }

            // Hidden controls use the low subtitle offset; shown controls use the higher offset
            // plus the bottom bar size.
            if (!playerControl.isShowing()) {
                subtitleView.setPadding(0, 0, 0, getResources()
                        .getDimensionPixelOffset(R.dimen.player_subtitle_height_2));
            } else {
                subtitleView.setPadding(0, 0, 0, getResources()
                        .getDimensionPixelOffset(R.dimen.player_subtitle_height_1) + diff.y);
            }

            updateSwipePanelMargins(playerControl.isShowing());
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Prepared callback for reloadPlayer, seeking to the position captured before the reload; -1
     * skips the seek.
     */
    private void seekWhenPreparedAfterReload(final int position, IMediaPlayer mp) {
        try {
            hideProgress();
            if (position != -1)
                videoView.seekTo(position);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Opens the system overlay permission screen for this package; the retry on return comes from
     * checkOverlayRunnable in onResume.
     */
    private void openOverlaySettings(DialogInterface dialog, int which) {
        try {
            startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 1231);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Yes answer: reopens seeking to the saved progress, without asking again.
     */
    private void playFromSavedPosition(Uri videoUri, DialogInterface dialogInterface, int i) {
        openVideo(videoUri, false, currentVideo.getProgress());
    }

    /**
     * Runs the pending cast action on OK and drops the dialog reference; a null listener leaves
     * both untouched.
     */
    private void confirmCastHint(CastHintDialog.CastHintListener okListener) {
        if (okListener != null) {
            okListener.onOk();
            castHintDialog = null;
        }
    }

    /**
     * The bottom margin is the bar inset plus a panel offset while the controls show, and the top
     * margin is a second offset only while they show. Example: an inset y of 132 with hidden
     * controls gives bottom 132 and top 0.
     */
    private void updateSwipePanelMargins(boolean controlsVisible) {
        Point diff = getBarInsetSize();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) swipePanel.getLayoutParams();
        layoutParams.bottomMargin = diff.y + (controlsVisible ?
                getResources().getDimensionPixelOffset(R.dimen.player_swipe_panel_height_1)
                : 0);
        layoutParams.topMargin = controlsVisible ?
                getResources().getDimensionPixelOffset(R.dimen.player_swipe_panel_height_2)
                : 0;
        swipePanel.setLayoutParams(layoutParams);
    }

    private void hideProgress() {
        progressView.setVisibility(View.GONE);
    }


    private void onSystemUiChanged(int visibility) {
        // SYSTEM_UI_FLAG_VISIBLE means the system bars came back, for example after a swipe, while
        // the controls are hidden. The controls are shown so they stay in step with the bars.
        if (visibility == View.SYSTEM_UI_FLAG_VISIBLE && !playerControl.isShowing()) {
            playerControl.show();
        }

    }

    /**
     * The intent position wins on the first prepare and is reset to -1, so a later prepare uses
     * the passed position. Example: launched with position 5000 and opened with -1, the first
     * prepare seeks to 5000; with no intent position and 5000 passed from history, it seeks to the
     * passed 5000.
     */
    private void seekToSavedWhenPrepared(int position, IMediaPlayer mediaPlayer) {
        try {
            hideProgress();
            if (seekPosition != -1) {
                videoView.seekTo(seekPosition);
                seekPosition = -1;
            } else {
                if (position != -1) {
                    videoView.seekTo(position);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void cancelOverlayPermission(DialogInterface dialog, int which) {
        // Negative button of the overlay dialog: stops the retry that onResume schedules.
        overlayPermissionPending = false;
    }

    /**
     * Orientation recorded together with the insets in applyWindowInsets; getBarInsetSize reads it
     * to decide which inset is the bar. It holds the int default until then.
     */
    int displayOrientation;
    private void finishOnDialog(DialogInterface dialogInterface, int i) {
        finish();
    }

    /**
     * Entry point from onCreate. Local files without storage permission wait for the grant; a null
     * URI shows an error dialog whose only button finishes; otherwise openVideo runs with the
     * resume check on.
     */
    private void startPlaybackCheckingPermission(boolean b) {
        if (FileUtils2.existsLocally(videoUri) && !hasStoragePermission(this)) {
            requestStoragePermission(PERMISSION_FOR_LOCAL);
        } else {
            if (videoUri == null) {
                MessageDialog dialog = new MessageDialog(PlayerActivity.this);
                dialog.setMessageText(getString(R.string.error_playback));
                dialog.setPositiveButton(R.string.cancel, (dialogInterface, i) -> finishOnDialog(dialogInterface, i));
                dialog.setCancelable(false);
                dialog.show();
            } else {
                openVideo(videoUri, true, -1);
            }
        }
    }

    /**
     * Below API 23 the storage permission is granted at install, so the runtime check is only made
     * on API 23 and up.
     */
    public static boolean hasStoragePermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(
                        context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Prefers the intent's source_type extra, otherwise labels the source by whether the URI
     * exists locally. onCreate logs it and skips the orientation mode when it is "sbr".
     */
    private String getSourceType() {
        if (!TextUtils.isEmpty(sourceType)) {
            return sourceType;
        } else {
            boolean local = FileUtils2.existsLocally(videoUri);
            if (local) {
                return "local";
            } else {
                return "stream";
            }
        }
    }

    /**
     * Opens a store page through the market scheme; if no activity handles it, the throw is only
     * printed.
     */
    private void openLocalCastMarket(DialogInterface dialog, int which) {
        try {
            startActivity((new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.localcast"))));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Bar height is the real height minus the usable height when positive. Example: real 2340 and
     * usable 2208 give 132, which is added to the controls-shown offset; with hidden controls only
     * the lower offset is used.
     */
    private void updateSubtitleBottomPadding(boolean controlsVisible) {
        Point screenSize = getScreenSize(this);
        Point realSize = getRealScreenSize(this);

        int padding = 0;

        if (screenSize.y < realSize.y)
            padding = realSize.y - screenSize.y;

        if (!controlsVisible) {
            subtitleView.setPadding(0, 0, 0, getResources().getDimensionPixelOffset(R.dimen.player_subtitle_height_2));
        } else {
            subtitleView.setPadding(0, 0, 0, padding + getResources().getDimensionPixelOffset(R.dimen.player_subtitle_height_1));
        }
    }

    /**
     * API 28 and up only. It takes the first set of system window insets with any side non-zero
     * and freezes it with the rotation at that moment, so later calls change nothing until
     * onCreate clears insetsCaptured. All-zero insets aren't stored, so capture waits for a later
     * attach.
     */
    private void applyWindowInsets() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            int insetTop = getWindow().getDecorView().getRootWindowInsets().getSystemWindowInsetTop();
            int insetBottom = getWindow().getDecorView().getRootWindowInsets().getSystemWindowInsetBottom();
            int insetLeft = getWindow().getDecorView().getRootWindowInsets().getSystemWindowInsetLeft();
            int insetRight = getWindow().getDecorView().getRootWindowInsets().getSystemWindowInsetRight();

            if (!insetsCaptured) {
                if (insetTop != 0 || insetBottom != 0 || insetLeft != 0 || insetRight != 0) {
                    this.insetTop = insetTop;
                    this.insetBottom = insetBottom;
                    this.insetLeft = insetLeft;
                    this.insetRight = insetRight;

                    insetsCaptured = true;
                    displayOrientation = getRotationOrientation();
                }
            }

        }
    }

    /**
     * Insets frozen by applyWindowInsets and read by getBarInsetSize on API 28 and up.
     */
    int insetTop;
    int insetRight;
    int insetLeft;
    int insetBottom;
    private boolean insetsCaptured;

    private void openCastMarket(DialogInterface dialog, int i) {
        try {
            startActivity((new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.cast"))));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Only acts in orientation mode 0, where applyOrientationMode leaves orientation unspecified,
     * and only while no manual toggle has happened. Locking pins the current rotation; unlocking
     * returns to unspecified.
     */
    private void applyOrientationLock(boolean lock) {

        if (settings.getOrientationMode() == 0 && !orientationChanging) {
            if (lock) {
                setRequestedOrientation(getRotationOrientation());
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }

    /**
     * Получение размеров выреза в зависимости от текущей ориентации
     */
    private Point getBarInsetSize() {
        // x holds a side bar width and y a bottom bar height; a narrower usable width is checked
        // first, so only one of them is set. Before API 28 the size difference is used. On API 28
        // and up the frozen insets are used: the bottom inset for a portrait or unspecified
        // capture, else the right inset or, if that is 0, the left. Example before API 28: real
        // 2280x1080 and usable 2154x1080 give (126, 0).
        Point size = PlayerActivity.getScreenSize(this);
        Point realSize = PlayerActivity.getRealScreenSize(this);

        int height = 0;
        int width = 0;

        if (size.x < realSize.x) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (displayOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || displayOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT || displayOrientation == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                    width = insetBottom;
                } else {
                    width = insetRight != 0 ? insetRight : insetLeft;
                }
            } else {
                width = realSize.x - size.x;
            }

        } else if (size.y < realSize.y) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (displayOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || displayOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT || displayOrientation == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                    height = insetBottom;
                } else {
                    height = insetRight != 0 ? insetRight : insetLeft;

                    // If no side inset was captured, the size difference is used instead.
                    if (height == 0)
                        height = realSize.y - size.y;
                }

            } else {
                height = realSize.y - size.y;
            }

        }

        return new Point(width, height);
    }


    private void openScreenMirrorMarket(DialogInterface dialog, int i) {
        try {
            startActivity((new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=cast.video.screenmirroring.casttotv"))));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Called from onConfigurationChanged; a visible hint is dismissed and shown again as a new
     * dialog with the same listener.
     */
    private void dismissCastHint() {
        if (castHintDialog != null && castHintDialog.isShowing()) {
            castHintDialog.dismiss();
            //пересоздаем диалог
            showCastHint(castHintDialog.getListener());
        }
    }

    /**
     * Each hint dialog offers a store page for a cast app; cancel only closes it.
     */
    private void showCastToTvHint() {
        MessageDialog dialog = new MessageDialog(PlayerActivity.this);
        dialog.setMessageText(getString(R.string.cast_to_tv_gplay_hint));
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.setPositiveButton(R.string.install_allcast, (dialog1, which) -> openScreenMirrorMarket(dialog1, which));
        dialog.setCancelable(true);
        dialog.show();
    }

    private void showCastAllHint() {
        MessageDialog dialog = new MessageDialog(PlayerActivity.this);
        dialog.setMessageText(getString(R.string.cast_all_gplay_hint));
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.setPositiveButton(R.string.install_allcast, (dialog1, which) -> openCastMarket(dialog1, which));
        dialog.setCancelable(true);
        dialog.show();
    }

    private void showCastLocalHint() {
        MessageDialog dialog = new MessageDialog(PlayerActivity.this);
        dialog.setMessageText(getString(R.string.cast_local_gplay_hint));
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.setPositiveButton(R.string.install_allcast, (dialog1, which) -> openLocalCastMarket(dialog1, which));
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Prefers the cast URL the video view reports; if that call throws or returns empty, the
     * original URI is cast.
     */
    private Uri getCastUri() {
        String urlCast = "";
        try {
            urlCast = videoView.getCast();
        } catch (Throwable t) {
        }
        if (TextUtils.isEmpty(urlCast)) {
            return videoUri;
        } else {
            return Uri.parse(urlCast);
        }
    }

    /**
     * Casts a one-item list from index 0, titled by the file name; resumeCasting runs once the
     * controller has started it.
     */
    private void startChromeCast() {
        Uri uri = getCastUri();

        List<CastItem> items = new ArrayList<>();
        items.add(new CastItem(uri, "", FileUtils2.getFileName(uri)));
        castManager.castVideos(items, 0, () -> resumeCasting());
    }

    /**
     * On API 23 and up without overlay permission, it asks the user and marks the retry as
     * pending. With permission, it finishes every activity in the task and hands the URI to the
     * float player service with both extra arguments 0.
     */
    private void showFloatPlayer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !android.provider.Settings.canDrawOverlays(this)) {
            overlayPermissionPending = true;
            MessageDialog dialog = new MessageDialog(this);
            dialog.setMessageText(getString(R.string.alert_enable_float));
            dialog.setNegativeButton(R.string.cancel, (dialog1, which) -> cancelOverlayPermission(dialog1, which));
            dialog.setPositiveButton(R.string.ok, (dialog1, which) -> openOverlaySettings(dialog1, which));
            dialog.setCancelable(false);
            dialog.show();
        } else {
            finishAffinity();

            FloatPlayerService.sendPlayCommand(getApplication(), new Uri[]{videoUri}, 0, 0);
        }
    }

    /**
     * The position is read before stopping, because the calls after it tear playback down. The
     * same view is removed and re-added to its container, given a prepared listener that seeks to
     * that position, then reopened, sought and started.
     */
    private void reloadPlayer() {
        int position = videoView.getCurrentPosition();
        videoView.stopPlayback();
        videoView.release(true);
        ((ViewGroup) findViewById(R.id.video_container)).removeView(videoView);
        ((ViewGroup) findViewById(R.id.video_container)).addView(videoView);

        videoView.setOnPreparedListener((mediaPlayer) -> seekWhenPreparedAfterReload(position, mediaPlayer));

        videoView.openVideo();
        videoView.seekTo(position);
        videoView.start();
    }

    /**
     * Raises the volume one step and shows the new level; a step that would reach getMaxVolume is
     * ignored.
     */
    private void volumeUp() {
        int currVolume = videoView.getVolume() + 1;
        if (currVolume < videoView.getMaxVolume()) {
            videoView.setVolume(currVolume);
            infoControl.showMessageWithIcon(currVolume + "", R.drawable.ic_sound_level);
        }
    }

    /**
     * Lowers the volume one step; at 0 nothing happens.
     */
    private void volumeDown() {
        int currVolume = videoView.getVolume() - 1;
        if (currVolume >= 0) {
            videoView.setVolume(currVolume);
            infoControl.showMessageWithIcon(currVolume + "", R.drawable.ic_sound_level);
        }
    }

    /**
     * Sets the volume to 0 and shows 0 as the level.
     */
    private void mute() {

        videoView.setVolume(0);
        infoControl.showMessageWithIcon(0 + "", R.drawable.ic_sound_level);
    }

    /**
     * Builds the subtitle menu from the view's embedded tracks, or from an empty list if that call
     * throws. Removal is offered only when an embedded index above 0 or an external path is
     * stored. Each callback updates the view, the VideoItem and the control together and saves the
     * item.
     */
    private void showSubtitleDialog() {
        List<TrackInfoWrapper> embedSubtitles;
        try {
            embedSubtitles = videoView.getSubtitlesTracks();
        } catch (Throwable t) {
            embedSubtitles = new ArrayList<>();
        }

        boolean canRemove = (currentVideo.getSubtitle_index() != null && currentVideo.getSubtitle_index() > 0)
                || !TextUtils.isEmpty(currentVideo.getSubtitlePath());
        SubtitleMenuDialog dialog = new SubtitleMenuDialog(this, embedSubtitles, canRemove, new SubtitleMenuDialog.SubtitleMenuCallback() {
            @Override
            public void onSubtitleSelected(int id, String filePath) {
                // Stores both the path and the index from the menu, then reloads playback at the
                // current position after the embedded id is set.
                currentVideo.setSubtitlePath(filePath);
                currentVideo.setSubtitle_index(id);
                showProgress();

                //Обязательно сбрасываем путь к файлу перед установкой внутреннего субтитра
                try {
                    videoView.setSubtitle(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                videoView.setSubtitleEmbedId(id);
                if (playerControl != null) {
                    playerControl.hideSubtitlePanel();
                    playerControl.refreshSubIcon(true);
                }

                currentVideo.save();

                reloadPlayer();
            }

            @Override
            public void onFileSelected(String path) {
                try {
                    if (playerControl != null) {
                        playerControl.hideSubtitlePanel();
                    }

                    // Switching from an embedded track to a file clears the embedded id, stores
                    // index 0 and reloads; a file replacing a file is applied without a restart.
                    boolean needRestartVideo = videoView.getEmbeddedSubtitleIndex() != -1;

                    if (needRestartVideo) {
                        videoView.setSubtitleEmbedId(-1);
                        currentVideo.setSubtitle_index(0);
                    }
                    videoView.setSubtitle(path);
                    currentVideo.setSubtitlePath(path);
                    currentVideo.save();

                    if (needRestartVideo) {
                        reloadPlayer();
                    }

                    AnalyticsEvents.Companion.logEvent(AnalyticsEvents.Companion.getSubtitleSearchSelectedAction());
                    Toast.makeText(PlayerActivity.this, R.string.alert_sub_download_success, Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    //Можем получить сломанный файл субтитров, сообщаем об этом пользователю
                    MessageDialog dialog = new MessageDialog(PlayerActivity.this);
                    dialog.setMessageText(getString(R.string.alert_broken_subtitles));
                    dialog.setPositiveButton(R.string.cancel, null);
                    dialog.setCancelable(false);
                    dialog.show();
                }
            }

            @Override
            public void onTimingChanged() {
                // Reapplies the timing shift that is now stored in settings.
                videoView.setSubtitleShift(settings.getSubtitleShift());
            }

            @Override
            public void onToggleRequested() {
                try {
                    // Turns subtitles off: zero shift, cleared text, path and embedded id, with
                    // index 0 stored. The embedded index is read before clearing because a reload
                    // is needed only when an embedded track was active.
                    videoView.setSubtitleShift(0);

                    playerControl.refreshSubIcon(false);
                    playerControl.hideSubtitlePanel();

                    int embeddedIndex = videoView.getEmbeddedSubtitleIndex();

                    subtitleView.setText("");
                    videoView.setSubtitle(null);
                    currentVideo.setSubtitlePath(null);

                    videoView.setSubtitleEmbedId(-1);
                    currentVideo.setSubtitle_index(0);

                    currentVideo.save();

                    if (embeddedIndex != -1) {
                        reloadPlayer();
                    }
                } catch (Exception e) {
                    Logger.Companion.log(e);
                }
            }

            @Override
            public void onCancelled() {
                // Cancel only closes the subtitle panel.
                if (playerControl != null) {
                    playerControl.hideSubtitlePanel();
                }
            }
        });
        dialog.show();
    }

    private void setOrientationFromRotation() {
        // Requests the orientation opposite to the current rotation.
        int orientation = getRotationOrientation();

        int activityOrientation;

        // This swaps portrait and landscape and keeps the reverse variant. Anything else maps to
        // SCREEN_ORIENTATION_UNSPECIFIED.
        if (orientation == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            activityOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (orientation == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            activityOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        } else if (orientation == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            activityOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (orientation == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
            activityOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else {
            activityOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }

        setRequestedOrientation(activityOrientation);
    }

    private int getRotationOrientation() {
        int orientation;

        // Maps display rotation to orientation with ROTATION_0 as portrait: 90 to landscape, 180
        // to reverse portrait and 270 to reverse landscape.
        int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();

        switch (rotation) {
            case Surface.ROTATION_0:
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case Surface.ROTATION_90:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_180:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case Surface.ROTATION_270:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            default:
                orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;
        }

        return orientation;
    }

    private void hideSystemUi() {
        // Adds fullscreen, hidden navigation and sticky immersive to the kept flags; the listener
        // installed below reshows the controls when the bars return.
        systemUiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(systemUiFlags);
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> onSystemUiChanged(visibility));
    }

    /**
     * Starts with the layout flags, so content is laid out as if the bars were hidden; they are
     * never removed, so showing or hiding the bars doesn't resize the layout.
     */
    private int systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

    private void showSystemUi() {
        View decorView = getWindow().getDecorView();

        // Clears only the fullscreen and hide-navigation bits and keeps the layout and sticky
        // immersive bits.
        systemUiFlags &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
        systemUiFlags &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        decorView.setSystemUiVisibility(systemUiFlags);
    }

    private void saveBrightness() {
        // Stores window brightness in the range 1 to 100. screenBrightness is -1 when the window
        // doesn't override brightness, which clamps to 1; 0.456 becomes 45.
        int brightness = (int) ((getWindow().getAttributes().screenBrightness) * 100);
        if (brightness <= 0)
            brightness = 1;
        if (brightness > 100)
            brightness = 100;

        settings.setBrightness(brightness);
    }

    private void showUnlockButton() {
        findViewById(R.id.unlock).setVisibility(View.VISIBLE);
        // Each call restarts the 3000 ms hide timer, because the old callback is removed before
        // posting.
        handler.removeCallbacks(hideUnlockRunnable);
        handler.postDelayed(hideUnlockRunnable, UNLOCK_TIMEOUT);
    }


    private void saveProgress() {
        // Writes the current position as progress; skipped while the view or record isn't set, as
        // before openVideo has run.
        if (videoView != null && currentVideo != null) {
            currentVideo.setProgress(videoView.getCurrentPosition());
            historyStore.saveVideo(currentVideo);
        }
    }

    private void showStoragePermissionAlert() {
        // Can't be cancelled, and its only button asks for the permission again; a grant reopens
        // the video.
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessageText(getString(R.string.permission_local_alert));
        dialog.setNegativeButton(R.string.grand_permission, (dialogInterface, i) -> requestStoragePermissionFromDialog(dialogInterface, i));

        dialog.setCancelable(false);
        dialog.show();

    }

    void applyOrientationMode() {
        // Mode 1 forces landscape, mode 2 forces portrait, and any other mode leaves orientation
        // unspecified.
        int orientationMode = settings.getOrientationMode();

        int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

        if (orientationMode == 1) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (settings.getOrientationMode() == 2) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }

        setRequestedOrientation(requestedOrientation);
    }


    public void requestStoragePermission(int reqCode) {
        // The result arrives in onRequestPermissionsResult under reqCode.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, reqCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the settings screen's result (75) is handled. need_restart alone rebuilds playback
        // in place at the current position; with need_recreate the progress is saved and the
        // activity is recreated.
        if (requestCode == 75 && resultCode == RESULT_OK && data != null) {
            if (data.getBooleanExtra("need_restart", false)) {
                if (data.getBooleanExtra("need_recreate", false)) {
                    saveProgress();

                    // The recreated activity reads the same intent, and openVideo can offer the
                    // saved progress for resume.
                    recreate();
                } else {
                    showProgress();
                    int position = videoView.getCurrentPosition();

                    videoView.stopPlayback();
                    videoView.release(true);

                    ((ViewGroup) findViewById(R.id.video_container)).removeView(videoView);
                    ((ViewGroup) findViewById(R.id.video_container)).addView(videoView);

                    videoView.setOnPreparedListener((mediaPlayer) -> seekWhenPrepared(position, mediaPlayer));

                    videoView.openVideo();
                    videoView.seekTo(position);
                    videoView.start();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Cancels the hint still pending from an earlier press.
        handler.removeCallbacks(backToastRunnable);
        if (toast != null) {//Прячем предыдущий тост
            toast.cancel();
            toast = null;
        }

        long currentTimeMillis = System.currentTimeMillis();
        // Exits on a second press within 500 ms, or on any press when double back is off. Example:
        // presses at 1000 and 1300 ms differ by 300 < 500 and exit; presses at 1000 and 1600 ms
        // make the second one record 1600 and schedule the hint again.
        if (currentTimeMillis - lastBackTime < DOUBLE_BACK_TIMEOUT || !settings.getDoubleBack()) {
            Intent intent = getIntent();
            intent.putExtra("position", videoView.getCurrentPosition());
            setResult(RESULT_OK, intent);

            saveProgress();

            if (videoView != null) {
                // Playback is paused before the prompt, so the video is stopped while the prompt
                // and ad show.
                videoView.pause();
            }

            ratePrompt.showRatePromptIfNeeded(settings, PlayerActivity.this, () -> exitAfterInterstitial());
        } else {
            lastBackTime = currentTimeMillis;
            handler.postDelayed(backToastRunnable, DOUBLE_BACK_TIMEOUT);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


        // The bar side moves with the rotation, so the padding is recomputed.
        applyRotationPadding(getWindowManager().getDefaultDisplay().getRotation());

        int orientation = getRotationOrientation();

        // Ads are enabled only in portrait rotations.
        adController.setAdEnabled(orientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE && orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // A visible rect ad is hidden first because setRectAdVisible(true) skips a visible
        // container; this way the banner is placed again after the change.
        if (rectAdContainer.getVisibility() == View.VISIBLE) {
            rectAdContainer.setVisibility(View.GONE);
            setRectAdVisible(true);
        }

        dismissCastHint();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clears the capture flag so applyWindowInsets records fresh insets for this instance.
        insetsCaptured = false;

        // Stops any float player so it doesn't play alongside this screen.
        FloatPlayerService.sendStopCommand(getApplicationContext());

        settings = new Settings(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Notch mode 1 lets the window extend into the cutout on the short edges.
            if (settings.getNotchMode() == 1) {
                getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
        }

        ratePrompt = new RatePrompt();
        ratePrompt.resetStartTime();

        Intent intent = getIntent();

        // -1 means no start position; the "videoPosition" extra is tried first, then "position".
        seekPosition = -1;

        if (intent != null) {
            seekPosition = intent.getIntExtra("videoPosition", -1);
            if (seekPosition == -1) {
                seekPosition = intent.getIntExtra("position", -1);
            }
            sourceType = intent.getStringExtra("source_type");
            title = intent.getStringExtra("title");
            subtitleId = intent.getStringExtra("subtitle_id");
        }

        String action = intent.getAction();

        // ACTION_VIEW passes the video as data and ACTION_SEND as EXTRA_STREAM; with no action the
        // data is used when present. Any other action leaves videoUri null.
        if (!TextUtils.isEmpty(action)) {
            if (action.equals(Intent.ACTION_VIEW)) {
                videoUri = intent.getData();
            } else if (action.equals(Intent.ACTION_SEND)) {
                videoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            }
        } else {
            if (intent.getData() != null) {
                videoUri = intent.getData();
            }
        }

        String source = getSourceType();

        AnalyticsEvents.Companion.logEventWithAction(
                AnalyticsEvents.Companion.getVideoPageOpenedAction(),
                "sourceType", source
        );

        // The open counter grows on each create, recreate included.
        int playerCount = settings.getPlayerCount();
        playerCount++;
        settings.setPlayerCount(playerCount);


        // The orientation mode isn't applied for source "sbr" or on every third open: counts 3, 6,
        // 9 and so on.
        boolean skipOrientation = source.equals("sbr") || playerCount % 3 == 0;

        if (!skipOrientation) {
            applyOrientationMode();
        }

        setContentView(R.layout.act_videoplayer);




        // The cast controller lives in the root container; its listener updates the casting button
        // only once a control exists.
        castManager = new CastVideoController((ViewGroup) findViewById(R.id.root_container));

        castManager.setListener(new CastVideoController.SessionListener() {
            @Override
            public void onConnected() {
                if (playerControl != null) {
                    playerControl.showCastingNowButton(castManager.isPlayingMedia());
                }
            }

            @Override
            public void onDisconnected() {
                if (playerControl != null) {
                    playerControl.showCastingNowButton(false);
                }
            }
        });



        // The runnables are built once, so the handler can remove them by identity.
        checkOverlayRunnable = () -> resumeFloatPlayerIfPending();
        disposables = new CompositeDisposable();
        historyStore = new VideoRepository();
        handler = new Handler();
        backToastRunnable = () -> showBackToast();
        seekInfo = findViewById(R.id.seek_info);
        touchControl = findViewById(R.id.touch_control);
        swipePanel = findViewById(R.id.swipe_panel);
        adContainer = findViewById(R.id.rect_ad);
        rectAdContainer = findViewById(R.id.rect_ad_container);
        subtitleView = findViewById(R.id.subtitle);
        progressView = findViewById(R.id.progress);
        infoControl = findViewById(R.id.infoContainer);
        videoView = findViewById(R.id.video_view);
        hideUnlockRunnable = () -> hideUnlockButton();

        // The unlock button starts hidden and is shown only through lock mode.
        findViewById(R.id.unlock).setVisibility(View.GONE);
        findViewById(R.id.unlock).setOnClickListener(view -> onUnlockClicked(view));

        touchControl.setEventListener(new TouchAdjustControl.TouchAdjustListener() {
            @Override
            public void setLeftProgress(int progress) {
            }

            @Override
            public int getInitLeftProgress() {
                // Initial brightness for the left gesture, clamped to 0..100; the matching setter
                // ignores changes.
                int progress = (int) ((getWindow().getAttributes().screenBrightness) * 100);
                if (progress < 0) {
                    progress = 0;
                }
                if (progress > 100) {
                    progress = 100;
                }
                return progress;
            }

            @Override
            public void setMiddleProgress(int progress) {
            }

            @Override
            public int getInitMiddleProgress() {
                return 0;
            }

            @Override
            public void setRightProgress(int progress) {
                if (videoView != null && infoControl != null) {

                    // The right gesture sets the volume directly, up to the maximum set below.
                    videoView.setVolume(progress);
                    infoControl.showMessageWithIcon(progress + "", R.drawable.ic_sound_level);
                }
            }

            @Override
            public int getInitRightProgress() {
                return videoView.getVolume();
            }

            @Override
            public void onTap() {
                if (playerControl != null) {
                    // A tap toggles the controls and resets the swipe panel margins to match.
                    playerControl.toggleVisibility();
                    updateSwipePanelMargins(playerControl.isShowing());
                }
            }
        });
        touchControl.setMaxMiddle(TOUCH_MIDDLE_MAX);
        touchControl.setMaxRight(videoView.getMaxVolume());

        adController = AdControllerFactory.Companion.createController(this);

        int orientation = getRotationOrientation();

        // Ads start enabled only outside the landscape rotations; onConfigurationChanged keeps
        // this up to date.
        adController.init(orientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE && orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        adController.loadBanner(0);
        adController.loadInterstitial(new AdController.AdStateListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailed() {
                finish();
            }

            @Override
            public void onAdExpired() {
            }
        }, false, 0);

        // This comes last, because openVideo uses videoView, settings, historyStore, castManager
        // and adController, which are all set up above.
        startPlaybackCheckingPermission(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ads are destroyed only on a real finish, not when the activity is recreated.
        if (isFinishing()) {
            adController.destroy();
        }

        // Pending handler work and subscriptions are dropped and the cast listener is cleared, so
        // nothing calls into the destroyed activity.
        handler.removeCallbacks(checkOverlayRunnable);

        castManager.setListener(null);
        disposables.dispose();
        handler.removeCallbacks(backToastRunnable);

        if (videoView != null) {
            videoView.stopPlayback();
            videoView.release(true);
            videoView.stopBackgroundPlay();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Brightness is saved on every pause.
        saveBrightness();
        handler.removeCallbacks(hideUnlockRunnable);
        try {
            if (videoView != null) {
                // Only a playing video is recorded, so onResume doesn't start a video the user had
                // paused.
                if (videoView.isPlaying()) {
                    wasPlaying = true;
                    pausePosition = videoView.getCurrentPosition();
                    videoView.pause();
                }
            }
            if (playerControl != null) {
                if (playerControl.isLocked()) {
                    // Releases the orientation lock while the screen is away.
                    applyOrientationLock(false);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_FOR_LOCAL: {
                // A granted local permission starts the normal open with the resume check; a
                // denial shows the alert that asks again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openVideo(videoUri, true, -1);
                } else {
                    showStoragePermissionAlert();
                }

                break;
            }
            case PERMISSION_FOR_SUB: {
                // A denial for subtitles is silent.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showSubtitleDialog();
                }

                break;
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // savedOrientationMode is set when settings open, so a changed mode is reapplied on
        // return. It starts at 0, so a nonzero mode is also applied on the first resume.
        if (savedOrientationMode != settings.getOrientationMode()) {
            applyOrientationMode();
        }

        // The locked state survives a pause: the controls stay hidden and the unlock button shows
        // again with its timer.
        if (playerControl != null && playerControl.isLocked()) {
            playerControl.hide();
            showUnlockButton();
        }

        // The subtitle size is read again on each resume to pick up settings changes.
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getSubtitleSize());

        try {
            // Restores a video that was playing at pause, at the saved position, and shows the
            // controls.
            if (wasPlaying && playerControl != null) {
                wasPlaying = false;
                videoView.seekTo((int) pausePosition);
                videoView.start();
                playerControl.show();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Posted again on each resume; after 500 ms it retries the float player if the overlay
        // prompt was pending.
        handler.removeCallbacks(checkOverlayRunnable);
        handler.postDelayed(checkOverlayRunnable, 500);
    }


}
