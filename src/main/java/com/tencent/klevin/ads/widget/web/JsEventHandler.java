package com.tencent.klevin.ads.widget.web;

import org.json.JSONObject;

/**
 * Called by AdEventHandler, which the bridge runs on the main thread.
 */
public interface JsEventHandler {

    /** @param data the page's whole message; returns whether the event was consumed */
    boolean handleEvent(JsEvent event, JSONObject data);
}
