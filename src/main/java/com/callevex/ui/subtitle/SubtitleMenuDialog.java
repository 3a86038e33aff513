/*
 * Top-level subtitle menu that sends the user to one source: embedded tracks, a local picker, the
 * online search dialog, the timing dialog, or a simple on/off toggle. Every outcome goes out
 * through the SubtitleMenuCallback given to the constructor. Each path that passes on a result
 * first clears the dismiss listener and then dismisses, because otherwise onDismissed would also
 * report onCancelled. Any plain dismissal is reported as a cancellation.
 */
package com.callevex.ui.subtitle;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.lime.video.player.R;
import com.callevex.data.entity.TrackInfoWrapper;
import com.callevex.ui.dialog.LocalSubtitleDialog;
import com.callevex.ui.dialog.RevealDialog;

import java.util.List;

public class SubtitleMenuDialog extends RevealDialog {

    private Activity activity;
    /**
     * May be null; every use checks it first.
     */
    private SubtitleMenuCallback listener;
    /**
     * Must be non-null: onCreate hides the embedded button when the list is empty.
     */
    private List<TrackInfoWrapper> tracks;
    private boolean toggleEnabled;

    public SubtitleMenuDialog(Activity activity, List<TrackInfoWrapper> tracks, boolean toggleEnabled, SubtitleMenuCallback listener) {
        super(activity);
        this.tracks = tracks;
        this.activity = activity;
        this.listener = listener;
        this.toggleEnabled = toggleEnabled;
    }

    private void onDismissed(DialogInterface dialog) {
        if (listener != null)
            listener.onCancelled();
    }

    /**
     * The chooser opens over this menu. A selection closes the menu quietly and forwards the track
     * and file name. Cancelling the chooser dismisses the menu with its listener still set, so
     * onDismissed reports onCancelled.
     */
    private void showTrackChooser(View view) {
        EmbeddedSubtitleDialog dialog = new EmbeddedSubtitleDialog(activity);
        dialog.setTracks(tracks);
        dialog.setListener(new SubtitleMenuCallback() {
            @Override
            public void onToggleRequested() {

            }

            @Override
            public void onSubtitleSelected(int track, String fileName) {
                setOnDismissListener(null);
                dismiss();
                if (listener != null) {
                    listener.onSubtitleSelected(track, fileName);
                }
            }

            @Override
            public void onFileSelected(String path) {

            }

            @Override
            public void onCancelled() {
                dismiss();
            }

            @Override
            public void onTimingChanged() {

            }
        });
        dialog.show();
    }

    /**
     * The menu stays open; the outer listener goes straight to the timing dialog so its
     * onTimingChanged reaches the caller.
     */
    private void openTimingDialog(View view) {
        SubtitleTimingDialog dialog = new SubtitleTimingDialog(activity, listener);
        dialog.show();
    }


    private void onToggleClicked(View view) {
        setOnDismissListener(null);
        dismiss();
        if (listener != null) {
            listener.onToggleRequested();
        }
    }

    /**
     * Each callback closes this menu quietly and forwards the same event, so the outer listener
     * receives exactly one result from the local dialog.
     */
    private void openSubtitleSearch(View view) {
        LocalSubtitleDialog dialog = new LocalSubtitleDialog(activity);

        dialog.setSelectListener(new SubtitleMenuCallback() {
            @Override
            public void onToggleRequested() {
            }

            @Override
            public void onSubtitleSelected(int track, String fileName) {
                setOnDismissListener(null);
                dismiss();
                if (listener != null) {
                    listener.onSubtitleSelected(track, fileName);
                }
            }

            @Override
            public void onFileSelected(String path) {
                setOnDismissListener(null);
                dismiss();
                if (listener != null) {
                    listener.onFileSelected(path);
                }
            }

            @Override
            public void onCancelled() {
                setOnDismissListener(null);
                dismiss();
                if (listener != null)
                    listener.onCancelled();
            }

            @Override
            public void onTimingChanged() {

            }
        });
    }

    /**
     * The menu closes without reporting a cancellation, and the same listener is handed to
     * OpenSubtitlesDialog, which from then on reports the result.
     */
    private void openOpenSubtitles(View view) {
        setOnDismissListener(null);
        dismiss();
        OpenSubtitlesDialog dialog = new OpenSubtitlesDialog(activity);
        dialog.showWithCallback(listener);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_subtitle_main;
    }

    @Override
    protected RevealAnchor getRevealAnchor() {
        return RevealAnchor.MIDDLE;
    }

    /**
     * The dismiss listener is removed before super so that the cancellation is reported once,
     * here, rather than twice.
     */
    @Override
    public void onBackPressed() {
        setOnDismissListener(null);
        super.onBackPressed();

        if (listener != null)
            listener.onCancelled();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.opensubtitles).setOnClickListener(this::openOpenSubtitles);
        findViewById(R.id.add).setOnClickListener(this::openSubtitleSearch);
        findViewById(R.id.toggle).setOnClickListener(this::onToggleClicked);
        findViewById(R.id.timing).setOnClickListener(this::openTimingDialog);
        setOnDismissListener(this::onDismissed);
        findViewById(R.id.embedded).setOnClickListener(this::showTrackChooser);
        // The toggle is offered only when the caller enables it, and the embedded option only when
        // there are tracks.
        findViewById(R.id.toggle).setVisibility(toggleEnabled ? View.VISIBLE : View.GONE);
        findViewById(R.id.embedded).setVisibility(tracks.size() > 0 ? View.VISIBLE : View.GONE);
    }

    public interface SubtitleMenuCallback {
        void onToggleRequested();

        void onSubtitleSelected(int track, String fileName);

        void onFileSelected(String path);

        void onCancelled();

        void onTimingChanged();
    }
}
