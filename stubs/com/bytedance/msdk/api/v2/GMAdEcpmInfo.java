/* Stand-in for the mediation ad SDK's eCPM info of a show (an ad service, not served here). */
package com.bytedance.msdk.api.v2;

public class GMAdEcpmInfo {
    private final String preEcpm;

    public GMAdEcpmInfo(String preEcpm) {
        this.preEcpm = preEcpm;
    }

    public String getPreEcpm() {
        return preEcpm;
    }
}
