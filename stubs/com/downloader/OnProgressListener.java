// Stand-in for PRDownloader's progress callback: see PRDownloader.
package com.downloader;

public interface OnProgressListener {
    void onProgress(Progress progress);
}
