/*
 * Holds one web ad's timings, filled by setters and read only through toJson. Every field starts
 * at 0, so any timing that was never set is reported as 0. It is Serializable so that it travels
 * with the AdStat that holds it.
 */
package com.tencent.klevin.ads.stat;

import com.tencent.klevin.utils.JsonBuilder;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A web ad's timings: the WebView's setup, the page's load and render (epoch ms), and the page's
 * own first screen and DOM parse times (ms).
 */
public class WebAdStat implements Serializable {

    private long initStartTime;
    private long initEndTime;
    private long loadStartTime;
    private long loadEndTime;
    private long renderSuccessTime;
    private int firstScreenTime;
    private int domParseTime;

    public void setInitStartTime(long time) {
        initStartTime = time;
    }

    public void setInitEndTime(long time) {
        initEndTime = time;
    }

    public void setLoadStartTime(long time) {
        loadStartTime = time;
    }

    public void setLoadEndTime(long time) {
        loadEndTime = time;
    }

    public void setRenderSuccessTime(long time) {
        renderSuccessTime = time;
    }

    public void setFirstScreenTime(int time) {
        firstScreenTime = time;
    }

    public void setDomParseTime(int time) {
        domParseTime = time;
    }

    public JSONObject toJson() {
        // Builds a new JSONObject from the current values on every call; the keys are fixed
        // strings.
        return JsonBuilder.create().put("init_start", initStartTime).put("init_end", initEndTime)
                .put("load_start", loadStartTime).put("load_end", loadEndTime)
                .put("render_success", renderSuccessTime).put("first_screen", firstScreenTime)
                .put("dom_parse", domParseTime).build();
    }
}
