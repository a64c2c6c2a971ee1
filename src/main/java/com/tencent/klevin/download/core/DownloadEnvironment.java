/*
 * The services that a download manager and its scheduler read: the config, a network monitor, a
 * listener registry and an optional query listener. NetworkMonitor asks the system's
 * ConnectivityManager for the active network on each call. ListenerManager turns each status
 * change into a single DownloadTask snapshot, built by its TaskInfoConverter, and hands it to
 * every registered DownloadListener.
 */
package com.tencent.klevin.download.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tencent.klevin.download.DownloadConfig;
import com.tencent.klevin.download.DownloadInfo;
import com.tencent.klevin.download.DownloadListener;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.DownloadTask;
import com.tencent.klevin.download.manager.TaskInfoConverter;
import com.tencent.klevin.download.manager.TaskItem;
import com.tencent.klevin.download.network.NetworkType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** What the download manager and its scheduler share. */
public interface DownloadEnvironment {

    DownloadConfig getConfig();

    NetworkMonitor getNetworkMonitor();

    ListenerManager getListenerManager();

    /** Told of each task that queryTaskInfo finds; may be null. */
    QueryListener getQueryListener();

    interface QueryListener {
        void onQuery(DownloadInfo info);
    }

    class NetworkMonitor {
        private final Context context;

        public NetworkMonitor(Context context) {
            this.context = context;
        }

        /**
         * Reads the active network fresh on every call. No service, no active network, or one not
         * yet connected gives NO_NETWORK. A connected Wi-Fi network gives WIFI, and every other
         * connected type counts as MOBILE.
         */
        public NetworkType getNetworkType() {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return NetworkType.NO_NETWORK;
            }
            return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkType.WIFI : NetworkType.MOBILE;
        }
    }

    /** Hands each status change, as a DownloadTask snapshot, to every listener. */
    class ListenerManager {
        /**
         * Copy-on-write, so listeners can be added or removed from another thread, or inside a
         * callback, while notifyStatus iterates.
         */
        private final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();
        private final TaskInfoConverter converter;

        public ListenerManager(TaskInfoConverter converter) {
            this.converter = converter;
        }

        public void addListener(DownloadListener listener) {
            // Null and already registered listeners are ignored, so each listener hears a change
            // once.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void removeListener(DownloadListener listener) {
            listeners.remove(listener);
        }

        public void clearListeners() {
            listeners.clear();
        }

        public void notifyStatus(DownloadStatus status, TaskItem task) {
            // The task is converted once, and the same snapshot goes to every listener in the
            // order they were added.
            DownloadTask snapshot = converter.convert(task);
            for (DownloadListener listener : listeners) {
                listener.onDownloadStatusChanged(status, snapshot);
            }
        }
    }
}
