package com.tencent.klevin.ads.nativ.view.player;

/** The states of a video player. */
public interface MediaPlayerListener {
    void onPrepared();

    /**
     * Values come from MediaPlayer. A failure to set or prepare a source gives MEDIA_ERROR_UNKNOWN
     * and 0.
     */
    void onError(int what, int extra);

    void onStarted();

    void onCompleted();

    void onPaused();

    /**
     * Only after a pause; a first start gives onStarted.
     */
    void onResumed();

    void onStopped();
}
