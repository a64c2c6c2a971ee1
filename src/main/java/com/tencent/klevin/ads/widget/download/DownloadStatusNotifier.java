/*
 * Relays the state of one ad's app download to an embedded web page and to an optional
 * AppDownloadListener. After register(), DownloadManager calls onDownloadStatusChanged for every
 * task; events whose file name doesn't match the ad's download URL are dropped, and the rest are
 * handled on the main thread, where each status is mapped to one notify method. Each notify method
 * pushes a JSON object with an "action" name and a "para" object to the page through the JsBridge,
 * then calls the matching listener method. checkDownloadStatus replays the current stored state
 * through the same methods, and unregister() detaches from DownloadManager.
 */
package com.tencent.klevin.ads.widget.download;

import com.tencent.klevin.KlevinContext;
import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.download.DownloadListener;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.DownloadTask;
import com.tencent.klevin.download.manager.DownloadManager;
import com.tencent.klevin.ads.ad.AppDownloadListener;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.widget.web.bridge.JsCallback;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.base.web.bridge.JsBridge;
import com.tencent.klevin.utils.PackageUtils;
import com.tencent.klevin.utils.StringUtils;
import com.tencent.klevin.utils.TaskExecutor;
import com.tencent.klevin.utils.JsonBuilder;
import com.tencent.klevin.utils.MainThreadRunner;

import org.json.JSONObject;

public class DownloadStatusNotifier implements DownloadListener {

    private static final String TAG = "KLEVIN_JsWebView_webad";

    /**
     * The ad whose download URL picks out the relevant task and whose app name and package name
     * are passed on in notifications.
     */
    private AdInfo adInfo;
    private AppDownloadListener listener;
    private JsBridge jsBridge;
    /**
     * Set when a PAUSE event arrives, so that a later START is reported to the page as a resume
     * rather than a fresh start; cleared by CREATE, RESTART and DELETE.
     */
    private boolean paused;
    /**
     * Set by DELETE so that a PAUSE arriving after a delete is not reported; only CREATE clears it
     * again.
     */
    private boolean deleted;
    /**
     * Wall-clock time of the last throttled progress push, read and written only inside
     * main-thread runnables, which keeps the progress rate limit from racing.
     */
    private long lastProgressTime;

    public DownloadStatusNotifier(AdInfo info, final AppDownloadListener listener, JsBridge jsBridge) {
        this.adInfo = info;
        this.listener = listener;
        this.jsBridge = jsBridge;
    }

    /**
     * Must be paired with unregister(), or DownloadManager keeps a reference to this object and
     * keeps delivering events for it.
     */
    public void register() {
        DownloadManager.getInstance().addListener(this);
    }

    /**
     * The page receives only the percentage, while the listener receives the byte counts and names
     * but not the percentage.
     */
    public void notifyProgress(long totalBytes, long currentBytes, int progress, String fileName, String appName) {

        if (jsBridge != null) {
            JSONObject para = JsonBuilder.create()
                    .put("progress", progress)
                    .build();
            JSONObject jsonObject = JsonBuilder.create()
                    .put("action", "download_progress")
                    .put("para", para)
                    .build();
            //给H5推送下载进度
            jsBridge.callJs("klevin_app_downloads_status", jsonObject, new JsCallback() {
                @Override
                public void onFailure(String error) {
                    ARMLog.e(TAG, "notifyDownloadProgress failed");
                }

                @Override
                public void onSuccess(JSONObject data) {
                    ARMLog.d(TAG, "notifyDownloadProgress success");
                }
            });
        }

        // The listener is called whether or not a bridge exists, and does not wait for the
        // asynchronous page call to finish.
        if (listener != null) {
            listener.onDownloadActive(totalBytes, currentBytes, fileName, appName);
        }
    }

    /**
     * The page gets an empty para object; the byte counts go only to the listener.
     */
    public void notifyPaused(long totalBytes, long currentBytes, String fileName, String appName) {
        if (jsBridge != null) {
            JSONObject jsonObject = JsonBuilder.create()
                    .put("action", "download_paused")
                    .put("para", new JSONObject())
                    .build();
            jsBridge.callJs("klevin_app_downloads_status", jsonObject, new JsCallback() {
                @Override
                public void onFailure(String error) {
                    ARMLog.e(TAG, "notifyDownloadPaused failed");
                }

                @Override
                public void onSuccess(JSONObject data) {
                    ARMLog.d(TAG, "notifyDownloadPaused success");
                }
            });
        }

        if (listener != null) {
            listener.onDownloadPaused(totalBytes, currentBytes, fileName, appName);
        }
    }

    /**
     * Reached from both RESTART and a START that doesn't follow a pause, so the page sees
     * "download_start" in both cases.
     */
    public void notifyStart(long totalBytes, String fileName, String appName) {
        if (jsBridge != null) {
            JSONObject jsonObject = JsonBuilder.create()
                    .put("action", "download_start")
                    .put("para", new JSONObject())
                    .build();
            jsBridge.callJs("klevin_app_downloads_status", jsonObject, new JsCallback() {
                @Override
                public void onFailure(String error) {
                    ARMLog.e(TAG, "notifyDownloadStart failed");
                }

                @Override
                public void onSuccess(JSONObject data) {
                    ARMLog.d(TAG, "notifyDownloadStart success");
                }
            });
        }

        if (listener != null) {
            listener.onDownloadStart(totalBytes, fileName, appName);
        }
    }

    /**
     * Replaces any listener given to the constructor; passing null turns off listener callbacks,
     * because every notify method checks for null first.
     */
    public void setListener(AppDownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Called both from a live INSTALLED event and from checkDownloadStatus after it confirms the
     * package is on the device.
     */
    public void notifyInstalled(String fileName, String appName) {
        if (jsBridge != null) {
            JSONObject jsonObject = JsonBuilder.create()
                    .put("action", "download_installed")
                    .put("para", new JSONObject())
                    .build();
            jsBridge.callJs("klevin_app_downloads_status", jsonObject, new JsCallback() {
                @Override
                public void onFailure(String error) {
                    ARMLog.e(TAG, "notifyAppInstalled failed");
                }

                @Override
                public void onSuccess(JSONObject data) {
                    ARMLog.d(TAG, "notifyAppInstalled success");
                }
            });
        }

        if (listener != null) {
            listener.onInstalled(fileName, appName);
        }
    }

    /**
     * Only a real deletion (delete == true) pushes "download_idle" to the page; status checks that
     * find nothing to report pass false, so only the listener's onIdle runs.
     */
    public void notifyIdle(boolean delete) {
        if (delete) {
            if (jsBridge != null) {
                JSONObject jsonObject = JsonBuilder.create()
                        .put("action", "download_idle")
                        .put("para", new JSONObject())
                        .build();
                jsBridge.callJs("klevin_app_downloads_status", jsonObject, new JsCallback() {
                    @Override
                    public void onFailure(String error) {
                        ARMLog.e(TAG, "notifyDownloadIdle failed");
                    }

                    @Override
                    public void onSuccess(JSONObject data) {
                        ARMLog.d(TAG, "notifyDownloadIdle success");
                    }
                });
            }
        }

        if (listener != null) {
            listener.onIdle();
        }
    }

    /**
     * Looks up the stored task on a TaskExecutor thread, then posts the result to the main thread
     * so notifications run there, as live events do. Nothing is reported when adInfo is null.
     */
    public void checkDownloadStatus() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (adInfo != null) {
                        // The task is keyed by the download URL plus the file name derived from
                        // it, which is the same name onDownloadStatusChanged compares against.
                        final DownloadTask task = DownloadManager.getInstance().queryTaskInfo(adInfo.getDownloadUrl(), StringUtils.getFileName(adInfo.getDownloadUrl()));
                        MainThreadRunner.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A COMPLETE record is trusted only if the file is still on
                                    // disk; if the file has gone, the chain falls through to the
                                    // final else and reports idle.
                                    if (task != null && task.status == DownloadStatus.COMPLETE
                                            && task.fileExists()) {
                                        notifyComplete(task.totalBytes, task.fileName, adInfo.getAppName());
                                    } else if (task != null && task.status == DownloadStatus.PAUSE) {
                                        notifyPaused(task.totalBytes, task.currentBytes, task.fileName, adInfo.getAppName());
                                    } else if (task != null && task.status == DownloadStatus.PROGRESS) {
                                        notifyProgress(task.totalBytes, task.currentBytes, task.progress, task.fileName, adInfo.getAppName());
                                    } else if (task != null && task.status == DownloadStatus.FAILED) {
                                        notifyFailed(task.totalBytes, task.currentBytes, task.fileName, adInfo.getAppName());
                                    } else if (task != null && task.status == DownloadStatus.INSTALLED) {

                                        // An INSTALLED record is checked against the device, so an
                                        // app that has since been removed is reported as idle
                                        // rather than installed.
                                        if (PackageUtils.isInstalled(KlevinContext.getInstance().getContext(), adInfo.getAppPackageName())) {
                                            notifyInstalled(task.fileName, adInfo.getAppName());
                                        } else {
                                            notifyIdle(false);
                                        }

                                    } else {
                                        // Covers a missing task and every status not matched
                                        // above, such as CREATE, START, RESTART or DELETE, all of
                                        // which are reported to the listener as idle.
                                        notifyIdle(false);
                                    }
                                } catch (Throwable t) {
                                    KlevinManager.reportException(t);
                                }
                            }
                        });

                    }
                } catch (Throwable t) {
                    // Catches failures in the background lookup itself; failures in the posted
                    // runnable are caught by its own handler.
                    KlevinManager.reportException(t);
                }
            }
        });
    }

    /**
     * A resume is pushed only to the page as "download_resume"; no listener method is called here.
     */
    public void notifyResumed(long totalBytes, long currentBytes, String fileName, String appName) {
        if (jsBridge != null) {
            JSONObject jsonObject = JsonBuilder.create()
                    .put("action", "download_resume")
                    .put("para", new JSONObject())
                    .build();
            jsBridge.callJs("klevin_app_downloads_status", jsonObject, new JsCallback() {
                @Override
                public void onFailure(String error) {
                    ARMLog.e(TAG, "notifyDownloadResumed failed");
                }

                @Override
                public void onSuccess(JSONObject data) {
                    ARMLog.d(TAG, "notifyDownloadResumed success");
                }
            });
        }

    }

    /**
     * Used for live COMPLETE events and by checkDownloadStatus once the file is confirmed to
     * exist.
     */
    public void notifyComplete(long totalBytes, String fileName, String appName) {
        if (jsBridge != null) {
            JSONObject jsonObject = JsonBuilder.create()
                    .put("action", "download_complete")
                    .put("para", new JSONObject())
                    .build();
            jsBridge.callJs("klevin_app_downloads_status", jsonObject, new JsCallback() {
                @Override
                public void onFailure(String error) {
                    ARMLog.e(TAG, "notifyDownloadComplete failed");
                }

                @Override
                public void onSuccess(JSONObject data) {
                    ARMLog.d(TAG, "notifyDownloadComplete success");
                }
            });
        }
        if (listener != null) {
            listener.onDownloadFinished(totalBytes, fileName, appName);
        }
    }

    /**
     * After this call the manager no longer delivers events here, but runnables already posted to
     * the main thread still run.
     */
    public void unregister() {
        DownloadManager.getInstance().removeListener(this);
    }

    /**
     * The page gets only the action name; the listener receives how far the download got in bytes.
     */
    public void notifyFailed(long totalBytes, long currentBytes, String fileName, String appName) {
        if (jsBridge != null) {
            JSONObject jsonObject = JsonBuilder.create()
                    .put("action", "download_failed")
                    .put("para", new JSONObject())
                    .build();
            jsBridge.callJs("klevin_app_downloads_status", jsonObject, new JsCallback() {
                @Override
                public void onFailure(String error) {
                    ARMLog.e(TAG, "notifyDownloadFailed failed");
                }

                @Override
                public void onSuccess(JSONObject data) {
                    ARMLog.d(TAG, "notifyDownloadFailed success");
                }
            });
        }
        if (listener != null) {
            listener.onDownloadFailed(totalBytes, currentBytes, fileName, appName);
        }
    }

    /**
     * May be called for any task in DownloadManager, so it filters before doing anything. The file
     * name comparison runs on the calling thread, while all state changes and notifications are
     * posted to the main thread.
     */
    @Override
    public void onDownloadStatusChanged(final DownloadStatus status, final DownloadTask task) {
        // Only events for the file name derived from this ad's download URL pass; events for other
        // ads' downloads return here.
        if (!task.fileName.equals(StringUtils.getFileName(adInfo.getDownloadUrl()))) {
            return;
        }

        MainThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Every status case runs inside one try block, so an exception in a
                    // notification is reported rather than thrown on the main thread.
                    switch (status) {
                        case PROGRESS:
                            int progress = task.progress;
                            // Below 5% the limit is looser. Progress 2–4 is pushed at most once
                            // per 200 ms: for example, with the last push at t=900, a tick at
                            // t=1000 (100 ms later) is skipped, while a tick at t=1150 is pushed
                            // and lastProgressTime becomes 1150.
                            if (progress < 5) {
                                if (progress > 1 && System.currentTimeMillis() - lastProgressTime > 200) {
                                    notifyProgress(task.totalBytes, task.currentBytes, task.progress, task.fileName, adInfo.getAppName());
                                    lastProgressTime = System.currentTimeMillis();
                                } else if (task.progress <= 1) {
                                    // Progress 0 or 1 is always pushed as 1, with no throttle and
                                    // no timestamp update, so the page shows movement as soon as
                                    // the download begins.
                                    notifyProgress(task.totalBytes, task.currentBytes, 1, task.fileName, adInfo.getAppName());
                                }

                            } else {
                                // From 5% onward, pushes are limited to one per second; ticks in
                                // between are dropped, and the next push carries whatever the
                                // latest percentage is.
                                if (System.currentTimeMillis() - lastProgressTime > 1000) {
                                    notifyProgress(task.totalBytes, task.currentBytes, task.progress, task.fileName, adInfo.getAppName());
                                    lastProgressTime = System.currentTimeMillis();
                                }
                            }
                            break;
                        // A new task clears both flags, so a delete or pause from an earlier task
                        // does not affect how its pauses and starts are reported.
                        case CREATE:
                            deleted = false;
                            paused = false;
                            break;
                        // A restart is always reported as a start, and the pause flag is cleared
                        // so the next START is not treated as a resume.
                        case RESTART:
                            notifyStart(task.totalBytes, task.fileName, adInfo.getAppName());
                            paused = false;
                            break;
                        case START:
                            // The paused flag is not cleared here, so it stays set until CREATE,
                            // RESTART or DELETE clears it.
                            if (paused) {
                                notifyResumed(task.totalBytes, task.currentBytes, task.fileName, adInfo.getAppName());
                            } else {
                                notifyStart(task.totalBytes, task.fileName, adInfo.getAppName());
                            }
                            break;
                        case PAUSE:
                            // Pauses that come after a delete are not reported, but the paused
                            // flag is still set.
                            if (!deleted) {
                                notifyPaused(task.totalBytes, task.currentBytes, task.fileName, adInfo.getAppName());

                            }

                            paused = true;
                            break;
                        case INSTALLED:
                            notifyInstalled(task.fileName, adInfo.getAppName());
                            break;
                        case COMPLETE:
                            notifyComplete(task.totalBytes, task.fileName, adInfo.getAppName());
                            break;
                        case FAILED:
                            notifyFailed(task.totalBytes, task.currentBytes, task.fileName, adInfo.getAppName());
                            break;
                        // Marks the download as deleted so that any trailing PAUSE is not
                        // reported, then sends "download_idle" to both the page and the listener.
                        case DELETE:
                            deleted = true;
                            paused = false;
                            notifyIdle(true);
                            break;
                    }
                } catch (Throwable t) {
                    KlevinManager.reportException(t);
                }
            }
        });
    }
}
