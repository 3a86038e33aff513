package com.callevex.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lime.video.player.R;
import com.callevex.data.entity.GalleryDir;
import com.callevex.ui.view.MaxListView;

import java.util.List;

/**
 * Lists folders with a check box each. Checking one marks that GalleryDir as ignored.
 */
public class IgnoredFolderDialog extends Dialog {
    private MaxListView listView;
    private FolderSelectListener folderListener;
    private List<GalleryDir> folders;
    /** Each folder's ignored flag as it was given, put back on cancel. */
    private boolean[] ignoredBefore;

    /**
     * Class constructor specifying activity context
     *
     * @param activity
     */
    public IgnoredFolderDialog(Activity activity) {
        // setFolders must be called before show, since the adapter reads folders for its count and
        // rows.
        super(activity, R.style.customPickerDialog);
    }

    /**
     * MEthod called when the Cancel button is clicked
     *
     * @param view
     */
    private void onCancelClick(View view) {
        // Puts back the flags toggled on the GalleryDir objects; the listener is not called.
        for (int i = 0; i < folders.size(); i++) {
            folders.get(i).setIgnored(ignoredBefore[i]);
        }
        dismiss();
    }

    /**
     * Method called when the OK button is clicked
     *
     * @param view
     */
    private void onOkClick(View view) {
        if (folderListener != null) {
            // Passes the same list the adapter edited in place, with each item's ignored flag as
            // left by the user.
            folderListener.onFoldersSelected(folders);
        }
        dismiss();
    }

    /**
     * Sets the data used to generate the list adapter
     *
     * @param folders
     * @param listener
     */
    public void setFolders(List<GalleryDir> folders, FolderSelectListener listener) {
        this.folders = folders;
        this.folderListener = listener;
        ignoredBefore = new boolean[folders.size()];
        for (int i = 0; i < folders.size(); i++) {
            ignoredBefore[i] = folders.get(i).getIgnored();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_picker);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        listView = (MaxListView) findViewById(R.id.list);
        listView.setAdapter(new FolderAdapter(getContext()));

        TextView textView = (TextView) findViewById(R.id.right);
        listView.setMaxHeightLandscape(getContext().getResources().getDimensionPixelOffset(R.dimen.dialog_ignore_max_h_land));
        listView.setMaxHeightPortrait(getContext().getResources().getDimensionPixelOffset(R.dimen.dialog_ignore_max_h_port));

        textView.setVisibility(View.VISIBLE);
        textView.setOnClickListener(v -> onOkClick(v));
        textView.setText(R.string.ok);
        textView = (TextView) findViewById(R.id.left);
        textView.setOnClickListener(v -> onCancelClick(v));
        textView.setVisibility(View.VISIBLE);
        textView.setText(R.string.cancel);
        textView = (TextView) findViewById(R.id.title);
        textView.setText(R.string.ignored_folders);
    }

    public interface FolderSelectListener {
        void onFoldersSelected(List<GalleryDir> dirs);
    }

    private class FolderAdapter extends ArrayAdapter<String> {
        private LayoutInflater inflater;

        /**
         * Class constructor specifying the activity context.
         *
         * @param context
         */
        public FolderAdapter(Context context) {
            // getView is overridden, so the -1 resource is never inflated. Rows come from folders
            // through getCount.
            super(context, -1);
            inflater = LayoutInflater.from(context);
        }
        // toggles the ignored flag for an item from within the folder name

        private void toggleIgnored(CheckBox checkBox, GalleryDir dir, View view) {
            checkBox.setChecked(!checkBox.isChecked());
            dir.setIgnored(checkBox.isChecked());
            notifyDataSetChanged();
        }
        // syncs the ignored flag for an item with its check box

        private void syncIgnored(GalleryDir dir, CheckBox checkBox, View view) {
            // The check box has already flipped itself on click, so its state is copied, not
            // flipped again.
            dir.setIgnored(checkBox.isChecked());
            notifyDataSetChanged();
        }
        // toggles the ignored flag for an item from within the row

        private void toggleIgnoredFromRow(CheckBox checkBox, GalleryDir dir, View view) {
            // A row click does not reach the check box, so it is flipped here by hand before the
            // flag is copied.
            checkBox.setChecked(!checkBox.isChecked());
            dir.setIgnored(checkBox.isChecked());
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // Rows are reused, so the check state, text and all three listeners are set again
            // every time. This keeps a reused row tied to the current dir.
            if (v == null) {
                v = inflater.inflate(R.layout.item_picker_check, null);
            }
            final GalleryDir dir = folders.get(position);
            final CheckBox checkBox = (CheckBox) v.findViewById(R.id.check);
            TextView textView = (TextView) v.findViewById(R.id.name);
            checkBox.setChecked(dir.getIgnored());
            textView.setText(dir.getTitle());
            v.setOnClickListener(view -> toggleIgnoredFromRow(checkBox, dir, view));
            textView.setOnClickListener(view -> toggleIgnored(checkBox, dir, view));
            checkBox.setOnClickListener(view -> syncIgnored(dir, checkBox, view));
            return v;
        }
    }
}
