/* Stand-in for the mediation ad SDK's load callback (an ad service, not served here). */
package com.bytedance.msdk.api.v2.ad.reward;

import com.bytedance.msdk.api.AdError;

public interface GMRewardedAdLoadCallback {
    void onRewardVideoLoadFail(AdError adError);

    void onRewardVideoAdLoad();

    void onRewardVideoCached();
}
