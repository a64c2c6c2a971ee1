package com.tencent.klevin.ads.bean;

import com.tencent.klevin.ads.stat.AdStat;
import com.tencent.klevin.base.log.ARMLog;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Map;

/** One ad, read from the ad's JSON. */
public class AdInfo implements Serializable {

    private final String downloadUrl;
    private final String appName;
    private final String appPackageName;
    private final AdVideoInfo videoInfo;
    private final CardInfo cardInfo;
    private final long expireTime;
    private final String template;
    private final String requestId;
    private final int position;
    /**
     * This is made fresh for each ad, not read from the JSON.
     */
    private final AdStat adStat = new AdStat();

    public AdInfo(JSONObject json) {
        // optString gives "" for a missing key, so these strings are never null.
        downloadUrl = json.optString("download_url");
        appName = json.optString("app_name");
        appPackageName = json.optString("app_package_name");
        JSONObject video = json.optJSONObject("video");
        // This is null when the JSON has no "video" object; callers must check it.
        videoInfo = video == null ? null : new AdVideoInfo(video);
        JSONObject card = json.optJSONObject("card_info");
        // This is null without "card_info"; getICardInfo() then returns null.
        cardInfo = card == null ? null : new CardInfo(card.optString("title"));
        // A missing key gives Long.MAX_VALUE, which no clock reaches.
        expireTime = json.optLong("expire_time", Long.MAX_VALUE);
        template = json.optString("template");
        requestId = json.optString("request_id");
        // A missing position reads as 0.
        position = json.optInt("position");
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

    public AdVideoInfo getVideoInfo() {
        return videoInfo;
    }

    public CardInfo getICardInfo() {
        return cardInfo;
    }

    /** Milliseconds since the epoch; an ad without "expire_time" never expires. */
    public long getExpireTime() {
        return expireTime;
    }

    /** The URL of the ad's HTML template. */
    public String getTemplate() {
        return template;
    }

    public String getRequestId() {
        return requestId;
    }

    public int getPosition() {
        return position;
    }

    public AdStat getAdStat() {
        return adStat;
    }

    /**
     * Stand-in for the tracking ping of the given event type to the ad network, which is not
     * rebuilt: the event and its filled parameters are written to the log instead.
     */
    public void trackingEvent(int type, Map<String, Object> params) {
        // The params map is printed through its toString().
        ARMLog.i("KLEVINSDK_TRACKING", "type=" + type + " params=" + params);
    }

    public static class CardInfo implements Serializable {

        private final String title;

        public CardInfo(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }
}
