package com.tencent.klevin.utils;

import android.content.Intent;
import android.net.Uri;

import com.tencent.klevin.KlevinContext;

import java.io.File;

public class FileUtils2 {

    /** Hands the APK at path to the system's package installer. */
    public static void installApk(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        KlevinContext.getInstance().getContext().startActivity(intent);
    }
}
