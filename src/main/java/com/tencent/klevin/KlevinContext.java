package com.tencent.klevin;

import android.content.Context;

/**
 * The application context the SDK runs in. The host hands it over once with init() before any SDK
 * part is used.
 */
public class KlevinContext {

    private static final KlevinContext INSTANCE = new KlevinContext();

    private Context context;

    public static KlevinContext getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // The application context is kept, so no Activity passed in stays held.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        // This is null until init() has run.
        return context;
    }
}
