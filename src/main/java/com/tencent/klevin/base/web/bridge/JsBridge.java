package com.tencent.klevin.base.web.bridge;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.tencent.klevin.ads.widget.web.bridge.JsCallback;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.utils.JsonBuilder;
import com.tencent.klevin.utils.MainThreadRunner;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The native half of the bridge to an ad page (the page's half is the asset
 * klevin/WebViewJavascriptBridge.js). callJs calls a handler that the page registered with
 * window.WebViewJavascriptBridge, and the page answers through the "KlevinJsBridge" interface with
 * {"responseId", "responseData"} or {"responseId", "error"}. The page calls a registered Handler
 * the same way with {"handlerName", "data", "callbackId"}; the handler runs on the main thread and
 * its answer goes back with the callbackId as responseId.
 */
public class JsBridge {

    private static final String TAG = "KLEVINSDK_JsBridge";

    private final WebView webView;
    /**
     * Concurrent maps, as onMessage runs on the WebView's own thread while calls and handlers
     * change on the main thread.
     */
    private final Map<String, JsCallback> callbacks = new ConcurrentHashMap<>();
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    /**
     * Ids start at 1 and only grow, so an answer to an old call can't match a newer one.
     */
    private final AtomicInteger nextId = new AtomicInteger();

    public JsBridge(WebView webView) {
        this.webView = webView;
        // The page's bridge script calls this object by that name, so it must not change on one
        // side only.
        webView.addJavascriptInterface(this, "KlevinJsBridge");
    }

    /** Must be called on the main thread, as the WebView requires. */
    public void callJs(String handlerName, JSONObject data, JsCallback callback) {
        // An id is made even without a callback, so the page always gets one; its answer is then
        // dropped.
        String callbackId = "native_cb_" + nextId.incrementAndGet();
        if (callback != null) {
            callbacks.put(callbackId, callback);
        }
        JSONObject message = JsonBuilder.create()
                .put("handlerName", handlerName)
                .put("data", data)
                .put("callbackId", callbackId)
                .build();
        send(message);
    }

    public void registerHandler(String name, Handler handler) {
        handlers.put(name, handler);
    }

    public void unregisterHandler(String name) {
        handlers.remove(name);
    }

    /** Drops every handler and every call still waiting for the page's answer. */
    public void clear() {
        // Answers that arrive after this find no callback and are ignored.
        handlers.clear();
        callbacks.clear();
    }

    @JavascriptInterface
    public void onMessage(String message) {
        JSONObject json;
        try {
            // A message that isn't a JSON object is logged and dropped, and the page gets no
            // answer.
            json = new JSONObject(message);
        } catch (JSONException e) {
            ARMLog.e(TAG, "bad message from page: " + message);
            return;
        }
        if (json.has("handlerName")) {
            final JSONObject call = json;
            // Page calls move to the main thread so handlers can touch views and the WebView.
            MainThreadRunner.post(new Runnable() {
                @Override
                public void run() {
                    handle(call);
                }
            });
            return;
        }
        // Removing takes each answer once; a repeated or unknown responseId is ignored.
        JsCallback callback = callbacks.remove(json.optString("responseId"));
        if (callback == null) {
            return;
        }
        if (json.has("error")) {
            // These run on the thread that called onMessage, not the main thread, as JsCallback
            // warns.
            callback.onFailure(json.optString("error"));
        } else {
            callback.onSuccess(json.optJSONObject("responseData"));
        }
    }

    private void handle(JSONObject call) {
        final String callbackId = call.optString("callbackId");
        Handler handler = handlers.get(call.optString("handlerName"));
        if (handler == null) {
            // An unknown handler name still gets an error answer, so the page's callback isn't
            // left waiting.
            respond(callbackId, "error", "no handler " + call.optString("handlerName"));
            return;
        }
        // data is null when the call had no data object; handlers must allow for that.
        handler.handle(call.optJSONObject("data"), new JsCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                respond(callbackId, "responseData", data);
            }

            @Override
            public void onFailure(String error) {
                respond(callbackId, "error", error);
            }
        });
    }

    private void respond(String callbackId, String key, Object value) {
        send(JsonBuilder.create().put("responseId", callbackId).put(key, value).build());
    }

    private void send(JSONObject message) {
        // The message text is inserted as the call's argument, which the page reads as an object
        // literal; no result is wanted.
        webView.evaluateJavascript("WebViewJavascriptBridge._handleMessageFromNative(" + message + ")", null);
    }

    /** Answers one call of the page, on the main thread. */
    public interface Handler {
        void handle(JSONObject data, JsCallback callback);
    }
}
