/*
 * Wraps each page call in a JsEvent and lets the one JsEventHandler decide on it. The handler's
 * boolean goes back as the call's success answer, so the page never gets a failure from here.
 */
package com.tencent.klevin.ads.widget.web.handler;

import com.tencent.klevin.ads.widget.web.JsEvent;
import com.tencent.klevin.ads.widget.web.JsEventHandler;
import com.tencent.klevin.ads.widget.web.bridge.JsCallback;
import com.tencent.klevin.base.web.bridge.JsBridge;
import com.tencent.klevin.utils.JsonBuilder;

import org.json.JSONObject;

/**
 * The page's ad events, {"event": name, "data": {...}}: each goes to the JsEventHandler, and the
 * page is told whether it was consumed.
 */
public class AdEventHandler implements JsBridge.Handler {

    private final JsEventHandler eventHandler;

    public AdEventHandler(JsEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * The name the page must call this handler by; pass the same string to
     * JsBridge.registerHandler.
     */
    public static String getName() {
        return "klevin_ad_event";
    }

    @Override
    public void handle(JSONObject data, JsCallback callback) {
        // A null payload becomes an empty object, so the event's name is "" and its data null.
        JSONObject message = data == null ? new JSONObject() : data;
        JsEvent event = new JsEvent(message.optString("event"), message.optJSONObject("data"));
        boolean consumed = eventHandler.handleEvent(event, message);
        callback.onSuccess(JsonBuilder.create().put("consumed", consumed).build());
    }
}
