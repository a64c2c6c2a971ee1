package com.tencent.klevin.ads.ad;

/** Told of the download of an ad's app, on the main thread. */
public interface AppDownloadListener {

    void onIdle();

    /**
     * totalBytes and currentBytes are byte counts; only the start, active, paused, failed and
     * finished calls carry totalBytes.
     */
    void onDownloadStart(long totalBytes, String fileName, String appName);

    void onDownloadActive(long totalBytes, long currentBytes, String fileName, String appName);

    void onDownloadPaused(long totalBytes, long currentBytes, String fileName, String appName);

    void onDownloadFailed(long totalBytes, long currentBytes, String fileName, String appName);

    void onDownloadFinished(long totalBytes, String fileName, String appName);

    void onInstalled(String fileName, String appName);
}
