// Stand-in for PRDownloader (not served): downloads for real over HTTP on a background thread
// into dirPath/fileName; progress and the result are posted to the main thread; cancel stops it.
package com.downloader;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Only starts and cancels here; PRDownloader also offers pause, resume and status queries.
 */
public class PRDownloader {
    static final Map<Integer, DownloadRequest> running = new ConcurrentHashMap<>();

    /** The stand-in keeps no settings, so there is nothing to set up. */
    public static void initialize(Context context) {
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    public static void cancel(int downloadId) {
        DownloadRequest request = running.remove(downloadId);
        if (request != null) {
            request.cancelled = true;
        }
    }
}
