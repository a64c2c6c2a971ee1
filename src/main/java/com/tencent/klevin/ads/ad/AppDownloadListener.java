package com.tencent.klevin.ads.ad;

/** Told of the download of an ad's app, on the main thread. */
public interface AppDownloadListener {

    void onIdle();

    void onDownloadStart(long downloadId, String url, String filename);

    void onDownloadActive(long downloadId, long totalBytes, String url, String filename);

    void onDownloadPaused(long downloadId, long totalBytes, String url, String filename);

    void onDownloadFailed(long downloadId, long totalBytes, String url, String filename);

    void onDownloadFinished(long downloadId, String url, String filename);

    void onInstalled(String appName, String pkgName);
}
