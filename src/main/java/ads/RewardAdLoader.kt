/*
 * Requests rewarded video ads through the mediation SDK and exposes the latest ad object and its
 * eCPM. load stores its arguments in fields. If the SDK config is already loaded, load calls
 * loadAd at once; otherwise it registers configCallback, which calls loadAd later with the stored
 * fields. loadAd builds a muted slot with per-network custom data and a reward of one coin.
 * Results go to the loadCallback supplied at construction.
 */
package ads

import android.app.Activity
import android.util.Log
import com.bytedance.msdk.api.v2.GMMediationAdSdk
import com.bytedance.msdk.api.v2.GMSettingConfigCallback
import com.bytedance.msdk.api.v2.ad.reward.GMRewardAd
import com.bytedance.msdk.api.v2.ad.reward.GMRewardedAdLoadCallback
import com.bytedance.msdk.api.v2.slot.GMAdOptionUtil
import com.bytedance.msdk.api.v2.slot.GMAdSlotRewardVideo
import java.util.HashMap

class RewardAdLoader(
    private var activity: Activity?,
    private var loadCallback: GMRewardedAdLoadCallback?
) {
    var rewardAd: GMRewardAd? = null
        private set
    /**
     * These fields hold the pending request so that configCallback can replay it once the config
     * arrives.
     */
    private var codeId: String? = null
    private var orientation: Int = 0
    private var userId: String? = null
    private var tsp: String? = null

    /**
     * The fields are read when the callback fires, so it uses the values from the most recent load
     * call.
     */
    private val configCallback = GMSettingConfigCallback {
        loadAd(codeId, orientation, userId, tsp)
    }

    private fun loadAd(codeId: String?, orientation: Int, userId: String?, tsp: String?) {
        // Each load replaces the previous ad object, so rewardAd and getEcpm always refer to
        // the most recent request.
        rewardAd = GMRewardAd(activity, codeId)
        // Because tsp is nullable, tsp.toString() yields the text "null" when tsp is null instead
        // of failing. The same value is stored under both the pangle and gromoreExtra keys.
        val localExtra = HashMap<String, String>().apply {
            put("pangle",            tsp.toString())
            put("gdt",        "gdt custom data")
            put("ks",         "ks custom data")
            put("sigmob",     "sigmob custom data")
            put("mintegral",  "mintegral custom data")
            put("gromoreExtra", tsp.toString())
        }

        // 激励配置
        val rewardSetting = GMAdSlotRewardVideo.Builder()
            .setMuted(true)
            .setVolume(0.2f)
            .setGMAdSlotGDTOption(GMAdOptionUtil.getGMAdSlotGDTOption().build())
            .setGMAdSlotBaiduOption(GMAdOptionUtil.getGMAdSlotBaiduOption().build())
            .setCustomData(localExtra)
            .setRewardName("金币")
            .setRewardAmount(1)
            .setUserID(userId)
            .setUseSurfaceView(false)
            .setOrientation(orientation)
            .setBidNotify(false)
            .build()

        // 加载
        rewardAd!!.loadAd(rewardSetting, loadCallback!!)
    }

    /**
     * Returns "0" when no ad has been created or showEcpm is null; otherwise returns preEcpm
     * exactly as the SDK reports it.
     */
    fun getEcpm(): String {
        if (rewardAd == null) {
            return "0"
        }
        val info = rewardAd!!.showEcpm ?: return "0"
        return info.preEcpm
    }

    // 配置已加载时直接加载广告，否则等待配置回调后再加载
    fun load(codeId: String?, orientation: Int, userId: String, tsp: String) {
        this.codeId = codeId
        this.orientation = orientation
        this.userId = userId
        this.tsp = tsp
        if (GMMediationAdSdk.configLoadSuccess()) {
            loadAd(codeId, orientation, userId, tsp)
        } else {
            GMMediationAdSdk.registerConfigCallback(configCallback)
        }

    }

    /**
     * Logs only after loadAd has created an ad object; before that, it returns without logging.
     */
    fun logLoadInfo() {
        if (rewardAd == null) {
            return
        }
        Log.d("jtbk", "reward ad loadinfos: ${rewardAd!!.adLoadInfoList}")
    }
}
