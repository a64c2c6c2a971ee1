/*
 * Drives one native video ad: it builds a media view that stacks a video player under a controller
 * overlay, waits for the ad video file to be downloaded, and then plays, pauses and resumes it
 * based on on-screen visibility and an auto-play policy. Two self-reposting main-thread runnables
 * do the work: one refreshes progress and fires quarter-point tracking events every second, and
 * the other checks visibility every 500 ms. The integer playState links the player callbacks, the
 * visibility loop and the public play and pause calls. Call init first so the video info exists,
 * then buildVideoView, then onVideoDownloaded. Until a real file path arrives, play does nothing.
 */
package com.tencent.klevin.ads.widget.download;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.klevin.KlevinContext;
import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.bean.AdVideoInfo;
import com.tencent.klevin.ads.nativ.view.CustomVideoView;
import com.tencent.klevin.ads.nativ.view.NativeAdDetailActivity;
import com.tencent.klevin.ads.nativ.view.NativeMediaView;
import com.tencent.klevin.ads.nativ.view.NativeViewUtils;
import com.tencent.klevin.ads.nativ.view.VideoControllerView;
import com.tencent.klevin.ads.nativ.view.ViewClickListener;
import com.tencent.klevin.ads.nativ.view.ViewStatusListener;
import com.tencent.klevin.ads.nativ.view.player.MediaPlayerListener;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.utils.AdUtils;
import com.tencent.klevin.utils.FileUtils;
import com.tencent.klevin.utils.MainThreadRunner;
import com.tencent.klevin.utils.NetworkUtils;
import com.tencent.klevin.utils.StringUtils;
import com.tencent.klevin.utils.ViewVisibilityUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 原生视频广告，内部实现
 */
public class VideoAdImpl implements VideoAdApi {
    /**
     * Set only by onVideoDownloaded after the file is confirmed to exist. It stays empty until
     * then, and release clears it; while it is empty, play returns early and the play button only
     * asks the click listener for the download.
     */
    private String videoPath;
    private Context context;
    private AdInfo adInfo;
    private AdVideoInfo videoInfo;
    // 播放视频
    private CustomVideoView videoView;
    // 播放控制器
    private VideoControllerView controllerView;
    // 视频事件监听
    private MediaPlayerListener mediaPlayerListener;
    // 点击事件监听
    private ClickListener clickListener;
    // 状态监听
    private StatusListener statusListener;
    // 播放进度监听
    private ProgressListener progressListener;
    // 显示视频视图
    private NativeMediaView mediaView;
    // 自动播放策略
    private int autoPlayMode = 1;

    /**
     * 0 before any playback, 1 playing, 2 paused by the code, 3 paused by a user click, 4
     * completed; isPlaying, isPaused and isCompleted read only this field.
     */
    private int playState;
    private boolean controlsShown = true;
    /**
     * true: 下载失败
     */
    private boolean downloadFailed;
    /**
     * true: 视频广告有声状态
     */
    private boolean soundOn = true;
    /**
     * 视频 View 是否已添加到窗口
     */
    private boolean attachedToWindow;
    /**
     * These two flags stop the progress and control runnables from being posted twice, so only one
     * copy of each loop runs; the stop methods clear them.
     */
    private boolean progressScheduled;
    private boolean controlScheduled;

    /**
     * This listener is also handed to NativeViewUtils in openDetail, so the detail screen's
     * controller reports back through this instance.
     */
    private final VideoControllerView.ControllerListener controllerListener =
            new VideoControllerView.ControllerListener() {
        @Override
        public void onPlayClick() {
            // Acts only while no file is available: it shows the spinner and asks the click
            // listener to fetch the video. Once a path exists, this handler does nothing.
            if (StringUtils.isEmpty(videoPath)) {
                if (controllerView != null) {
                    controllerView.showLoading();
                }
                if (clickListener != null) {
                    clickListener.onPlayRequested();
                }
            }
        }

        @Override
        public void onPlayToggled() {
            // Re-arms the visibility loop, which may have stopped in state 3 or 4, then reports
            // the player's real isPlaying value to the click listener.
            if (isVisible()) {
                startControlUpdates();
            }
            notifyPlayingChanged();
        }
    };

    /**
     * Reposts itself every 1000 ms until stopProgressUpdates removes it. If updateProgress throws,
     * the repost is skipped, so the loop ends after the exception is reported.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                updateProgress();
                // 播放进度1s 更新一次
                MainThreadRunner.post(progressRunnable, 1000);
            } catch (Throwable t) {
                KlevinManager.reportException(t);
            }
        }
    };

    private final Runnable controlRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // In state 1 it pauses the video once it is hidden; in state 2 it resumes the
                // video once it is visible again. Any other state (0, user-paused 3, completed 4)
                // ends the loop, so a video the user paused is never resumed automatically.
                switch (playState) {
                    case 1:
                        pauseIfHidden();
                        // 播放状态下，不可见时暂停，500ms 检查一次
                        MainThreadRunner.post(controlRunnable, 500);
                        break;
                    case 2:
                        playIfVisible();
                        // 暂停状态下，可见时继续播放，500ms 检查一次
                        MainThreadRunner.post(controlRunnable, 500);
                        break;
                    default:
                        stopControlUpdates();
                }
            } catch (Throwable t) {
                KlevinManager.reportException(t);
            }
        }
    };

    private void stopControlUpdates() {
        MainThreadRunner.remove(controlRunnable);
        controlScheduled = false;
    }

    /**
     * Calling this again while the loop is scheduled has no effect, so both onStarted and play can
     * call it without doubling the tick rate.
     */
    private void startProgressUpdates() {
        if (progressScheduled) {
            return;
        }
        progressScheduled = true;
        // 播放进度1s 更新一次
        MainThreadRunner.post(progressRunnable, 1000);
    }

    private void stopProgressUpdates() {
        MainThreadRunner.remove(progressRunnable);
        progressScheduled = false;
    }

    private void playIfVisible() {
        if (!isVisible()) {
            return;
        }
        // Resumes through togglePlay rather than play, so the auto-play policy still decides; if
        // it refuses, only the play button is shown.
        if (!isCompleted()) {
            togglePlay();
        }
    }

    private void pauseIfHidden() {
        if (!isVisible()) {
            // pause(false) puts the video in state 2, not 3, so the control loop keeps running and
            // can resume playback when the view becomes visible again.
            pause(false);
        }
    }

    private void updateProgress() {
        if (videoView == null || controllerView == null) {
            return;
        }
        int position = videoView.getCurrentPosition();
        int duration = videoView.getDuration();
        // Skips ticks before the player knows its duration, which avoids dividing by zero below.
        if (position < 0 || duration <= 0) {
            return;
        }
        // Integer percent, for example position 7500 ms of duration 30000 ms gives 750000 / 30000
        // = 25.
        int percent = position * 100 / duration;
        controllerView.setProgress(percent);
        reportProgressEvents(position, duration);
        if (progressListener != null) {
            progressListener.onProgress(position, duration);
        }
    }

    /**
     * Runs once the downloaded file is confirmed. It hides the spinner and then either starts
     * playback (visible), only starts the visibility loop (attached but hidden), or returns
     * without notifying; in that last case the attach or visibility callback sends onLoaded later.
     */
    private void onVideoReady() {
        if (!isCompleted()) {
            markPaused();
        }
        updateControlsForVideo();
        if (isVisible()) {
            ARMLog.d("KLEVINSDK_webAd", "native video ad visible after downloaded, title=" + getAdTitle());
            // A cached view belongs to the detail screen opened by openDetail. play is followed by
            // markPaused so this instance records state 2 while that screen owns playback.
            if (NativeViewUtils.isCachedView(videoView)) {
                play();
                markPaused();
            } else {
                togglePlay();
                startControlUpdates();
            }
        } else if (attachedToWindow) {
            ARMLog.d("KLEVINSDK_webAd", "native video ad attached after downloaded, title=" + getAdTitle());
            startControlUpdates();
        } else {
            return;
        }
        notifyLoaded();
    }

    private String getAdTitle() {
        if (adInfo == null || adInfo.getICardInfo() == null) {
            return null;
        }
        return adInfo.getICardInfo().getTitle();
    }

    /**
     * Posted to the main thread, so the listener runs after the current call returns. It is sent
     * again on every attach and every visibility change while a file path exists, so it may arrive
     * many times.
     */
    private void notifyLoaded() {
        MainThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (statusListener != null) {
                        statusListener.onLoaded();
                    }
                } catch (Throwable t) {
                    KlevinManager.reportException(t);
                }
            }
        });
    }

    private void notifyClosed() {
        MainThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (statusListener != null) {
                        statusListener.onClosed();
                    }
                } catch (Throwable t) {
                    KlevinManager.reportException(t);
                }
            }
        });
    }

    private void notifyClick() {
        if (clickListener != null) {
            clickListener.onClick();
        }
    }

    private void notifyPlayingChanged() {
        // Reads the player itself rather than playState, because a cached view can play while
        // playState says paused.
        boolean playing = videoView != null && videoView.isPlaying();
        if (clickListener != null) {
            clickListener.onPlayingChanged(playing);
        }
    }

    /**
     * Thresholds are whole seconds: duration / 4000 is a quarter of the length in seconds. For
     * 20000 ms that gives 5, 10 and 15. Position 10400 ms gives second 10, which fires the half
     * event. With the 1 s tick, an event can fire again if two ticks fall in the same second. For
     * durations under 4000 ms, all three thresholds are 0.
     */
    private void reportProgressEvents(final int position, final int duration) {
        final int oneQuarter = duration / 4000;
        final int oneHalf = oneQuarter * 2;
        final int threeQuarters = oneQuarter * 3;
        int seconds = position / 1000;
        if (seconds == oneQuarter) {  // 1/4
            trackPlayEvent("ad_apk_play_one_quarter");
        }
        if (seconds == oneHalf) {  // 1/2
            trackPlayEvent("ad_apk_play_one_half");
        }
        if (seconds == threeQuarters) {  // 3/4
            trackPlayEvent("ad_apk_play_three_quarter");
        }
    }

    private void setPlayState(int state) {
        playState = state;
    }

    /**
     * Places the event name under the "{PLAY_EVENT_TYPE}" key and passes it to the ad's tracking
     * call. adInfo must be non-null here.
     */
    private void trackPlayEvent(String type) {
        Map<String, Object> params = new HashMap<>(1);
        params.put("{PLAY_EVENT_TYPE}", type);
        adInfo.trackingEvent(6, params);
    }

    /**
     * Returns early once mediaView exists, so calling buildVideoView again does not rebuild the
     * views. videoInfo is dereferenced without a check, so init must have supplied an ad with
     * video info.
     */
    private void createViews() {
        if (mediaView != null) {
            return;
        }
        videoView = new CustomVideoView(context);
        videoView.setDisableChangeControllerVisibility(true);
        videoView.setKeepScreenOn(true);
        // Applies the stored sound flag now that the player exists; a setSoundOn call made before
        // this point only saved the flag.
        setSoundOn(soundOn);
        videoView.setMediaPlayerListener(new MediaPlayerListener() {
            @Override
            public void onPrepared() {
                if (mediaPlayerListener != null) {
                    mediaPlayerListener.onPrepared();
                }
            }

            @Override
            public void onError(int what, int extra) {
                if (mediaPlayerListener != null) {
                    mediaPlayerListener.onError(what, extra);
                }
            }

            @Override
            public void onStarted() {
                onPlayStarted();
                startProgressUpdates();
                if (mediaPlayerListener != null) {
                    mediaPlayerListener.onStarted();
                }
            }

            @Override
            public void onCompleted() {
                onPlayCompleted();
                stopProgressUpdates();
                if (controllerView != null) {
                    controllerView.setProgress(100);
                    controllerView.showCompleted();
                    controllerView.showPlayButton();
                }
                if (mediaPlayerListener != null) {
                    mediaPlayerListener.onCompleted();
                }
            }

            @Override
            public void onPaused() {
                if (mediaPlayerListener != null) {
                    mediaPlayerListener.onPaused();
                }
            }

            @Override
            public void onResumed() {
                if (mediaPlayerListener != null) {
                    mediaPlayerListener.onResumed();
                }
            }

            @Override
            public void onStopped() {
                if (mediaPlayerListener != null) {
                    mediaPlayerListener.onStopped();
                }
            }
        });
        controllerView = new VideoControllerView(context);
        controllerView.setControllerListener(controllerListener);
        controllerView.setControlMode(0);
        controllerView.setKeepScreenOn(true);
        AdVideoInfo.CoverInfo cover = videoInfo.getCoverInfo();
        if (cover != null) {
            controllerView.setCoverUrl(cover.getUrl());
        }
        controllerView.showLoading();
        videoView.setVideoController(controllerView);
        controllerView.resetControls();
        // Calling both helpers shows the pending state when no file exists yet and hides the
        // spinner when one does. Either way controlsShown ends false, because the second call
        // writes it last.
        updateControlsForNoVideo();
        updateControlsForVideo();
        // Covers the case where the download already failed before the views were built, so the
        // error appears at once.
        showFallbackControls();
        mediaView = new NativeMediaView(context);
        mediaView.addView(videoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mediaView.addView(controllerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mediaView.setVideoSize(videoInfo.getWidth(), videoInfo.getHeight());
        mediaView.setViewStatusListener(new ViewStatusListener() {
            @Override
            public void onAttached() {
                // Playback controls start on attach only if the file is already present; otherwise
                // onVideoReady starts them when the download finishes.
                attachedToWindow = true;
                ARMLog.d("KLEVINSDK_webAd", "native video ad attach to window");
                if (!StringUtils.isEmpty(videoPath)) {
                    startControlUpdates();
                    notifyLoaded();
                }
            }

            @Override
            public void onDetached() {
                attachedToWindow = false;
                stopControlUpdates();
                notifyClosed();
                pause(false);
            }

            @Override
            public void onWindowFocusChanged(boolean hasWindowFocus) {

            }

            @Override
            public void onVisibilityChanged(int visibility) {
                // Any change other than becoming visible with a file available, including becoming
                // visible before the download finishes, stops the loop, sends onClosed and pauses
                // playback.
                if (visibility == View.VISIBLE && !StringUtils.isEmpty(videoPath)) {
                    startControlUpdates();
                    notifyLoaded();
                } else {
                    stopControlUpdates();
                    notifyClosed();
                    pause(false);
                }
            }

            @Override
            public void onTouchEvent(MotionEvent event) {

            }
        });
        mediaView.setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    notifyClick();
                } catch (Throwable t) {
                    KlevinManager.reportException(t);
                }
            }
        });
    }

    private void updateControlsForVideo() {
        if (!StringUtils.isEmpty(videoPath) && controllerView != null) {
            controllerView.hideLoading();
        }
        controlsShown = false;
    }

    private void updateControlsForNoVideo() {
        if (StringUtils.isEmpty(videoPath) && controllerView != null) {
            controllerView.showPendingState();
        }
        controlsShown = true;
    }

    /**
     * Has an effect only after onVideoDownloaded has recorded a failure; otherwise it leaves the
     * controls untouched.
     */
    private void showFallbackControls() {
        if (!downloadFailed) {
            return;
        }
        if (controllerView != null) {
            controllerView.hidePlayButton();
            controllerView.showError();
        }
    }

    private void applyVideoSize() {
        if (videoView == null) {
            return;
        }
        if (videoInfo != null) {
            videoView.setVideoSize(videoInfo.getWidth(), videoInfo.getHeight());
        }
    }
    
    /**
     * Points the player at the remote URL first; play later switches to the local file because the
     * two paths differ.
     */
    private void applyDataSource() {
        if (videoView == null) {
            return;
        }
        if (videoInfo != null) {
            videoView.setDataSource(videoInfo.getUrl());
        }
    }

    private void onPlayStarted() {
        // Player start callbacks from a view cached for the detail screen do not set this instance
        // to playing; a completed state is moved back to paused.
        if (NativeViewUtils.isCachedView(videoView)) {
            if (isCompleted()) {
                markPaused();
            }
        } else {
            // 设置为播放状态
            setPlayState(1);
        }
    }

    private void onPlayCompleted() {
        setPlayState(4);
    }

    private void markPaused() {
        // 设置为暂停状态
        setPlayState(2);
    }

    /**
     * First check comes 500 ms after scheduling; repeated calls while scheduled are ignored.
     */
    private void startControlUpdates() {
        if (controlScheduled) {
            return;
        }
        controlScheduled = true;
        // 状态更新，500ms 更新一次
        MainThreadRunner.post(controlRunnable, 500);
    }

    @Override
    public View getView() {
        return mediaView;
    }

    @Override
    public void setAutoPlayMode(int autoPlayMode) {
        this.autoPlayMode = autoPlayMode;
    }

    /**
     * Coordinates are only logged; sizing comes from the ad's video info, and the data source is
     * the remote URL until a local file is played.
     */
    @Override
    public void buildVideoView(int x, int y, int width, int height) {
        ARMLog.d("KLEVINSDK_webAd", "buildVideoView"
                + " x: " + x
                + ", y: " + y
                + ", width: " + width
                + ", height: " + height);
        createViews();
        applyVideoSize();
        applyDataSource();
    }

    /**
     * The error arguments are not inspected; the error overlay appears only if a download failure
     * was recorded.
     */
    @Override
    public void onVideoError(int what, String extra) {
        showFallbackControls();
    }

    @Override
    public void init(Context context, AdInfo adInfo, ViewGroup nativeContainer) {
        this.context = context;
        this.adInfo = adInfo;
        if (this.adInfo != null) {
            this.videoInfo = adInfo.getVideoInfo();
        }
    }

    @Override
    public void setMediaPlayerListener(MediaPlayerListener listener) {
        this.mediaPlayerListener = listener;
    }

    @Override
    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * A missing file leaves videoPath unset, so play stays a no-op and the error overlay is shown
     * instead.
     */
    @Override
    public void onVideoDownloaded(String videoPath) {
        if (!FileUtils.exists(videoPath)) {
            ARMLog.e("KLEVINSDK_webAd", "handle video download failed, file not exist, url: " + videoPath);
            downloadFailed = true;
            showFallbackControls();
        } else {
            this.videoPath = videoPath;
            onVideoReady();
        }
    }

    @Override
    public void pause(boolean userClick) {
        // While the detail screen holds the views, only the recorded state changes; the shared
        // player keeps running.
        if (NativeViewUtils.isCachedView(videoView)) {
            if (!isCompleted()) {
                markPaused();
            }
            return;
        }
        stopProgressUpdates();
        if (videoView == null) {
            return;
        }
        if (!isCompleted()) {
            // A user pause becomes state 3, which ends the visibility loop on its next tick; an
            // automatic pause becomes 2 and can be resumed. A completed video keeps state 4.
            setPlayState(userClick ? 3 : 2);
        }
        videoView.pause();
        ARMLog.d("KLEVINSDK_webAd", "native video ad pause video");
    }

    /**
     * Shows the play button instead of playing when the auto-play policy refuses.
     */
    @Override
    public void togglePlay() {
        if (shouldAutoPlay()) {
            play();
        } else {
            if (controllerView != null) {
                controllerView.showPlayButton();
            }
        }
    }

    @Override
    public void setSoundOn(boolean soundOn) {
        this.soundOn = soundOn;
        if (videoView == null) {
            return;
        }
        if (soundOn) {
            videoView.unmute();
        } else {
            videoView.mute();
        }
    }

    /**
     * Returns silently without a player or a downloaded file. A completed video restarts with its
     * progress bar reset to 0.
     */
    @Override
    public void play() {
        if (videoView == null) {
            return;
        }
        if (StringUtils.isEmpty(videoPath)) {
            return;
        }
        if (isCompleted()) {
            if (controllerView != null) {
                controllerView.setProgress(0);
            }
        }
        setPlayState(1);
        // Sets the data source only when the path changed, so resuming a paused video does not
        // reload it. The log line below dereferences videoInfo.
        if (!videoPath.equals(videoView.getVideoPath())) {
            videoView.setDataSource(videoPath);
        }
        videoView.start();
        startProgressUpdates();
        ARMLog.d("KLEVINSDK_webAd", "native video ad play video, url: " + videoInfo.getUrl());
        // 延迟更新控制器
        // Control bar is shown after 500 ms so it appears after playback starts, then hides
        // itself.
        MainThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (controllerView != null) {
                        controllerView.showControlBar();
                        controllerView.scheduleHideControls();
                    }
                } catch (Throwable t) {
                    KlevinManager.reportException(t);
                }
            }
        }, 500);
        if (controllerView != null) {
            controllerView.hidePlayButton();
        }
    }

    /**
     * Returns 0 before the views exist or after release.
     */
    @Override
    public long getPosition() {
        if (videoView != null) {
            return videoView.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Falls back to the stored flag while no player exists, so a value set early is still
     * reported.
     */
    @Override
    public boolean isSoundOn() {
        if (videoView == null) {
            return soundOn;
        }
        return videoView.isSoundOn();
    }

    @Override
    public boolean isCompleted() {
        return playState == 4;
    }

    @Override
    public boolean isPlaying() {
        return playState == 1;
    }

    @Override
    public boolean isPaused() {
        return playState == 2 || playState == 3;
    }

    @Override
    public void release() {
        stopControlUpdates();
        stopProgressUpdates();
        notifyClosed();
        if (videoView != null) {
            videoView.release();
            videoView = null;
        }
        if (mediaView != null) {
            mediaView.removeAllViews();
            mediaView = null;
        }
        videoPath = null;
    }

    @Override
    public void showLoading() {
        if (controllerView != null) {
            controllerView.showLoading();
        }
    }

    /**
     * Measures the player view through the shared visibility helper using the application context.
     */
    @Override
    public boolean isVisible() {
        return ViewVisibilityUtils.isVisible(KlevinContext.getInstance().getContext(), videoView, 50, 0.001, true);
    }

    @Override
    public void showPlayButton() {
        if (controllerView != null) {
            controllerView.showPlayButton();
        }
    }

    /**
     * Does nothing for an expired ad. Otherwise it starts playback, detaches the player and
     * controller from this media view, and stores them with size, sound and auto-play settings in
     * NativeViewUtils for the detail activity. From then on, pause and the start callback treat
     * the views as cached.
     */
    @Override
    public void openDetail() {
        if (AdUtils.isAdExpired(KlevinContext.getInstance().getContext(), adInfo)) {
            return;
        }
        if (playState != 1) {
            play();
        }
        if (controllerView != null) {
            controllerView.hidePlayButton();
        }
        if (mediaView != null) {
            mediaView.removeView(videoView);
            mediaView.removeView(controllerView);
        }
        NativeViewUtils.cacheView(mediaView);
        NativeViewUtils.cacheView(videoView);
        NativeViewUtils.cacheView(controllerView);
        NativeViewUtils.cacheListener(controllerListener);
        NativeViewUtils.cacheWidth(getVideoWidth());
        NativeViewUtils.cacheHeight(getVideoHeight());
        NativeViewUtils.cacheSoundState(isSoundOn());
        NativeViewUtils.cacheAutoPlayMode(autoPlayMode);
        Intent intent = new Intent();
        intent.setClass(KlevinContext.getInstance().getContext(), NativeAdDetailActivity.class);
        // Needed because the activity is started from the application context rather than an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("adInfo", adInfo);
        intent.putExtra("path", videoPath);
        KlevinContext.getInstance().getContext().startActivity(intent);
    }

    /**
     * Laid-out pixel width of the player view; 0 before layout or once the player is released.
     */
    public int getVideoWidth() {
        if (videoView != null) {
            return videoView.getWidth();
        }
        return 0;
    }

    public int getVideoHeight() {
        if (videoView != null) {
            return videoView.getHeight();
        }
        return 0;
    }

    /**
     * Mode 1 always plays and mode 0 plays only when the network type reported is 1. Any other
     * mode, for example 2, never auto-plays.
     */
    public boolean shouldAutoPlay() {
        // 1: 总是自动播放
        if (autoPlayMode == 1) {
            return true;
        } else if (autoPlayMode == 0) {
            return NetworkUtils.getNetworkType(KlevinContext.getInstance().getContext()) == 1;
        } else {
            return false;
        }
    }
}
