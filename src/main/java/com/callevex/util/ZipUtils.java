/*
 * Extracts every entry of a zip file into a target folder, creating folders as needed and
 * overwriting existing files. Entries that would resolve outside the folder are skipped, and any
 * error ends the work silently, leaving what was already written.
 */
package com.callevex.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    public static void unzip(String zipFile, String location) {
        final int BUFFER = 4096;
        String filename;
        try {
            // The trailing slash lets entry names be appended directly to form paths.
            if (!location.endsWith("/")) {
                location += "/";
            }
            File f = new File(location);
            if (!f.isDirectory()) {
                f.mkdirs();
            }
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), BUFFER));
            try {
                // Compared with a trailing separator so that a sibling such as "/out2" isn't taken
                // as inside "/out".
                String rootPath = f.getCanonicalPath();
                if (!rootPath.endsWith(File.separator)) {
                    rootPath += File.separator;
                }
                ZipEntry ze = null;
                while ((ze = zin.getNextEntry()) != null) {
                    filename = ze.getName();

                    // entries must stay inside the target folder
                    if (!new File(location + filename).getCanonicalPath().startsWith(rootPath)) {
                        continue;
                    }

                    if (ze.isDirectory()) {
                        File fmd = new File(location + filename);
                        if (!fmd.isDirectory()){
                            fmd.mkdirs();
                        }
                        continue;
                    }

                    File file = new File(location + filename);
                    File parent = file.getParentFile();
                    // File entries may come before their folder entries, or have none, so the
                    // parent is made here.
                    if (parent != null && !parent.isDirectory()) {
                        parent.mkdirs();
                    }
                    FileOutputStream fout = new FileOutputStream(file, false);
                    BufferedOutputStream bufferOut = new BufferedOutputStream(fout, BUFFER);
                    try {
                        int read;
                        byte buffer[] = new byte[BUFFER];
                        while ((read = zin.read(buffer, 0, BUFFER)) != -1) {
                            bufferOut.write(buffer, 0, read);
                        }

                        // Only reached when copying succeeds; the finally still flushes and closes
                        // the output either way.
                        zin.closeEntry();
                    } finally {
                        bufferOut.flush();
                        bufferOut.close();
                    }

                }

            } finally {
                zin.close();
            }
        } catch (Exception e) {
            return;
        }
    }

}
