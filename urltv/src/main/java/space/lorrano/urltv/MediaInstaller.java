/*
 * Runs a one-shot download-and-install of a fixed list of artifacts and publishes progress as
 * immutable Status snapshots in a volatile field that a screen can poll from another thread.
 * start() lets only one worker run at a time, clears any earlier cancellation and hands install()
 * to a daemon thread. install() downloads each artifact in order, summing bytes for progress, then
 * checks each jar for a loader override, writes the override file and records DONE. cancel() sets
 * a flag and closes the stream the worker last registered. Exceptions end as CANCELLED or as
 * FAILED with a category and a short detail.
 */
package space.lorrano.urltv;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpTimeoutException;
import java.nio.file.FileSystemException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads and installs the media dependencies off-thread so the setup screen
 * can render live progress.
 */
final class MediaInstaller {
    private static final Logger LOGGER = LoggerFactory.getLogger("SimpleTV Setup");

    private final List<MediaDependencies.Artifact> artifacts;
    private final Path modsDir;
    private final Path overrideFile;
    private final String minecraftVersion;
    private final String userAgent;
    /**
     * Maps each artifact to the URI to fetch; forGame uses the artifact's own url.
     */
    private final Function<MediaDependencies.Artifact, URI> sources;
    private final HttpClient http;

    enum Stage {READY, DOWNLOADING, DONE, FAILED, CANCELLED}

    /**
     * Why a setup failed, as a coarse category the setup screen can show.
     */
    enum Failure {NONE, NETWORK, CHECKSUM, DISK, OTHER}

    /**
     * Each update replaces the whole record, so a reader on another thread never sees fields from
     * two different updates.
     */
    record Status(Stage stage, String current, long done, long total,
                  Failure failure, String detail,
                  MediaDependencies.OverrideResult override, List<String> overriddenMods) {
        int percent() {
            // For example, done 50 and total 200 give 25. A total of zero or less gives 0, and
            // done above total is capped at 100.
            return total <= 0 ? 0 : (int) Math.min(100, done * 100 / total);
        }
    }

    private final AtomicBoolean running = new AtomicBoolean();
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Set through the download's stream callback so cancel() on another thread can close the
     * current download.
     */
    private volatile InputStream active;
    private volatile Status status;

    MediaInstaller(List<MediaDependencies.Artifact> artifacts, Path modsDir, Path overrideFile,
                   String minecraftVersion, String userAgent,
                   Function<MediaDependencies.Artifact, URI> sources) {
        this.artifacts = List.copyOf(artifacts);
        this.modsDir = modsDir;
        this.overrideFile = overrideFile;
        this.minecraftVersion = minecraftVersion;
        this.userAgent = userAgent;
        this.sources = sources;
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        this.status = idle(Stage.READY);
    }

    static MediaInstaller forGame(List<MediaDependencies.Artifact> missing) {
        return new MediaInstaller(missing,
                MediaDependencies.modsDirectory(),
                MediaDependencies.overrideFile(),
                SimpleTvUpdater.minecraftVersion(),
                "SimpleTV/" + SimpleTvUpdater.currentVersion()
                        + " (+https://mod-home.example; first-run setup)",
                MediaDependencies.Artifact::url);
    }

    List<MediaDependencies.Artifact> artifacts() {
        return artifacts;
    }

    String minecraftVersion() {
        return minecraftVersion;
    }

    Status status() {
        return status;
    }

    /**
     * Begins the installation on a background thread. Only the first caller
     * wins; later calls while a download is running are ignored.
     */
    boolean start() {
        // If a worker is already running, this call changes nothing and returns false.
        if (!running.compareAndSet(false, true)) {
            return false;
        }
        // Clears a cancellation left from an earlier run, so a restart after cancel can proceed.
        cancelled.set(false);
        status = new Status(Stage.DOWNLOADING, "", 0, MediaDependencies.totalSize(artifacts),
                Failure.NONE, "", MediaDependencies.OverrideResult.NOT_NEEDED, List.of());
        Thread worker = new Thread(() -> {
            try {
                install();
            } finally {
                // Reset in finally so start() works again after any outcome, including an uncaught
                // error.
                running.set(false);
            }
        }, "SimpleTV media setup");
        // A daemon thread does not keep the JVM alive at shutdown.
        worker.setDaemon(true);
        worker.start();
        return true;
    }

    void cancel() {
        cancelled.set(true);
        // Read once into a local because the worker may null the field at the same time.
        InputStream stream = active;
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
                // Nothing left to stop.
            }
        }
    }

    /** Blocking install pipeline. */
    Status install() {
        long total = MediaDependencies.totalSize(artifacts);
        long finished = 0;
        boolean downloading = true;
        try {
            List<Path> jars = new ArrayList<>();
            for (MediaDependencies.Artifact artifact : artifacts) {
                // Copied into an effectively final local so the progress lambda can add it. With
                // artifacts of 100 and 300 bytes, the second at 40 bytes read reports 140 of 400.
                long base = finished;
                status = new Status(Stage.DOWNLOADING, artifact.name(), base, total,
                        Failure.NONE, "", MediaDependencies.OverrideResult.NOT_NEEDED, List.of());
                Path jar = MediaDependencies.download(http, artifact, sources.apply(artifact),
                        modsDir, userAgent,
                        done -> status = new Status(Stage.DOWNLOADING, artifact.name(),
                                base + done, total, Failure.NONE, "",
                                MediaDependencies.OverrideResult.NOT_NEEDED, List.of()),
                        cancelled::get,
                        stream -> active = stream);
                // Cleared after each artifact so a later cancel() does not close a stream that has
                // already finished.
                active = null;
                jars.add(jar);
                finished += artifact.size();
            }
            // From here on, a plain IOException is no longer classed as a network failure.
            downloading = false;
            List<String> needing = new ArrayList<>();
            // jars was filled in the same loop order, so index i matches artifacts.get(i).
            for (int i = 0; i < artifacts.size(); i++) {
                if (MediaDependencies.needsOverride(jars.get(i), minecraftVersion)) {
                    needing.add(artifacts.get(i).modId());
                }
            }
            MediaDependencies.OverrideResult override =
                    MediaDependencies.ensureOverride(overrideFile, needing);
            status = new Status(Stage.DONE, "", total, total, Failure.NONE, "",
                    override, List.copyOf(needing));
            LOGGER.info("SimpleTV installed {} into {} (loader override: {} {})",
                    artifacts.stream().map(MediaDependencies.Artifact::fileName).toList(),
                    modsDir, override, needing);
        } catch (CancellationException cancelledError) {
            status = idle(Stage.CANCELLED);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
            status = failed(Failure.OTHER, "interrupted");
        } catch (IOException | RuntimeException error) {
            // Closing the active stream in cancel() can make the download throw, so an error after
            // cancellation is reported as CANCELLED instead of FAILED.
            if (cancelled.get()) {
                status = idle(Stage.CANCELLED);
            } else {
                LOGGER.warn("SimpleTV could not install WaterMedia", error);
                status = failed(classify(error, downloading), describe(error));
            }
        } finally {
            // Runs on every exit path, so cancel() never touches a stale stream.
            active = null;
        }
        return status;
    }

    private Status idle(Stage stage) {
        return new Status(stage, "", 0, MediaDependencies.totalSize(artifacts),
                Failure.NONE, "", MediaDependencies.OverrideResult.NOT_NEEDED, List.of());
    }

    private Status failed(Failure failure, String detail) {
        return new Status(Stage.FAILED, "", 0, MediaDependencies.totalSize(artifacts),
                failure, detail, MediaDependencies.OverrideResult.NOT_NEEDED, List.of());
    }

    /**
     * Picks the screen message bucket for a failure. Any I/O error raised
     * while still downloading counts as a network failure.
     */
    static Failure classify(Throwable error, boolean downloading) {
        // Checks run from most to least specific. FileSystemException is tested before the generic
        // IOException rule, and the listed network types count as NETWORK in either phase. A bare
        // IOException thrown while downloading gives NETWORK; after downloading it gives OTHER.
        if (error instanceof MediaDependencies.ChecksumException) {
            return Failure.CHECKSUM;
        }
        if (error instanceof FileSystemException) {
            return Failure.DISK;
        }
        if (error instanceof UnknownHostException
                || error instanceof HttpTimeoutException
                || error instanceof SocketException) {
            return Failure.NETWORK;
        }
        if (downloading && error instanceof IOException) {
            return Failure.NETWORK;
        }
        return Failure.OTHER;
    }

    private static String describe(Throwable error) {
        String message = error.getMessage();
        // Produces "SimpleName: message", or only the class name when the message is null or
        // blank.
        String text = error.getClass().getSimpleName()
                + (message == null || message.isBlank() ? "" : ": " + message);
        // Texts longer than 160 characters keep the first 157 plus "...", which is exactly 160.
        return text.length() > 160 ? text.substring(0, 157) + "..." : text;
    }
}
