/*
 * One process-wide cached pool: idle threads are reused, and a new thread starts whenever all
 * threads are busy, with no upper limit.
 */
package com.tencent.klevin.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The SDK's background threads for short jobs. */
public class TaskExecutor {

    private static final TaskExecutor INSTANCE = new TaskExecutor();

    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
