/*
 * Immutable view of one task's id, URL, file location, status and byte counts. It also holds a
 * whole-number percentage, computed once at construction.
 */
package com.tencent.klevin.download;

import java.io.File;

/** A snapshot of one task, as listeners and queries see it. */
public class DownloadTask {

    public final int id;
    public final String url;
    public final String fileName;
    public final String savePath;
    public final DownloadStatus status;
    public final long totalBytes;
    public final long currentBytes;
    public final int progress;

    public DownloadTask(int id, String url, String fileName, String savePath, DownloadStatus status,
                        long totalBytes, long currentBytes) {
        this.id = id;
        this.url = url;
        this.fileName = fileName;
        this.savePath = savePath;
        this.status = status;
        this.totalBytes = totalBytes;
        this.currentBytes = currentBytes;
        // Integer percent, rounded down: 512 of 2048 bytes gives 25. A total of zero or less gives
        // 0 instead of dividing by zero.
        this.progress = totalBytes > 0 ? (int) (currentBytes * 100 / totalBytes) : 0;
    }

    public boolean fileExists() {
        // Checks the disk on each call, so the answer can differ from status.
        return new File(savePath, fileName).exists();
    }

    @Override
    public String toString() {
        return "DownloadTask{id=" + id + ", file=" + fileName + ", status=" + status + ", bytes=" + currentBytes
                + "/" + totalBytes + "}";
    }
}
