package com.tencent.klevin.download;

import com.tencent.klevin.download.core.DownloadEnvironment;

public class DownloadConfig {

    /** How many files download at once; later tasks wait for a free thread. */
    public int maxThreads = 2;
    /**
     * May be null; DefaultDownloadEnvironment hands it out as the query listener.
     */
    public DownloadEnvironment.QueryListener queryListener;
}
