package com.tencent.klevin.utils;

import android.net.Uri;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** The last path segment of a URL, or the URL's hash when its path has none. */
    public static String getFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        // hashCode may be negative, so the name can start with a minus sign.
        return name == null ? String.valueOf(url.hashCode()) : name;
    }
}
