/*
 * Wraps a WebViewWrapper with JavaScript enabled and a JsBridge on it. It installs a WebViewClient
 * and a WebChromeClient that forward each event to the current WebViewListener. The listener is
 * null-checked at every call, so it can be set or replaced at any time. Requests go through the
 * InterceptorChain on the WebView's request thread. Loading and settings pass straight to the
 * wrapper.
 */
package com.tencent.klevin.ads.widget.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.klevin.base.web.bridge.JsBridge;
import com.tencent.klevin.base.webview.WebConsoleMessage;
import com.tencent.klevin.base.webview.WebViewWrapper;
import com.tencent.klevin.base.webview.interceptor.InterceptorChain;
import com.tencent.klevin.base.webview.listener.WebViewListener;

/**
 * An ad page's WebView with its JsBridge. It hands each request to the interceptor chain and what
 * its clients hear to the WebViewListener; both may be null.
 */
public class AdWebView {

    private final WebViewWrapper webView;

    private final JsBridge jsBridge;

    /**
     * volatile because shouldInterceptRequest runs on a WebView background thread, not on the
     * thread that sets the chain.
     */
    private volatile InterceptorChain interceptorChain;

    private WebViewListener webViewListener;

    public AdWebView(Context context) {
        webView = new WebViewWrapper(context);
        webView.getSettings().setJavaScriptEnabled(true);
        // Built on the same wrapper after JavaScript is enabled.
        jsBridge = new JsBridge(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Read once into a local, so a concurrent change between the null check and the
                // call cannot matter.
                InterceptorChain chain = interceptorChain;
                // A null response lets the WebView load the URL normally.
                return chain == null ? null : chain.intercept(request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (webViewListener != null) {
                    webViewListener.onPageStarted(url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (webViewListener != null) {
                    webViewListener.onPageFinished(url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (webViewListener != null) {
                    webViewListener.onReceivedError(errorCode, description, failingUrl);
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                if (webViewListener != null) {
                    // didCrash true gives "crashed"; otherwise the renderer was killed, for
                    // example by the system to reclaim memory.
                    webViewListener.onRenderProcessGone(detail.didCrash() ? "crashed" : "killed");
                }
                return super.onRenderProcessGone(view, detail);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                if (webViewListener != null) {
                    webViewListener.onCloseWindow();
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                if (webViewListener != null) {
                    // Copies the level, text, source and line into a WebConsoleMessage, which
                    // WebErrorFilter can test.
                    webViewListener.onConsoleMessage(new WebConsoleMessage(message.messageLevel(),
                            message.message(), message.sourceId(), message.lineNumber()));
                }
                // Returning true marks the message handled, so the WebView does not log it itself.
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (webViewListener != null) {
                    webViewListener.onProgressChanged(progress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (webViewListener != null) {
                    webViewListener.onReceivedTitle(title);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Without a listener this returns false, meaning no chooser was shown. Otherwise
                // the listener gets the callback and an intent built from the params; if it
                // returns true, it must eventually invoke the callback.
                return webViewListener != null && webViewListener.onShowFileChooser(callback, params.createIntent());
            }
        });
    }

    public WebView getWebView() {
        return webView;
    }

    public JsBridge getJsBridge() {
        return jsBridge;
    }

    public WebSettings getWebSettings() {
        return webView.getSettings();
    }

    public void setViewCallback(WebViewWrapper.ViewCallback callback) {
        // The callback is stored on the wrapper.
        webView.setViewCallback(callback);
    }

    public void setWebViewListener(WebViewListener listener) {
        webViewListener = listener;
    }

    public void setInterceptorChain(InterceptorChain chain) {
        interceptorChain = chain;
    }

    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // Loads directly through the wrapper; requests for sub-resources still pass through the
        // interceptor chain.
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}
