package com.tencent.klevin.utils;

import android.content.Context;
import android.graphics.Rect;
import android.os.PowerManager;
import android.view.View;

public class ViewVisibilityUtils {

    /**
     * True when the view is shown, more opaque than minAlpha, on a screen that is on (when
     * checkScreenOn is set) and at least minPercent of its area is on screen.
     */
    public static boolean isVisible(Context context, View view, int minPercent, double minAlpha, boolean checkScreenOn) {
        if (view == null || !view.isShown() || view.getAlpha() <= minAlpha) {
            return false;
        }
        if (checkScreenOn && !((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive()) {
            return false;
        }
        Rect rect = new Rect();
        // long, so a large view's area can't overflow int.
        long area = (long) view.getWidth() * view.getHeight();
        // Compared by multiplying, with no division: a 100×200 view with 100×100 on screen is 50%,
        // passing a minPercent of 50. A zero-size view is never visible.
        return view.getGlobalVisibleRect(rect) && area > 0
                && (long) rect.width() * rect.height() * 100 >= area * minPercent;
    }
}
