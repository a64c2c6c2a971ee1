/*
 * Lifecycle states that a download task reports to its listeners.
 */
package com.tencent.klevin.download;

public enum DownloadStatus {
    CREATE, START, PROGRESS, PAUSE, COMPLETE, FAILED, RESTART, DELETE, INSTALLED
}
