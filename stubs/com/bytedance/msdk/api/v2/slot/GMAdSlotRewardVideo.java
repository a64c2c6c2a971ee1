/* Stand-in for the mediation ad SDK's reward video slot (an ad service, not served here). */
package com.bytedance.msdk.api.v2.slot;

import java.util.Map;

public class GMAdSlotRewardVideo {
    public boolean muted;
    public float volume;
    public GMAdSlotGDTOption gdtOption;
    public GMAdSlotBaiduOption baiduOption;
    public Map<String, String> customData;
    public String rewardName;
    public int rewardAmount;
    public String userID;
    public boolean useSurfaceView;
    public int orientation;
    public boolean bidNotify;

    public static class Builder {
        private final GMAdSlotRewardVideo slot = new GMAdSlotRewardVideo();

        public Builder setMuted(boolean muted) {
            slot.muted = muted;
            return this;
        }

        public Builder setVolume(float volume) {
            slot.volume = volume;
            return this;
        }

        public Builder setGMAdSlotGDTOption(GMAdSlotGDTOption option) {
            slot.gdtOption = option;
            return this;
        }

        public Builder setGMAdSlotBaiduOption(GMAdSlotBaiduOption option) {
            slot.baiduOption = option;
            return this;
        }

        public Builder setCustomData(Map<String, String> customData) {
            slot.customData = customData;
            return this;
        }

        public Builder setRewardName(String rewardName) {
            slot.rewardName = rewardName;
            return this;
        }

        public Builder setRewardAmount(int rewardAmount) {
            slot.rewardAmount = rewardAmount;
            return this;
        }

        public Builder setUserID(String userID) {
            slot.userID = userID;
            return this;
        }

        public Builder setUseSurfaceView(boolean useSurfaceView) {
            slot.useSurfaceView = useSurfaceView;
            return this;
        }

        public Builder setOrientation(int orientation) {
            slot.orientation = orientation;
            return this;
        }

        public Builder setBidNotify(boolean bidNotify) {
            slot.bidNotify = bidNotify;
            return this;
        }

        public GMAdSlotRewardVideo build() {
            return slot;
        }
    }
}
