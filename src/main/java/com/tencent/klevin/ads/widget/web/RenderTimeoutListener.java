package com.tencent.klevin.ads.widget.web;

/**
 * Called at most once per RenderTimeoutTask, on the main thread.
 */
public interface RenderTimeoutListener {

    /** Times are in ms, -1 where not known. */
    void onRenderTimeout(long loadTime, long pageLoad, long firstScreenLoad, int errorCode, String errorMsg);
}
