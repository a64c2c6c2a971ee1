package com.tencent.klevin.utils;

import android.content.Context;

/** dp and px, each rounded to the nearest whole one. */
public class DisplayUtils {

    public static int dip2px(Context context, float dp) {
        // With density 2.75, 10 dp is 27.5 px, rounded to 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int px2dip(Context context, float px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }
}
