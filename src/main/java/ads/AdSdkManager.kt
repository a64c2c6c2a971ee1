/*
 * Builds the ad mediation SDK configuration and initializes the SDK at most once per process. init
 * delegates to initSdk, which checks the initialized flag and calls buildConfig. buildConfig
 * combines fixed user-segment values, Pangle options, a PrivacyConfigImpl instance and the device
 * id from getAndroidId. The resulting config is passed to GMMediationAdSdk.initialize.
 */
package ads

import android.content.Context
import android.provider.Settings
import com.bytedance.msdk.api.v2.GMAdConfig
import com.bytedance.msdk.api.v2.GMConfigUserInfoForSegment
import com.bytedance.msdk.api.v2.GMMediationAdSdk
import com.bytedance.msdk.api.v2.GMPangleOption
import com.bytedance.msdk.api.v2.GMAdConstant
import com.bytedance.msdk.api.v2.GMPrivacyConfig
import java.util.HashMap

/**
 * 描述：穿山甲广告管理
 */
object AdSdkManager {
    /**
     * Set only after initialize returns, so if buildConfig or initialize throws, it stays false
     * and a later init call tries again.
     */
    private var initialized = false

    // 初始化配置（包含隐私信息）
    fun buildConfig(context: Context): GMAdConfig {
        // All segment values are constants, so every install reports the same user id, age,
        // channels and value group.
        val userInfo = GMConfigUserInfoForSegment().apply {
            userId = "jtbk"
            gender = "male"
            channel = "jtbk_channel" // 渠道信息
            subChannel = "jtbk_sub_channel"  // 子渠道信息
            age = 28
            userValueGroup = "jtbk-user-value-group" // 用户价值分组
            customInfos = HashMap()
        }

        // If getAndroidId returns null, the non-null assertion throws here, before the SDK is
        // initialized.
        return GMAdConfig.Builder()
            .setAppId("YOUR_APP_ID")
            .setAppName("家庭百科")
            .setDebug(true)
            .setPublisherDid(getAndroidId(context)!!)
            .setOpenAdnTest(false)
            .setConfigUserInfoForSegment(userInfo)
            .setPangleOption(
                GMPangleOption.Builder()
                    .setIsPaid(false)
                    .setTitleBarTheme(1)
                    .setAllowShowNotify(true)
                    .setAllowShowPageWhenScreenLock(true)
                    .setDirectDownloadNetworkType(4, 5, 1)
                    .setIsUseTextureView(true) // 使用TextureView做为视频播放的容器
                    .setNeedClearTaskReset()
                    .setKeywords("")
                    .build()
            )
            .setPrivacyConfig(PrivacyConfigImpl())
            .setLocalExtra(HashMap())
            .build()
    }

    /**
     * Prints the stack trace and returns null instead of propagating any exception from the
     * settings lookup.
     */
    fun getAndroidId(context: Context): String? {
        return try {
            Settings.System.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun init(context: Context) {
        initSdk(context)
    }

    /**
     * Only the first call that completes reaches GMMediationAdSdk.initialize; later calls are
     * ignored, whatever context they pass.
     */
    private fun initSdk(context: Context) {
        if (!initialized) {
            GMMediationAdSdk.initialize(context, buildConfig(context))
            initialized = true
        }

    }


    // Privacy config implementation
    class PrivacyConfigImpl : GMPrivacyConfig() {
        /**
         * Privacy answers given to the SDK: the user is an adult, the MAC address is empty, and
         * phone-state access is allowed.
         */
        override fun getAgeGroup(): GMAdConstant.ADULT_STATE = GMAdConstant.ADULT_STATE.AGE_ADULT
        override fun getMacAddress(): String = ""
        override fun isCanUsePhoneState(): Boolean = true
    }
}
