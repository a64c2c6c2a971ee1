/*
 * Default DownloadEnvironment. It keeps the given DownloadConfig, builds a NetworkMonitor on the
 * given context and a ListenerManager with a DefaultTaskInfoConverter, and returns these same
 * instances on every call.
 */
package com.tencent.klevin.download.manager;

import android.content.Context;

import com.tencent.klevin.download.DownloadConfig;
import com.tencent.klevin.download.core.DownloadEnvironment;

public class DefaultDownloadEnvironment implements DownloadEnvironment {

    private final DownloadConfig config;
    private final NetworkMonitor networkMonitor;
    private final ListenerManager listenerManager = new ListenerManager(new DefaultTaskInfoConverter());

    public DefaultDownloadEnvironment(Context context, DownloadConfig config) {
        this.config = config;
        networkMonitor = new NetworkMonitor(context);
    }

    @Override
    public DownloadConfig getConfig() {
        return config;
    }

    @Override
    public NetworkMonitor getNetworkMonitor() {
        return networkMonitor;
    }

    @Override
    public ListenerManager getListenerManager() {
        return listenerManager;
    }

    @Override
    public QueryListener getQueryListener() {
        // Read from the config on each call, so setting config.queryListener later still takes
        // effect.
        return config.queryListener;
    }
}
