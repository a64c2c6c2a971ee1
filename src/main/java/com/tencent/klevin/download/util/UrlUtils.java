package com.tencent.klevin.download.util;

public class UrlUtils {

    /**
     * Case-insensitive prefix test; a null url throws NullPointerException.
     */
    public static boolean isHttp(String url) {
        return url.regionMatches(true, 0, "http://", 0, 7);
    }

    public static boolean isHttps(String url) {
        return url.regionMatches(true, 0, "https://", 0, 8);
    }
}
