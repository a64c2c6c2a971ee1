/*
 * Static pass-throughs to android.util.Log at debug, info and error level. The three-argument e
 * also logs the throwable.
 */
package com.tencent.klevin.base.log;

import android.util.Log;

/** The SDK's tagged logging over android.util.Log. */
public class ARMLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
