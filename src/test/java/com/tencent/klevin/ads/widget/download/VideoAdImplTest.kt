/*
 * Drives VideoAdImpl under Robolectric with a shadowed media player that gives every source a
 * 20000 ms duration, moving the main looper's clock by hand so playback time passes only when a
 * test says so. Each test builds its ad through ad(), which parses a small AdInfo, hooks status
 * and progress listeners that append to heard, builds the view and attaches it to the container.
 * run(millis) advances time, and shown() reports which overlays are visible. Network type,
 * tracking log lines and started activities are read back through shadows.
 */
package com.tencent.klevin.ads.widget.download

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.TextView
import com.tencent.klevin.KlevinContext
import com.tencent.klevin.R
import com.tencent.klevin.ads.bean.AdInfo
import com.tencent.klevin.ads.nativ.view.CustomVideoView
import com.tencent.klevin.ads.nativ.view.NativeAdDetailActivity
import com.tencent.klevin.ads.nativ.view.NativeViewUtils
import com.tencent.klevin.ads.nativ.view.VideoControllerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoAdImplTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * An existing, empty temp file whose path is handed over as the downloaded video; appending
     * ".missing" gives a path with no file behind it.
     */
    private val file = File.createTempFile("video", ".mp4").apply { deleteOnExit() }.path
    /**
     * Listener events in order: "loaded", "closed" and progress entries in the form
     * seconds/duration, such as "3/20000".
     */
    private val heard = mutableListOf<String>()
    /**
     * Content view of a fresh activity in each test, so ad views are attached to a window and get
     * laid out.
     */
    private lateinit var container: FrameLayout

    @Before
    fun setUp() {
        KlevinContext.getInstance().init(app)
        // MediaInfo(duration, preparationDelay): every clip lasts 20000 ms and prepares with no
        // delay, so its quarters fall at 5 s, 10 s and 15 s.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(20000, 0) }
        // setup() takes the activity through create, start and resume, so the container lives in a
        // shown window.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        container = FrameLayout(activity)
        activity.setContentView(container)
    }

    /**
     * The default expireTime is the largest Long, far in the future, unless a test passes the
     * current time. The view is built at 320x180 before it is added to the container, and run(0)
     * then lets posted layout work finish before the test acts.
     */
    private fun ad(mode: Int = 1, expireTime: Long = Long.MAX_VALUE) = VideoAdImpl().apply {
        // The card title set here is what the detail test later expects to find in the detail
        // screen.
        init(container.context, AdInfo(JSONObject().put("expire_time", expireTime).put("card_info", JSONObject().put("title", "Title"))
            .put("video", JSONObject().put("url", "http://localhost/v.mp4").put("width", 1280).put("height", 720))), container)
        setAutoPlayMode(mode)
        setStatusListener(object : VideoAdApi.StatusListener {
            override fun onLoaded() { heard += "loaded" }
            override fun onClosed() { heard += "closed" }
        })
        // Position arrives in ms and integer division cuts it to whole seconds: 3999 ms with a
        // 20000 ms duration gives "3/20000".
        setProgressListener { position, duration -> heard += "${position / 1000}/$duration" }
        buildVideoView(0, 0, 320, 180)
        container.addView(view, MATCH_PARENT, WRAP_CONTENT)
        run(0)
    }

    /**
     * Advances the paused main looper's clock by millis and runs each task that falls due; run(0)
     * runs only the tasks that are already due.
     */
    private fun run(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Lists, in this fixed order, which of the five overlay views are VISIBLE; the !! fails the
     * test at once if the built view lacks one of them.
     */
    private fun VideoAdImpl.shown() = listOf(R.id.klevin_cover, R.id.klevin_loading, R.id.klevin_error, R.id.klevin_completed, R.id.klevin_play)
        .filter { view.findViewById<View>(it)!!.visibility == View.VISIBLE }

    /**
     * Replaces the active network with a connected Wi-Fi or mobile one, which decides whether
     * autoplay mode 0 starts.
     */
    private fun wifi(on: Boolean) = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, if (on) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE, 0, true, true))

    /**
     * Keeps the text after "=ad_apk_play_" without its trailing brace, so a line ending in
     * "=ad_apk_play_one_half}" yields "one_half".
     */
    private fun tracked() = ShadowLog.getLogsForTag("KLEVINSDK_TRACKING").map { it.msg.substringAfter("=ad_apk_play_").removeSuffix("}") }

    @Test
    fun buildVideoViewHoldsPlayerAndControlsSizedToTheVideo() {
        val ad = ad()
        val view = ad.view as FrameLayout
        // The built view stacks the player first and the controller second.
        assertTrue(view.getChildAt(0) is CustomVideoView && view.getChildAt(1) is VideoControllerView)
        assertEquals(listOf(320, 180), listOf(view.width, view.height))
        assertEquals(listOf(R.id.klevin_cover, R.id.klevin_loading, R.id.klevin_play), ad.shown())
        // Building again with other bounds keeps the same view object.
        ad.buildVideoView(0, 0, 1, 1)
        assertTrue(view === ad.view)
    }

    @Test
    fun aDownloadedFilePlaysWhenVisibleAndAMissingOneShowsTheError() {
        val ad = ad()
        ad.onVideoDownloaded(file)
        // Preparation takes no time, so one second is enough for a visible ad to start playing.
        run(1000)
        assertTrue(ad.isPlaying && "loaded" in heard)
        assertEquals(emptyList<Int>(), ad.shown())

        val missing = ad()
        // play() on a path with no file leaves the ad stopped, with only the error overlay
        // showing.
        missing.onVideoDownloaded("$file.missing")
        missing.play()
        run(1000)
        assertFalse(missing.isPlaying)
        assertEquals(listOf(R.id.klevin_error), missing.shown())
    }

    @Test
    fun autoPlayModeOnePlaysAlwaysZeroOnWifiOnlyOthersShowThePlayButton() {
        // Cases as (mode, on Wi-Fi, plays): mode 1 plays on mobile, mode 0 plays only on Wi-Fi,
        // and mode 2 does not play even on Wi-Fi.
        for ((mode, onWifi, plays) in listOf(Triple(1, false, true), Triple(0, false, false), Triple(0, true, true), Triple(2, true, false))) {
            wifi(onWifi)
            val ad = ad(mode)
            ad.onVideoDownloaded(file)
            run(600)
            assertEquals("mode $mode wifi $onWifi", plays, ad.isPlaying)
            assertEquals(!plays, R.id.klevin_play in ad.shown())
            ad.togglePlay()
            assertEquals(plays, ad.isPlaying)
            ad.release()
        }
    }

    @Test
    fun playPauseSoundAndCompletion() {
        // Mode 2 leaves the video paused once it is loaded, so position counting starts at play().
        val ad = ad(2)
        ad.setSoundOn(false)
        ad.onVideoDownloaded(file)
        run(500)
        // Sound turned off before the file arrives stays off through preparation.
        assertTrue(ad.isPaused && !ad.isSoundOn)
        ad.play()
        run(3000)
        assertTrue(ad.isPlaying && ad.getPosition() in 2900..3100)
        // pause(true) is a user pause: the 2 s that follow neither resume playback nor move the
        // position.
        ad.pause(true)
        run(2000)
        assertTrue("a user's pause stays", ad.isPaused && ad.getPosition() in 2900..3100)
        ad.setSoundOn(true)
        ad.play()
        // 20 s more covers the 17 s left of the clip, so playback reaches its end.
        run(20000)
        assertTrue(ad.isCompleted && !ad.isPlaying)
        assertEquals(listOf(R.id.klevin_cover, R.id.klevin_completed, R.id.klevin_play), ad.shown())
        // Playing a completed clip starts again from zero, so one second later the position is
        // about 1000 ms, and the sound setting is kept.
        ad.play()
        run(1000)
        assertTrue(ad.isPlaying && ad.getPosition() in 900..1100 && ad.isSoundOn)
    }

    @Test
    fun progressEachSecondAndQuarterEventsAtTheirSeconds() {
        val ad = ad()
        ad.onVideoDownloaded(file)
        // Progress comes once a second, so by 4.5 s four reports carrying the 20000 ms duration
        // have arrived.
        run(4500)
        assertEquals(4, heard.count { it.endsWith("/20000") })
        assertEquals(emptyList<String>(), tracked())
        // At 10.5 s the 5 s and 10 s marks have passed; distinct() folds any repeated log line.
        run(6000)
        assertEquals(listOf("one_quarter", "one_half"), tracked().distinct())
        run(10000)
        // By 20.5 s the clip has ended, the tag holds only these three marks, and the control bar
        // reads 100.
        assertEquals(listOf("one_quarter", "one_half", "three_quarter"), tracked().distinct())
        assertEquals(100, (ad.view as FrameLayout).findViewById<android.widget.ProgressBar>(R.id.klevin_control_bar)!!.progress)
    }

    @Test
    fun watchdogPausesAHiddenVideoAndResumesItWhenShown() {
        val ad = ad()
        ad.onVideoDownloaded(file)
        run(1000)
        // Pushing the view far below the window hides it, and within 600 ms playback is paused.
        ad.view.translationY = 10000f
        run(600)
        assertTrue(ad.isPaused && !ad.isVisible)
        ad.view.translationY = 0f
        run(600)
        assertTrue(ad.isPlaying)
        // A user's pause stays in force after the view is hidden and shown again.
        ad.pause(true)
        ad.view.translationY = 10000f
        run(600)
        ad.view.translationY = 0f
        run(600)
        assertTrue(ad.isPaused)
    }

    @Test
    fun openDetailHandsThePlayerToTheDetailScreenAndReleaseFreesIt() {
        // An ad whose expire time is now starts no detail activity.
        ad(expireTime = System.currentTimeMillis()).apply { onVideoDownloaded(file); openDetail(); release() }
        assertNull(shadowOf(app).nextStartedActivity)

        val ad = ad()
        ad.onVideoDownloaded(file)
        run(1000)
        // The player is kept so it can be followed into the detail screen and back.
        val player = (ad.view as FrameLayout).getChildAt(0) as CustomVideoView
        ad.openDetail()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(NativeAdDetailActivity::class.java.name, intent.component!!.className)
        // Opening the detail takes the player out of the ad's view.
        assertEquals(0, (ad.view as FrameLayout).childCount)
        // The player's grandparent is a LinearLayout whose second child shows the card title.
        val detail = Robolectric.buildActivity(NativeAdDetailActivity::class.java, intent).setup()
        assertTrue(player.parent.parent.let { it is android.widget.LinearLayout && (it.getChildAt(1) as TextView).text == "Title" })
        run(1000)
        // Playback went on across the move: at least 1900 ms after two seconds in all.
        assertTrue(ad.isPlaying && ad.getPosition() >= 1900)
        detail.get().finish()
        // Tearing the activity down gives the player back to the ad's view and drops it from
        // NativeViewUtils' cache.
        detail.pause().stop().destroy()
        assertTrue(player.parent === ad.view && !NativeViewUtils.isCachedView(player))

        ad.release()
        val heardBefore = heard.size
        // After release, three seconds bring only the closed event and no progress entries.
        run(3000)
        assertEquals(listOf("closed"), heard.drop(heardBefore))
        assertTrue(ad.view == null && ad.getPosition() == 0L && !player.isPlaying)
    }
}
