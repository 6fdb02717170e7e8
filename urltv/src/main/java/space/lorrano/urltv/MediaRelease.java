/*
 * Releases WaterMedia players, either on a daemon background pool or on the caller's thread, and
 * logs failed or slow releases. later() queues a task that mutes the player and then calls now(),
 * and it tracks the task's future in PENDING until it finishes. now() performs and times the
 * release itself. awaitPending() lets shutdown code wait a bounded time for the tracked tasks.
 */
package space.lorrano.urltv;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.watermedia.api.player.MediaPlayer;

@Environment(EnvType.CLIENT)
final class MediaRelease {
    private static final Logger LOGGER = LoggerFactory.getLogger("SimpleTV");
    private static final long SLOW_RELEASE_LOG_MS = 1_000L;
    private static final long SHUTDOWN_WAIT_MS = 2_000L;
    private static final AtomicInteger THREAD_IDS = new AtomicInteger();
    /**
     * The threads are daemons, so a stuck release cannot keep the JVM running, and each gets a
     * numbered name.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "SimpleTV media release #" + THREAD_IDS.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    /**
     * A concurrent set, because pool threads remove finished tasks while awaitPending may be
     * copying the set.
     */
    private static final Set<CompletableFuture<Void>> PENDING = ConcurrentHashMap.newKeySet();

    private MediaRelease() {
    }

    static void later(MediaPlayer player, String resource) {
        if (player == null) return;
        CompletableFuture<Void> task;
        try {
            task = CompletableFuture.runAsync(() -> {
                // Silence the player before the release starts.
                try {
                    player.mute(true);
                } catch (RuntimeException ignored) {
                }
                now(player, resource);
            }, EXECUTOR);
        } catch (RejectedExecutionException ignored) {
            // The executor refused the task; release on the calling thread instead.
            now(player, resource);
            return;
        }
        // The task is added before whenComplete is attached. If it has already finished, the
        // callback runs at once and removes it, so no finished entry stays behind.
        PENDING.add(task);
        task.whenComplete((ignored, ignoredError) -> PENDING.remove(task));
    }

    static void now(MediaPlayer player, String resource) {
        if (player == null) return;
        long started = System.nanoTime();
        try {
            player.release();
        } catch (RuntimeException | Error error) {
            LOGGER.warn("Could not release the {} player cleanly: {}",
                    resource, WaterMediaCompat.shortError(error, "unknown media error"));
            // A failed release skips the timing log.
            return;
        }
        // For example, 1_500_000_000 ns becomes 1500 ms, which reaches the 1000 ms threshold and
        // is logged.
        long elapsedMs = (System.nanoTime() - started) / 1_000_000L;
        if (elapsedMs >= SLOW_RELEASE_LOG_MS) {
            LOGGER.debug("Releasing the {} player took {} ms", resource, elapsedMs);
        }
    }

    /** Waits a bounded time for pending background releases to finish. */
    static void awaitPending() {
        // This snapshot means tasks queued after this point are not waited for.
        CompletableFuture<?>[] running = PENDING.toArray(CompletableFuture[]::new);
        if (running.length == 0) return;
        try {
            CompletableFuture.allOf(running).get(SHUTDOWN_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException ignored) {
            // Slow or failed releases are not waited for any longer.
        }
    }
}
