package com.tencent.klevin.utils;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds a JSONObject in one chain; a value JSON can't hold is left out. */
public class JsonBuilder {

    private final JSONObject json = new JSONObject();

    public static JsonBuilder create() {
        return new JsonBuilder();
    }

    public JsonBuilder put(String key, Object value) {
        try {
            // A null value removes the key rather than storing null.
            json.put(key, value);
        } catch (JSONException ignored) {
            // NaN or infinite numbers only
        }
        return this;
    }

    /**
     * Returns the same object, so later puts still change it.
     */
    public JSONObject build() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
