package com.tencent.klevin.download.manager;

import com.tencent.klevin.download.PauseReason;

/** Runs the manager's requests in order, and the downloads themselves. */
public interface TaskScheduler {

    /** Runs the job after every job posted before it. */
    void execute(Runnable job);

    /**
     * Begins a new task from byte 0, dropping any file under its name.
     */
    void start(TaskItem task);

    /**
     * Discards the saved bytes and downloads again.
     */
    void restart(TaskItem task);

    /** Goes on from the bytes already saved; auto tells a resume the scheduler makes itself. */
    void resume(TaskItem task, boolean auto);

    void pause(TaskItem task, PauseReason reason);

    void delete(TaskItem task);

    void shutdown();
}
