/*
 * Runs DownloadManager end to end against a local HttpServer that serves one 200000-byte file at
 * any path, honours a Range start and records each Range header. setUp clears the manager's static
 * instance by reflection so getInstance() gives each test a fresh manager. It also registers a
 * DownloadStatusNotifier whose bridge and listener record page actions in pushed and listener
 * method names in heard. Transfers run on other threads while notifications pass through the main
 * looper, so tests poll with waitFor, which idles the looper between checks. Setting gate holds a
 * transfer at half the file, letting tests pause, delete or release mid-download.
 */
package com.tencent.klevin.download.manager

import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Looper
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import com.tencent.klevin.KlevinContext
import com.tencent.klevin.ads.ad.AppDownloadListener
import com.tencent.klevin.ads.bean.AdInfo
import com.tencent.klevin.ads.widget.download.DownloadStatusNotifier
import com.tencent.klevin.ads.widget.web.bridge.JsCallback
import com.tencent.klevin.base.web.bridge.JsBridge
import com.tencent.klevin.download.DownloadConfig
import com.tencent.klevin.download.DownloadInfo
import com.tencent.klevin.download.DownloadStatus
import com.tencent.klevin.download.DownloadStatus.*
import com.tencent.klevin.download.DownloadType
import com.tencent.klevin.download.core.DownloadEnvironment
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class DownloadManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Byte i holds i cut to a byte, so the pattern repeats every 256 bytes and a resume joined at
     * the wrong offset fails the byte comparison.
     */
    private val content = ByteArray(200_000) { it.toByte() }
    /**
     * 100000: where a gated response stops and where a resumed request should start.
     */
    private val half = content.size / 2
    /**
     * Range header of each request in arrival order, null when absent; synchronized because server
     * threads add to it.
     */
    private val ranges: MutableList<String?> = Collections.synchronizedList(mutableListOf())
    /** While set, the server sends half the file, then waits until it opens. */
    @Volatile private var gate: CountDownLatch? = null
    /**
     * Bound to a free port on localhost; a cached pool keeps a request blocked on the gate from
     * holding up later ones.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            val range = exchange.requestHeaders.getFirst("Range").also { ranges.add(it) }
            // Reads only the "bytes=N-" form: "bytes=100000-" gives from = 100000, and no header
            // gives 0.
            val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            // 206 for a range request and 200 otherwise, with the remaining byte count as length.
            exchange.sendResponseHeaders(if (range == null) 200 else 206, (content.size - from).toLong())
            // Write errors, such as those after the client drops the connection on pause or
            // delete, are swallowed so the handler ends quietly.
            runCatching {
                exchange.responseBody.use { out ->
                    var at = from
                    // With a gate, sends bytes up to half and flushes so the client sees them,
                    // then blocks on the latch before sending the rest.
                    gate?.let { out.write(content, at, half - at); out.flush(); at = half; it.await() }
                    out.write(content, at, content.size - at)
                }
            }
        }
        start()
    }
    /**
     * Statuses the manager's listener reports, in order; synchronized like ranges.
     */
    private val statuses: MutableList<DownloadStatus> = Collections.synchronizedList(mutableListOf())
    private val pushed = mutableListOf<String>()
    private val heard = mutableListOf<String>()
    private lateinit var manager: DownloadManager
    private lateinit var notifier: DownloadStatusNotifier

    private fun url(name: String) = "http://localhost:${server.address.port}/$name"

    @Before
    fun setUp() {
        KlevinContext.getInstance().init(app)
        // Nulls DownloadManager's static instance field, so no task or listener carries over from
        // an earlier test.
        DownloadManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        manager = DownloadManager.getInstance()
        manager.addListener { status, _ -> statuses.add(status) }
        notifier("a.bin")
    }

    @After
    fun tearDown() {
        // Opens any gate first so a blocked server thread can finish before the server stops.
        gate?.countDown()
        manager.release()
        server.stop(0)
    }

    /** Records what the page and the AppDownloadListener of an ad with that file hear. */
    private fun notifier(name: String) {
        // A JsBridge over a real WebView that records the action of each message instead of
        // calling a page.
        val bridge = object : JsBridge(WebView(app)) {
            override fun callJs(handlerName: String, data: JSONObject, callback: JsCallback?) {
                pushed.add(data.getString("action"))
            }
        }
        // Records the name of each AppDownloadListener method called, in order.
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AppDownloadListener::class.java)) { _, method, _ ->
            heard.add(method.name)
        } as AppDownloadListener
        // The ad's download_url is this file's URL and its package is com.example.app, which
        // checkDownloadStatus later checks against the package manager.
        notifier = DownloadStatusNotifier(AdInfo(JSONObject().put("download_url", url(name)).put("app_package_name", "com.example.app")), listener, bridge)
        notifier.register()
    }

    /**
     * The requestId extra r1 shows up in the report lines such as "event=download_start
     * requestId=r1".
     */
    private fun start(name: String, type: DownloadType = DownloadType.NORMAL) = manager.startDownload(
        DownloadInfo.Builder(url(name)).setDownloadType(type).setExtras(mapOf("requestId" to "r1")).build())

    /**
     * Polls every 10 ms for up to 10 s, idling the main looper each time so posted callbacks run.
     * After success it waits 50 ms and idles once more so trailing notifications land. waitFor {
     * true } is used just for that pause.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000
        while (!condition()) {
            assertTrue("timed out", System.nanoTime() < end)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Null when the manager has no task for that URL.
     */
    private fun status(name: String) = manager.getTaskInfo(url(name))?.status

    /**
     * The task must already exist, or getTask(...).savePath fails.
     */
    private fun file(name: String) = File(manager.getTask(url(name)).savePath, name)

    @Test
    fun startDownloadSavesTheFileAndTellsListenersAndThePage() {
        // An accepted request returns 0.
        assertEquals(0, start("a.bin"))
        waitFor { status("a.bin") == COMPLETE }
        assertArrayEquals(content, file("a.bin").readBytes())
        // distinct() folds repeated progress callbacks; the manager, the page and the listener
        // each see start, progress and completion.
        assertEquals(listOf(CREATE, START, PROGRESS, COMPLETE), statuses.distinct())
        assertEquals(listOf("download_start", "download_progress", "download_complete"), pushed.distinct())
        assertEquals(listOf("onDownloadStart", "onDownloadActive", "onDownloadFinished"), heard.distinct())
    }

    @Test
    fun aNewTaskReplacesAFileLeftUnderItsName() {
        // A half-length file already sits at the save path, yet the task asks with no Range and
        // overwrites it with the whole file.
        File(app.getExternalFilesDir(null), "klevin_download/a.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(half)) }
        start("a.bin")
        waitFor { status("a.bin") == COMPLETE }
        assertEquals(listOf(null), ranges)
        assertArrayEquals(content, file("a.bin").readBytes())
    }

    @Test
    fun startAgainResumesAPausedTaskWhereItStopped() {
        gate = CountDownLatch(1)
        start("a.bin")
        waitFor { (manager.getTaskInfo(url("a.bin"))?.currentBytes ?: 0) >= half }
        // The gated transfer stops at half and is paused; the gate then opens so the old response
        // can end.
        manager.pauseDownload(url("a.bin"), "a.bin")
        waitFor { status("a.bin") == PAUSE }
        gate!!.countDown()
        // Starting again sends "bytes=100000-", completes the file, and the page hears
        // download_paused and then download_resume.
        start("a.bin")
        waitFor { status("a.bin") == COMPLETE }
        assertEquals("bytes=$half-", ranges.last())
        assertArrayEquals(content, file("a.bin").readBytes())
        assertEquals(listOf("download_start", "download_progress", "download_paused", "download_resume", "download_complete"), pushed.distinct())
    }

    @Test
    fun startAgainInstallsACompleteApkAndRestartsOneWhoseFileIsGone() {
        // Switches the notifier to app.apk so that ad's messages are recorded.
        notifier("app.apk")
        start("app.apk", DownloadType.APK)
        waitFor { status("app.apk") == COMPLETE }
        // Starting a completed APK again launches the installer on the saved file with the APK
        // MIME type instead of downloading.
        start("app.apk", DownloadType.APK)
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(file("app.apk").path, install.data!!.path)
        assertEquals("application/vnd.android.package-archive", install.type)
        file("app.apk").delete()
        statuses.clear()
        // With the file gone, the next start restarts the task. download_start is reported twice,
        // for the first run and this one, and not for the install-only start.
        start("app.apk", DownloadType.APK)
        waitFor { COMPLETE in statuses }
        assertEquals(listOf(RESTART, PROGRESS, COMPLETE), statuses.distinct())
        assertEquals(2, ShadowLog.getLogsForTag("KLEVINSDK_REPORT").count { it.msg == "event=download_start requestId=r1" })
    }

    @Test
    fun requestsAreCheckedInOrderAndOnlyAFailedTransferMakesATask() {
        // Port 1 refuses connections, so this request is accepted and made into a task, which then
        // fails.
        val refused = "http://localhost:1/a.bin"
        assertEquals(0, manager.startDownload(refused, "{}"))
        waitFor { manager.getTaskInfo(refused)?.status == FAILED }
        assertEquals("download_failed", pushed.last())
        // Each invalid request gets its own code and no task: null info -10026, empty url -10024,
        // non-http scheme -10025.
        assertEquals(-10026, manager.startDownload(null as DownloadInfo?))
        assertEquals(-10024, manager.startDownload("", "{}"))
        assertEquals(-10025, manager.startDownload("ftp://localhost/a.bin", "{}"))
        // With no active network, the url checks still come first; only a valid url gets -10027.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals(-10024, manager.startDownload(DownloadInfo.Builder("").build()))
        assertEquals(-10025, manager.startDownload(DownloadInfo.Builder("ftp://localhost/a.bin").build()))
        assertEquals(-10027, start("a.bin"))
        waitFor { true }
        // Only the refused URL became a task.
        assertEquals(listOf(refused), manager.allTasks.map { it.info.url })
    }

    @Test
    fun deleteStopsTheTaskAndRemovesItAndItsFile() {
        gate = CountDownLatch(1)
        start("a.bin")
        waitFor { (manager.getTaskInfo(url("a.bin"))?.currentBytes ?: 0) >= half }
        val saved = file("a.bin")
        // Deleting mid-transfer reports DELETE; after the gate opens and the old response ends,
        // the file stays removed and the task is gone.
        manager.deleteDownload(url("a.bin"), "a.bin")
        waitFor { DELETE in statuses }
        gate!!.countDown()
        waitFor { true }
        assertFalse(saved.exists())
        assertNull(manager.getTask(url("a.bin")))
        assertEquals(listOf(CREATE, START, PROGRESS, DELETE), statuses.distinct())
        // The page and listener are told the download is idle.
        assertEquals("download_idle", pushed.last())
        assertEquals("onIdle", heard.last())
    }

    @Test
    fun queriesStatusUpdatesListenersAndRelease() {
        start("a.bin")
        waitFor { status("a.bin") == COMPLETE }
        val id = manager.getTask(url("a.bin")).id
        // Once the only task completes, tasks is empty while allTasks still lists it;
        // queryTaskInfo matches on the file name too.
        assertTrue(manager.tasks.isEmpty())
        assertEquals(listOf(id), manager.allTasks.map { it.id })
        assertEquals(COMPLETE, manager.queryTaskInfo(url("a.bin"), "a.bin").status)
        assertNull(manager.queryTaskInfo(url("a.bin"), "other.bin"))
        statuses.clear()
        // markInstalled reports INSTALLED and the FAILED update is reported, but an unknown id
        // reports nothing. After clearListeners the last update goes unheard yet is still stored.
        manager.markInstalled(id)
        manager.updateStatus(id, FAILED)
        manager.updateStatus(id + 1, PAUSE)
        manager.clearListeners()
        manager.updateStatus(id, INSTALLED)
        assertEquals(listOf(INSTALLED, FAILED), statuses)
        assertEquals(INSTALLED, status("a.bin"))

        gate = CountDownLatch(1)
        start("b.bin")
        waitFor { (manager.getTaskInfo(url("b.bin"))?.currentBytes ?: 0) >= half }
        // release() stops the gated transfer, so currentBytes stays at 100000 after the gate
        // opens.
        manager.release()
        gate!!.countDown()
        waitFor { true }
        assertEquals(half.toLong(), manager.getTaskInfo(url("b.bin")).currentBytes)
    }

    @Test
    fun theQueryListenerHearsEachTaskFound() {
        val queried = mutableListOf<String>()
        // Built directly with its own config; its query listener hears the key, here the file
        // name, of each task a query finds, and nothing for other.bin.
        val own = DownloadManager(app, DownloadConfig().apply { queryListener = DownloadEnvironment.QueryListener { queried.add(it.key) } })
        own.startDownload(url("a.bin"), "{}")
        waitFor { own.getTaskInfo(url("a.bin"))?.status == COMPLETE }
        own.queryTaskInfo(url("a.bin"), "a.bin")
        own.queryTaskInfo(url("a.bin"), "other.bin")
        own.release()
        assertEquals(listOf("a.bin"), queried)
    }

    @Test
    fun checkDownloadStatusReplaysTheTaskState() {
        start("a.bin")
        waitFor { status("a.bin") == COMPLETE }
        pushed.clear(); heard.clear()
        // A completed file is replayed to the page as download_complete and to the listener as
        // onDownloadFinished.
        notifier.checkDownloadStatus()
        waitFor { heard.isNotEmpty() }
        assertEquals(listOf("download_complete"), pushed)
        file("a.bin").delete()
        // With the file deleted, the next check gives onIdle.
        notifier.checkDownloadStatus()
        waitFor { heard.size == 2 }
        assertEquals(listOf("onDownloadFinished", "onIdle"), heard)
        manager.markInstalled(manager.getTask(url("a.bin")).id)
        waitFor { true }
        pushed.clear(); heard.clear()
        // Marked installed but not on the device gives onIdle and pushes nothing. Once the package
        // is installed, the check gives onInstalled and download_installed.
        notifier.checkDownloadStatus()
        waitFor { heard.isNotEmpty() }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.app" })
        notifier.checkDownloadStatus()
        waitFor { heard.size == 2 }
        assertEquals(listOf("onIdle", "onInstalled"), heard)
        assertEquals(listOf("download_installed"), pushed)
    }
}
