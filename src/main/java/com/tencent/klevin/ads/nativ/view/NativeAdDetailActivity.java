/*
 * Shows a native video ad larger by moving the views cached in NativeViewUtils into its own
 * layout. It takes the single CustomVideoView and its controller as they are, so playback carries
 * on without reloading when the path matches. onDestroy hands both views back to the cached
 * NativeMediaView and clears the cache. If either view is missing, the screen shows only the title
 * and the lifecycle methods do nothing.
 */
package com.tencent.klevin.ads.nativ.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.utils.StringUtils;

/**
 * A native video ad's detail screen: the player and controls handed over through NativeViewUtils,
 * at the screen's width, over the ad's title. It plays the file at extra "path" and gives the views
 * back to the inline ad when it closes.
 */
public class NativeAdDetailActivity extends Activity {

    private FrameLayout playerLayout;
    private CustomVideoView videoView;
    private VideoControllerView controllerView;
    /**
     * False until the first onResume, so the opening resume can be told apart from coming back.
     */
    private boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdInfo adInfo = (AdInfo) getIntent().getSerializableExtra("adInfo");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        playerLayout = new FrameLayout(this);
        int width = getResources().getDisplayMetrics().widthPixels;
        // The height follows the cached aspect: a 1080 px screen with a cached 640x360 gives
        // 1080*360/640 = 607. A cached width of 0 wraps content instead.
        int height = NativeViewUtils.getWidth() > 0
                ? width * NativeViewUtils.getHeight() / NativeViewUtils.getWidth() : ViewGroup.LayoutParams.WRAP_CONTENT;
        root.addView(playerLayout, ViewGroup.LayoutParams.MATCH_PARENT, height);
        TextView title = new TextView(this);
        if (adInfo != null && adInfo.getICardInfo() != null) {
            title.setText(adInfo.getICardInfo().getTitle());
        }
        root.addView(title);
        setContentView(root);
        videoView = NativeViewUtils.getVideoView();
        controllerView = NativeViewUtils.getControllerView();
        if (videoView == null || controllerView == null) {
            return;
        }
        playerLayout.addView(videoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        playerLayout.addView(controllerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Taps on the play button here reach the same listener as in the inline ad.
        controllerView.setControllerListener(NativeViewUtils.getListener());
        if (NativeViewUtils.isSoundOn()) {
            videoView.unmute();
        } else {
            videoView.mute();
        }
        String path = getIntent().getStringExtra("path");
        // A different path loads afresh; the same path keeps the player's current state and
        // position.
        if (!StringUtils.isEmpty(path) && !path.equals(videoView.getVideoPath())) {
            videoView.setDataSource(path);
        }
    }

    /** Plays on opening; on coming back it plays again only under auto-play mode 1. */
    @Override
    protected void onResume() {
        super.onResume();
        if (videoView == null || controllerView == null) {
            return;
        }
        // Any mode other than 1 leaves the video paused on return and shows the play button.
        if (!resumed || NativeViewUtils.getAutoPlayMode() == 1) {
            controllerView.hidePlayButton();
            videoView.start();
        } else {
            controllerView.showPlayButton();
        }
        resumed = true;
    }

    /** Leaving for another screen pauses; closing keeps it playing for the inline ad. */
    @Override
    protected void onPause() {
        super.onPause();
        // When the screen is closing, isFinishing is true, so the video keeps playing into the
        // inline view that onDestroy restores.
        if (videoView != null && !isFinishing()) {
            videoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoView == null || controllerView == null) {
            return;
        }
        // Detaches the player and controller so they can be added to the media view.
        playerLayout.removeAllViews();
        NativeMediaView mediaView = NativeViewUtils.getMediaView();
        if (mediaView != null) {
            mediaView.addView(videoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mediaView.addView(controllerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Drops only the view and listener references; the size, sound state and auto-play mode
        // stay.
        NativeViewUtils.clear();
    }
}
