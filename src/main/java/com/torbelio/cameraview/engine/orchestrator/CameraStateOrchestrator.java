/*
 * Serializes engine work on a worker thread. enqueue appends a job and posts runNext, which starts
 * the next job only after the previous job's task completes, then settles the job's own completion
 * source. State changes run as jobs that check the current state when their turn comes and update
 * it afterwards, while targetState and pendingChanges reflect changes scheduled but not yet
 * finished. Delayed jobs wait in the worker, keyed by name, and enter the queue when due; remove
 * drops them and any queued jobs of that name.
 */
package com.torbelio.cameraview.engine.orchestrator;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.torbelio.cameraview.internal.WorkerHandler;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs the engine's jobs one after another on its worker thread, each job waiting for the task of
 * the one before, and tracks the state the jobs move the engine through.
 */
public class CameraStateOrchestrator {

    public interface Callback {
        /**
         * Receives the failures of jobs scheduled with dispatchExceptions, on the worker's
         * executor, before the job's task fails.
         */
        void handleJobException(@NonNull String job, @NonNull Exception exception);
    }

    private static class Job {
        final String name;
        final boolean dispatchExceptions;
        final Callable<Task<Void>> step;
        /**
         * Settles the task handed to callers; it completes when the job's own task does, or on
         * remove.
         */
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();

        Job(String name, boolean dispatchExceptions, Callable<Task<Void>> step) {
            this.name = name;
            this.dispatchExceptions = dispatchExceptions;
            this.step = step;
        }
    }

    private final WorkerHandler worker;
    private final Callback callback;
    private final ArrayDeque<Job> jobs = new ArrayDeque<>();
    private final Map<String, Runnable> delayed = new HashMap<>();
    private boolean running;
    private volatile CameraState state = CameraState.OFF;
    private volatile CameraState targetState = CameraState.OFF;
    private volatile int pendingChanges;

    public CameraStateOrchestrator(@NonNull WorkerHandler worker, @NonNull Callback callback) {
        this.worker = worker;
        this.callback = callback;
    }

    public CameraState getCurrentState() {
        return state;
    }

    public CameraState getTargetState() {
        return targetState;
    }

    public boolean hasPendingStateChange() {
        return pendingChanges > 0;
    }

    /** Moves from one state to the next through step; skipped (cancelled) unless the engine is in from. */
    @NonNull
    public Task<Void> scheduleStateChange(@NonNull final CameraState from, @NonNull final CameraState to,
                                          boolean dispatchExceptions, @NonNull final Callable<Task<Void>> step) {
        synchronized (this) {
            // The target and the counter change at scheduling time, so getTargetState reflects a
            // requested change before it runs.
            targetState = to;
            pendingChanges++;
        }
        return enqueue("state " + from + " > " + to, dispatchExceptions, () -> {
            // Checked at run time: after OFF > ENGINE fails, the state stays OFF and a queued
            // ENGINE > BIND is cancelled.
            if (state != from) return Tasks.forCanceled();
            return step.call().continueWithTask(worker.getExecutor(), task -> {
                // Going down always lands in the lower state; going up only when the step worked.
                if (task.isSuccessful() || to.ordinal() < from.ordinal()) state = to;
                return task;
            });
        }).continueWithTask(worker.getExecutor(), task -> {
            synchronized (this) {
                pendingChanges--;
                // The last pending change settles the target to the state reached, so a failed
                // BIND > PREVIEW leaves both at BIND.
                if (pendingChanges == 0) targetState = state;
            }
            return task;
        });
    }

    @NonNull
    public Task<Void> queue(@NonNull String name, boolean dispatchExceptions, @NonNull final Runnable runnable) {
        return enqueue(name, dispatchExceptions, () -> {
            runnable.run();
            return Tasks.forResult(null);
        });
    }

    /** Runs the job only if the engine is at least in the given state when its turn comes. */
    @NonNull
    public Task<Void> scheduleStateful(@NonNull String name, @NonNull final CameraState atLeast, @NonNull final Runnable runnable) {
        return enqueue(name, true, () -> {
            // Both must reach atLeast, so while a change below atLeast is pending the job is
            // skipped; a skipped job still succeeds.
            if (state.isAtLeast(atLeast) && targetState.isAtLeast(atLeast)) runnable.run();
            return Tasks.forResult(null);
        });
    }

    public void scheduleStatefulDelayed(@NonNull final String name, @NonNull final CameraState atLeast, long delay,
                                        @NonNull final Runnable runnable) {
        Runnable post = new Runnable() {
            @Override
            public void run() {
                synchronized (CameraStateOrchestrator.this) {
                    // Only the runnable last stored for this name runs. A replaced or removed
                    // runnable that still fires returns here, which also covers a remove that
                    // comes between put and post.
                    if (delayed.get(name) != this) return;
                    delayed.remove(name);
                }
                scheduleStateful(name, atLeast, runnable);
            }
        };
        synchronized (this) {
            Runnable old = delayed.put(name, post);
            if (old != null) worker.remove(old);
        }
        worker.post(delay, post);
    }

    /** Drops the delayed and queued jobs of that name. */
    public synchronized void remove(@NonNull String name) {
        Runnable old = delayed.remove(name);
        if (old != null) worker.remove(old);
        for (Iterator<Job> it = jobs.iterator(); it.hasNext(); ) {
            Job job = it.next();
            if (job.name.equals(name)) {
                it.remove();
                // Removed jobs complete successfully, so callers waiting on them continue; the job
                // already running is not in the queue and is unaffected.
                job.source.trySetResult(null);
            }
        }
    }

    private Task<Void> enqueue(String name, boolean dispatchExceptions, Callable<Task<Void>> step) {
        Job job = new Job(name, dispatchExceptions, step);
        synchronized (this) {
            jobs.add(job);
        }
        // Posting on each enqueue is harmless: runNext returns while a job is running, and the
        // finishing job calls it again.
        worker.post(this::runNext);
        return job.source.getTask();
    }

    private void runNext() {
        final Job job;
        synchronized (this) {
            if (running || jobs.isEmpty()) return;
            job = jobs.poll();
            running = true;
        }
        Task<Void> task;
        try {
            task = job.step.call();
        } catch (Exception e) {
            // A step that throws becomes a failed task, so it is reported like any other failure
            // and the queue moves on.
            task = Tasks.forException(e);
        }
        task.addOnCompleteListener(worker.getExecutor(), done -> {
            if (done.isCanceled()) {
                // A cancelled task, such as a state change skipped for being in the wrong state,
                // fails the caller's task with CancellationJobException.
                job.source.trySetException(new CancellationJobException(job.name));
            } else if (done.isSuccessful()) {
                job.source.trySetResult(null);
            } else {
                Exception e = done.getException();
                if (job.dispatchExceptions) callback.handleJobException(job.name, e);
                job.source.trySetException(e);
            }
            synchronized (this) {
                running = false;
            }
            runNext();
        });
    }

    /** The failure of a job that was skipped because the engine was not in its starting state. */
    public static class CancellationJobException extends Exception {
        CancellationJobException(String job) {
            super("Skipped: " + job);
        }
    }
}
