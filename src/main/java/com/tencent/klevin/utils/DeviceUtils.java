/*
 * Reads the context's current display metrics on each call, because width and height can change,
 * for example on rotation.
 */
package com.tencent.klevin.utils;

import android.content.Context;

/** The device's screen, in px. */
public class DeviceUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
