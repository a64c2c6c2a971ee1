/*
 * Receives a WebView's client events and passes them on to one receiver. These cover page start
 * and finish, progress, title, errors, console output, window close, file choosers and the render
 * process ending.
 */
package com.tencent.klevin.base.webview.listener;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.tencent.klevin.base.webview.WebConsoleMessage;

/** What a WebView's clients hear from the page, handed on. */
public interface WebViewListener {

    void onCloseWindow();

    void onConsoleMessage(WebConsoleMessage info);

    void onProgressChanged(int progress);

    void openFileChooser(ValueCallback<Uri> callback, Intent fileChooserParams);

    /**
     * The boolean is the receiver's answer to whether it takes the chooser.
     */
    boolean onShowFileChooser(ValueCallback<Uri[]> callback, Intent fileChooserParams);

    void onReceivedTitle(String title);

    void onPageFinished(String url);

    void onPageStarted(String url, Bitmap favicon);

    void onReceivedError(int errorCode, String description, String failingUrl);

    void onRenderProcessGone(String reason);
}
