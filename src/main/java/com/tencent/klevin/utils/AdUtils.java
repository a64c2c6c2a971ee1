package com.tencent.klevin.utils;

import android.content.Context;

import com.tencent.klevin.ads.bean.AdInfo;

public class AdUtils {

    /** An ad expires at its expiry time, in milliseconds since the epoch. */
    public static boolean isAdExpired(Context context, AdInfo adInfo) {
        // Expired from the expiry millisecond itself, since the test is >=.
        return System.currentTimeMillis() >= adInfo.getExpireTime();
    }
}
