// Stand-in for WaterMedia's org.watermedia.api.player.MRL: a media link and its resolution into
// sources. Resolution runs on a background thread through PlatformAPI's platforms in order (the
// first non-null answer wins; a PlatformException fails the MRL with it).
package org.watermedia.api.player;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.watermedia.api.platform.Platform;
import org.watermedia.api.platform.PlatformAPI;
import org.watermedia.api.platform.PlatformException;
import org.watermedia.api.util.MediaQuality;
import org.watermedia.api.util.MediaType;
import org.watermedia.api.util.Track;

public final class MRL {
    private static final Logger LOGGER = LoggerFactory.getLogger("WaterMedia");
    private static final AtomicInteger THREADS = new AtomicInteger();
    private static final ExecutorService RESOLVERS = Executors.newFixedThreadPool(4, task -> {
        final Thread thread = new Thread(task, "WaterMedia MRL resolver #" + THREADS.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    public enum Status {
        FETCHING, READY, FAILED, EXPIRED;

        public boolean loaded() { return this == READY; }

        /** Whether reload() can start a new resolution now. */
        public boolean regenerable() { return this != FETCHING; }
    }

    /** A resolved source; qualities map each offered quality to the link played for it. */
    public record Source(MediaType type, URI thumbnail, Platform.Metadata metadata, Map<String, String> headers,
                         Map<MediaQuality, URI> qualities, List<Track> audioTracks, List<Track> subtitleTracks) {}

    private final URI uri;
    private Status status = Status.FETCHING;
    private List<Source> sources = List.of();
    private Throwable exception;
    private Instant expiresAt;
    private int generation;
    private final List<Consumer<MRL>> waiting = new ArrayList<>();

    MRL(URI uri) {
        this.uri = uri;
        fetch(0);
    }

    public synchronized Status status() {
        if (status == Status.READY && expiresAt != null && Instant.now().isAfter(expiresAt)) status = Status.EXPIRED;
        return status;
    }

    /** Resolves again; subscribers waiting on a running resolution get the new result. */
    public void reload() {
        final int current;
        synchronized (this) {
            current = ++generation;
            status = Status.FETCHING;
            exception = null;
        }
        fetch(current);
    }

    /** Calls back with this MRL once resolved (at once, on the caller's thread, if it already is). */
    public void subscribe(Consumer<MRL> callback) {
        synchronized (this) {
            if (status == Status.FETCHING) {
                waiting.add(callback);
                return;
            }
        }
        notify(callback);
    }

    public synchronized Throwable exception() { return exception; }

    public synchronized List<Source> sources() { return sources; }

    public synchronized Source source(int index) {
        return index >= 0 && index < sources.size() ? sources.get(index) : null;
    }

    @Override
    public String toString() { return "MRL[" + uri + "]"; }

    private void fetch(int expected) {
        RESOLVERS.execute(() -> {
            List<Source> resolved = List.of();
            Throwable failure = null;
            Instant expires = null;
            try {
                final Platform.Resolution resolution = resolve();
                resolved = List.of(convert(resolution.source()));
                expires = resolution.expiresAt();
            } catch (Throwable error) {
                failure = error;
            }
            final List<Consumer<MRL>> callbacks;
            synchronized (this) {
                if (generation != expected) return;
                sources = resolved;
                exception = failure;
                expiresAt = expires;
                status = failure == null ? Status.READY : Status.FAILED;
                callbacks = new ArrayList<>(waiting);
                waiting.clear();
            }
            if (failure != null) LOGGER.debug("Could not resolve {}: {}", uri, failure.toString());
            callbacks.forEach(this::notify);
        });
    }

    private Platform.Resolution resolve() throws PlatformException {
        for (final Platform platform : PlatformAPI.platforms()) {
            final Platform.Resolution resolution;
            try {
                resolution = platform.resolve(uri);
            } catch (RuntimeException error) {
                final PlatformException failure = new PlatformException(platform.name(),
                        platform.name() + " failed on this link: " + error);
                failure.initCause(error);
                throw failure;
            }
            if (resolution == null) continue;
            if (resolution.source() == null) throw new PlatformException(platform.name(), platform.name() + " gave no source for this link.");
            return resolution;
        }
        throw new PlatformException("WaterMedia", "No platform can open " + uri);
    }

    private static Source convert(Platform.Source source) {
        final Map<MediaQuality, URI> qualities = new EnumMap<>(MediaQuality.class);
        for (final Platform.Quality quality : source.qualities()) {
            if (quality != null && quality.uri() != null) qualities.putIfAbsent(nearest(quality.height()), quality.uri());
        }
        return new Source(source.type(), source.thumbnail(), source.metadata(), source.headers(),
                java.util.Collections.unmodifiableMap(qualities), source.audioTracks(), source.subtitleTracks());
    }

    /** The quality whose height is nearest to height (0, unknown, is nearest to the lowest). */
    static MediaQuality nearest(int height) {
        MediaQuality best = MediaQuality.LOWEST;
        for (final MediaQuality quality : MediaQuality.values()) {
            if (Math.abs(quality.height() - height) < Math.abs(best.height() - height)) best = quality;
        }
        return best;
    }

    private void notify(Consumer<MRL> callback) {
        try {
            callback.accept(this);
        } catch (RuntimeException error) {
            LOGGER.error("An MRL subscriber failed for {}", uri, error);
        }
    }
}
