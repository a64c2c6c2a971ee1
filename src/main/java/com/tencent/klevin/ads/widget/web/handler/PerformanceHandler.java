/*
 * Turns the page's timing object into a name-to-int map and passes it, with the ad's request id,
 * to the PerformanceListener. The page then gets an empty success answer. A missing timing object
 * gets a failure instead.
 */
package com.tencent.klevin.ads.widget.web.handler;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.widget.web.bridge.JsCallback;
import com.tencent.klevin.base.web.bridge.JsBridge;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The page's timings, {"timing": {name: ms}}, handed to the PerformanceListener with the ad's
 * request id; values that aren't numbers are left out.
 */
public class PerformanceHandler implements JsBridge.Handler {

    private final AdInfo adInfo;
    private final PerformanceListener listener;

    public PerformanceHandler(AdInfo adInfo, PerformanceListener listener) {
        this.adInfo = adInfo;
        this.listener = listener;
    }

    @Override
    public void handle(JSONObject data, JsCallback callback) {
        // A null payload, and a "timing" that is absent or not an object, both end in the failure
        // below.
        JSONObject timing = data == null ? null : data.optJSONObject("timing");
        if (timing == null) {
            callback.onFailure("no timing");
            return;
        }
        Map<String, Integer> values = new HashMap<>();
        for (Iterator<String> keys = timing.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Numeric strings such as "12" are skipped, because opt returns them as String, not
            // Number.
            if (timing.opt(key) instanceof Number) {
                // intValue drops any fraction: 123.9 is stored as 123.
                values.put(key, ((Number) timing.opt(key)).intValue());
            }
        }
        // An empty map is still reported when timing held no numeric values.
        listener.reportPerformance(values, adInfo.getRequestId());
        callback.onSuccess(new JSONObject());
    }

    public interface PerformanceListener {
        void reportPerformance(Map<String, Integer> values, String matId);
    }
}
