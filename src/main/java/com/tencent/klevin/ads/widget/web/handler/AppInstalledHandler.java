/*
 * Answers each page call with {"installed": boolean} for the ad's package name. The check runs
 * against the SDK's context every time. The call's own data is ignored, and no failure is ever
 * sent.
 */
package com.tencent.klevin.ads.widget.web.handler;

import com.tencent.klevin.KlevinContext;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.widget.web.bridge.JsCallback;
import com.tencent.klevin.base.web.bridge.JsBridge;
import com.tencent.klevin.utils.JsonBuilder;
import com.tencent.klevin.utils.PackageUtils;

import org.json.JSONObject;

/** Tells the page whether the ad's app is installed. */
public class AppInstalledHandler implements JsBridge.Handler {

    private final AdInfo adInfo;

    public AppInstalledHandler(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    @Override
    public void handle(JSONObject data, JsCallback callback) {
        boolean installed = PackageUtils.isInstalled(KlevinContext.getInstance().getContext(), adInfo.getAppPackageName());
        callback.onSuccess(JsonBuilder.create().put("installed", installed).build());
    }
}
