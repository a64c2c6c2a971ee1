/*
 * Moves download tasks through their statuses and runs their HTTP transfers. Start, resume and
 * restart raise the task's generation and queue a transfer that holds that number; delete,
 * shutdown and pausing an active task raise it too. A transfer whose number no longer matches
 * returns at its next locked checkpoint and writes or announces nothing more. The saved bytes are
 * the file's length, and a transfer asks for the rest with a Range header.
 */
package com.tencent.klevin.download.manager;

import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.PauseReason;
import com.tencent.klevin.download.core.DownloadEnvironment;
import com.tencent.klevin.download.repository.TaskRepository;
import com.tencent.klevin.download.util.DownloadLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The scheduler: requests run one at a time on one thread, downloads over HTTP(S) on worker
 * threads. Every status change and its notification happen under the task's lock, so listeners
 * hear each task's changes in order, and a paused, restarted or deleted transfer writes no more.
 */
public class TaskExecutor implements TaskScheduler {

    private static final String TAG = "KLEVINSDK_DOWNLOAD::Executor";

    private final DownloadEnvironment environment;
    private final TaskRepository repository;
    private final ExecutorService requests = Executors.newSingleThreadExecutor();
    private final ExecutorService workers;

    public TaskExecutor(DownloadEnvironment environment, TaskRepository repository) {
        this.environment = environment;
        this.repository = repository;
        workers = Executors.newFixedThreadPool(environment.getConfig().maxThreads);
    }

    @Override
    public void execute(Runnable job) {
        requests.execute(job);
    }

    @Override
    public void start(TaskItem task) {
        synchronized (task) {
            // A new task owns no saved bytes: a file left under its name begins again.
            task.getFile().delete();
            changeStatus(task, DownloadStatus.CREATE);
        }
        download(task, DownloadStatus.START);
    }

    @Override
    public void restart(TaskItem task) {
        synchronized (task) {
            // The generation goes up before the delete, so the running transfer stops at its next
            // checkpoint and writes nothing more.
            task.generation++;
            task.getFile().delete();
            task.currentBytes = 0;
            task.totalBytes = 0;
        }
        download(task, DownloadStatus.RESTART);
    }

    @Override
    public void resume(TaskItem task, boolean auto) {
        DownloadLogger.debug(TAG, "RESUME auto=" + auto + " task=" + task);
        // There is no status check here. Any running transfer is superseded by the new generation,
        // and the new transfer continues from the file's current length.
        download(task, DownloadStatus.START);
    }

    @Override
    public void pause(TaskItem task, PauseReason reason) {
        synchronized (task) {
            DownloadStatus status = task.getStatus();
            // Only a task that is starting or transferring is paused; for any other status nothing
            // changes and no PAUSE is sent.
            if (status == DownloadStatus.CREATE || status == DownloadStatus.START
                    || status == DownloadStatus.RESTART || status == DownloadStatus.PROGRESS) {
                DownloadLogger.debug(TAG, "PAUSE reason=" + reason + " task=" + task);
                // The running transfer returns at its next checkpoint, and the file keeps its
                // bytes for a later resume.
                task.generation++;
                changeStatus(task, DownloadStatus.PAUSE);
            }
        }
    }

    @Override
    public void delete(TaskItem task) {
        synchronized (task) {
            task.generation++;
            task.getFile().delete();
            // The task is removed before DELETE is announced, so the repository's removal callback
            // runs first, all under the task's lock.
            repository.removeTask(task);
            changeStatus(task, DownloadStatus.DELETE);
        }
    }

    @Override
    public void shutdown() {
        requests.shutdownNow();
        workers.shutdownNow();
        // Raising every generation makes each transfer return at its next checkpoint, because an
        // interrupt alone may not end a blocking network read.
        for (TaskItem task : repository.getAllTasks()) {
            synchronized (task) {
                task.generation++;
            }
        }
    }

    private void changeStatus(TaskItem task, DownloadStatus status) {
        task.setStatus(status);
        environment.getListenerManager().notifyStatus(status, task);
    }

    /** Queues a transfer that goes on from the bytes already saved, as a new generation. */
    private void download(final TaskItem task, final DownloadStatus first) {
        final int generation;
        synchronized (task) {
            // The increment supersedes any earlier transfer for this task, even one still waiting
            // in the pool's queue.
            generation = ++task.generation;
        }
        workers.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    transfer(task, generation, first);
                } catch (Throwable e) {
                    DownloadLogger.error(TAG, "DOWNLOAD_FAILED task=" + task + " error=" + e);
                    synchronized (task) {
                        // An error from a superseded transfer, such as one paused in the middle of
                        // a read, stays silent. Only the current transfer turns FAILED, for
                        // example on HTTP 404 or a short body.
                        if (task.generation == generation) {
                            changeStatus(task, DownloadStatus.FAILED);
                        }
                    }
                }
            }
        });
    }

    /**
     * Locked checkpoints come before connecting, after the streams open, before each write and at
     * the end. Each one returns quietly once the generation has moved on.
     */
    private void transfer(TaskItem task, int generation, DownloadStatus first) throws IOException {
        long from;
        synchronized (task) {
            if (task.generation != generation) {
                return;
            }
            // The bytes saved are the file's: a file that is gone begins again.
            from = task.getFile().length();
            changeStatus(task, first);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(task.getInfo().url).openConnection();
        try {
            if (from > 0) {
                // For example, 5000 saved bytes send Range: bytes=5000-, which asks for the rest.
                connection.setRequestProperty("Range", "bytes=" + from + "-");
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code);
            }
            if (code == HttpURLConnection.HTTP_OK) {
                // The server sent the whole file: begin again from its first byte.
                from = 0;
            }
            long length = connection.getContentLengthLong();
            File file = task.getFile();
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file, from > 0)) {
                synchronized (task) {
                    if (task.generation != generation) {
                        return;
                    }
                    task.currentBytes = from;
                    // For example, 5000 saved bytes plus a 206 reply of 3000 gives a total of
                    // 8000; an unknown length keeps -1.
                    task.totalBytes = length < 0 ? -1 : from + length;
                }
                byte[] buffer = new byte[8192];
                int lastProgress = -1;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    synchronized (task) {
                        if (task.generation != generation) {
                            return;
                        }
                        // Writing under the lock right after the check means no byte lands once
                        // pause, delete or restart has raised the generation.
                        out.write(buffer, 0, read);
                        task.currentBytes += read;
                        // Whole percent of a known total, so 4000 of 8000 gives 50; an unknown
                        // total gives 0 throughout.
                        int progress = task.totalBytes > 0 ? (int) (task.currentBytes * 100 / task.totalBytes) : 0;
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            changeStatus(task, DownloadStatus.PROGRESS);
                        }
                    }
                }
            }
            synchronized (task) {
                if (task.generation != generation) {
                    return;
                }
                // A body shorter than announced throws, and the catch may mark the task FAILED
                // while the saved bytes stay for a resume; with an unknown length, whatever
                // arrived is accepted.
                if (task.totalBytes >= 0 && task.currentBytes != task.totalBytes) {
                    throw new IOException("connection closed at byte " + task.currentBytes);
                }
                task.totalBytes = task.currentBytes;
                changeStatus(task, DownloadStatus.COMPLETE);
            }
        } finally {
            connection.disconnect();
        }
    }
}
