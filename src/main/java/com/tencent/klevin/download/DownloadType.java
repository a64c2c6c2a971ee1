/*
 * Kind of download a request asks for; requests default to NORMAL.
 */
package com.tencent.klevin.download;

public enum DownloadType {
    NORMAL, APK
}
