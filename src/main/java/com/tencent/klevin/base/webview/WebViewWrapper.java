/*
 * WebView subclass whose only addition is a layout hook. After each normal layout pass, it calls
 * the registered ViewCallback, if there is one.
 */
package com.tencent.klevin.base.webview;

import android.content.Context;
import android.webkit.WebView;

/** A WebView that tells its ViewCallback each time it has been laid out. */
public class WebViewWrapper extends WebView {

    private ViewCallback viewCallback;

    public WebViewWrapper(Context context) {
        super(context);
    }

    /**
     * Replaces any earlier callback; null turns the hook off.
     */
    public void setViewCallback(ViewCallback callback) {
        viewCallback = callback;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // super runs first, so the callback sees the finished layout.
        super.onLayout(changed, left, top, right, bottom);
        if (viewCallback != null) {
            viewCallback.onLayout();
        }
    }

    public interface ViewCallback {
        void onLayout();
    }
}
