package com.tencent.klevin.utils;

import com.tencent.klevin.base.log.ARMLog;

/**
 * Stand-in for the event report that goes to the ad network's server, which is not rebuilt: the
 * event is written to the log instead.
 */
public class ReportUtils {

    public static void reportEvent(String requestId, String event) {
        // Writes the event to the log at info level; nothing is sent.
        ARMLog.i("KLEVINSDK_REPORT", "event=" + event + " requestId=" + requestId);
    }
}
