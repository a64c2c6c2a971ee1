/*
 * Static slots through which an inline video ad and NativeAdDetailActivity share one set of views
 * and state. There is one slot per item, so caching another ad's views replaces the previous ones.
 * The setters only store values. clear drops the four view and listener references but keeps the
 * numbers and flags.
 */
package com.tencent.klevin.ads.nativ.view;

/**
 * Holds a native video ad's views and state while its detail screen shows them: the inline view,
 * its player, controls and their listener, the player's size, sound state and auto-play mode.
 */
public class NativeViewUtils {

    /**
     * The view that takes the player and controller back when the detail screen closes.
     */
    private static NativeMediaView mediaView;
    private static CustomVideoView videoView;
    private static VideoControllerView controllerView;
    private static VideoControllerView.ControllerListener listener;
    /**
     * Together with height, sets the detail screen's aspect; 0 makes it wrap content.
     */
    private static int width;
    private static int height;
    private static boolean soundOn;
    /**
     * With value 1, the detail screen starts playing again on return.
     */
    private static int autoPlayMode;

    public static void cacheView(NativeMediaView view) {
        mediaView = view;
    }

    public static void cacheView(CustomVideoView view) {
        videoView = view;
    }

    public static void cacheView(VideoControllerView view) {
        controllerView = view;
    }

    public static void cacheListener(VideoControllerView.ControllerListener controllerListener) {
        listener = controllerListener;
    }

    public static void cacheWidth(int videoWidth) {
        width = videoWidth;
    }

    public static void cacheHeight(int videoHeight) {
        height = videoHeight;
    }

    public static void cacheSoundState(boolean videoSoundOn) {
        soundOn = videoSoundOn;
    }

    public static void cacheAutoPlayMode(int mode) {
        autoPlayMode = mode;
    }

    /** True while the detail screen has this player. */
    public static boolean isCachedView(CustomVideoView view) {
        // Compares by identity; null never matches, even when nothing is cached.
        return view != null && view == videoView;
    }

    public static NativeMediaView getMediaView() {
        return mediaView;
    }

    public static CustomVideoView getVideoView() {
        return videoView;
    }

    public static VideoControllerView getControllerView() {
        return controllerView;
    }

    public static VideoControllerView.ControllerListener getListener() {
        return listener;
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    public static boolean isSoundOn() {
        return soundOn;
    }

    public static int getAutoPlayMode() {
        return autoPlayMode;
    }

    public static void clear() {
        mediaView = null;
        videoView = null;
        controllerView = null;
        listener = null;
    }
}
