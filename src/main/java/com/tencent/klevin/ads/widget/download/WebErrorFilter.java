package com.tencent.klevin.ads.widget.download;

import android.webkit.ConsoleMessage;

import com.tencent.klevin.base.webview.WebConsoleMessage;

/** Which of the page's console messages are reported: its errors. */
public class WebErrorFilter {

    public static boolean shouldReport(WebConsoleMessage message) {
        // Null messages and every level but ERROR are dropped, warnings included.
        return message != null && message.getLevel() == ConsoleMessage.MessageLevel.ERROR;
    }
}
