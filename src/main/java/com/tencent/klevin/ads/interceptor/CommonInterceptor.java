package com.tencent.klevin.ads.interceptor;

import com.tencent.klevin.base.config.SdkConfig;
import com.tencent.klevin.base.webview.interceptor.InterceptorChain;

import java.io.File;

/** Serves what every ad page loads, the JS SDK, once downloaded. */
public class CommonInterceptor implements InterceptorChain.Interceptor {

    /**
     * The URL is read once, when the interceptor is made.
     */
    private final String jsSdkUrl = SdkConfig.getInstance().getJsSdkUrl();

    @Override
    public File getLocalFile(String url) {
        // Only the exact JS SDK URL matches, so a null url returns null.
        return jsSdkUrl.equals(url) ? InterceptorChain.getDownloadedFile(url) : null;
    }
}
