/*
 * Stand-in for the mediation ad SDK's entry point (an ad service, not served here): initialize
 * keeps the config, and the callbacks waiting for it are called once on the main thread.
 */
package com.bytedance.msdk.api.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GMMediationAdSdk {
    private static GMAdConfig config;
    private static final List<GMSettingConfigCallback> callbacks = new ArrayList<>();

    public static void initialize(Context context, GMAdConfig adConfig) {
        config = adConfig;
        List<GMSettingConfigCallback> waiting = new ArrayList<>(callbacks);
        callbacks.clear();
        for (GMSettingConfigCallback callback : waiting) {
            runOnMain(callback::configLoad);
        }
    }

    public static GMAdConfig getConfig() {
        return config;
    }

    public static boolean configLoadSuccess() {
        return config != null;
    }

    public static void registerConfigCallback(GMSettingConfigCallback callback) {
        if (configLoadSuccess()) {
            runOnMain(callback::configLoad);
        } else if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    private static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
