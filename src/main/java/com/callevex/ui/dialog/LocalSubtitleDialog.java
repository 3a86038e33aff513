package com.callevex.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lime.video.player.R;
import com.callevex.data.SubtitleScanner;
import com.callevex.data.entity.SubtitleFolder;
import com.callevex.gallery.SubtitleFolderAdapter;
import com.callevex.ui.subtitle.SubtitleMenuDialog.SubtitleMenuCallback;
import com.callevex.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Scans storage for subtitle files and lists them by folder. Choosing one reports its path and
 * closes.
 */
public class LocalSubtitleDialog extends RevealDialog {
    private SubtitleFolderAdapter folderAdapter;
    private SubtitleScanner scanner;
    private View progressView;
    private io.reactivex.disposables.CompositeDisposable disposables;
    private SubtitleMenuCallback selectListener;

    /** Class constructor specifying the activity context */
    public LocalSubtitleDialog(Activity activity) {
        super(activity);
    }

    /**
     * Method that is called when the Close button is clicked where we will exit the dialog
     *
     * @param view
     */
    private void onCloseClick(View view) {
        dismiss();
    }

    /**
     * This method will add a SubtitleFolder item to the list adapter once the scanner has found it
     *
     * @param folder
     */
    private void addFolder(SubtitleFolder folder) {
        // Folders arrive one by one while the scan runs. upsert keeps a folder that is reported
        // again from showing twice.
        folderAdapter.upsertFolder(folder);
    }

    /**
     * Method called when the list item is clicked which in turn triggers a sub file selection event
     *
     * @param location
     */
    private void onSubtitleSelected(String location) {
        if (selectListener != null) {
            selectListener.onFileSelected(location);
        }
        dismiss();
    }

    /**
     * Method called when an error occurs within the scanner which in turn makes the progress spinner to disappear
     *
     * @param error
     */
    private void onScanError(Throwable error) {
        // The spinner is hidden. The empty message is not shown, since that happens only in
        // onScanComplete.
        error.printStackTrace();
        progressView.setVisibility(View.INVISIBLE);
    }

    /**
     * Method that will be triggered to start the scanning process
     */
    private void startScan() {
        progressView.setVisibility(View.VISIBLE);
        // Scans external storage and the path from FileUtils.getStoragePath. Results go to
        // addFolder, failures to onScanError, the end to onScanComplete.
        disposables.add(scanner.scanDirectories(Environment.getExternalStorageDirectory(), new File(FileUtils.getStoragePath(getContext(), true)))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(folder -> addFolder(folder), error -> onScanError(error), () -> onScanComplete()));
    }

    /**
     * Method that is called when the scanner has completed its scanning task. It will dismiss the progress spinner and display an empty list message based on whether there are
     * any eligible sub files found
     */
    private void onScanComplete() {
        try {
            progressView.setVisibility(View.INVISIBLE);
            // The empty message appears only when the scan has finished with no folders. It starts
            // GONE in onCreate.
            if (folderAdapter.getFolders().size() == 0) {
                findViewById(R.id.empty).setVisibility(View.VISIBLE);
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_subtitles_loacal;
    }

    /**
     * Sets the listener notified of the chosen subtitle file and shows the dialog
     *
     * @param listener
     */
    public void setSelectListener(SubtitleMenuCallback listener) {
        // Also shows the dialog, so callers set the listener through here rather than calling show
        // themselves.
        selectListener = listener;
        show();
    }

    @Override
    protected RevealAnchor getRevealAnchor() {
        return RevealAnchor.MIDDLE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter starts with an empty list so the scan can add folders as they are found.
        folderAdapter = new SubtitleFolderAdapter(getContext());
        folderAdapter.setListener(path -> onSubtitleSelected(path));
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.galleryView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(folderAdapter);
        folderAdapter.setFolders(new ArrayList<SubtitleFolder>());
        scanner = new SubtitleScanner();
        progressView = findViewById(R.id.progress);
        findViewById(R.id.right).setOnClickListener(v -> onCloseClick(v));

        findViewById(R.id.empty).setVisibility(View.GONE);
        // Created before startScan, which registers the scan with it.
        disposables = new io.reactivex.disposables.CompositeDisposable();
        startScan();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends the scan registered in startScan when the dialog stops.
        disposables.dispose();
    }
}
