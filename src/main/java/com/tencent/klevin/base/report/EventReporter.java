package com.tencent.klevin.base.report;

import com.tencent.klevin.base.log.ARMLog;

/**
 * Stand-in for the event report that goes to the ad network's server, which is not rebuilt: the
 * report is written to the log instead.
 */
public class EventReporter {

    /**
     * Every field is written as text on one line; a null field shows as "null".
     */
    public static void report(String key, String requestId, String event, int errorCode, String errorMsg,
                              String value, long cost, String extra, String level, int position, int count) {
        ARMLog.i("KLEVINSDK_REPORT", "event=" + event + " key=" + key + " requestId=" + requestId
                + " code=" + errorCode + " msg=" + errorMsg + " value=" + value + " cost=" + cost
                + " extra=" + extra + " level=" + level + " position=" + position + " count=" + count);
    }
}
