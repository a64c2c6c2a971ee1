/*
 * Answers every page call with the three values fixed at construction, under "support_download",
 * "support_video" and "orientation". The incoming data is ignored, so repeated calls get the same
 * answer.
 */
package com.tencent.klevin.ads.widget.web.handler;

import com.tencent.klevin.ads.widget.web.bridge.JsCallback;
import com.tencent.klevin.base.web.bridge.JsBridge;
import com.tencent.klevin.utils.JsonBuilder;

import org.json.JSONObject;

/** Tells the page, when it starts, what the native side supports and the screen's orientation. */
public class InitHandler implements JsBridge.Handler {

    private final boolean supportDownload;
    private final boolean supportVideo;
    private final int orientation;

    public InitHandler(boolean supportDownload, boolean supportVideo, int orientation) {
        this.supportDownload = supportDownload;
        this.supportVideo = supportVideo;
        this.orientation = orientation;
    }

    @Override
    public void handle(JSONObject data, JsCallback callback) {
        // Never calls onFailure, so the page's init call always succeeds.
        callback.onSuccess(JsonBuilder.create().put("support_download", supportDownload)
                .put("support_video", supportVideo).put("orientation", orientation).build());
    }
}
