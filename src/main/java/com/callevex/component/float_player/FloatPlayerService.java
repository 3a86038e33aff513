/*
 * Plays a video in an overlay window. The static send methods put an action and its extras into an
 * intent and start the service, and onStartCommand dispatches on that action. PLAY builds the
 * window and an IjkVideoView and starts playback. UPDATE applies the keep-screen-on flag from
 * Settings again. Any other action stops playback, removes the view and stops the service. play
 * sets windowManager, windowParams and videoView together, and applyKeepScreenOn and stop use them
 * afterwards.
 */
package com.callevex.component.float_player;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.WindowManager;

import tv.danmaku.ijk.IjkVideoView;
import tv.danmaku.ijk.Settings;

/**
 * Plays a video in a small window over other apps. The commands come as intents built by the
 * static send methods.
 */
public class FloatPlayerService extends Service {
    /**
     * The action strings name the commands, and the extra keys are shared by sendPlayCommand and
     * onStartCommand, so both sides must change together.
     */
    private static final String ACTION_PLAY = "com.callevex.float_player.PLAY";
    private static final String ACTION_STOP = "com.callevex.float_player.STOP";
    private static final String ACTION_UPDATE = "com.callevex.float_player.UPDATE";
    private static final String EXTRA_URIS = "uris";
    private static final String EXTRA_INDEX = "index";
    private static final String EXTRA_POSITION = "position";

    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private IjkVideoView videoView;

    /**
     * Plays uris[index] from position (ms).
     */
    public static void sendPlayCommand(Context context, Uri[] uris, int index, int position) {
        Intent intent = new Intent(context, FloatPlayerService.class);
        intent.setAction(ACTION_PLAY);
        // The Uri array is stored as a Parcelable[], which is why onStartCommand reads it back
        // with getParcelableArrayExtra and casts the element it picks.
        intent.putExtra(EXTRA_URIS, uris);
        intent.putExtra(EXTRA_INDEX, index);
        intent.putExtra(EXTRA_POSITION, position);
        // startService delivers each command to the one running instance and creates the service
        // first if needed.
        context.startService(intent);
    }

    public static void sendStopCommand(Context context) {
        Intent intent = new Intent(context, FloatPlayerService.class);
        intent.setAction(ACTION_STOP);
        context.startService(intent);
    }

    /**
     * Applies the keep-screen-on setting to a window that shows.
     */
    public static void sendUpdateCommand(Context context) {
        Intent intent = new Intent(context, FloatPlayerService.class);
        intent.setAction(ACTION_UPDATE);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gets a null action and falls through to stop.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            Parcelable[] uris = intent.getParcelableArrayExtra(EXTRA_URIS);
            // index picks a single URI to play, so index 1 of three plays the second one; the
            // other URIs are not queued.
            play((Uri) uris[intent.getIntExtra(EXTRA_INDEX, 0)], intent.getIntExtra(EXTRA_POSITION, 0));
        } else if (ACTION_UPDATE.equals(action) && videoView != null) {
            applyKeepScreenOn();
        } else {
            // The stop command, or an update with no window to apply it to.
            stop();
        }
        // Not sticky, so a killed service is not recreated by the system with a null intent.
        return START_NOT_STICKY;
    }

    private void play(Uri uri, int position) {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Overlay windows need TYPE_APPLICATION_OVERLAY from API 26 on; TYPE_PHONE covers the
        // older versions.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // Half the screen width, at 16:9.
        int width = getResources().getDisplayMetrics().widthPixels / 2;
        // On a screen 1080 px wide the window is 540 x 303, since 540 * 9 / 16 is cut to 303.
        // FLAG_NOT_FOCUSABLE lets key input go to whatever is below.
        windowParams = new WindowManager.LayoutParams(width, width * 9 / 16, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        videoView = new IjkVideoView(this);
        windowManager.addView(videoView, windowParams);
        // Called after addView because applyKeepScreenOn calls updateViewLayout, which needs a
        // view that is attached.
        applyKeepScreenOn();
        videoView.setVideoURI(uri);
        // IjkVideoView keeps this seek until the player is prepared, so seeking straight after
        // setVideoURI still takes effect.
        videoView.seekTo(position);
        videoView.start();
    }

    private void applyKeepScreenOn() {
        // Settings is read again on every call, so a change made after play is picked up by
        // sendUpdateCommand.
        if (new Settings(this).getKeepScreenInFloat()) {
            windowParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        } else {
            windowParams.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        }
        windowManager.updateViewLayout(videoView, windowParams);
    }

    private void stop() {
        // With no view only stopSelf runs, so a stop before any play simply ends the service.
        if (videoView != null) {
            videoView.stopPlayback();
            windowManager.removeView(videoView);
            videoView = null;
        }
        stopSelf();
    }
}
