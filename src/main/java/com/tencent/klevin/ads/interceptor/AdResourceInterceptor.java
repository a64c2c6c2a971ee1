/*
 * Answers a request with a downloaded file only when the URL equals the ad's video URL or its
 * cover URL; InterceptorChain.getDownloadedFile supplies the file. Any other URL, a null URL or an
 * ad without video gives null.
 */
package com.tencent.klevin.ads.interceptor;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.bean.AdVideoInfo;
import com.tencent.klevin.base.webview.interceptor.InterceptorChain;

import java.io.File;

/** Serves the ad's video and its cover once downloaded. */
public class AdResourceInterceptor implements InterceptorChain.Interceptor {

    private final AdInfo adInfo;

    public AdResourceInterceptor(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    @Override
    public File getLocalFile(String url) {
        AdVideoInfo video = adInfo.getVideoInfo();
        if (url == null || video == null) {
            return null;
        }
        boolean cover = video.getCoverInfo() != null && url.equals(video.getCoverInfo().getUrl());
        return url.equals(video.getUrl()) || cover ? InterceptorChain.getDownloadedFile(url) : null;
    }
}
