package com.tencent.klevin.utils;

import android.content.Context;

import com.tencent.klevin.download.core.DownloadEnvironment;

public class NetworkUtils {

    /** 0 no network, 1 Wi-Fi, 2 mobile: the NetworkType's order. */
    public static int getNetworkType(Context context) {
        // Builds a new monitor on each call; nothing is kept between calls.
        return new DownloadEnvironment.NetworkMonitor(context).getNetworkType().ordinal();
    }
}
