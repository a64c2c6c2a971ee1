/*
 * Implements the repository callback by writing one debug line per event, tagged TASK_ADDED or
 * TASK_REMOVED and followed by the task's string form.
 */
package com.tencent.klevin.download.manager;

import com.tencent.klevin.download.DownloadTask;
import com.tencent.klevin.download.repository.TaskRepository;
import com.tencent.klevin.download.util.DownloadLogger;

/** Logs the tasks that the repository adds and removes. */
public class DownloadCallback implements TaskRepository.Callback {

    @Override
    public void onTaskAdded(DownloadTask task) {
        // Runs inside the lock that createTask holds.
        DownloadLogger.debug("KLEVINSDK_DOWNLOAD::Repository", "TASK_ADDED " + task);
    }

    @Override
    public void onTaskRemoved(DownloadTask task) {
        DownloadLogger.debug("KLEVINSDK_DOWNLOAD::Repository", "TASK_REMOVED " + task);
    }
}
