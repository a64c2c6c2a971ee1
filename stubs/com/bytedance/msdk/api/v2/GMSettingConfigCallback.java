/* Stand-in for the mediation ad SDK's config callback (an ad service, not served here). */
package com.bytedance.msdk.api.v2;

public interface GMSettingConfigCallback {
    void configLoad();
}
