/* Stand-in for the mediation ad SDK's reward ad listener (an ad service, not served here). */
package com.bytedance.msdk.api.v2.ad.reward;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.reward.RewardItem;

public interface GMRewardedAdListener {
    void onRewardClick();

    void onRewardVerify(RewardItem rewardItem);

    void onSkippedVideo();

    void onVideoComplete();

    void onVideoError();

    void onRewardedAdShow();

    void onRewardedAdShowFail(AdError adError);

    void onRewardedAdClosed();
}
