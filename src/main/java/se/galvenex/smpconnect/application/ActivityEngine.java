/*
 * Runs ActivityService work on a single daemon thread behind a bounded queue (128 by default) and
 * gives callers CompletableFutures instead of blocking them. The lifecycle moves NEW → STARTING →
 * READY or FAILED, then STOPPING → STOPPED. start is accepted once, and submit accepts work only
 * while READY. stop fails the futures of queued jobs, lets a running one finish, and closes the
 * service as the worker's last task. One lock covers state changes, the service reference and
 * enqueueing, so stop cannot drain the queue between a READY check and an enqueue.
 */
package se.galvenex.smpconnect.application;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import se.galvenex.smpconnect.domain.ActivityException;

/** Serializes every persistence operation on one named worker thread. */
public final class ActivityEngine {
    public enum State { NEW, STARTING, READY, FAILED, STOPPING, STOPPED }

    private final Object lock = new Object();
    /**
     * Completed when initialization succeeds and failed on an initialization error or stop;
     * callers receive only copies.
     */
    private final CompletableFuture<Void> ready = new CompletableFuture<>();
    private final CompletableFuture<Void> stopped = new CompletableFuture<>();
    private final ThreadPoolExecutor executor;
    private volatile State state = State.NEW;
    /**
     * Written on the worker; jobs read it only after seeing READY under the lock.
     */
    private ActivityService service;

    public ActivityEngine() { this(128); }

    public ActivityEngine(int queueCapacity) {
        // One core and one maximum thread give strict serialization. AbortPolicy throws when the
        // queue is full or after shutdown, and submit maps that to OVERLOADED.
        executor = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(queueCapacity),
            runnable -> {
                Thread thread = new Thread(runnable, "SMPConnect-SQLite");
                // Daemon, so the worker never keeps the JVM alive on its own.
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());
    }

    public State state() { return state; }
    /**
     * Counts only waiting jobs, not the one currently running.
     */
    public int queueDepth() { return executor.getQueue().size(); }

    public CompletableFuture<Void> start(Supplier<ActivityService> initializer) {
        synchronized (lock) {
            if (state != State.NEW) throw new IllegalStateException("Engine already started or stopped.");
            state = State.STARTING;
            executor.execute(() -> {
                try {
                    ActivityService initialized = initializer.get();
                    synchronized (lock) {
                        service = initialized;
                        // If stop ran during initialization, the state is STOPPING; the service is
                        // still stored so that the close task queued by stop releases it.
                        if (state == State.STARTING) {
                            state = State.READY;
                            ready.complete(null);
                        } else {
                            ready.completeExceptionally(new ActivityException(
                                ActivityException.Code.STOPPING, "Initialization superseded by shutdown."));
                        }
                    }
                } catch (Throwable failure) {
                    synchronized (lock) {
                        // Only a STARTING engine becomes FAILED; a concurrent stop keeps STOPPING.
                        if (state == State.STARTING) state = State.FAILED;
                        ready.completeExceptionally(failure);
                    }
                }
            });
        }
        return ready.copy();
    }

    /**
     * Fails fast with STOPPING once shutdown has begun, or NOT_READY before readiness. Enqueueing
     * under the lock keeps stop from draining between the check and the enqueue.
     */
    public <T> CompletableFuture<T> submit(Function<ActivityService, T> operation) {
        synchronized (lock) {
            if (state != State.READY) {
                return CompletableFuture.failedFuture(new ActivityException(
                    state == State.STOPPING || state == State.STOPPED
                        ? ActivityException.Code.STOPPING : ActivityException.Code.NOT_READY,
                    "Activity engine is " + state + "."));
            }
            Job<T> job = new Job<>(operation);
            try { executor.execute(job); }
            catch (RejectedExecutionException failure) {
                job.future.completeExceptionally(new ActivityException(
                    ActivityException.Code.OVERLOADED, "Activity queue is full.", failure));
            }
            // A caller that cancels a job still waiting in the queue frees its slot; run also
            // skips any job that is already done.
            job.future.whenComplete((value, failure) -> { if (job.future.isCancelled()) executor.remove(job); });
            return job.future;
        }
    }

    private final class Job<T> implements Runnable {
        private final Function<ActivityService, T> operation;
        private final CompletableFuture<T> future = new CompletableFuture<>();
        private Job(Function<ActivityService, T> operation) { this.operation = operation; }

        @Override public void run() {
            synchronized (lock) {
                // Skips jobs that were cancelled or rejected while waiting.
                if (future.isDone()) return;
                if (state != State.READY) {
                    future.completeExceptionally(new ActivityException(
                        ActivityException.Code.STOPPING, "Queued operation rejected during shutdown."));
                    return;
                }
            }
            // The operation runs outside the lock so a long transaction does not block submit or
            // stop; any throwable completes the future exceptionally.
            try { future.complete(operation.apply(service)); }
            catch (Throwable failure) { future.completeExceptionally(failure); }
        }

        void reject() {
            future.completeExceptionally(new ActivityException(
                ActivityException.Code.STOPPING, "Queued operation discarded."));
        }
    }

    /** Rejects unstarted queued jobs but allows an executing transaction to complete. */
    public CompletableFuture<Void> stop() {
        synchronized (lock) {
            // Repeated calls return the same completion.
            if (state == State.STOPPING || state == State.STOPPED) return stopped.copy();
            state = State.STOPPING;
            // Has no effect if ready already completed; otherwise callers still waiting for
            // startup are failed.
            ready.completeExceptionally(new ActivityException(
                ActivityException.Code.STOPPING, "Plugin stopping."));
            List<Runnable> queued = new ArrayList<>();
            executor.getQueue().drainTo(queued);
            // Only Job items have futures to fail; other drained runnables are simply dropped.
            for (Runnable item : queued) if (item instanceof Job<?> job) job.reject();
            // Queued after the drain, so on the single thread this runs after any in-flight job
            // and closes the service last.
            executor.execute(() -> {
                try {
                    if (service != null) service.close();
                    service = null;
                    state = State.STOPPED;
                    stopped.complete(null);
                } catch (Throwable failure) {
                    service = null;
                    state = State.STOPPED;
                    stopped.completeExceptionally(failure);
                }
            });
            // Lets the queued close task run, then ends the thread.
            executor.shutdown();
            return stopped.copy();
        }
    }

    /** Waits for the worker thread to finish after shutdown. */
    public boolean awaitTermination(Duration timeout) throws InterruptedException {
        return executor.awaitTermination(timeout.toMillis(), TimeUnit.MILLISECONDS);
    }
}
