package com.tencent.klevin.base.web.bridge;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.tencent.klevin.ads.widget.web.bridge.JsCallback;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.utils.JsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The native half of the bridge to an ad page. callJs calls a handler that the page registered
 * with window.WebViewJavascriptBridge, and the page answers through the "KlevinJsBridge"
 * interface with {"responseId", "responseData"} or {"responseId", "error"}.
 */
public class JsBridge {

    private static final String TAG = "KLEVINSDK_JsBridge";

    private final WebView webView;
    private final Map<String, JsCallback> callbacks = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger();

    public JsBridge(WebView webView) {
        this.webView = webView;
        webView.addJavascriptInterface(this, "KlevinJsBridge");
    }

    /** Must be called on the main thread, as the WebView requires. */
    public void callJs(String handlerName, JSONObject data, JsCallback callback) {
        String callbackId = "native_cb_" + nextId.incrementAndGet();
        if (callback != null) {
            callbacks.put(callbackId, callback);
        }
        JSONObject message = JsonBuilder.create()
                .put("handlerName", handlerName)
                .put("data", data)
                .put("callbackId", callbackId)
                .build();
        webView.evaluateJavascript("WebViewJavascriptBridge._handleMessageFromNative(" + message + ")", null);
    }

    @JavascriptInterface
    public void onMessage(String message) {
        JSONObject json;
        try {
            json = new JSONObject(message);
        } catch (JSONException e) {
            ARMLog.e(TAG, "bad message from page: " + message);
            return;
        }
        JsCallback callback = callbacks.remove(json.optString("responseId"));
        if (callback == null) {
            return;
        }
        if (json.has("error")) {
            callback.onFailure(json.optString("error"));
        } else {
            callback.onSuccess(json.optJSONObject("responseData"));
        }
    }
}
