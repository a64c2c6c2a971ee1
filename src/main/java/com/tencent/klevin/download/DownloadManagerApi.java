/*
 * Contract of the download manager. It starts tasks from a DownloadInfo or from a URL with JSON,
 * looks tasks up by URL, pauses, deletes or marks them, and registers listeners for status
 * changes.
 */
package com.tencent.klevin.download;

import com.tencent.klevin.download.manager.TaskItem;

import java.util.List;

public interface DownloadManagerApi {

    int startDownload(DownloadInfo downloadInfo);

    int startDownload(String url, String json);

    TaskItem getTask(String url);

    List<TaskItem> getTasks();

    void markInstalled(int taskID);

    void updateStatus(int taskID, DownloadStatus status);

    void addListener(DownloadListener downloadListener);

    DownloadTask getTaskInfo(String url);

    List<TaskItem> getAllTasks();

    /**
     * Matches on both URL and file name, unlike getTaskInfo.
     */
    DownloadTask queryTaskInfo(String url, String fileName);

    void removeListener(DownloadListener downloadListener);

    void pauseDownload(String url, String key);

    void release();

    void deleteDownload(String url, String key);

    void clearListeners();
}
