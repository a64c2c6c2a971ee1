/* Stand-in for the mediation ad SDK's privacy settings (an ad service, not served here). */
package com.bytedance.msdk.api.v2;

public abstract class GMPrivacyConfig {
    public abstract GMAdConstant.ADULT_STATE getAgeGroup();

    public abstract String getMacAddress();

    public abstract boolean isCanUsePhoneState();
}
