/*
 * Stand-in for the mediation ad SDK's reward ad (an ad service, not served here). A load answers
 * on the main thread; a show plays the whole ad at once: show, complete, reward, close.
 * Every show is priced at SHOW_ECPM.
 */
package com.bytedance.msdk.api.v2.ad.reward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.reward.RewardItem;
import com.bytedance.msdk.api.v2.GMAdEcpmInfo;
import com.bytedance.msdk.api.v2.GMMediationAdSdk;
import com.bytedance.msdk.api.v2.slot.GMAdSlotRewardVideo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GMRewardAd {
    public static final String SHOW_ECPM = "12.5";
    public static final int ERROR_NOT_INITIALIZED = 40001;
    public static final int ERROR_NO_AD_UNIT_ID = 40002;
    public static final int ERROR_NOT_READY = 40003;

    private final String adUnitId;
    private final List<String> adLoadInfoList = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GMAdSlotRewardVideo slot;
    private GMRewardedAdListener rewardAdListener;
    private GMRewardedAdListener playAgainListener;
    private GMAdEcpmInfo showEcpm;
    private boolean ready;

    /**
     * This stub ignores the activity, while the real SDK's reward ad uses it as the context for
     * loading and showing.
     */
    public GMRewardAd(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(GMAdSlotRewardVideo slot, GMRewardedAdLoadCallback callback) {
        this.slot = slot;
        ready = false;
        final AdError error;
        // No request is made here: the load succeeds whenever the SDK holds a config and the unit
        // id is non-empty, whereas the real SDK fetches an ad and can find none to fill.
        if (!GMMediationAdSdk.configLoadSuccess()) {
            error = new AdError(ERROR_NOT_INITIALIZED, "the SDK is not initialized");
        } else if (TextUtils.isEmpty(adUnitId)) {
            error = new AdError(ERROR_NO_AD_UNIT_ID, "the ad unit id is empty");
        } else {
            error = null;
        }
        adLoadInfoList.add(adUnitId + ": " + (error == null ? "loaded" : error.message));
        mainHandler.post(() -> {
            if (error != null) {
                callback.onRewardVideoLoadFail(error);
                return;
            }
            ready = true;
            callback.onRewardVideoAdLoad();
            callback.onRewardVideoCached();
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void setRewardAdListener(GMRewardedAdListener listener) {
        rewardAdListener = listener;
    }

    public void setRewardPlayAgainListener(GMRewardedAdListener listener) {
        playAgainListener = listener;
    }

    /**
     * The activity is ignored in this stub, while the real SDK shows the ad's full-screen video
     * from it.
     */
    public void showRewardAd(Activity activity) {
        final GMRewardedAdListener listener = rewardAdListener;
        if (!ready) {
            mainHandler.post(() -> {
                if (listener != null) {
                    listener.onRewardedAdShowFail(new AdError(ERROR_NOT_READY, "the ad is not ready"));
                }
            });
            return;
        }
        ready = false;
        showEcpm = new GMAdEcpmInfo(SHOW_ECPM);
        Map<String, Object> customData = new HashMap<>();
        customData.put("isGroMoreServerSideVerify", true);
        customData.put("errorCode", 0);
        customData.put("gromoreExtra", slot.customData == null ? null : slot.customData.get("gromoreExtra"));
        customData.put("transId", UUID.randomUUID().toString());
        final RewardItem rewardItem = new RewardItem(customData);
        mainHandler.post(() -> {
            if (listener == null) {
                return;
            }
            listener.onRewardedAdShow();
            listener.onVideoComplete();
            listener.onRewardVerify(rewardItem);
            listener.onRewardedAdClosed();
        });
    }

    public GMAdEcpmInfo getShowEcpm() {
        return showEcpm;
    }

    public List<String> getAdLoadInfoList() {
        return adLoadInfoList;
    }
}
