package com.tencent.klevin.download;

/** Told of every task's status change, on the download threads. */
public interface DownloadListener {

    /**
     * Runs on a download thread; work on views must be posted to the main thread.
     */
    void onDownloadStatusChanged(DownloadStatus status, DownloadTask task);
}
