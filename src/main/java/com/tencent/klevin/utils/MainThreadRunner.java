/*
 * Sends Runnables to one shared Handler on the main Looper, either now or after a delay, so any
 * thread can hand work to the UI thread.
 */
package com.tencent.klevin.utils;

import android.os.Handler;
import android.os.Looper;

public class MainThreadRunner {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static void post(Runnable runnable) {
        HANDLER.post(runnable);
    }

    public static void post(Runnable runnable, long delayMillis) {
        HANDLER.postDelayed(runnable, delayMillis);
    }

    public static void remove(Runnable runnable) {
        HANDLER.removeCallbacks(runnable);
    }
}
