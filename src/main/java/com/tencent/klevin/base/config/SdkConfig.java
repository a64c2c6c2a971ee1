package com.tencent.klevin.base.config;

import com.tencent.klevin.KlevinContext;
import com.tencent.klevin.R;

/** The SDK's settings, read from the app's resources so that an app can set its own. */
public class SdkConfig {

    private static final SdkConfig INSTANCE = new SdkConfig();

    public static SdkConfig getInstance() {
        return INSTANCE;
    }

    /** The ad network's JS SDK, which every web ad page loads after the bridge script. */
    public String getJsSdkUrl() {
        // Read on each call, so it follows the current resources, including an app's own
        // klevin_js_sdk_url.
        return KlevinContext.getInstance().getContext().getString(R.string.klevin_js_sdk_url);
    }
}
