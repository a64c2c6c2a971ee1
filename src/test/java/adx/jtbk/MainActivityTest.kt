/*
 * Robolectric tests of MainActivity's "adChannel" method channel, which loads and shows rewarded
 * ads. Before each test, the static SDK state is reset, a fixed ANDROID_ID is written, and the
 * Dart side is replaced by a handler that records each message as "method arguments". call sends
 * one method as Dart would, drains the main looper and returns the reply; field reads private
 * activity state such as rewardState by reflection.
 */
package adx.jtbk

import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import ads.AdSdkManager
import ads.RewardAdLoader
import com.bytedance.msdk.api.AdError
import com.bytedance.msdk.api.reward.RewardItem
import com.bytedance.msdk.api.v2.GMMediationAdSdk
import com.bytedance.msdk.api.v2.ad.reward.GMRewardAd
import com.bytedance.msdk.api.v2.ad.reward.GMRewardedAdListener
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val androidId = "0123456789abcdef"
    private lateinit var activity: MainActivity
    private val toDart = mutableListOf<String>()

    @Before
    fun startApp() {
        // The SDK's state is static and outlives one test: start each test uninitialized.
        AdSdkManager::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        // Clearing the stored config means getConfig shows only what this test's initAd set.
        GMMediationAdSdk::class.java.getDeclaredField("config").apply { isAccessible = true }.set(null, null)
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        activity = controller.get()
        // Written after build but before setup, so the value is in place before any lifecycle call
        // runs.
        Settings.System.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, androidId)
        controller.setup()
        activity.flutterEngine!!.dartExecutor.setDartHandler("adChannel") { call, result ->
            toDart.add("${call.method} ${call.arguments}")
            result.success(null)
        }
    }

    private fun call(method: String): Any? {
        // Stays "no reply" when the activity answers with error or notImplemented, or not at all,
        // so those cases differ from success(null).
        var reply: Any? = "no reply"
        activity.flutterEngine!!.dartExecutor.sendToPlatform("adChannel", MethodCall(method, null), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        })
        idle()
        return reply
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun field(name: String): java.lang.reflect.Field =
        MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }

    private fun rewardAd(): GMRewardAd? = (field("mAdRewardManager").get(activity) as RewardAdLoader).rewardAd

    private fun requestId() = field("requestId").get(activity) as String

    @Test
    fun initAdInitializesTheSdkAndLoadsTheFirstAd() {
        assertEquals("adx.jtbk", activity.packageName)
        // initAd replies null and sends nothing to Dart, yet the config carries the test device id
        // and the ad is already loaded after idling.
        assertNull(call("initAd"))
        val config = GMMediationAdSdk.getConfig()
        assertEquals("YOUR_APP_ID", config.appId)
        assertEquals(androidId, config.publisherDid)
        assertEquals("jtbk", config.userInfo.userId)
        assertTrue(rewardAd()!!.isReady)
        assertTrue(toDart.isEmpty())
    }

    @Test
    fun showAdPlaysTheLoadedAdAndLoadsTheNext() {
        call("initAd")
        val shown = rewardAd()
        val requestId = requestId()
        assertEquals("adShowed", call("showAd"))
        // One show sends four messages in this order, each ending with the request id of the shown
        // ad.
        assertEquals(4, toDart.size)
        assertEquals("setEcpm ${GMRewardAd.SHOW_ECPM},$requestId", toDart[0])
        assertEquals("adPlayStatus onVideoComplete,$requestId", toDart[1])
        // The server callback adds a 36-character id of hex digits and dashes after the request
        // id.
        assertTrue(toDart[2], toDart[2].matches(Regex("videoServerCallback 0,$requestId,[0-9a-f-]{36}")))
        assertEquals("adPlayStatus onRewardedAdClosed,$requestId", toDart[3])
        assertNotSame(shown, rewardAd())
        assertTrue(rewardAd()!!.isReady)
    }

    @Test
    fun showAdBeforeLoadSaysUnloadedThenShowsOnceCached() {
        // Without a loaded ad, showAd still replies adShowed but only tells Dart onUnload.
        assertEquals("adShowed", call("showAd"))
        assertEquals(listOf("adPlayStatus onUnload"), toDart)
        call("initAd")
        // The load then plays the waiting show. Messages are compared only up to the first comma,
        // because request ids vary.
        assertEquals(
            listOf("setEcpm ${GMRewardAd.SHOW_ECPM}", "adPlayStatus onVideoComplete", "videoServerCallback 0", "adPlayStatus onRewardedAdClosed"),
            toDart.drop(1).map { it.substringBefore(',') })
        // the replayed show cleared the flag: the next cached ad is not shown by itself
        assertTrue(rewardAd()!!.isReady)
    }

    @Test
    fun hasSimCardTellsWhetherASimIsPresent() {
        // The reply is a string: the shadow's default SIM state counts as present, while ABSENT
        // and UNKNOWN do not.
        assertEquals("true", call("hasSimCard"))
        shadowOf(activity.getSystemService(TelephonyManager::class.java)).setSimState(TelephonyManager.SIM_STATE_ABSENT)
        assertEquals("false", call("hasSimCard"))
        shadowOf(activity.getSystemService(TelephonyManager::class.java)).setSimState(TelephonyManager.SIM_STATE_UNKNOWN)
        assertEquals("false", call("hasSimCard"))
    }

    @Test
    fun aFailedLoadGoesBackToUnloadedAndTheNextRequestLoadsAgain() {
        // An empty slot id makes the load fail, so rewardState ends at -1 and the ad is not ready.
        field("adSlotId").set(activity, "")
        call("initAd")
        assertEquals(-1, field("rewardState").get(activity))
        assertFalse(rewardAd()!!.isReady)
        field("adSlotId").set(activity, "unit-1")
        activity.requestRewardAd()
        idle()
        assertEquals(1, field("rewardState").get(activity))
        assertTrue(rewardAd()!!.isReady)
    }

    @Test
    fun showAdAfterAFailedLoadOrShowLoadsAgain() {
        field("adSlotId").set(activity, "")
        call("initAd")
        field("adSlotId").set(activity, "unit-1")
        call("showAd")
        // With a valid slot, showAd reports onUnload, then loads and plays at once.
        assertEquals(listOf("adPlayStatus onUnload", "setEcpm ${GMRewardAd.SHOW_ECPM}"), toDart.take(2).map { it.substringBefore(',') })
        assertEquals(1, field("rewardState").get(activity))
        (field("rewardAdListener").get(activity) as GMRewardedAdListener).onRewardedAdShowFail(AdError(GMRewardAd.ERROR_NOT_READY, "not ready"))
        // A show failure from the listener sets rewardState back to -1, the same value a failed
        // load leaves.
        assertEquals(-1, field("rewardState").get(activity))
    }

    @Test
    fun unverifiedRewardsAreOnlyLogged() {
        call("initAd")
        // Both reward listeners get an item that was not verified server-side, and neither sends
        // anything to Dart.
        for (name in listOf("rewardAdListener", "mGMRewardedPlayAgainListener")) {
            val item = RewardItem(mapOf("isGroMoreServerSideVerify" to false, "adnName" to "gdt"))
            (field(name).get(activity) as GMRewardedAdListener).onRewardVerify(item)
            assertTrue(item.rewardVerify())
        }
        assertTrue(toDart.isEmpty())
    }

    @Test
    fun noSecondLoadWhileOneIsLoading() {
        activity.initAd()
        val loading = rewardAd()
        // initAd was called without idling, so the first load is still pending. The second request
        // leaves the same ad object, and once idle that object holds one load record.
        activity.requestRewardAd()
        assertSame(loading, rewardAd())
        idle()
        assertEquals(1, rewardAd()!!.adLoadInfoList.size)
        assertEquals(1, field("rewardState").get(activity))
    }
}
