/*
 * Background thread that downloads a URL to a file path and reports to a Listener. Cancellation is
 * cooperative: interrupt only sets a flag, which run checks before connecting, after connecting
 * and after every chunk, deleting the partial file when set. A cancelled run still ends in
 * onComplete, and any exception ends in onError with an empty message, in both cases only when a
 * listener is set.
 */
package com.callevex.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadTask extends Thread {
    private String url;
    private String destPath;

    private Listener listener;

    private volatile boolean cancelled;

    public DownloadTask(String url, String destPath, Listener listener) {
        this.url = url;
        this.destPath = destPath;
        this.listener = listener;
    }

    /**
     * Deletes the target file whenever it returns true, so a cancelled download leaves nothing
     * behind.
     */
    private boolean checkCancelled() {
        if (cancelled) {
            deleteTargetFile();
            return true;
        }
        return false;
    }

    private void deleteTargetFile() {
        try {
            new File(destPath).delete();
        } catch (Exception e) {
        }
    }


    protected void onSuccess() {
        if (listener != null) {
            listener.onComplete();
        }
    }


    /**
     * Hook for subclasses, receiving a percentage from 0 to 100; it does nothing here.
     */
    protected void onProgress(Integer... progress) {

    }

    /**
     * Replaces Thread.interrupt, so the thread itself is never interrupted and a pending sleep
     * runs to its end.
     */
    @Override
    public void interrupt() {
        cancelled = true;
    }

    @Override
    public void run() {
        super.run();
        try {
            if (checkCancelled()) {
                onSuccess();
                return;
            }

            URL url = new URL(this.url);
            URLConnection connection = url.openConnection();
            connection.connect();

            if (checkCancelled()) {
                onSuccess();
                return;
            }

            // this will be useful so that you can show a typical 0-100% progress bar
            int fileLength = connection.getContentLength();

            File file = new File(destPath);
            if (!file.exists()) {
                file.createNewFile();
            }

            // download the file, read from the connection above; both streams close on every way
            // out. The output truncates any existing file at destPath.
            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                 OutputStream output = new FileOutputStream(file)) {
                byte data[] = new byte[4096];
                // total is a long so total * 100 can't overflow: 30,000,000 bytes times 100 would
                // exceed the int range.
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress, when the length is known
                    if (fileLength > 0) {
                        // Example: 4096 bytes read of 8192 gives 50. getContentLength returns -1
                        // when the size is unknown, and then no progress is sent.
                        onProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                    // Throttles the loop to at most one 4 KB chunk every 10 ms.
                    Thread.sleep(10);
                    if (checkCancelled()) {
                        onSuccess();
                        return;
                    }
                }
                output.flush();
            }
            onSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError("");
            }
        }
    }

    public interface Listener {
        void onComplete();

        void onError(String error);
    }
}
