/*
 * Copies a TaskItem into a DownloadTask under the item's lock, which the scheduler also holds
 * while it changes status and byte counts, so the copy reflects one moment.
 */
package com.tencent.klevin.download.manager;

import com.tencent.klevin.download.DownloadTask;

public class DefaultTaskInfoConverter implements TaskInfoConverter {

    @Override
    public DownloadTask convert(TaskItem item) {
        synchronized (item) {
            return new DownloadTask(item.getId(), item.getInfo().url, item.getFileName(), item.getSavePath(),
                    item.getStatus(), item.totalBytes, item.currentBytes);
        }
    }
}
