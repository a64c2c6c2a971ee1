/*
 * Reports each page call once through EventReporter. The report is keyed by the ad's template name
 * and request id, and carries the whole payload as its value. A payload without a non-empty
 * "event" string is refused.
 */
package com.tencent.klevin.ads.widget.web.handler;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.common.TemplateUtils;
import com.tencent.klevin.ads.widget.web.bridge.JsCallback;
import com.tencent.klevin.base.report.EventReporter;
import com.tencent.klevin.base.web.bridge.JsBridge;

import org.json.JSONObject;

/** Reports the page's own events, {"event": name, ...}, for the ad. */
public class ReportHandler implements JsBridge.Handler {

    private final AdInfo adInfo;

    public ReportHandler(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    @Override
    public void handle(JSONObject data, JsCallback callback) {
        // optString gives "" for a missing event, so null data and an absent or empty name both
        // fail here.
        if (data == null || data.optString("event").isEmpty()) {
            callback.onFailure("no event");
            return;
        }
        String key = TemplateUtils.getTemplateName(TemplateUtils.getTemplateType(adInfo.getTemplate()));
        // The zeros and empty strings fill the error code, message, cost, extra and count slots.
        EventReporter.report(key, adInfo.getRequestId(), data.optString("event"), 0, "", data.toString(), 0,
                "", "info", adInfo.getPosition(), 0);
        callback.onSuccess(new JSONObject());
    }
}
