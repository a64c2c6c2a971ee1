package com.tencent.klevin;

import android.util.Log;

import com.tencent.klevin.base.log.ARMLog;

/**
 * Stand-in for the exception report that goes to the ad network's server, which is not rebuilt:
 * the report is written to the log instead.
 */
public class KlevinManager {

    private static final String TAG = "KLEVINSDK_EXCEPTION";

    public static void reportException(Throwable t) {
        // The whole stack trace goes into the log message under KLEVINSDK_EXCEPTION.
        ARMLog.e(TAG, "reportException: " + Log.getStackTraceString(t));
    }
}
