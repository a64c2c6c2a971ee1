package com.tencent.klevin.ads.widget.web;

import android.os.SystemClock;

import com.tencent.klevin.ads.common.ErrorCode;
import com.tencent.klevin.utils.MainThreadRunner;

/**
 * Started with the page's load: after the timeout it calls onRenderTimeout on the main thread,
 * with the time since the start, unless the render succeeded, failed or was cancelled before.
 */
public class RenderTimeoutTask implements Runnable {

    private final RenderTimeoutListener listener;
    private final long timeoutMillis;
    /**
     * Uptime, not wall time, so a clock change while the page loads doesn't skew the elapsed
     * value.
     */
    private long startTime;
    private boolean finished;

    public RenderTimeoutTask(RenderTimeoutListener listener, long timeoutMillis) {
        this.listener = listener;
        this.timeoutMillis = timeoutMillis;
    }

    public void start() {
        startTime = SystemClock.uptimeMillis();
        MainThreadRunner.post(this, timeoutMillis);
    }

    public void onRenderSuccess() {
        finish();
    }

    public void onRenderFailed() {
        finish();
    }

    public void cancel() {
        finish();
    }

    private void finish() {
        finished = true;
        // The flag also stops a run that was already taken off the queue before the remove.
        MainThreadRunner.remove(this);
    }

    @Override
    public void run() {
        if (finished) {
            return;
        }
        // Set before calling out, so a later success, failure or cancel changes nothing and run
        // can't report twice.
        finished = true;
        ErrorCode error = ErrorCode.AD_WEB_RENDER_TIMEOUT;
        // The page and first-screen times aren't known here, hence -1. Started at 1000 and run at
        // 6000 gives 5000.
        listener.onRenderTimeout(SystemClock.uptimeMillis() - startTime, -1, -1, error.code, error.message);
    }
}
