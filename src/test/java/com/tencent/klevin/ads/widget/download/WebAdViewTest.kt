/*
 * Checks WebAdView's page lifecycle with its WebView shadowed by Page, which acts as the page
 * script on the JS bridge. Each script the native side evaluates is parsed and kept in sent.
 * Page.call sends a page-to-native handler call and returns the reply, while Page.answer replies
 * to the latest native call of a handler. start() builds the ad with listeners that append to
 * heard, loads its HTML and drains the main looper. The tests then raise events and check heard,
 * layout params and the KLEVINSDK_REPORT log.
 */
package com.tencent.klevin.ads.widget.download

import android.app.Activity
import android.os.Looper
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.FrameLayout
import com.tencent.klevin.KlevinContext
import com.tencent.klevin.ads.ad.AdSize
import com.tencent.klevin.ads.bean.AdInfo
import com.tencent.klevin.ads.nativ.view.NativeAdDetailActivity
import com.tencent.klevin.ads.widget.web.RenderTimeoutListener
import com.tencent.klevin.ads.widget.web.WebViewPool
import com.tencent.klevin.base.web.bridge.JsBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebAdViewTest.Page::class])
class WebAdViewTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Listener events in order, such as "loaded", "click 3", "error 4001" or "size 300x251".
     */
    private val heard = mutableListOf<String>()
    private lateinit var container: FrameLayout
    private lateinit var ad: WebAdView
    /**
     * Shadow of the ad's WebView, extracted in start().
     */
    private lateinit var page: Page

    /** The page's script: it keeps what the native side sends and answers as a test tells it. */
    @Implements(WebView::class)
    class Page : ShadowWebView() {
        /**
         * Every evaluated script as JSON, taken from between its first "(" and last ")". Native
         * calls carry handlerName, callbackId and data; replies to the page carry responseId and
         * responseData or error.
         */
        val sent = mutableListOf<JSONObject>()

        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            sent += JSONObject(script.substringAfter("(").substringBeforeLast(")"))
        }

        /**
         * Replies to the newest native call of that handler by giving the bridge a message whose
         * responseId is that call's callbackId. It then drains the looper so the native callback
         * runs. last{} throws if the handler was never called.
         */
        fun answer(handler: String, data: JSONObject) {
            val call = sent.last { it.optString("handlerName") == handler }
            bridge().onMessage(JSONObject().put("responseId", call.getString("callbackId")).put("responseData", data).toString())
            idle()
        }

        /**
         * Uses an id built from the size of sent, such as "js4", sends the call and drains the
         * looper. It then returns the reply with that id: its responseData object, or its error
         * value when there is none. If nothing replied, last{} throws.
         */
        fun call(handler: String, data: JSONObject): Any? {
            val id = "js${sent.size}"
            bridge().onMessage(JSONObject().put("handlerName", handler).put("data", data).put("callbackId", id).toString())
            idle()
            return sent.last { it.optString("responseId") == id }.let { it.optJSONObject("responseData") ?: it.opt("error") }
        }

        /**
         * The object added to the WebView as its KlevinJsBridge interface; the cast fails if
         * something else is there.
         */
        private fun bridge() = getJavascriptInterface("KlevinJsBridge") as JsBridge
    }

    @Before
    fun setUp() {
        KlevinContext.getInstance().init(app)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        container = FrameLayout(activity)
        activity.setContentView(container)
    }

    /**
     * Defaults give a 300x200 non-video ad with timeout 0. video = true adds a 1280x720 video
     * entry. The shadow is extracted after start(), and loadHtml() follows, so the load lands in
     * that shadow.
     */
    private fun start(size: AdSize? = AdSize(300f, 200f), video: Boolean = false, timeout: Long = 0) {
        val json = JSONObject().put("request_id", "r1").put("template", "http://localhost/t/banner.html")
        if (video) json.put("video", JSONObject().put("url", "http://localhost/v.mp4").put("width", 1280).put("height", 720))
        ad = WebAdView(container.context, container, AdInfo(json), size, "<p>ad</p>")
        ad.setAdListener(object : WebAdApi.AdListener {
            override fun onAdLoaded() { heard += "loaded" }
            override fun onAdError(code: Int, msg: String) { heard += "error $code" }
            override fun onAdClick(area: Int) { heard += "click $area" }
            override fun onAdShow() { heard += "show" }
            override fun onAdClosed() { heard += "closed" }
        })
        ad.setSizeChangeListener { width, height -> heard += "size ${width}x$height" }
        ad.setEventListener(RenderTimeoutListener { _, _, _, code, _ -> heard += "timeout $code" })
        ad.setTimeoutMillis(timeout)
        assertTrue(ad.start())
        page = Shadow.extract(ad.webView)
        ad.loadHtml()
        idle()
    }

    /**
     * Raises klevin_ad_event and expects an object reply; a null data removes the key, since
     * JSONObject.put drops null values.
     */
    private fun event(name: String, data: JSONObject? = null) =
        page.call("klevin_ad_event", JSONObject().put("event", name).put("data", data)) as JSONObject

    /**
     * Messages logged under KLEVINSDK_REPORT, oldest first.
     */
    private fun reports() = ShadowLog.getLogsForTag("KLEVINSDK_REPORT").map { it.msg }

    @Test
    fun startLoadsThePageWithItsHandlersAndArmsTheTimeout() {
        start(video = true, timeout = 3000)
        val html = page.lastLoadDataWithBaseURL.data
        assertTrue(html.contains("window.WebViewJavascriptBridge"))
        // The SDK script tag sits directly before the ad's HTML, with one newline between them.
        assertTrue(html.contains("<script src=\"http://localhost:8000/klevin_sdk.js\"></script>\n<p>ad</p>"))
        assertEquals(1, (page.call("klevin_init", JSONObject()) as JSONObject).getInt("orientation"))
        assertTrue((page.call("klevin_is_videoAd", JSONObject()) as JSONObject).getBoolean("is_video_ad"))
        assertFalse((page.call("klevin_is_app_installed", JSONObject()) as JSONObject).getBoolean("installed"))
        // With no ready event within 3000 ms, the timeout fires once as code 4002 and is also
        // reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        assertEquals(listOf("timeout 4002"), heard)
        assertTrue(reports().last().contains("code=4002"))
    }

    @Test
    fun timeoutIsCancelledByReady() {
        start(timeout = 3000)
        // ad_ready cancels the armed timeout, so no 4002 event is heard even 5000 ms later.
        event("ad_ready")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000))
        assertFalse(heard.contains("timeout 4002"))
    }

    @Test
    fun readyAddsTheWebViewThenTheMeasuredHeightAndVideoBoxPlaceIt() {
        start(video = true)
        event("ad_ready")
        // A second ad_ready changes nothing: heard still has one "loaded" and one size entry.
        event("ad_ready")
        // The WebView sits inside a wrapper that is the container's first child.
        assertSame(container.getChildAt(0), ad.webView.parent)
        assertEquals(listOf("loaded", "size 300x200"), heard)
        assertEquals(300, page.sent.last { it.optString("handlerName") == "klevin_measure_ad" }.getJSONObject("data").getInt("width"))
        // A measured height of 250.5 becomes 251 px, and the new size is reported as 300x251.
        page.answer("klevin_measure_ad", JSONObject().put("height", 250.5))
        assertEquals(251, ad.webView.layoutParams.height)
        assertEquals("size 300x251", heard.last())
        // The main-resource box places the video view at left 10 and top 20, 101 px wide (from
        // 100.5) and 60 px high, in the same wrapper.
        page.answer("klevin_measure_main_resource", JSONObject().put("left", 10).put("top", 20).put("width", 100.5).put("height", 60))
        val params = ad.videoView.view.layoutParams as FrameLayout.LayoutParams
        assertSame(container.getChildAt(0), ad.videoView.view.parent)
        assertEquals(listOf(10, 20, 101, 60), listOf(params.leftMargin, params.topMargin, params.width, params.height))
    }

    @Test
    fun measureResultsThatAreNotNumbersAreIgnored() {
        start(video = true)
        event("ad_ready")
        // A non-numeric height keeps the 200 px height, and a box without left creates no video
        // view.
        page.answer("klevin_measure_ad", JSONObject().put("height", "tall"))
        page.answer("klevin_measure_main_resource", JSONObject().put("top", 0).put("width", 100).put("height", 60))
        assertEquals(200, ad.webView.layoutParams.height)
        assertNull(ad.videoView.view)
    }

    @Test
    fun loadFailureIsReportedAndALaterReadyIgnored() {
        start()
        // Error 4001 is reported once; the later ad_ready neither fires loaded nor attaches the
        // WebView.
        event("ad_load_failed")
        event("ad_ready")
        assertEquals(listOf("error 4001"), heard)
        assertTrue(reports().last().contains("code=4001"))
        assertNull(ad.webView.parent)
    }

    @Test
    fun clickImpressionCloseAndUnknownEvents() {
        start()
        event("ad_clicked", JSONObject().put("click_area", 3))
        // A click without click_area counts as area 0. An unknown event is answered with consumed
        // false and reaches no listener.
        event("ad_clicked")
        event("ad_impression")
        event("ad_close")
        assertFalse(event("ad_other").getBoolean("consumed"))
        assertEquals(listOf("click 3", "click 0", "show", "closed"), heard)
    }

    @Test
    fun setAdSizeClampsToTheScreenAndMeasuresAgain() {
        start()
        event("ad_ready")
        // 5000x5000 is clamped to the screen's pixel size for layout, while the new measure
        // request still carries width 5000.
        ad.setAdSize(AdSize(5000f, 5000f))
        idle()
        val metrics = app.resources.displayMetrics
        assertEquals(listOf(metrics.widthPixels, metrics.heightPixels), ad.webView.layoutParams.let { listOf(it.width, it.height) })
        assertEquals(5000, page.sent.last { it.optString("handlerName") == "klevin_measure_ad" }.getJSONObject("data").getInt("width"))
    }

    @Test
    fun reportsCarryTheTemplateMd5TimingsAndPageErrors() {
        start()
        val template = File.createTempFile("template", ".html").apply { writeText("<p>ad</p>"); deleteOnExit() }
        // The template is read off the main thread; the loop waits up to 10 s until work is queued
        // on the main looper, then runs it.
        ad.setTemplateUrl(template.path)
        val end = System.nanoTime() + 10_000_000_000
        while (shadowOf(Looper.getMainLooper()).isIdle && System.nanoTime() < end) Thread.sleep(10)
        idle()
        // The page's first-screen time of 120 is kept and appears in later reports.
        page.call("klevin_performance", JSONObject().put("timing", JSONObject().put("h5_klevin_firstScreenTiming", 120)))
        val chrome = page.webChromeClient
        // A console warning is not reported; only the ERROR message below is.
        chrome.onConsoleMessage(ConsoleMessage("warned", "s.js", 1, ConsoleMessage.MessageLevel.WARNING))
        assertTrue(reports().isEmpty())
        chrome.onConsoleMessage(ConsoleMessage("broken", "s.js", 2, ConsoleMessage.MessageLevel.ERROR))
        @Suppress("DEPRECATION") page.webViewClient.onReceivedError(ad.webView as WebView, -2, "no host", null)
        // The console error is reported first and the load error second.
        val (console, load) = reports()
        // The console report carries code 4003, the message, the stored timing and a template_md5
        // field. The load report carries code -2 and an empty failing_url for the null URL.
        assertTrue(console.contains("code=4003") && console.contains("\"message\":\"broken\"") && console.contains("\"first_screen\":120"))
        assertTrue(console.contains("\"template_md5\":\"c4ce68605e60d0b116cb28b51262b3e2\""))
        assertTrue(load.contains("code=-2") && load.contains("\"failing_url\":\"\""))
    }

    @Test
    fun jumpToDetailPageOpensTheVideoDetail() {
        start(video = true)
        event("ad_ready")
        page.answer("klevin_measure_main_resource", JSONObject().put("left", 0).put("top", 0).put("width", 100).put("height", 60))
        // With the video box placed, jumpToDetailPage starts the native detail activity.
        ad.jumpToDetailPage()
        assertEquals(NativeAdDetailActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun destroyReturnsTheWebViewToThePoolWithNothingOfTheAdLeft() {
        start()
        event("ad_ready")
        event("ad_load_failed")
        val webView = ad.webViewContainer
        // destroy() detaches the wrapper from the container and returns the same container object
        // to WebViewPool, which hands it out again next.
        ad.destroy()
        assertEquals(0, container.childCount)
        assertSame(webView, WebViewPool.getInstance().obtain(app))
        // The ad's handlers are gone: a later event gets a "no handler" error, and a load error is
        // neither heard nor reported.
        assertEquals("no handler klevin_ad_event", page.call("klevin_ad_event", JSONObject().put("event", "ad_ready")))
        @Suppress("DEPRECATION") page.webViewClient.onReceivedError(webView.webView, -2, "no host", "x")
        assertEquals(listOf("loaded", "size 300x200", "error 4001"), heard)
        assertTrue(reports().none { it.contains("code=-2") })
        // The WebView comes back detached and VISIBLE.
        assertTrue(webView.webView.parent == null && webView.webView.visibility == View.VISIBLE)
    }
}

/**
 * Runs every task due on the main looper without moving the clock; used by both the tests and
 * Page.
 */
private fun idle() = shadowOf(Looper.getMainLooper()).idle()
