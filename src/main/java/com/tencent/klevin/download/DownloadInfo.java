/*
 * Immutable download request made through its Builder. Only the URL is required. The type, extras,
 * JSON string and auto-start flag default to NORMAL, an empty map, null and false. The key cannot
 * be set by callers: it is derived from the URL with StringUtils.getFileName.
 */
package com.tencent.klevin.download;

import com.tencent.klevin.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

/** A download request. The key is the name the file is saved under: the URL's. */
public class DownloadInfo {

    public final String url;
    public final String key;
    public final DownloadType downloadType;
    public final Map<String, String> extras;
    public final String json;
    public final boolean autoStart;

    private DownloadInfo(Builder builder) {
        url = builder.url;
        // Derived from url alone, so the Builder has no setter for it.
        key = StringUtils.getFileName(url);
        downloadType = builder.downloadType;
        // The map is stored as passed, not copied, so later changes to it show through.
        extras = builder.extras;
        json = builder.json;
        autoStart = builder.autoStart;
    }

    @Override
    public String toString() {
        // json and autoStart are left out of the text.
        return "DownloadInfo{url=" + url + ", key=" + key + ", type=" + downloadType + ", extras=" + extras + "}";
    }

    public static class Builder {
        private final String url;
        private DownloadType downloadType = DownloadType.NORMAL;
        /**
         * A fresh map for each Builder, so requests made without setExtras never share one.
         */
        private Map<String, String> extras = new HashMap<>();
        private String json;
        private boolean autoStart;

        public Builder(String url) {
            this.url = url;
        }

        public Builder setDownloadType(DownloadType downloadType) {
            this.downloadType = downloadType;
            return this;
        }

        /**
         * Accepts null, which replaces the default empty map.
         */
        public Builder setExtras(Map<String, String> extras) {
            this.extras = extras;
            return this;
        }

        public Builder setJson(String json) {
            this.json = json;
            return this;
        }

        public Builder setAutoStart(boolean autoStart) {
            this.autoStart = autoStart;
            return this;
        }

        public DownloadInfo build() {
            return new DownloadInfo(this);
        }
    }
}
