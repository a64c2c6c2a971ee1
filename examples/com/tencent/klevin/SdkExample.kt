/*
 * Picks one of three parts from system properties and drives it through a comma-separated -Dsteps
 * list: -Dtemplate runs web(), else -Dvideo runs video(), else download() runs on -Durl. Each part
 * performs one step at a time and lets the main looper run after it. It prints listener callbacks
 * and, for video and web, a state line after each step. In web(), the PageWebView shadow plays the
 * page's script on both sides of the bridge: call() sends handler messages into the native
 * JsBridge, and evaluateJavascript() catches native messages and answers measure requests.
 * KlevinContext is set before any part runs, and the report and tracking logs are printed only
 * after the part ends.
 */
package com.tencent.klevin

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import com.tencent.klevin.ads.ad.AdSize
import com.tencent.klevin.ads.ad.AppDownloadListener
import com.tencent.klevin.ads.bean.AdInfo
import com.tencent.klevin.ads.nativ.view.NativeAdDetailActivity
import com.tencent.klevin.ads.nativ.view.player.MediaPlayerListener
import com.tencent.klevin.ads.widget.download.DownloadStatusNotifier
import com.tencent.klevin.ads.widget.download.VideoAdApi
import com.tencent.klevin.ads.widget.download.VideoAdImpl
import com.tencent.klevin.ads.widget.download.WebAdApi
import com.tencent.klevin.ads.widget.download.WebAdView
import com.tencent.klevin.ads.widget.web.RenderTimeoutListener
import com.tencent.klevin.ads.widget.web.bridge.JsCallback
import com.tencent.klevin.ads.widget.web.handler.AdEventHandler
import com.tencent.klevin.base.web.bridge.JsBridge
import com.tencent.klevin.download.DownloadInfo
import com.tencent.klevin.download.DownloadStatus
import com.tencent.klevin.download.DownloadType
import com.tencent.klevin.download.manager.DownloadManager
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.time.Duration

/**
 * The SDK library example, under Robolectric as its Android host: it runs the download, video or
 * web part on the command line's input and prints what comes back. README.md lists its options.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SdkExample.PageWebView::class])
class SdkExample {
    /**
     * The Robolectric application, shared by every part; idle() also reads the activities started
     * on it.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        // KlevinContext gets the application first, because SDK parts are only to be used after
        // init().
        KlevinContext.getInstance().init(app)
        val video = System.getProperty("video")
        val template = System.getProperty("template")
        // -Dtemplate takes precedence over -Dvideo; with both set, the web ad gets a video entry
        // and the video path is used by the "downloaded" step.
        if (template != null) {
            // The default steps differ per part: "ad_ready" for web, which falls to web()'s else
            // branch and is sent as an event; "wait=5" for video, which is five seconds of play;
            // and "start" for download.
            web(template, video, System.getProperty("steps", "ad_ready").split(","))
        } else if (video != null) {
            video(video, System.getProperty("steps", "wait=5").split(","))
        } else {
            // With no -Durl the download runs on an empty URL.
            download(System.getProperty("url", ""), System.getProperty("steps", "start").split(","))
        }
        // These tags are read from ShadowLog after the part has run, so report and tracking lines
        // come after all step output rather than between it; AdInfo.trackingEvent writes the
        // tracking ones.
        ShadowLog.getLogsForTag("KLEVINSDK_REPORT").forEach { println("report: ${it.msg}") }
        ShadowLog.getLogsForTag("KLEVINSDK_TRACKING").forEach { println("tracking: ${it.msg}") }
    }

    private fun download(url: String, steps: List<String>) {
        val manager = DownloadManager.getInstance()
        // Every status is printed except PROGRESS, which is printed only when the task's progress
        // is a multiple of 25: a progress of 50 is printed, 37 is not.
        manager.addListener { status, task -> if (status != DownloadStatus.PROGRESS || task.progress % 25 == 0) println("listener: $status $task") }
        val ad = AdInfo(JSONObject().put("download_url", url).put("app_name", "Example").put("app_package_name", "com.example.app"))
        // A bridge on a plain WebView that prints each handler call the notifier sends toward the
        // page before passing it on to JsBridge.
        val bridge = object : JsBridge(WebView(app)) {
            override fun callJs(handlerName: String, data: JSONObject, callback: JsCallback?) {
                println("page <- $handlerName $data")
                super.callJs(handlerName, data, callback)
            }
        }
        // Inside run the notifier is the receiver, so register(), checkDownloadStatus() and
        // unregister() are its calls; it stays registered until after the final settle, so the
        // last status changes still reach the listener.
        DownloadStatusNotifier(ad, PrintingAppDownloadListener, bridge).run {
            register()
            val info = DownloadInfo.Builder(url).setExtras(mapOf("requestId" to "example-request"))
                .setDownloadType(if (url.endsWith(".apk")) DownloadType.APK else DownloadType.NORMAL).build()
            for (step in steps) {
                println("step: $step")
                when {
                    step == "start" -> println("startDownload: ${manager.startDownload(info)}")
                    // Step "null" shows what startDownload returns when it is given no
                    // DownloadInfo.
                    step == "null" -> println("startDownload: ${manager.startDownload(null as DownloadInfo?)}")
                    // Clearing the active network info makes the device look offline for the steps
                    // that follow.
                    step == "offline" -> shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
                    // Pause and delete address the task by its URL and by the key built into info.
                    step == "pause" -> manager.pauseDownload(url, info.key)
                    step == "delete" -> manager.deleteDownload(url, info.key)
                    step == "wait" -> settle(manager, url)
                    // Deletes the task's file at savePath/key and prints whether the delete
                    // happened; if the URL has no task, nothing is done.
                    step == "lose" -> manager.getTask(url)?.let { println("file removed: ${File(it.savePath, info.key).delete()}") }
                    // Id 0 is passed when the URL has no task.
                    step == "installed" -> manager.markInstalled(manager.getTask(url)?.id ?: 0)
                    // substring(7) drops "status=", so "status=START" calls updateStatus with
                    // DownloadStatus.START; a name that is not a DownloadStatus constant makes
                    // valueOf throw IllegalArgumentException.
                    step.startsWith("status=") -> manager.updateStatus(manager.getTask(url)?.id ?: 0, DownloadStatus.valueOf(step.substring(7)))
                    step == "check" -> checkDownloadStatus()
                    step == "clear" -> manager.clearListeners()
                }
                // Ten idle rounds, about 200 ms, give the download's background work time and
                // deliver its main-thread callbacks before the next step.
                idle(10)
            }
            // Waits out a download still running after the last step, so its end reaches the
            // listener before unregister().
            settle(manager, url)
            unregister()
        }
        println("getTask: ${manager.getTask(url)}")
        println("getTaskInfo: ${manager.getTaskInfo(url)}")
        // Rebuilds the key from the URL alone, without the extras or download type that info
        // carries.
        println("queryTaskInfo: ${manager.queryTaskInfo(url, DownloadInfo.Builder(url).build().key)}")
        println("getTasks: ${manager.getTasks()}")
        println("getAllTasks: ${manager.getAllTasks()}")
        manager.release()
    }

    private fun video(path: String, steps: List<String>) {
        // The duration in milliseconds that the shadow player reports; the default of 20000 is
        // twenty seconds.
        val duration = System.getProperty("duration", "20000").toInt()
        // ShadowMediaPlayer gives every data source this duration and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(duration, 0) }
        if (System.getProperty("wifi") == "true") {
            // -Dwifi=true makes a connected Wi-Fi network the active one; otherwise Robolectric's
            // default network stays.
            shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true))
        }
        // A plain activity, set up through its lifecycle, hosts the container that the ad view
        // goes into.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val container = FrameLayout(activity)
        activity.setContentView(container)
        // -Dexpired=true stamps expire_time with the current time, so any later check finds the ad
        // at or past its expiry; otherwise it gets Long.MAX_VALUE, the same as leaving the key
        // out.
        val ad = AdInfo(JSONObject().put("card_info", JSONObject().put("title", "Example video"))
            .put("expire_time", if (System.getProperty("expired") == "true") System.currentTimeMillis() else Long.MAX_VALUE)
            .put("video", JSONObject().put("url", "http://localhost:8000/video.mp4").put("width", 1280).put("height", 720)))
        val videoAd = VideoAdImpl()
        videoAd.init(activity, ad, container)
        // -Dmode is passed unchanged to setAutoPlayMode; the default is 1.
        videoAd.setAutoPlayMode(System.getProperty("mode", "1").toInt())
        videoAd.setMediaPlayerListener(PrintingPlayerListener)
        videoAd.setStatusListener(object : VideoAdApi.StatusListener {
            override fun onLoaded() = println("status: onLoaded")
            override fun onClosed() = println("status: onClosed")
        })
        videoAd.setClickListener(object : VideoAdApi.ClickListener {
            override fun onPlayRequested() = println("click: onPlayRequested")
            override fun onPlayingChanged(playing: Boolean) = println("click: onPlayingChanged $playing")
            override fun onClick() = println("click: onClick")
        })
        videoAd.setProgressListener { position, total -> println("progress: $position/$total") }
        videoAd.buildVideoView(0, 0, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        container.addView(videoAd.view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Runs posted main-thread work, such as layout, so the size printed next has been
        // measured.
        play(0)
        println("view: ${videoAd.view.width}x${videoAd.view.height}, holds ${videoAd.view.javaClass.simpleName} of ${(videoAd.view as ViewGroup).childCount} views")
        println("onVideoDownloaded: $path exists=${File(path).exists()}")
        // The path is printed together with whether it exists before it is handed over as the
        // downloaded video.
        videoAd.onVideoDownloaded(path)
        // Kept across steps, so "back" can close the detail activity that "detail" opened.
        var detail: org.robolectric.android.controller.ActivityController<NativeAdDetailActivity>? = null
        for (step in steps) {
            println("step: $step")
            when {
                step == "play" -> videoAd.play()
                step == "pause" -> videoAd.pause(true)
                step == "toggle" -> videoAd.togglePlay()
                // Clicks the play button inside the ad view; nothing happens if the view has no
                // klevin_play.
                step == "tap" -> videoAd.view?.findViewById<View>(R.id.klevin_play)?.performClick()
                step == "soundoff" -> videoAd.setSoundOn(false)
                step == "soundon" -> videoAd.setSoundOn(true)
                // "wait=5" moves the main looper and the shadow player's clock forward 5 × 1000 =
                // 5000 ms.
                step.startsWith("wait=") -> play(step.substring(5).toLong() * 1000)
                // "hide" pushes the view 10000 px down and "show" puts it back, so the state
                // line's visible= shows how the SDK reads each case.
                step == "hide" -> videoAd.view.translationY = 10000f
                step == "show" -> videoAd.view.translationY = 0f
                // The intent that openDetail starts is taken from the shadow application and used
                // to build and set up NativeAdDetailActivity. Its content root is read with the
                // player at child 0 and the title TextView at child 1, and the inline view's child
                // count is printed beside them.
                step == "detail" -> {
                    videoAd.openDetail()
                    shadowOf(app).nextStartedActivity?.let { intent ->
                        println("started: ${intent.component?.className} path=${intent.getStringExtra("path")}")
                        detail = Robolectric.buildActivity(NativeAdDetailActivity::class.java, intent).setup()
                        val root = detail!!.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
                        println("detail: title=${(root.getChildAt(1) as android.widget.TextView).text}, player views=${(root.getChildAt(0) as ViewGroup).childCount}, inline views=${(videoAd.view as ViewGroup).childCount}")
                    } ?: println("started: nothing")
                }
                // "back" finishes the detail activity and drives it through pause, stop and
                // destroy; before any "detail" step it does nothing.
                step == "back" -> detail?.run {
                    get().finish()
                    pause().stop().destroy()
                    println("back: inline views=${(videoAd.view as ViewGroup).childCount}")
                }
                step == "release" -> videoAd.release()
            }
            // After each step the looper runs its pending work before the state line is printed.
            play(0)
            println("state: playing=${videoAd.isPlaying} paused=${videoAd.isPaused} completed=${videoAd.isCompleted} position=${videoAd.position} soundOn=${videoAd.isSoundOn} visible=${videoAd.isVisible} controls=${controls(videoAd.view)}")
        }
    }

    private fun web(template: String, video: String?, steps: List<String>) {
        // The same duration setting as video(), here for the template's video view.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(System.getProperty("duration", "20000").toInt(), 0) }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val container = FrameLayout(activity)
        activity.setContentView(container)
        val json = JSONObject().put("request_id", "example-request").put("position", 1)
            .put("template", "http://localhost:8000/templates/interstitial.html").put("app_package_name", "com.example.app")
        // The ad gets a video entry only with -Dvideo; its URL is the one AdResourceInterceptor
        // serves.
        video?.let { json.put("video", JSONObject().put("url", "http://localhost:8000/video.mp4").put("width", 1280).put("height", 720)) }
        // "-Dsize=320x250" gives AdSize(320f, 250f); without -Dsize the size is null.
        val size = System.getProperty("size")?.split("x")?.let { AdSize(it[0].toFloat(), it[1].toFloat()) }
        // The HTML itself is read from the local file and handed to WebAdView.
        val html = File(template).readText()
        val ad = WebAdView(activity, container, AdInfo(json), size, html)
        ad.setAdListener(object : WebAdApi.AdListener {
            override fun onAdLoaded() = println("listener: onAdLoaded")
            override fun onAdError(code: Int, msg: String) = println("listener: onAdError $code $msg")
            override fun onAdClick(area: Int) = println("listener: onAdClick $area")
            override fun onAdShow() = println("listener: onAdShow")
            override fun onAdClosed() = println("listener: onAdClosed")
        })
        ad.setSizeChangeListener { width, height -> println("listener: onSizeChanged ${width}x$height") }
        ad.setEventListener(RenderTimeoutListener { loadTime, pageLoad, firstScreenLoad, errorCode, errorMsg ->
            println("listener: onRenderTimeout loadTime=$loadTime pageLoad=$pageLoad firstScreenLoad=$firstScreenLoad $errorCode $errorMsg")
        })
        // -Dtimeout is in milliseconds; the default is 0.
        ad.setTimeoutMillis(System.getProperty("timeout", "0").toLong())
        // Prints the result of start() and whether it made a video view.
        println("start: ${ad.start()}, video view: ${ad.videoView != null}")
        val webView = ad.webViewContainer!!.webView
        // The PageWebView shadow of this WebView, through which the script side is played.
        val page = Shadow.extract<PageWebView>(webView)
        // After loadHtml, the HTML given to loadDataWithBaseURL is checked: whether the bridge
        // script is in it, the src of its first script tag, and whether it ends with the
        // template's HTML.
        ad.loadHtml()
        val data = page.lastLoadDataWithBaseURL.data
        println("page: bridge script=${data.contains("window.WebViewJavascriptBridge")}, sdk=${Regex("<script src=\"(.*?)\"").find(data)?.groupValues?.get(1)}, template=${data.endsWith(html)}")
        // The page's startup calls, made in this order before any step.
        for (name in listOf("klevin_init", "klevin_is_videoAd", "klevin_is_app_installed")) page.call(name, JSONObject())
        for (step in steps) {
            println("step: $step")
            // The step is split at the first "=" only: "report=click" gives ("report", "click"),
            // "ad_ready" gives ("ad_ready", null) and "a=b=c" gives ("a", "b=c"). A name without a
            // case of its own goes to AdEventHandler as an event, with its value as click_area.
            val (name, value) = step.split("=", limit = 2).let { it[0] to it.getOrNull(1) }
            when (name) {
                "size" -> ad.setAdSize(value!!.split("x").let { AdSize(it[0].toFloat(), it[1].toFloat()) })
                "template" -> ad.setTemplateUrl(template).also { Thread.sleep(200) }
                "report" -> page.call("klevin_report", JSONObject().put("event", value))
                "performance" -> page.call("klevin_performance", JSONObject().put("timing", JSONObject().put("h5_klevin_firstScreenTiming", 120).put("h5_klevin_domParse", 80)))
                "console" -> shadowOf(webView).webChromeClient.onConsoleMessage(ConsoleMessage("undefined is not a function", "http://localhost:8000/klevin_sdk.js", 12, ConsoleMessage.MessageLevel.ERROR))
                "error" -> @Suppress("DEPRECATION") shadowOf(webView).webViewClient.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "http://localhost:8000/klevin_sdk.js")
                "downloaded" -> ad.videoView?.onVideoDownloaded(video)
                "download" -> DownloadManager.getInstance().run { startDownload(DownloadInfo.Builder(value).build()); settle(this, value!!) }
                "request" -> shadowOf(webView).webViewClient.shouldInterceptRequest(webView, object : WebResourceRequest {
                    // For "request", a GET for the step's URL that is not for the main frame goes
                    // to the WebView client's shouldInterceptRequest. A null answer is printed as
                    // fetched by the WebView; otherwise the answer's MIME type and byte count are
                    // printed.
                    override fun getUrl() = Uri.parse(value)
                    override fun isForMainFrame() = false
                    override fun isRedirect() = false
                    override fun hasGesture() = false
                    override fun getMethod() = "GET"
                    override fun getRequestHeaders() = emptyMap<String, String>()
                }).let { println("request: ${it?.let { r -> "local ${r.mimeType}, ${r.data.readBytes().size} bytes" } ?: "fetched by the WebView"}") }
                "wait" -> play(value!!.toLong() * 1000)
                "detail" -> {
                    // The printed class is that of the activity the jump started, or null if none
                    // was started.
                    ad.jumpToDetailPage()
                    println("started: ${shadowOf(app).nextStartedActivity?.component?.className}")
                }
                "destroy" -> ad.destroy()
                else -> page.call(AdEventHandler.getName(), JSONObject().put("event", name)
                    .apply { value?.let { put("data", JSONObject().put("click_area", it.toInt())) } })
            }
            // Lets posted work run, then prints sizes: the container's first child, the WebView's
            // layout params and visibility when it is attached, and the video view's position,
            // size and playing state when there is one.
            play(0)
            val params = webView.layoutParams
            println("state: container=${container.getChildAt(0)?.let { "${it.width}x${it.height}" }} webView=${if (webView.parent != null) "${params.width}x${params.height} shown=${webView.visibility == View.VISIBLE}" else "not added"}" +
                (ad.videoView?.view?.let { v -> " video=${v.left},${v.top} ${v.width}x${v.height} playing=${ad.videoView?.isPlaying}" } ?: ""))
        }
        // Only the error-level lines of the WebAdView tag are printed, collected over the whole
        // run.
        ShadowLog.getLogsForTag("KLEVINSDK_WebAdView").filter { it.type == android.util.Log.ERROR }.forEach { println("log: ${it.msg}") }
    }

    /**
     * The ad page's script, played here: it calls native handlers through the bridge's interface,
     * answers the native side's measure calls from -Dheight and -Dbox, and prints what it gets.
     */
    @Implements(WebView::class)
    class PageWebView : ShadowWebView() {
        /**
         * The counter behind callback ids: the first call() sends "js_cb_1" and the next sends
         * "js_cb_2".
         */
        private var nextId = 0

        /**
         * super keeps ShadowWebView's record of the script. The message is then read as the JSON
         * between the first "(" and the last ")", so "f({\"handlerName\":\"klevin_measure_ad\"})"
         * yields {"handlerName":"klevin_measure_ad"}.
         */
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            super.evaluateJavascript(script, callback)
            val message = JSONObject(script.substringAfter("(").substringBeforeLast(")"))
            // -Dbox is read as left,top,width,height; the default is a 320 by 180 box at the
            // origin.
            val box = System.getProperty("box", "0,0,320,180").split(",")
            // A message with no handlerName is a reply to an earlier call() and is printed with
            // its responseData or error. The two measure handlers are answered, and any other
            // handler is left unanswered.
            when (message.optString("handlerName")) {
                "" -> println("page <- answer ${message.optJSONObject("responseData") ?: message.opt("error")}")
                "klevin_measure_ad" -> answer(message, JSONObject().put("height", System.getProperty("height", "250").toDouble()))
                "klevin_measure_main_resource" -> answer(message, JSONObject().put("left", box[0].toDouble()).put("top", box[1].toDouble()).put("width", box[2].toDouble()).put("height", box[3].toDouble()))
            }
        }

        /**
         * Replies with the request's callbackId as responseId, so JsBridge can match the reply to
         * the native call that asked.
         */
        private fun answer(message: JSONObject, data: JSONObject) {
            println("page <- ${message.getString("handlerName")} ${message.get("data")}, answers $data")
            bridge().onMessage(JSONObject().put("responseId", message.getString("callbackId")).put("responseData", data).toString())
        }

        /**
         * Sends a handler message as the page would, then runs the main looper so the handler, and
         * any replies it sends back, have run before this returns.
         */
        fun call(name: String, data: JSONObject) {
            println("page -> $name $data")
            bridge().onMessage(JSONObject().put("handlerName", name).put("data", data).put("callbackId", "js_cb_${++nextId}").toString())
            shadowOf(Looper.getMainLooper()).idle()
        }

        /**
         * The JsBridge that the SDK registered on this WebView under "KlevinJsBridge".
         */
        private fun bridge() = getJavascriptInterface("KlevinJsBridge") as JsBridge
    }

    /** The controls shown over the video. */
    private fun controls(view: View?) = mapOf("cover" to R.id.klevin_cover, "loading" to R.id.klevin_loading, "error" to R.id.klevin_error,
        "completed" to R.id.klevin_completed, "play" to R.id.klevin_play, "bar" to R.id.klevin_control_bar)
        .filter { view?.findViewById<View>(it.value)?.visibility == View.VISIBLE }.keys

    /** Lets the main thread run for the given time, the video's clock with it. */
    private fun play(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Prints each player callback that the video ad passes on.
     */
    private object PrintingPlayerListener : MediaPlayerListener {
        override fun onPrepared() = println("player: onPrepared")
        override fun onError(what: Int, extra: Int) = println("player: onError $what $extra")
        override fun onStarted() = println("player: onStarted")
        override fun onCompleted() = println("player: onCompleted")
        override fun onPaused() = println("player: onPaused")
        override fun onResumed() = println("player: onResumed")
        override fun onStopped() = println("player: onStopped")
    }

    /** Waits while the URL's task is being downloaded, then lets the main thread run. */
    private fun settle(manager: DownloadManager, url: String) {
        // The do-while idles at least once, about 100 ms, and repeats while the task is CREATE,
        // START, RESTART or PROGRESS; a missing task ends the loop, because null is none of those.
        do idle(5) while (manager.getTask(url)?.status in listOf(DownloadStatus.CREATE, DownloadStatus.START, DownloadStatus.RESTART, DownloadStatus.PROGRESS))
        // One more round delivers the callbacks posted by the final status change.
        idle(5)
    }

    /**
     * Each round sleeps 20 ms so background threads can work, then runs the main looper.
     */
    private fun idle(times: Int) = repeat(times) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity removes the intent it returns, so each install intent is printed
        // once.
        shadowOf(app).nextStartedActivity?.let { println("installer <- ${it.action} ${it.data} ${it.type}") }
    }

    /**
     * Prints each callback the download notifier makes to its app listener.
     */
    private object PrintingAppDownloadListener : AppDownloadListener {
        override fun onIdle() = println("app listener: onIdle")
        override fun onDownloadStart(totalBytes: Long, fileName: String, appName: String) = println("app listener: onDownloadStart $totalBytes $fileName $appName")
        override fun onDownloadActive(totalBytes: Long, currentBytes: Long, fileName: String, appName: String) = println("app listener: onDownloadActive $totalBytes $currentBytes $fileName $appName")
        override fun onDownloadPaused(totalBytes: Long, currentBytes: Long, fileName: String, appName: String) = println("app listener: onDownloadPaused $totalBytes $currentBytes $fileName $appName")
        override fun onDownloadFailed(totalBytes: Long, currentBytes: Long, fileName: String, appName: String) = println("app listener: onDownloadFailed $totalBytes $currentBytes $fileName $appName")
        override fun onDownloadFinished(totalBytes: Long, fileName: String, appName: String) = println("app listener: onDownloadFinished $totalBytes $fileName $appName")
        override fun onInstalled(fileName: String, appName: String) = println("app listener: onInstalled $fileName $appName")
    }
}
