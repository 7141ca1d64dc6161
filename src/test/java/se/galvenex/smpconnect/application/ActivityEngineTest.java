/*
 * Exercises ActivityEngine's lifecycle against a real SQLite-backed ActivityService in a temporary
 * folder. Work submitted before start fails with NOT_READY. An engine built with 1 lets one task
 * wait while another runs and refuses a third with OVERLOADED. Stop fails the queued work with
 * STOPPING yet lets the running task finish. A start whose service factory throws leaves the
 * engine FAILED and refuses a second start.
 */
package se.galvenex.smpconnect.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.galvenex.smpconnect.domain.ActivityException;
import se.galvenex.smpconnect.domain.ActivityException.Code;
import se.galvenex.smpconnect.domain.ActivitySettings;
import se.galvenex.smpconnect.persistence.SqliteActivityStore;

class ActivityEngineTest {
    @TempDir Path folder;

    /**
     * This is passed to start as a factory, so the service is built only when the engine starts.
     */
    private ActivityService service() {
        return new ActivityService(new SqliteActivityStore(folder.resolve("activities.sqlite")),
            new ActivitySettings(3, Duration.ofHours(1), 12, false), Clock.systemUTC());
    }

    /**
     * Waits up to five seconds and returns the ActivityException code from the failure cause. The
     * test fails if the future succeeds, times out or fails with any other type.
     */
    private static Code failure(CompletableFuture<?> future) {
        ExecutionException failed = assertThrows(ExecutionException.class, () -> future.get(5, TimeUnit.SECONDS));
        return assertInstanceOf(ActivityException.class, failed.getCause()).code();
    }

    @Test
    void workWaitsForReadinessAndAFullQueueRefusesMore() throws Exception {
        ActivityEngine engine = new ActivityEngine(1);
        assertEquals(Code.NOT_READY, failure(engine.submit(ActivityService::openCount)));
        engine.start(this::service).get(5, TimeUnit.SECONDS);
        CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
        // This task holds the engine's only running slot until release is counted down, so later
        // submissions must wait in the queue.
        CompletableFuture<Boolean> running = engine.submit(service -> {
            started.countDown();
            try { return release.await(5, TimeUnit.SECONDS); } catch (InterruptedException interrupted) { throw new IllegalStateException(interrupted); }
        });
        // Waiting here makes sure the task has been taken off the queue before the queue is
        // filled.
        started.await(5, TimeUnit.SECONDS);
        CompletableFuture<Long> queued = engine.submit(ActivityService::openCount);
        // One task is running and one is queued, so this submission is refused at once.
        assertEquals(Code.OVERLOADED, failure(engine.submit(ActivityService::openCount)));
        CompletableFuture<Void> stopped = engine.stop();
        // Stop fails the still-queued task but does not interrupt the running one.
        assertEquals(Code.STOPPING, failure(queued));
        release.countDown();
        // The task returns true because release reached zero before its five-second wait ran out.
        // This also lets stop complete.
        assertEquals(true, running.get(5, TimeUnit.SECONDS));
        stopped.get(5, TimeUnit.SECONDS);
        assertEquals(ActivityEngine.State.STOPPED, engine.state());
        // After stopping, new work is refused with STOPPING rather than NOT_READY.
        assertEquals(Code.STOPPING, failure(engine.submit(ActivityService::openCount)));
    }

    @Test
    void aFailedStartLeavesTheEngineFailed() {
        ActivityEngine engine = new ActivityEngine();
        CompletableFuture<Void> ready = engine.start(() -> { throw new IllegalStateException("no database"); });
        assertThrows(ExecutionException.class, () -> ready.get(5, TimeUnit.SECONDS));
        assertEquals(ActivityEngine.State.FAILED, engine.state());
        // A FAILED engine rejects another start by throwing directly, not through a returned
        // future.
        assertThrows(IllegalStateException.class, () -> engine.start(this::service));
    }
}
