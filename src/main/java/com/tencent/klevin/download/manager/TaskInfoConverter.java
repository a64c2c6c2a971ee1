/*
 * Turns a TaskItem into the DownloadTask form that repository callbacks receive.
 */
package com.tencent.klevin.download.manager;

import com.tencent.klevin.download.DownloadTask;

public interface TaskInfoConverter {

    DownloadTask convert(TaskItem item);
}
