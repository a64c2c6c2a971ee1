package com.tencent.klevin.ads.widget.web.handler;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.widget.web.bridge.JsCallback;
import com.tencent.klevin.base.web.bridge.JsBridge;
import com.tencent.klevin.utils.JsonBuilder;

import org.json.JSONObject;

/** Tells the page whether the ad has a video, which the native side plays over the page. */
public class VideoAdHandler implements JsBridge.Handler {

    private final AdInfo adInfo;

    public VideoAdHandler(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    @Override
    public void handle(JSONObject data, JsCallback callback) {
        // Any video info counts as a video ad; the page's data is ignored.
        callback.onSuccess(JsonBuilder.create().put("is_video_ad", adInfo.getVideoInfo() != null).build());
    }
}
