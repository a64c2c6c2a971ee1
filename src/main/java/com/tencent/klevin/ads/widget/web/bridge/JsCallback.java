package com.tencent.klevin.ads.widget.web.bridge;

import org.json.JSONObject;

/** The page's answer to a JsBridge call; it may arrive off the main thread. */
public interface JsCallback {

    /**
     * data is null when the page's answer had no responseData object.
     */
    void onSuccess(JSONObject data);

    void onFailure(String error);
}
