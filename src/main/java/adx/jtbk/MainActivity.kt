/*
 * Connects a Flutter UI to a rewarded video ad through one method channel. Dart calls initAd,
 * showAd and hasSimCard, and the activity sends ad events back to Dart on the same channel. An
 * integer rewardState follows each ad through loading, loaded and showing. The load callback and
 * the two show listeners move that state along, and they start a new load when an ad finishes or
 * fails. requestId tags each load so Dart can match eCPM, play status and server verify messages
 * to one ad. The channel is set up in onCreate, and initAd must run before any load because it
 * creates the loader.
 */
package adx.jtbk

import android.content.Context
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.TextUtils
import ads.AdSdkManager
import ads.RewardAdLoader
import com.bytedance.msdk.api.AdError
import com.bytedance.msdk.api.reward.RewardItem
import com.bytedance.msdk.api.v2.ad.reward.GMRewardedAdListener
import com.bytedance.msdk.api.v2.ad.reward.GMRewardedAdLoadCallback
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    /**
     * Assigned only in initRewardManager. requestRewardAd reaches it without a guard and throws if
     * initAd has not run yet, which is why showRewardAd checks isInitialized first.
     */
    private lateinit var mAdRewardManager: RewardAdLoader
    /**
     * Set when showAd finds no loaded ad. It is read and cleared by onRewardVideoCached, which
     * then shows the ad.
     */
    private  var pendingShowOnCache = false
    private  var adSlotId: String = "YOUR_AD_UNIT_ID"
    private var rewardAdListener: GMRewardedAdListener? = null
    private lateinit var mGMRewardedPlayAgainListener: GMRewardedAdListener
    // -1: not loaded, 0: loading, 1: loaded, 2: showing
    private  var rewardState: Int = -1
    private val channelName = "adChannel"
    private var requestId = ""
    // The requestId of the ad on screen; a load started by its completion replaces requestId.
    private var shownRequestId = ""
    private var channel: MethodChannel? = null
    /**
     * Never reassigned in this class, so showAd always takes the show path, and every finish or
     * failure path that checks this flag starts a reload.
     */
    private var autoShowAd = true

    private fun setupChannel(flutterEngine: FlutterEngine) {
        // Dart must use the same channel name. Ad events later go out through this field, and the
        // listeners dereference it with !!.
        channel = MethodChannel(flutterEngine.dartExecutor, channelName)
        channel!!.setMethodCallHandler { call, result -> handleMethodCall(call, result) }
    }

    /**
     * Each branch answers at once. showAd reports "adShowed" even when the ad only gets queued or
     * is not ready. hasSimCard sends the Boolean as the string "true" or "false".
     */
    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initAd" -> {
                initAd()
                result.success(null)
            }
            "showAd" -> {
                if(autoShowAd) showRewardAd()
                else requestRewardAd()
                result.success("adShowed")
            }
            "hasSimCard" -> {
                result.success(hasSimCard().toString())
            }
        }
    }

    /**
     * With rewardState 1 and a ready ad, this attaches both listeners, records the id of the ad
     * being shown, shows it and reports eCPM. The move to state 2 happens later, in
     * onRewardedAdShow.
     */
    private fun showRewardAd() {
        if (rewardState == 1) {
            if (mAdRewardManager.rewardAd != null && mAdRewardManager.rewardAd!!.isReady) {
                mAdRewardManager.rewardAd!!.setRewardAdListener(rewardAdListener)
                mAdRewardManager.rewardAd!!.setRewardPlayAgainListener(mGMRewardedPlayAgainListener)
                // Recorded before showing, so the close event can still report this ad after a
                // reload has replaced requestId.
                shownRequestId = requestId
                mAdRewardManager.rewardAd!!.showRewardAd(this)
                // The payload is one comma-joined string, for example eCPM 12.5 with requestId
                // 1000 sends "12.5,1000". Replies from Dart are ignored.
                channel!!.invokeMethod("setEcpm", "${mAdRewardManager.getEcpm()},$requestId", object : MethodChannel.Result {
                    override fun success(result: Any?) {}
                    override fun notImplemented() {}
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
                })
            } else {
                // A loaded ad that is not ready only logs. The state stays 1 and Dart gets no
                // event.
                println("广告不具备展示条件")
            }
        } else {
            // not loaded yet; show once the ad is cached
            channel!!.invokeMethod("adPlayStatus", "onUnload", object : MethodChannel.Result {
                override fun success(result: Any?) {}
                override fun notImplemented() {}
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            })
            // Remembered so that onRewardVideoCached can show the ad once it arrives; after a
            // failed load the state is -1, so a new load starts here (before initAd, initAd does).
            pendingShowOnCache = true
            if (::mAdRewardManager.isInitialized) requestRewardAd()
        }
    }

    /**
     * A SIM counts as present in every state except absent and unknown, so a locked or not-ready
     * SIM still returns true.
     */
    fun hasSimCard(): Boolean {
        val telephonyManager = context.getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        val simState = telephonyManager.simState
        return simState != TelephonyManager.SIM_STATE_ABSENT && simState != TelephonyManager.SIM_STATE_UNKNOWN
    }

    /**
     * Order matters here: the SDK is set up first, then the listeners that showRewardAd attaches,
     * then the loader that requestRewardAd uses.
     */
    fun initAd(){
        AdSdkManager.init(this)
        createRewardListeners()
        initRewardManager()
        if (autoShowAd) requestRewardAd()
    }

    /**
     * The loader callbacks drive the load half of the state machine. A failure sets -1 so the next
     * request can reload, and a successful load sets 1 so showRewardAd will show.
     */
    fun initRewardManager() {
        mAdRewardManager =  RewardAdLoader(this, object : GMRewardedAdLoadCallback {
            override fun onRewardVideoLoadFail(adError: AdError) {
                println("load RewardVideo ad error : " + adError.code + ", " + adError.message)
                mAdRewardManager.logLoadInfo()
                rewardState = -1
            }

            override fun onRewardVideoAdLoad() {
                println("load RewardVideo ad success !")
                rewardState = 1
            }

            override fun onRewardVideoCached() {
                println("onRewardVideoCached....缓存成功")
                // The flag is cleared only after showRewardAd returns. If the state is not yet 1,
                // showRewardAd sets the flag again and asks for a load, but this line then clears
                // it, so no second automatic show is queued.
                if (pendingShowOnCache) {
                    showRewardAd()
                    pendingShowOnCache = false
                }
            }
        })
    }

    fun createRewardListeners() {
        rewardAdListener = object : GMRewardedAdListener {
            override fun onRewardClick() {}
            // When the server-side verify flag is true, this confirms the reward and forwards the
            // result to Dart. Otherwise it only logs a transId for one network name. A missing
            // flag counts as false.
            override fun onRewardVerify(rewardItem: RewardItem) {
                val customData = rewardItem.customData
                if (customData != null) {
                    val isRewardValid = customData["isGroMoreServerSideVerify"] as Boolean?
                    if (isRewardValid != null && isRewardValid) {
                        rewardItem.rewardVerify()
                        val reason = customData["reason"] as Int?
                        println(reason)
                        val errorCode = customData["errorCode"] as Int?
                        if (errorCode != null) {
                            val errorMsg = customData["errorMsg"] as String?
                            val errorStr =
                                "rewardItem, gromore服务端验证异常时的错误信息，未发生异常时为0或20000：errorCode:" + errorCode + ", errMsg: " + errorMsg
                            println(errorStr)
                        }
                        val gromoreExtra = customData["gromoreExtra"] as String?
                        val gromoreExtraStr =
                            "rewardItem, 开发者通过AdSlot传入的extra信息，会透传给媒体的服务器。开发者不传时为空，extra:" + gromoreExtra
                        println(gromoreExtraStr)
                        val transId = customData["transId"] as String?
                        val transIdStr =
                            "rewardItem, gromore服务端验证产生的transId，一次广告播放会产生的唯一的transid: " + transId
                        println(transIdStr)
                        // Nulls become the text "null" in the template. For example, a missing
                        // errorCode and extra with transId t1 sends "null,null,t1".
                        channel!!.invokeMethod("videoServerCallback","$errorCode,$gromoreExtra,$transId",object : MethodChannel.Result {
                            override fun success(result: Any?) {}
                            override fun notImplemented() {}
                            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
                        })

                    } else {
                        val adnName = customData["adnName"] as String?
                        if (!TextUtils.isEmpty(adnName) && adnName == "gdt") {
                            val transId = customData["transId"]
                            val gdtTransId = "rewardItem gdt: $transId"
                            println(gdtTransId)
                        }
                    }
                }
            }

            override fun onSkippedVideo() {}
            override fun onVideoComplete() {
                // This is sent before any reload, so requestId still names the ad that just
                // played. Because the state is reset here, a later onRewardedAdClosed finds it is
                // not 2 and does not reload again.
                channel!!.invokeMethod("adPlayStatus", "onVideoComplete,$requestId", object : MethodChannel.Result {
                    override fun success(result: Any?) {}
                    override fun notImplemented() {}
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
                })
                println("onVideoComplete")
                if (rewardState == 2) {
                    rewardState = -1
                    if(autoShowAd) requestRewardAd()
                }
            }

            // This also resets from state 1, so an ad that errors before onRewardedAdShow is not
            // left marked as loaded.
            override fun onVideoError() {
                println("onVideoError")
                if (rewardState == 2 || rewardState == 1) {
                    rewardState = -1
                    if(autoShowAd) requestRewardAd()
                }
            }

            override fun onRewardedAdShow() {
                println("onRewardedAdShow")
                // Only a loaded ad moves to showing. A show event in any other state leaves the
                // state as it is.
                if (rewardState == 1) {
                    rewardState = 2
                }
            }

            override fun onRewardedAdClosed() {
                println("onRewardedAdClosed")
                channel!!.invokeMethod("adPlayStatus", "onRewardedAdClosed,$shownRequestId", object : MethodChannel.Result {
                    override fun success(result: Any?) {}
                    override fun notImplemented() {}
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
                })
                if (rewardState == 2) {
                    rewardState = -1
                    if(autoShowAd) requestRewardAd()
                }
            }

            override fun onRewardedAdShowFail(adError: AdError) {
                println("onRewardedAdShowFail, errCode: " + adError.code + ", errMsg: " + adError.message)
                // Unlike the play-again listener, this path does not reload; the state returns to
                // -1 and the next showAd or requestRewardAd starts a load. A show can fail before
                // onRewardedAdShow, while the state is still 1.
                if (rewardState == 2 || rewardState == 1) {
                    rewardState = -1
                }
            }
        }
        // Attached as the play-again listener. It follows the same state rules as rewardAdListener
        // but sends nothing to Dart, its show event leaves the state unchanged, and its show
        // failure starts a reload.
        mGMRewardedPlayAgainListener = object : GMRewardedAdListener {
            override fun onRewardClick() {
                println("onRewardClick---play again")
            }

            override fun onRewardVerify(rewardItem: RewardItem) {
                val customData = rewardItem.customData
                if (customData != null) {
                    val isRewardValid = customData["isGroMoreServerSideVerify"] as Boolean?
                    if (isRewardValid != null && isRewardValid) {
                        rewardItem.rewardVerify()
                        val reason = customData["reason"] as Int?
                        if (reason != null) {
                            val reasonMsg = "rewardItem，开发者服务器回传的reason，开发者不传时为空"
                            println(reasonMsg)
                        }
                        val errorCode = customData["errorCode"] as Int?
                        if (errorCode != null) {
                            val errorMsg = customData["errorMsg"] as String?
                            val errorStr =
                                "rewardItem, gromore服务端验证异常时的错误信息，未发生异常时为0或20000：errorCode:" + errorCode + ", errMsg: " + errorMsg
                            println(errorStr)
                        }
                        val gromoreExtra = customData["gromoreExtra"] as String?
                        val gromoreExtraStr =
                            "rewardItem, 开发者通过AdSlot传入的extra信息，会透传给媒体的服务器。开发者不传时为空，extra:" + gromoreExtra
                        println(gromoreExtraStr)
                        val transId = customData["transId"] as String?
                        val transIdStr =
                            "rewardItem, gromore服务端验证产生的transId，一次广告播放会产生的唯一的transid: " + transId
                        println(transIdStr)
                    } else {
                        val adnName = customData["adnName"] as String?
                        if (!TextUtils.isEmpty(adnName) && adnName == "gdt") {
                            val transId = customData["transId"]
                            println("rewardItem gdt: $transId")
                        }
                        val rewardName = customData["rewardType"] as String?
                        val bundle = customData["extraInfo"] as Bundle?
                        val rewardAmount = bundle?.getFloat("reward_extra_key_reward_propose")
                    }
                }
            }

            override fun onSkippedVideo() {}
            override fun onVideoComplete() {
                println("onVideoComplete---play again")
                if (rewardState == 2) {
                    rewardState = -1
                    if(autoShowAd) requestRewardAd()
                }
            }

            override fun onVideoError() {
                println("onVideoError---play again")
                if (rewardState == 1 || rewardState == 2) {
                    rewardState = -1
                    if(autoShowAd) requestRewardAd()
                }
            }

            override fun onRewardedAdShow() {
                println("onRewardedAdShow---play again")
            }

            override fun onRewardedAdShowFail(adError: AdError) {
                println("onRewardedAdShowFail---play again, errCode: " + adError.code + ", errMsg: " + adError.message)
                if (rewardState == 2 || rewardState == 1) {
                    rewardState = -1
                    if(autoShowAd) requestRewardAd()
                }
            }

            override fun onRewardedAdClosed() {
                println("激励onRewardedAdClosed")
                if (rewardState == 2) {
                    rewardState = -1
                    if(autoShowAd) requestRewardAd()
                }
            }
        }
    }

    /**
     * Only state -1 starts a load. While loading, loaded or showing, the call does nothing, so
     * repeated showAd or finish events cannot start overlapping loads.
     */
    fun requestRewardAd(){
        when (rewardState) {
            0 -> {
            }
            1 -> {
            }
            2 -> {
            }
            -1 -> {
                rewardState = 0
                // A new millisecond timestamp string per load becomes the id that Dart later sees
                // in setEcpm and the play status events.
                requestId = System.currentTimeMillis().toString()
                val sharedPreferences = this.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                // The Flutter shared_preferences plugin stores its keys in this file with a
                // "flutter." prefix, so this reads the Dart-side "id". It falls back to an empty
                // user id when the key is not set.
                val userId = sharedPreferences.getString("flutter.id", "")!!

                mAdRewardManager.load(adSlotId,1,userId,requestId)
            }
        }
    }

    // Flutter引擎配置完成后初始化通道
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must come after super.onCreate, which attaches the engine. Before that
        // flutterEngine is null and the !! would throw.
        setupChannel(flutterEngine!!)
    }
}
