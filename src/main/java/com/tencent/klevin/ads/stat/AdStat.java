package com.tencent.klevin.ads.stat;

import java.io.Serializable;

/** The timings gathered while one ad is shown. */
public class AdStat implements Serializable {

    /**
     * Final and made with the stat, so callers fill it in place through getWebAdStat.
     */
    private final WebAdStat webAdStat = new WebAdStat();

    public WebAdStat getWebAdStat() {
        return webAdStat;
    }
}
