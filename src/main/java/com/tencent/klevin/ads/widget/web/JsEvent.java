package com.tencent.klevin.ads.widget.web;

import org.json.JSONObject;

/** An event that the ad page sends, by name, with its data (null when it has none). */
public class JsEvent {

    private final String name;
    /**
     * Null when the page's message had no data object, so readers must check before use.
     */
    private final JSONObject data;

    public JsEvent(String name, JSONObject data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public JSONObject getData() {
        return data;
    }
}
