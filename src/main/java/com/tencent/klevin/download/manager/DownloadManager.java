/*
 * Coordinates download tasks: public calls validate input on the caller's thread, then hand the
 * real work to the scheduler as runnables that look up the task in the repository and start,
 * restart, resume, pause or delete it. The environment supplies network state and the listener
 * manager through which status changes are broadcast to registered listeners. The repository is
 * built with the converter and a download callback, and the scheduler is built on top of that
 * repository. A lazily created shared instance serves the SDK, though the public constructor can
 * build independent managers with their own scheduler and repository. Start calls return a
 * negative error code or 0, where 0 means only that the request was queued, not that any download
 * began.
 */
package com.tencent.klevin.download.manager;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.klevin.KlevinContext;
import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.base.log.ARMLog;
import com.tencent.klevin.download.DownloadConfig;
import com.tencent.klevin.download.DownloadInfo;
import com.tencent.klevin.download.DownloadListener;
import com.tencent.klevin.download.DownloadManagerApi;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.DownloadTask;
import com.tencent.klevin.download.DownloadType;
import com.tencent.klevin.download.PauseReason;
import com.tencent.klevin.download.core.DownloadEnvironment;
import com.tencent.klevin.download.network.NetworkType;
import com.tencent.klevin.download.repository.TaskRepository;
import com.tencent.klevin.download.repository.TaskRepositoryFactory;
import com.tencent.klevin.download.util.DownloadLogger;
import com.tencent.klevin.download.util.UrlUtils;
import com.tencent.klevin.utils.FileUtils;
import com.tencent.klevin.utils.ReportUtils;

import java.util.List;

public class DownloadManager implements DownloadManagerApi {

    private final DownloadEnvironment environment;
    private final TaskScheduler scheduler;
    private final TaskRepository taskRepository;
    private final TaskInfoConverter converter;
    /**
     * Tag for the ARMLog tracking lines that record start requests and what the scheduler decided
     * for each key.
     */
    private static final String TAG = "DOWNLOAD_TRACKING";
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed manager
     * to other threads.
     */
    private static volatile DownloadManager instance;

    /** The one shared manager, built on the SDK's context with the default config. */
    public static DownloadManager getInstance() {
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both saw null from building two managers.
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager(KlevinContext.getInstance().getContext(), new DownloadConfig());
                }
            }
        }
        return instance;
    }

    /**
     * Construction order matters: the converter must exist before the repository that uses it, and
     * the repository before the TaskExecutor that is given it.
     */
    public DownloadManager(Context context,
        DownloadConfig config) {
        environment = new DefaultDownloadEnvironment(context, config);
        converter = new DefaultTaskInfoConverter();
        taskRepository = TaskRepositoryFactory.create(context, converter, new DownloadCallback());
        scheduler = new TaskExecutor(environment, taskRepository);
    }

    /**
     * Runs on the scheduler rather than the caller; every Throwable is caught and reported so a
     * failing start never escapes into the executor's thread.
     */
    private void postStartTask(final DownloadInfo downloadInfo) {
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DownloadLogger.debug("KLEVINSDK_DOWNLOAD::Manager",
                            "DO_START_DOWNLOAD downloadInfo = [" + downloadInfo + "]");
                    // A task is matched by url plus key; null means this download has never been
                    // recorded, so a fresh task is created.
                    TaskItem task = taskRepository.findTask(downloadInfo.url, downloadInfo.key);
                    DownloadLogger.debug("KLEVINSDK_DOWNLOAD::Manager",
                            "DO_START_DOWNLOAD find_task = [" + (task == null ? "IS_NULL" : task) + "]");
                    String trackingDescription;
                    if (task == null) {
                        TaskItem newTask = taskRepository.createTask(downloadInfo);
                        DownloadLogger.debug("KLEVINSDK_DOWNLOAD::Manager",
                                "DO_START_DOWNLOAD START new_task = [" + newTask + "]");
                        scheduler.start(newTask);
                        // The download_start event is reported only for APK downloads, using the
                        // requestId carried in the extras map.
                        if (downloadInfo.downloadType == DownloadType.APK) {
                            ReportUtils.reportEvent(downloadInfo.extras.get("requestId"), "download_start");
                        }
                        trackingDescription = downloadInfo.key + "--download new_task time : " + System.currentTimeMillis();
                    } else {
                        DownloadStatus status = task.getStatus();
                        // A completed task is restarted when its file is no longer valid; stopped tasks are resumed.
                        if (status == DownloadStatus.COMPLETE) {
                            // A finished task whose file is no longer valid is restarted from
                            // scratch rather than resumed, since there is no usable partial file
                            // to continue.
                            if (!task.isFileValid()) {
                                scheduler.restart(task);
                                DownloadLogger.debug("KLEVINSDK_DOWNLOAD::Manager",
                                        "DO_START_DOWNLOAD RESTART task = [" + task + "]");
                                if (downloadInfo.downloadType == DownloadType.APK) {
                                    ReportUtils.reportEvent(downloadInfo.extras.get("requestId"), "download_start");
                                }
                            } else {
                                DownloadLogger.debug("KLEVINSDK_DOWNLOAD::Manager",
                                        "DO_START_DOWNLOAD ALREADY_FIN task = [" + task + "]");
                                if (downloadInfo.downloadType == DownloadType.APK) {
                                    // The file already exists, so an APK is handed straight to the
                                    // installer using savePath + "/" + fileName instead of
                                    // downloading again.
                                    FileUtils.installApk(task.getSavePath() + "/" + task.getFileName());
                                } else if (downloadInfo.downloadType == DownloadType.NORMAL) {
                                    DownloadLogger.debug("KLEVINSDK_DOWNLOAD::Manager",
                                            "info.downloadType == DownloadType.NORMAL");
                                }
                            }
                        } else if (status != DownloadStatus.CREATE
                                && status != DownloadStatus.PROGRESS
                                && status != DownloadStatus.START) {
                            // Any status other than CREATE, PROGRESS or START (and not COMPLETE,
                            // handled above) is treated as stopped and resumed.
                            DownloadLogger.debug("KLEVINSDK_DOWNLOAD::Manager",
                                    "DO_START_DOWNLOAD RESUME task = [" + task + "]");
                            scheduler.resume(task, false);
                        } else {
                            // CREATE, PROGRESS and START mean the task is already queued or
                            // running, so a repeated start request changes nothing and starts no
                            // second copy.
                            DownloadLogger.debug("KLEVINSDK_DOWNLOAD::Manager",
                                    "DO_START_DOWNLOAD DO_NOTHING task = [" + task + "]");
                        }
                        // Records the status found when the request arrived, so the tracking log
                        // shows whether the request resumed, restarted or skipped the task.
                        trackingDescription =  downloadInfo.key + "--download old_task status : " + status
                                + "--time:" + System.currentTimeMillis();
                    }
                    ARMLog.i(TAG, trackingDescription);
                } catch (Throwable ex) {
                    KlevinManager.reportException(ex);
                }
            }
        });
    }

    private int validateUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            DownloadLogger.error("KLEVINSDK_DOWNLOAD::Manager",
                    "START_DOWNLOAD ERR code=[-10024]");
            return -10024;
        }

        if (!UrlUtils.isHttp(url) && !UrlUtils.isHttps(url)) {
            DownloadLogger.error("KLEVINSDK_DOWNLOAD::Manager",
                    "START_DOWNLOAD ERR code=[-10025]");
            return -10025;
        }

        if (environment.getNetworkMonitor().getNetworkType() == NetworkType.NO_NETWORK) {
            DownloadLogger.error("KLEVINSDK_DOWNLOAD::Manager",
                    "START_DOWNLOAD ERR code=[-10027]");
            return -10027;
        }
        return 0;
    }

    @Override
    public int startDownload(DownloadInfo downloadInfo) {
        DownloadLogger.debug("KLEVINSDK_DOWNLOAD::Manager", "START_DOWNLOAD called with: downloadInfo = [" + downloadInfo
                + "]");
        // Null input is rejected before anything else because the url and key are read from the
        // info object.
        if (downloadInfo == null) {
            DownloadLogger.error("KLEVINSDK_DOWNLOAD::Manager",
                    "START_DOWNLOAD ERR code=[-10026]");
            return -10026;
        }

        // The start time is logged before validation, so requests that later fail validation still
        // leave a tracking line.
        ARMLog.i(TAG, downloadInfo.key + "--download start time : " + System.currentTimeMillis());

        final String url = downloadInfo.url;
        int err = validateUrl(url);
        if (err != 0) {
            return err;
        }
        postStartTask(downloadInfo);
        return 0;
    }

    /**
     * Convenience overload: after the same url validation it builds a DownloadInfo from the url
     * and JSON with auto start enabled, then queues it exactly like the object-based overload.
     */
    @Override
    public int startDownload(String url, String json) {
        DownloadLogger.debug("KLEVINSDK_DOWNLOAD::Manager", "START_DOWNLOAD called with: url = [" + url + "]");
        int err = validateUrl(url);
        if (err != 0) {
            return err;
        }
        DownloadInfo downloadInfo = new DownloadInfo.Builder(url).setJson(json).setAutoStart(true).build();
        postStartTask(downloadInfo);
        return 0;
    }

    @Override
    public TaskItem getTask(String url) {
        return taskRepository.findTaskByUrl(url);
    }

    @Override
    public List<TaskItem> getTasks() {
        return taskRepository.getTasks();
    }

    /**
     * Unlike start, pause and delete, this runs on the caller's thread; an unknown id is ignored
     * silently, otherwise the task is marked INSTALLED and listeners are told.
     */
    @Override
    public void markInstalled(final int taskID) {
        TaskItem task = taskRepository.getTaskById(taskID);
        if (task == null) {
            return;
        }
        task.setStatus(DownloadStatus.INSTALLED);
        environment.getListenerManager().notifyStatus(DownloadStatus.INSTALLED, task);
    }

    @Override
    public void updateStatus(int taskID, DownloadStatus status) {
        // Same path as markInstalled but with any caller-chosen status; the status is set on the
        // task before listeners are notified, so they see the new value.
        TaskItem task = taskRepository.getTaskById(taskID);
        if (task == null) {
            return;
        }
        task.setStatus(status);
        environment.getListenerManager().notifyStatus(status, task);
    }

    @Override
    public void addListener(DownloadListener downloadListener) {
        DownloadLogger.debug("KLEVINSDK_DOWNLOAD::Manager", "ADD_LISTENER called with: listener = [" + downloadListener + "]");
        environment.getListenerManager().addListener(downloadListener);
    }

    /**
     * Returns null when no task matches the url; otherwise the converter turns the internal
     * TaskItem into the public DownloadTask form.
     */
    @Override
    public DownloadTask getTaskInfo(String url) {
        TaskItem taskItem = taskRepository.findTaskByUrl(url);
        if (taskItem == null) {
            return null;
        }
        return converter.convert(taskItem);
    }

    @Override
    public List<TaskItem> getAllTasks() {
        return taskRepository.getAllTasks();
    }

    /**
     * The fileName is passed as the second lookup value of findTask, and the optional query
     * listener sees the task's info before the converted copy is returned.
     */
    @Override
    public DownloadTask queryTaskInfo(String url, String fileName) {
        TaskItem taskItem = taskRepository.findTask(url, fileName);
        if (taskItem == null) {
            return null;
        }
        if (environment.getQueryListener() != null) {
            environment.getQueryListener().onQuery(taskItem.getInfo());
        }
        return converter.convert(taskItem);
    }

    @Override
    public void removeListener(DownloadListener downloadListener) {
        DownloadLogger.debug("KLEVINSDK_DOWNLOAD::Manager",
                "REMOVE_LISTENER called with: listener = [" + downloadListener + "]");
        environment.getListenerManager().removeListener(downloadListener);
    }

    /**
     * An empty url is ignored with no error and no log beyond the call trace; otherwise the lookup
     * and the MANUAL pause both happen on the scheduler.
     */
    @Override
    public void pauseDownload(final String url, final String key) {
        DownloadLogger.debug("KLEVINSDK_DOWNLOAD::Manager", "PAUSE_DOWNLOAD called with: url = [" + url + "]");
        if (!TextUtils.isEmpty(url)) {
            scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        TaskItem task = taskRepository.findTask(url, key);
                        if (task != null) {
                            DownloadLogger.debug("KLEVINSDK_DOWNLOAD::Manager",
                                "PAUSE_DOWNLOAD find_task = [" + task + "]");
                            // MANUAL records that the user, not the system, paused the task; a
                            // later start request will resume it because PAUSE is not one of the
                            // skip statuses.
                            scheduler.pause(task, PauseReason.MANUAL);
                        } else {
                            DownloadLogger.warn("KLEVINSDK_DOWNLOAD::Manager",
                                    "PAUSE_DOWNLOAD NO_TASK url= [" + url + "]");
                        }
                    } catch (Throwable ex) {
                        KlevinManager.reportException(ex);
                    }
                }
            });
        }
    }

    /**
     * Only the scheduler is shut down; the shared instance field is left set, so getInstance keeps
     * returning this manager afterwards.
     */
    @Override
    public void release() {
        if (scheduler != null) {
            scheduler.shutdown();
        }
    }

    /**
     * Mirrors pauseDownload: empty urls are dropped silently, and a missing task only logs a
     * warning instead of failing.
     */
    @Override
    public void deleteDownload(final String url, final String key) {
        DownloadLogger.debug("KLEVINSDK_DOWNLOAD::Manager", "DELETE_DOWNLOAD called with: url = [" + url + "]");
        if (!TextUtils.isEmpty(url)) {
            scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        TaskItem task = taskRepository.findTask(url, key);
                        if (task != null) {
                            DownloadLogger.debug("KLEVINSDK_DOWNLOAD::Manager",
                                "DELETE_DOWNLOAD find_task = [" + task + "]");
                            scheduler.delete(task);
                        } else {
                            DownloadLogger.warn("KLEVINSDK_DOWNLOAD::Manager",
                                "DELETE_DOWNLOAD NO_TASK url= [" + url + "]");
                        }
                    } catch (Throwable ex) {
                        KlevinManager.reportException(ex);
                    }
                }
            });
        }
    }

    /**
     * Removes every listener registered through addListener from the environment's listener
     * manager.
     */
    @Override
    public void clearListeners() {
        environment.getListenerManager().clearListeners();
    }

}
