/*
 * Robolectric tests of DownloadStatusNotifier. Status events for tasks built in the test go in,
 * and what comes out is recorded in two places. The page's part is recorded by a JsBridge subclass
 * as the action without its download_ prefix, plus any progress. The listener's part is recorded
 * by a Proxy that notes each called method's name. The last test drives a real JsBridge through
 * the WebView shadow to see how page answers reach a JsCallback.
 */
package com.tencent.klevin.ads.widget.download

import android.os.Looper
import android.webkit.WebView
import com.tencent.klevin.ads.ad.AppDownloadListener
import com.tencent.klevin.ads.bean.AdInfo
import com.tencent.klevin.ads.widget.web.bridge.JsCallback
import com.tencent.klevin.base.web.bridge.JsBridge
import com.tencent.klevin.download.DownloadStatus
import com.tencent.klevin.download.DownloadStatus.*
import com.tencent.klevin.download.DownloadTask
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class DownloadStatusNotifierTest {
    private val webView = WebView(RuntimeEnvironment.getApplication())
    private val pushed = mutableListOf<String>()
    private val heard = mutableListOf<String>()
    private val bridge = object : JsBridge(webView) {
        override fun callJs(handlerName: String, data: JSONObject, callback: JsCallback?) {
            val progress = data.getJSONObject("para").optInt("progress", -1)
            // A missing progress reads as -1 and adds nothing, so download_paused is recorded as
            // "paused".
            pushed.add(data.getString("action").removePrefix("download_") + if (progress < 0) "" else " $progress")
        }
    }
    private val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AppDownloadListener::class.java)) { _, method, _ ->
        heard.add(method.name)
    } as AppDownloadListener
    private val notifier = DownloadStatusNotifier(AdInfo(JSONObject().put("download_url", "http://localhost/a.apk?v=2")), listener, bridge)

    private fun event(status: DownloadStatus, progress: Long = 0, file: String = "a.apk") {
        // The total is 100, so the progress argument reads as a percent; idling runs whatever the
        // notifier posted to the main thread.
        notifier.onDownloadStatusChanged(status, DownloadTask(1, "http://localhost/$file", file, "/tmp", status, 100, progress))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The notifier reads the wall clock, which Robolectric leaves running. */
    private fun later(millis: Long) = Thread.sleep(millis)

    @Test
    fun progressIsThrottledMoreFromFivePercent() {
        event(PROGRESS, 0)
        event(PROGRESS, 3)
        event(PROGRESS, 4)
        later(250)
        event(PROGRESS, 4)
        event(PROGRESS, 40)
        later(1050)
        event(PROGRESS, 60)
        // 0 goes out as 1, then 3 and 4 go out at once. A repeated 4 and the 40 soon after are
        // dropped, and 60 passes after more than a second.
        assertEquals(listOf("progress 1", "progress 3", "progress 4", "progress 60"), pushed)
    }

    @Test
    fun startsAfterAPauseAreResumesAndPausesAfterADeleteAreHidden() {
        for (status in listOf(START, PAUSE, START, START, RESTART, PAUSE, DELETE, PAUSE, START, CREATE, PAUSE)) event(status)
        event(COMPLETE, file = "b.apk")
        // The page hears resume for a START after any pause, even the hidden one after DELETE.
        // CREATE sends nothing, and the COMPLETE for b.apk adds to neither list.
        assertEquals(listOf("start", "paused", "resume", "resume", "start", "paused", "idle", "resume", "paused"), pushed)
        // The listener hears no resumes: after the first START, only RESTART calls
        // onDownloadStart.
        assertEquals(listOf("onDownloadStart", "onDownloadPaused", "onDownloadStart", "onDownloadPaused", "onIdle", "onDownloadPaused"), heard)
    }

    @Test
    fun theBridgeCallsThePageAndHandsOnItsAnswer() {
        val answers = mutableListOf<String>()
        val real = JsBridge(webView)
        val callback = object : JsCallback {
            override fun onSuccess(data: JSONObject?) { answers.add("ok $data") }
            override fun onFailure(error: String) { answers.add("failed $error") }
        }
        for (answer in listOf("\"responseData\":{\"a\":1}", "\"error\":\"no handler\"")) {
            real.callJs("klevin_app_downloads_status", JSONObject().put("action", "download_idle"), callback)
            val script = shadowOf(webView).lastEvaluatedJavascript
            assertTrue(script, script.startsWith("WebViewJavascriptBridge._handleMessageFromNative({\"handlerName\":\"klevin_app_downloads_status\""))
            // The callbackId the bridge put into the script is sent back as responseId.
            val id = Regex("\"callbackId\":\"([^\"]+)\"").find(script)!!.groupValues[1]
            real.onMessage("{\"responseId\":\"$id\",$answer}")
            // Sending the same answer twice still yields one callback per round, as the final list
            // shows.
            real.onMessage("{\"responseId\":\"$id\",$answer}")
        }
        assertEquals(listOf("ok {\"a\":1}", "failed no handler"), answers)
    }
}
