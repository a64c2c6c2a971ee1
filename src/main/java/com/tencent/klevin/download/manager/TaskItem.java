package com.tencent.klevin.download.manager;

import com.tencent.klevin.download.DownloadInfo;
import com.tencent.klevin.download.DownloadStatus;

import java.io.File;

/**
 * One download task. Its byte counts and generation change only under its own lock, held by the
 * scheduler; a new generation ends the transfer that an older one began.
 */
public class TaskItem {

    private final int id;
    private final DownloadInfo info;
    private final String savePath;
    /**
     * volatile so the status can be read without the lock; the counts and generation below need
     * it.
     */
    private volatile DownloadStatus status = DownloadStatus.CREATE;
    long totalBytes;
    long currentBytes;
    /**
     * Bumped by the scheduler to end older transfers, which compare it with their own.
     */
    int generation;

    public TaskItem(int id, DownloadInfo info, String savePath) {
        this.id = id;
        this.info = info;
        this.savePath = savePath;
    }

    public int getId() {
        return id;
    }

    public DownloadInfo getInfo() {
        return info;
    }

    public String getSavePath() {
        return savePath;
    }

    public String getFileName() {
        // The file is named by the info's key, not by its URL.
        return info.key;
    }

    public File getFile() {
        return new File(savePath, getFileName());
    }

    public DownloadStatus getStatus() {
        return status;
    }

    public void setStatus(DownloadStatus status) {
        this.status = status;
    }

    /** The file is there with all the bytes the server announced. */
    public synchronized boolean isFileValid() {
        File file = getFile();
        return file.isFile() && file.length() == totalBytes;
    }

    @Override
    public synchronized String toString() {
        return "TaskItem{id=" + id + ", url=" + info.url + ", key=" + info.key + ", status=" + status + ", bytes="
                + currentBytes + "/" + totalBytes + "}";
    }
}
