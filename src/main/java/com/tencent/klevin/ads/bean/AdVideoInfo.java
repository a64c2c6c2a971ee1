/*
 * AdInfo builds this from the ad's "video" object, and AdResourceInterceptor reads it to match the
 * video and cover URLs; every field is set once in the constructor.
 */
package com.tencent.klevin.ads.bean;

import org.json.JSONObject;

import java.io.Serializable;

/** An ad's video, read from the ad's "video" JSON: url, width, height and cover. */
public class AdVideoInfo implements Serializable {

    private final String url;
    private final int width;
    private final int height;
    private final CoverInfo coverInfo;

    public AdVideoInfo(JSONObject json) {
        url = json.optString("url");
        // A missing url reads as an empty string, and a missing width or height reads as 0.
        width = json.optInt("width");
        height = json.optInt("height");
        JSONObject cover = json.optJSONObject("cover");
        // Without a cover object, coverInfo stays null; AdResourceInterceptor checks for that
        // before it compares URLs.
        coverInfo = cover == null ? null : new CoverInfo(cover.optString("url"));
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public CoverInfo getCoverInfo() {
        return coverInfo;
    }

    public static class CoverInfo implements Serializable {

        private final String url;

        public CoverInfo(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
