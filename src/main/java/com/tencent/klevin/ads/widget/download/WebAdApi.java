package com.tencent.klevin.ads.widget.download;

import android.view.View;

import com.tencent.klevin.ads.ad.AdSize;
import com.tencent.klevin.ads.widget.web.RenderTimeoutListener;

/** An HTML ad: its page, size, listeners and video. */
public interface WebAdApi {

    /**
     * The listener hears the page's load, error, click, show and close.
     */
    void setAdListener(AdListener listener);

    void setSizeChangeListener(SizeChangeListener listener);

    void setEventListener(RenderTimeoutListener listener);

    void setTemplate(String html);

    void loadHtml();

    void setTimeoutMillis(long timeoutMillis);

    void setAdSize(AdSize size);

    void destroy();

    /** The local path of the template file, whose MD5 goes into the reports. */
    void setTemplateUrl(String url);

    View getWebView();

    VideoAdApi getVideoView();

    void jumpToDetailPage();

    interface AdListener {
        void onAdLoaded();

        void onAdError(int code, String msg);

        /**
         * area comes as an int code from the caller.
         */
        void onAdClick(int area);

        void onAdShow();

        void onAdClosed();
    }

    interface SizeChangeListener {
        /** The ad's new size in px. */
        void onSizeChanged(int width, int height);
    }
}
