/*
 * Holds one process-wide scheduled pool of POOL_SIZE (10) threads, created when the class loads
 * and shared through getInstance; execute runs a task when a thread frees, schedule after a delay.
 */
package com.solvifen.alaya.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

    private ScheduledExecutorService executor;
    private static TaskExecutor INSTANCE = new TaskExecutor();
    public static final int POOL_SIZE = 10;
    /**
     * Unit for schedule's delay, so a delay of 500 waits 500 ms.
     */
    private TimeUnit timeUnit = TimeUnit.MILLISECONDS;

    public static TaskExecutor getInstance(){
        return INSTANCE;
    }

    private TaskExecutor(){
        executor = Executors.newScheduledThreadPool(POOL_SIZE);
    }

    public void execute(Runnable runnable){
        if(executor == null){
            return;
        }
        executor.execute(runnable);
    }

    public void schedule(final Runnable runnable, long delay){
        if(executor == null){
            return;
        }
        executor.schedule(runnable,delay,timeUnit);
    }
}
