/*
 * Tells whether a package is installed by asking PackageManager for its info;
 * NameNotFoundException means the package is absent.
 */
package com.tencent.klevin.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {

    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
