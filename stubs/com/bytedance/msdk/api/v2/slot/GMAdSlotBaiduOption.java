/* Stand-in for the mediation ad SDK's per-network slot option (an ad service, not served here). */
package com.bytedance.msdk.api.v2.slot;

public class GMAdSlotBaiduOption {
    public static class Builder {
        public GMAdSlotBaiduOption build() {
            return new GMAdSlotBaiduOption();
        }
    }
}
