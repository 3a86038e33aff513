/*
 * Provides two file helpers: finding the root of a storage volume by whether it is removable, and
 * taking the extension of a file name. From API 30 getStoragePath uses StorageVolume.getDirectory;
 * before that it works out the root from the app's external files folders.
 */
package com.callevex.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;

public class FileUtils {

    /**
     * Root path of the first removable (or, with removable false, non-removable) storage volume,
     * or "" when there is none.
     */
    public static String getStoragePath(Context context, boolean removable) {
        if (context == null) return "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            // Volumes are checked in the order StorageManager gives them. The first one that
            // matches and has a directory wins; a volume that is not mounted has none.
            for (StorageVolume volume : storageManager.getStorageVolumes()) {
                File dir = volume.getDirectory();
                if (volume.isRemovable() == removable && dir != null) return dir.getAbsolutePath();
            }
            return "";
        }
        // Before API 30: each volume's app folder, e.g. "/storage/XXXX-XXXX/Android/data/<pkg>/files",
        // cut back to the volume root.
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir != null && Environment.isExternalStorageRemovable(dir) == removable) {
                String path = dir.getAbsolutePath();
                // indexOf finds the first "/Android/data/", and everything from there on is cut
                // off.
                int end = path.indexOf("/Android/data/");
                return end < 0 ? path : path.substring(0, end);
            }
        }
        return "";
    }

    /**
     * The extension without the dot, e.g. "srt" for "a.b.srt"; "" when the name has none.
     */
    public static String getExtension(File file) {
        String name = file.getName();
        // The part after the last dot is taken, so a name ending in a dot gives "" and ".nomedia"
        // gives "nomedia".
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
