/*
 * Sizes a video ad's container to the video's aspect within the room its parent gives. It does
 * this by turning fitVideo's result into exact specs, so its children get the fitted size.
 * fitVideo is shared with CustomVideoView. Until setVideoSize gives a positive size, it measures
 * like a plain FrameLayout. Attach, detach, focus, visibility and touch events are forwarded to an
 * optional ViewStatusListener after the framework's own handling, except touch, which is forwarded
 * first.
 */
package com.tencent.klevin.ads.nativ.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds a video ad's player and controls, sized to the video within the room it is given, and tells
 * its ViewStatusListener what happens to it in its window.
 */
public class NativeMediaView extends FrameLayout {

    private int videoWidth;
    private int videoHeight;
    /**
     * Optional; each forward is skipped while it is null.
     */
    private ViewStatusListener listener;

    public NativeMediaView(Context context) {
        super(context);
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    public void setViewStatusListener(ViewStatusListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] size = fitVideo(widthMeasureSpec, heightMeasureSpec, videoWidth, videoHeight);
        if (size == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Exact specs make the children measure at the fitted size.
            super.onMeasure(MeasureSpec.makeMeasureSpec(size[0], MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(size[1], MeasureSpec.EXACTLY));
        }
    }

    /**
     * The largest width and height with the video's aspect that fit the given width and, unless it
     * is unspecified, height; null while the video's size is unknown.
     */
    static int[] fitVideo(int widthMeasureSpec, int heightMeasureSpec, int videoWidth, int videoHeight) {
        if (videoWidth <= 0 || videoHeight <= 0) {
            return null;
        }
        // The width is the spec's size whatever its mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // long keeps width*videoHeight from overflowing; a 1080 spec with a 1920x1080 video gives
        // 607.
        int height = (int) ((long) width * videoHeight / videoWidth);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        // With a 400 px limit, 607 becomes 400 and the width becomes 400*1920/1080 = 711. An
        // unspecified height is never capped.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && height > maxHeight) {
            height = maxHeight;
            width = (int) ((long) height * videoWidth / videoHeight);
        }
        return new int[]{width, height};
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (listener != null) {
            listener.onAttached();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (listener != null) {
            listener.onDetached();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (listener != null) {
            listener.onWindowFocusChanged(hasWindowFocus);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (listener != null) {
            listener.onVisibilityChanged(visibility);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener != null) {
            listener.onTouchEvent(event);
        }
        // The listener sees the event first; whether it is consumed is decided by FrameLayout.
        return super.onTouchEvent(event);
    }
}
