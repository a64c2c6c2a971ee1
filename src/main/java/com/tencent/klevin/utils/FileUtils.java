/*
 * Small file helpers: a path check that treats null or empty as absent, a UTF-8 read of an asset
 * into a String, and an APK install through an ACTION_VIEW intent.
 */
package com.tencent.klevin.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tencent.klevin.KlevinContext;
import com.tencent.klevin.base.log.ARMLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    public static boolean exists(String path) {
        return !StringUtils.isEmpty(path) && new File(path).exists();
    }

    /** The UTF-8 text of an asset, or null when it can't be read. */
    public static String readAssetFile(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decodes only after all bytes are in, so a multi-byte character split across two
            // buffers stays whole.
            return out.toString("UTF-8");
        } catch (IOException e) {
            ARMLog.e("KLEVINSDK_FileUtils", "readAssetFile failed: " + name, e);
            return null;
        }
    }

    /** Hands the APK at path to the system's package installer. */
    public static void installApk(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        // NEW_TASK lets the install screen start from a context that may not be an activity, such
        // as the SDK's stored context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        KlevinContext.getInstance().getContext().startActivity(intent);
    }
}
