/*
 * Keeps one worker per name: get reuses a living worker or makes a new one when the old thread has
 * ended. post, delayed post and remove go to the worker's handler, and the executor posts to that
 * same queue, so all work runs in order on one thread.
 */
package com.torbelio.cameraview.internal;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * A named thread with a looper, one per name, that runs posted work in order.
 */
public class WorkerHandler {
    /**
     * Read and written only inside the synchronized get.
     */
    private static final Map<String, WorkerHandler> WORKERS = new HashMap<>();

    private final HandlerThread thread;
    private final Handler handler;
    private final Executor executor;

    @NonNull
    public static synchronized WorkerHandler get(@NonNull String name) {
        WorkerHandler worker = WORKERS.get(name);
        // A worker whose thread has ended is replaced, so get never returns a worker whose thread
        // was found dead.
        if (worker == null || !worker.thread.isAlive()) {
            worker = new WorkerHandler(name);
            WORKERS.put(name, worker);
        }
        return worker;
    }

    private WorkerHandler(String name) {
        thread = new HandlerThread(name);
        // A daemon thread does not keep the process alive by itself.
        thread.setDaemon(true);
        thread.start();
        handler = new Handler(thread.getLooper());
        executor = handler::post;
    }

    public void post(@NonNull Runnable runnable) {
        handler.post(runnable);
    }

    public void post(long delay, @NonNull Runnable runnable) {
        handler.postDelayed(runnable, delay);
    }

    /**
     * Only removes work still waiting; a runnable already running is not stopped.
     */
    public void remove(@NonNull Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    @NonNull
    public Executor getExecutor() {
        return executor;
    }

    @NonNull
    public Thread getThread() {
        return thread;
    }
}
