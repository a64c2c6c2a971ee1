/* Stand-in for the mediation ad SDK's network options (an ad service, not served here). */
package com.bytedance.msdk.api.v2;

public class GMPangleOption {
    public boolean isPaid;
    public int titleBarTheme;
    public boolean allowShowNotify;
    public boolean allowShowPageWhenScreenLock;
    public int[] directDownloadNetworkType;
    public boolean isUseTextureView;
    public String[] needClearTaskReset;
    public String keywords;

    public static class Builder {
        private final GMPangleOption option = new GMPangleOption();

        public Builder setIsPaid(boolean isPaid) {
            option.isPaid = isPaid;
            return this;
        }

        public Builder setTitleBarTheme(int theme) {
            option.titleBarTheme = theme;
            return this;
        }

        public Builder setAllowShowNotify(boolean allow) {
            option.allowShowNotify = allow;
            return this;
        }

        public Builder setAllowShowPageWhenScreenLock(boolean allow) {
            option.allowShowPageWhenScreenLock = allow;
            return this;
        }

        public Builder setDirectDownloadNetworkType(int... types) {
            option.directDownloadNetworkType = types;
            return this;
        }

        public Builder setIsUseTextureView(boolean use) {
            option.isUseTextureView = use;
            return this;
        }

        public Builder setNeedClearTaskReset(String... activities) {
            option.needClearTaskReset = activities;
            return this;
        }

        public Builder setKeywords(String keywords) {
            option.keywords = keywords;
            return this;
        }

        public GMPangleOption build() {
            return option;
        }
    }
}
