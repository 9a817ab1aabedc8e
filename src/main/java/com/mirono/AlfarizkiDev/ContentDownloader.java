/*
 * Hands the result to the listener once: onDownloaded with the file and the server's MIME type, or
 * onError with -3 for an HTTP failure and -1 for an I/O one.
 */
package com.mirono.AlfarizkiDev;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into a file of the given folder, named as the URL's last path segment, on its
 * own thread. The listener is called on the main thread, where the screen's fields live.
 */
final class ContentDownloader extends Thread {
    interface Listener {
        void onDownloaded(DownloadedContent content);

        void onError(String error, int rc);
    }

    private final File dir;
    private final String url;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    ContentDownloader(File dir, String url, Listener listener) {
        this.dir = dir;
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(this.url).openConnection();
            try {
                // The request is sent here; statuses below 400 go on to the download.
                int status = connection.getResponseCode();
                if (status >= 400) {
                    error("HTTP " + status, -3);
                    return;
                }
                // The name comes from the URL reached after any redirect the connection followed,
                // without its query: for .../music/song.mp3?id=7 it is song.mp3, so URLs with the
                // same last segment write to one file.
                File file = new File(this.dir, new File(connection.getURL().getPath()).getName());
                try (InputStream in = connection.getInputStream();
                        OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
                // Built only after both streams have closed, so the listener gets the complete
                // file.
                final DownloadedContent content = new DownloadedContent(file, connection.getContentType());
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ContentDownloader.this.listener.onDownloaded(content);
                    }
                });
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Covers failures in connecting, reading and writing alike.
            error(String.valueOf(e), -1);
        }
    }

    private void error(final String error, final int rc) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                ContentDownloader.this.listener.onError(error, rc);
            }
        });
    }
}
