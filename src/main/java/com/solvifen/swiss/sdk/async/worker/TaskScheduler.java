/*
 * Process-wide singleton over a three-thread scheduled pool that runs tasks at once or after a
 * delay.
 */
package com.solvifen.swiss.sdk.async.worker;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TaskScheduler {
    private static TaskScheduler INSTANCE = new TaskScheduler();

    private TimeUnit timeUnit = TimeUnit.MILLISECONDS;
    private ScheduledExecutorService executor = null;

    private TaskScheduler() {
        executor = Executors.newScheduledThreadPool(3);
    }

    public static TaskScheduler getInstance() {
        return INSTANCE;
    }

    /**
     * The delay is in milliseconds, so 500 runs the task about half a second later on a pool
     * thread.
     */
    public void schedule(Runnable runnable, long delay) {
        if (executor == null) {
            return;
        }

        executor.schedule(runnable, delay, timeUnit);
    }

    /**
     * Runs as soon as a pool thread is free; with three threads busy on long tasks, a fourth
     * waits.
     */
    public void execute(Runnable runnable) {
        if (executor == null) {
            return;
        }

        executor.execute(runnable);
    }
}
