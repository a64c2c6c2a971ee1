package com.tencent.klevin

import android.net.ConnectivityManager
import android.os.Looper
import android.webkit.WebView
import com.tencent.klevin.ads.ad.AppDownloadListener
import com.tencent.klevin.ads.bean.AdInfo
import com.tencent.klevin.ads.widget.download.DownloadStatusNotifier
import com.tencent.klevin.ads.widget.web.bridge.JsCallback
import com.tencent.klevin.base.web.bridge.JsBridge
import com.tencent.klevin.download.DownloadInfo
import com.tencent.klevin.download.DownloadStatus
import com.tencent.klevin.download.DownloadType
import com.tencent.klevin.download.manager.DownloadManager
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * The SDK library example, under Robolectric as its Android host. It hands the SDK its context and
 * runs a part on the command line's input, printing what comes back.
 *
 * Download part: -Durl= the file to download, -Dsteps= the steps in order: start, pause, delete,
 * wait (until the download stops), lose (the saved file is removed), installed, status=NAME,
 * check, clear, offline (the network goes away) and null (a null request). A DownloadStatusNotifier
 * for an ad with that URL prints what its page and listener are told; the tasks are printed at the
 * end.
 */
@RunWith(RobolectricTestRunner::class)
class SdkExample {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        KlevinContext.getInstance().init(app)
        download(System.getProperty("url", ""), System.getProperty("steps", "start").split(","))
        ShadowLog.getLogsForTag("KLEVINSDK_REPORT").forEach { println("report: ${it.msg}") }
    }

    private fun download(url: String, steps: List<String>) {
        val manager = DownloadManager.getInstance()
        manager.addListener { status, task -> if (status != DownloadStatus.PROGRESS || task.progress % 25 == 0) println("listener: $status $task") }
        val ad = AdInfo(JSONObject().put("download_url", url).put("app_name", "Example").put("app_package_name", "com.example.app"))
        val bridge = object : JsBridge(WebView(app)) {
            override fun callJs(handlerName: String, data: JSONObject, callback: JsCallback?) {
                println("page <- $handlerName $data")
                super.callJs(handlerName, data, callback)
            }
        }
        DownloadStatusNotifier(ad, PrintingAppDownloadListener, bridge).run {
            register()
            val info = DownloadInfo.Builder(url).setExtras(mapOf("requestId" to "example-request"))
                .setDownloadType(if (url.endsWith(".apk")) DownloadType.APK else DownloadType.NORMAL).build()
            for (step in steps) {
                println("step: $step")
                when {
                    step == "start" -> println("startDownload: ${manager.startDownload(info)}")
                    step == "null" -> println("startDownload: ${manager.startDownload(null as DownloadInfo?)}")
                    step == "offline" -> shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
                    step == "pause" -> manager.pauseDownload(url, info.key)
                    step == "delete" -> manager.deleteDownload(url, info.key)
                    step == "wait" -> settle(manager, url)
                    step == "lose" -> manager.getTask(url)?.let { println("file removed: ${File(it.savePath, info.key).delete()}") }
                    step == "installed" -> manager.markInstalled(manager.getTask(url)?.id ?: 0)
                    step.startsWith("status=") -> manager.updateStatus(manager.getTask(url)?.id ?: 0, DownloadStatus.valueOf(step.substring(7)))
                    step == "check" -> checkDownloadStatus()
                    step == "clear" -> manager.clearListeners()
                }
                idle(10)
            }
            settle(manager, url)
            unregister()
        }
        println("getTask: ${manager.getTask(url)}")
        println("getTaskInfo: ${manager.getTaskInfo(url)}")
        println("queryTaskInfo: ${manager.queryTaskInfo(url, DownloadInfo.Builder(url).build().key)}")
        println("getTasks: ${manager.getTasks()}")
        println("getAllTasks: ${manager.getAllTasks()}")
        manager.release()
    }

    /** Waits while the URL's task is being downloaded, then lets the main thread run. */
    private fun settle(manager: DownloadManager, url: String) {
        do idle(5) while (manager.getTask(url)?.status in listOf(DownloadStatus.CREATE, DownloadStatus.START, DownloadStatus.RESTART, DownloadStatus.PROGRESS))
        idle(5)
    }

    private fun idle(times: Int) = repeat(times) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(app).nextStartedActivity?.let { println("installer <- ${it.action} ${it.data} ${it.type}") }
    }

    private object PrintingAppDownloadListener : AppDownloadListener {
        override fun onIdle() = println("app listener: onIdle")
        override fun onDownloadStart(downloadId: Long, url: String, filename: String) = println("app listener: onDownloadStart $downloadId $url $filename")
        override fun onDownloadActive(downloadId: Long, totalBytes: Long, url: String, filename: String) = println("app listener: onDownloadActive $downloadId $totalBytes $url $filename")
        override fun onDownloadPaused(downloadId: Long, totalBytes: Long, url: String, filename: String) = println("app listener: onDownloadPaused $downloadId $totalBytes $url $filename")
        override fun onDownloadFailed(downloadId: Long, totalBytes: Long, url: String, filename: String) = println("app listener: onDownloadFailed $downloadId $totalBytes $url $filename")
        override fun onDownloadFinished(downloadId: Long, url: String, filename: String) = println("app listener: onDownloadFinished $downloadId $url $filename")
        override fun onInstalled(appName: String, pkgName: String) = println("app listener: onInstalled $appName $pkgName")
    }
}
