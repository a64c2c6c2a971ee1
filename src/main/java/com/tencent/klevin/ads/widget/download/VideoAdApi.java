/*
 * Declares what a native video ad view offers. That covers setup from an AdInfo into a container,
 * a frame given by position and size, and the downloaded file's path or a download error. It also
 * covers playback control and state queries, sound, a detail page, and three nested listener types
 * for taps, load and close, and progress.
 */
package com.tencent.klevin.ads.widget.download;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.nativ.view.player.MediaPlayerListener;

/** A native video ad: its view, playback and listeners. */
public interface VideoAdApi {

    void init(Context context, AdInfo adInfo, ViewGroup nativeContainer);

    void buildVideoView(int x, int y, int width, int height);

    View getView();

    void setAutoPlayMode(int autoPlayMode);

    void onVideoDownloaded(String videoPath);

    /**
     * Here extra is a String, unlike the int in MediaPlayerListener.onError.
     */
    void onVideoError(int what, String extra);

    void setMediaPlayerListener(MediaPlayerListener listener);

    void setClickListener(ClickListener clickListener);

    void setProgressListener(ProgressListener progressListener);

    void setStatusListener(StatusListener statusListener);

    void play();

    void pause(boolean userClick);

    void togglePlay();

    void setSoundOn(boolean soundOn);

    boolean isSoundOn();

    boolean isPlaying();

    boolean isPaused();

    boolean isCompleted();

    long getPosition();

    boolean isVisible();

    void showLoading();

    void showPlayButton();

    void openDetail();

    void release();

    interface ClickListener {
        /** The play button was tapped before the video file is there. */
        void onPlayRequested();

        void onPlayingChanged(boolean playing);

        void onClick();
    }

    interface StatusListener {
        void onLoaded();

        void onClosed();
    }

    interface ProgressListener {
        void onProgress(int position, int duration);
    }
}
