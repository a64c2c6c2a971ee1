/* Stand-in for the mediation ad SDK's reward (an ad service, not served here): the show's data. */
package com.bytedance.msdk.api.reward;

import java.util.Map;

public class RewardItem {
    private final Map<String, Object> customData;
    private boolean verified;

    public RewardItem(Map<String, Object> customData) {
        this.customData = customData;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    /** Acknowledges the reward; true the first time only. */
    public boolean rewardVerify() {
        boolean first = !verified;
        verified = true;
        return first;
    }
}
