// Stand-in for PRDownloader's result callback: see PRDownloader.
package com.downloader;

public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
