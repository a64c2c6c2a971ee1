package com.tencent.klevin.utils;

import android.os.Handler;
import android.os.Looper;

public class MainThreadRunner {

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
