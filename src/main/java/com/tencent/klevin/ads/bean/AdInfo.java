package com.tencent.klevin.ads.bean;

import org.json.JSONObject;

import java.io.Serializable;

/** One ad, read from the ad's JSON. */
public class AdInfo implements Serializable {

    private final String downloadUrl;
    private final String appName;
    private final String appPackageName;

    public AdInfo(JSONObject json) {
        downloadUrl = json.optString("download_url");
        appName = json.optString("app_name");
        appPackageName = json.optString("app_package_name");
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppPackageName() {
        return appPackageName;
    }
}
