package com.tencent.klevin.ads.report;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.utils.JsonBuilder;

/** Starts a report's value with what identifies the ad and its web timings. */
public class AdReportHelper {

    public static JsonBuilder newReportBuilder(AdInfo adInfo) {
        // adInfo, its AdStat and WebAdStat must be non-null; the web timings go in as a nested
        // JSON object.
        return JsonBuilder.create().put("request_id", adInfo.getRequestId())
                .put("position", adInfo.getPosition()).put("template", adInfo.getTemplate())
                .put("web_stat", adInfo.getAdStat().getWebAdStat().toJson());
    }
}
