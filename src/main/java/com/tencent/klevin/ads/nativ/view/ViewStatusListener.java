package com.tencent.klevin.ads.nativ.view;

import android.view.MotionEvent;

/** What happens to a view in its window. */
public interface ViewStatusListener {
    void onAttached();

    void onDetached();

    void onWindowFocusChanged(boolean hasWindowFocus);

    /**
     * The new visibility of the view that changed, which may be an ancestor.
     */
    void onVisibilityChanged(int visibility);

    /**
     * Observes only; it cannot consume the touch.
     */
    void onTouchEvent(MotionEvent event);
}
