/*
 * Holds the process's TaskItems in a copy-on-write list, so lookups and snapshots iterate without
 * locks while tasks are added and removed. Lookups return the first match in creation order, or
 * null. The callback hears each addition and each actual removal as a converted DownloadTask.
 */
package com.tencent.klevin.download.repository;

import android.text.TextUtils;

import com.tencent.klevin.download.DownloadInfo;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.DownloadTask;
import com.tencent.klevin.download.manager.TaskInfoConverter;
import com.tencent.klevin.download.manager.TaskItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The tasks of this process, in the order they were created. */
public class TaskRepository {

    public interface Callback {
        void onTaskAdded(DownloadTask task);

        void onTaskRemoved(DownloadTask task);
    }

    private final String savePath;
    private final TaskInfoConverter converter;
    private final Callback callback;
    private final List<TaskItem> tasks = new CopyOnWriteArrayList<>();
    /**
     * The last id handed out; under createTask's lock, ids run 1, 2, 3 without repeats.
     */
    private int nextId;

    public TaskRepository(String savePath, TaskInfoConverter converter, Callback callback) {
        this.savePath = savePath;
        this.converter = converter;
        this.callback = callback;
    }

    public synchronized TaskItem createTask(DownloadInfo info) {
        TaskItem task = new TaskItem(++nextId, info, savePath);
        tasks.add(task);
        // The callback runs inside this repository's lock, after the task is already visible to
        // lookups.
        callback.onTaskAdded(converter.convert(task));
        return task;
    }

    public void removeTask(TaskItem task) {
        // remove returns false for a task already gone, so deleting twice reports one removal.
        if (tasks.remove(task)) {
            callback.onTaskRemoved(converter.convert(task));
        }
    }

    public TaskItem findTask(String url, String key) {
        for (TaskItem task : tasks) {
            // TextUtils.equals counts two nulls as equal, so a null key finds a task whose key is
            // null.
            if (TextUtils.equals(task.getInfo().url, url) && TextUtils.equals(task.getInfo().key, key)) {
                return task;
            }
        }
        return null;
    }

    public TaskItem findTaskByUrl(String url) {
        for (TaskItem task : tasks) {
            if (TextUtils.equals(task.getInfo().url, url)) {
                return task;
            }
        }
        return null;
    }

    public TaskItem getTaskById(int id) {
        for (TaskItem task : tasks) {
            if (task.getId() == id) {
                return task;
            }
        }
        return null;
    }

    /** The tasks not yet finished: neither complete nor installed. */
    public List<TaskItem> getTasks() {
        List<TaskItem> result = new ArrayList<>();
        for (TaskItem task : tasks) {
            // Each status is read without the task's lock, so it can change right after the check.
            if (task.getStatus() != DownloadStatus.COMPLETE && task.getStatus() != DownloadStatus.INSTALLED) {
                result.add(task);
            }
        }
        return result;
    }

    public List<TaskItem> getAllTasks() {
        // Returns a copy, so callers may iterate or change it without touching the repository.
        return new ArrayList<>(tasks);
    }
}
