package com.tencent.klevin.ads.nativ.view;

import android.view.View;

/** A tap on an ad's view. */
public interface ViewClickListener extends View.OnClickListener {
}
