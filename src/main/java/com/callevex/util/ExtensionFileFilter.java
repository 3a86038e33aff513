/*
 * Accepts files by hidden flag, directory-only mode and a case-insensitive list of extensions,
 * checked in that order.
 */
package com.callevex.util;

import java.io.File;
import java.io.FileFilter;

/**
 * A file filter that uses extensions of the file to determine whether to show file or not.
 */
public class ExtensionFileFilter implements FileFilter {

    boolean directoriesOnly;
    boolean includeHidden;

    String[] extensions;

    public ExtensionFileFilter() {
        this(false, false, new String[0]);
    }

    public ExtensionFileFilter(boolean directoriesOnly, boolean includeHidden, String... extensions) {
        this.includeHidden = includeHidden;
        this.directoriesOnly = directoriesOnly;
        this.extensions = extensions;
    }

    public ExtensionFileFilter(String... extensions) {
        this(false, false, extensions);
    }

    @Override
    public boolean accept(File pathname) {
        if (!includeHidden && pathname.isHidden()) return false;
        if (directoriesOnly && !pathname.isDirectory()) return false;

        // A null list accepts everything that passed the checks above; an empty list, as the
        // no-argument constructor gives, rejects every file but still accepts directories.
        if (extensions == null) return true;

        if (pathname.isDirectory()) return true;

        String ext = FileUtils.getExtension(pathname);

        for (String extension : extensions) {
            // Example: with extensions {"srt"}, a file whose extension comes back as "SRT" is
            // accepted.
            if (ext.equalsIgnoreCase(extension)) return true;
        }

        return false;
    }
}
