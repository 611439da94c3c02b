// Stand-in for PRDownloader's request: see PRDownloader.
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each start runs on a new thread of its own, where PRDownloader queues downloads on an executor.
 * An HTTP status of 400 or more, or any IOException, reaches onError as an Error that carries no
 * details.
 */
public class DownloadRequest {
    private static final AtomicInteger lastId = new AtomicInteger();
    private final String url, dirPath, fileName;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private OnProgressListener progressListener;
    volatile boolean cancelled;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        progressListener = listener;
        return this;
    }

    public int start(final OnDownloadListener listener) {
        final int id = lastId.incrementAndGet();
        PRDownloader.running.put(id, this);
        new Thread(() -> {
            File file = new File(dirPath, fileName);
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                long total = connection.getContentLengthLong();
                long done = 0;
                byte[] buffer = new byte[1024];
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        final Progress progress = new Progress(done, total);
                        deliver(() -> progressListener.onProgress(progress));
                    }
                }
                deliver(listener::onDownloadComplete);
            } catch (IOException e) {
                deliver(() -> listener.onError(new Error()));
            } finally {
                PRDownloader.running.remove(id);
                if (cancelled) {
                    file.delete();
                }
            }
        }).start();
        return id;
    }

    /** Runs the callback on the main thread unless the download has been cancelled by then. */
    private void deliver(final Runnable callback) {
        mainThread.post(() -> {
            if (!cancelled) {
                callback.run();
            }
        });
    }
}
