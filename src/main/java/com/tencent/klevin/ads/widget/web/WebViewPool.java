package com.tencent.klevin.ads.widget.web;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tencent.klevin.base.log.ARMLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a few AdWebViews for reuse, as a WebView is slow to create. Each one's context is swapped
 * for its user's while obtained and for the application's while pooled. Main thread only.
 */
public class WebViewPool {

    /**
     * Views recycled while two are already pooled are destroyed, not kept.
     */
    private static final int MAX_SIZE = 2;

    private static final WebViewPool INSTANCE = new WebViewPool();

    private final List<AdWebView> pool = new ArrayList<>();

    public static WebViewPool getInstance() {
        return INSTANCE;
    }

    /** A pooled or new AdWebView, or null when no WebView can be created on this device. */
    public AdWebView obtain(Context context) {
        if (!pool.isEmpty()) {
            // The cast holds only for views whose context is a MutableContextWrapper, as those
            // made below are.
            AdWebView adWebView = pool.remove(pool.size() - 1);
            ((MutableContextWrapper) adWebView.getWebView().getContext()).setBaseContext(context);
            return adWebView;
        }
        try {
            // Wrapping the user's context lets the view be rebound to another context later
            // without being recreated.
            return new AdWebView(new MutableContextWrapper(context));
        } catch (Throwable e) {
            // Throwable is caught because creating a WebView can fail with an error, not just an
            // exception.
            ARMLog.e("KLEVINSDK_WebViewPool", "WebView can't be created", e);
            return null;
        }
    }

    /** Takes back a WebView that its user has detached its handlers and listeners from. */
    public void recycle(AdWebView adWebView) {
        WebView webView = adWebView.getWebView();
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        adWebView.setInterceptorChain(null);
        webView.setVisibility(View.VISIBLE);
        // Blanking the page and its history keeps the last ad's content and back stack from
        // reaching the next user.
        webView.loadUrl("about:blank");
        webView.clearHistory();
        if (pool.size() >= MAX_SIZE) {
            // Destroyed views are not kept, so a view must not be used after recycling it.
            webView.destroy();
            return;
        }
        MutableContextWrapper context = (MutableContextWrapper) webView.getContext();
        // A pooled view holds the application context so it doesn't keep its last user's context
        // alive.
        context.setBaseContext(context.getApplicationContext());
        pool.add(adWebView);
    }
}
