package com.tencent.klevin.ads.common;

/** Error codes and messages that the SDK reports and hands to listeners. */
public enum ErrorCode {
    /**
     * Each constant pairs a numeric code with its message; both fields are public and final.
     */
    AD_WEB_LOAD_FAILED(4001, "web ad load failed"),
    AD_WEB_RENDER_TIMEOUT(4002, "web ad render timeout"),
    AD_WEBVIEW_REPORT_ERROR(4003, "web ad page error");

    public final int code;
    public final String message;

    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
