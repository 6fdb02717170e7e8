/*
 * Checks a signed remote manifest for a newer release of this mod, downloads and verifies its jar
 * into an updates directory, and stages it so that a detached helper process swaps it in after the
 * game exits. State lives in the volatile staged, available and status fields and in files in that
 * directory: pending.properties describes the staged jar, apply-result.json carries the helper's
 * report back, and skip-version.txt blocks a release after repeated failed installs. startup()
 * reloads that state from disk. checkAsync() and downloadAsync() run in the background and share
 * one busy flag, so only one of them runs at a time. applyOnExit() launches the helper at most
 * once, and the dependency checks read the new jar's fabric.mod.json and its nested jar-in-jar
 * mods within fixed byte and depth limits.
 */
package space.lorrano.urltv;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.SemanticVersion;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.fabricmc.loader.api.metadata.version.VersionPredicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SimpleTvUpdater {
    /**
     * Fetched by newerRelease(); nothing from the body is used until UpdateManifest.parseVerified
     * accepts it with the release key.
     */
    static final URI MANIFEST_URI = URI.create("https://updates.example/update/manifest.json");
    /**
     * The download address is this prefix with release.file() appended directly.
     */
    static final String DOWNLOAD_BASE = "https://updates.example/downloads/";

    private static final String MOD_ID = "url_tv";
    private static final Logger LOGGER = LoggerFactory.getLogger("SimpleTV Update");
    /**
     * Failed-install reports are counted in the "attempts" property of pending.properties;
     * reaching this count makes startup() give up on that version and write skip-version.txt.
     */
    private static final int MAX_APPLY_ATTEMPTS = 3;
    /**
     * Total bytes of nested jars that one dependency check may read, shared across every nesting
     * level: 48 × 1024 × 1024 = 50,331,648.
     */
    private static final long MAX_BUNDLED_BYTES = 48L * 1024L * 1024L;
    /**
     * Size cap for a nested fabric.mod.json (256 × 1024 = 262,144 bytes); one extra byte is read
     * to detect overflow.
     */
    private static final int MAX_NESTED_METADATA_BYTES = 256 * 1024;
    /**
     * Top-level nested jars are depth 1; collectBundled only gathers further META-INF/jars entries
     * while depth is below this, so metadata is read from at most three levels.
     */
    private static final int MAX_BUNDLE_DEPTH = 3;
    /**
     * A JVM system property; when true, supported() ignores Fabric's development-environment flag.
     */
    private static final boolean ALLOW_DEVELOPMENT =
            Boolean.getBoolean("simpletv.update.allowDevelopment");

    /**
     * Events sent to the listener: staging, the helper's outcome as read at the next startup, and
     * unmet dependencies.
     */
    enum Kind { STAGED, APPLIED, APPLY_FAILED, APPLY_GAVE_UP, NEEDS_DEPENDENCIES }
    record Notice(Kind kind, String version, String detail) {}

    /**
     * What status() reports to the user; FAILED and NEEDS_DEPENDENCIES carry their reason in
     * detail.
     */
    enum Stage { NONE, AVAILABLE, DOWNLOADING, STAGED, NEEDS_DEPENDENCIES, FAILED }
    record Status(Stage stage, String version, long size, long done, String detail) {
        /** Percent complete (0..100); 0 when the size is unknown. */
        int percent() {
            // Example: size 2,000 and done 500 give 50; the min keeps the value at 100 if done
            // ever exceeds size.
            return size <= 0 ? 0 : (int) Math.min(100L, done * 100L / size);
        }
    }

    private final Path updatesDir;
    private final BooleanSupplier enabled;
    private final Consumer<Notice> listener;
    private final HttpClient http;
    /**
     * Shared by checkAsync and downloadAsync: whichever wins compareAndSet runs, and the other
     * returns an already completed future.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Set on the first applyOnExit call that gets past the installsOnExit check, so the helper is
     * spawned at most once per run.
     */
    private final AtomicBoolean applyLaunched = new AtomicBoolean();
    private volatile Staged staged;
    /**
     * The newest acceptable release seen by check(); downloadAsync stages exactly this release.
     */
    private volatile UpdateManifest.Release available;
    private volatile Status status = new Status(Stage.NONE, "", 0, 0, "");

    SimpleTvUpdater(BooleanSupplier enabled, Consumer<Notice> listener) {
        // Defaults to <config dir>/url-tv/updates.
        this(FabricLoader.getInstance().getConfigDir().resolve("url-tv").resolve("updates"), enabled, listener);
    }

    SimpleTvUpdater(Path updatesDir, BooleanSupplier enabled, Consumer<Notice> listener) {
        this.updatesDir = updatesDir;
        this.enabled = enabled;
        this.listener = listener;
        // Redirect.NORMAL follows redirects except from HTTPS to HTTP; 10 s only bounds
        // connecting, and each request sets its own overall timeout.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    static boolean supported() {
        // Both conditions must hold: not a development environment (unless the property allows
        // it), and the mod loaded from exactly one jar file on disk.
        return (ALLOW_DEVELOPMENT || !FabricLoader.getInstance().isDevelopmentEnvironment()) && ownJar().isPresent();
    }

    static Optional<Path> ownJar() {
        try {
            Optional<ModContainer> container = FabricLoader.getInstance().getModContainer(MOD_ID);
            if (container.isEmpty()) return Optional.empty();
            ModOrigin origin = container.get().getOrigin();
            // Only a PATH origin with a single path qualifies; a mod loaded any other way, or from
            // several paths, yields empty.
            if (origin.getKind() != ModOrigin.Kind.PATH || origin.getPaths().size() != 1) return Optional.empty();
            Path path = origin.getPaths().getFirst().toAbsolutePath().normalize();
            return Files.isRegularFile(path) && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar")
                    ? Optional.of(path) : Optional.empty();
        } catch (RuntimeException | LinkageError ignored) {
            return Optional.empty();
        }
    }

    static String currentVersion() {
        // The "0" fallback makes almost any parseable release count as newer in newer().
        return FabricLoader.getInstance().getModContainer(MOD_ID)
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("0");
    }

    static String minecraftVersion() {
        return FabricLoader.getInstance().getModContainer("minecraft")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("");
    }

    // Must never make the game unable to start; failures are only logged.
    void startup() {
        // The helper's report is handled first, because a failure report increments the attempts
        // counter that the staged-jar check below reads.
        try {
            Files.createDirectories(updatesDir);
            Properties pending = readPending();
            Path resultFile = updatesDir.resolve("apply-result.json");
            String current = currentVersion();
            if (Files.isRegularFile(resultFile)) {
                JsonObject result = readJson(resultFile);
                // Deleted before acting, so each report is handled only once, even if a later step
                // throws.
                Files.deleteIfExists(resultFile);
                String status = result == null ? "" : text(result, "status");
                String version = result == null ? "" : text(result, "version");
                // "applied" counts only when the running version equals the reported one, which
                // shows the new jar really loaded.
                if ("applied".equals(status) && version.equals(current)) {
                    listener.accept(new Notice(Kind.APPLIED, version, ""));
                } else if ("failed".equals(status) && pending != null) {
                    // A non-numeric value throws NumberFormatException, which the outer catch
                    // logs.
                    int attempts = Integer.parseInt(pending.getProperty("attempts", "0")) + 1;
                    pending.setProperty("attempts", Integer.toString(attempts));
                    writePending(pending);
                    // After repeated failures, skip this version until a newer
                    // release appears — a failing update must not trap the user
                    // in a staged bad jar forever.
                    if (attempts >= MAX_APPLY_ATTEMPTS) {
                        // Records the version taken from the helper's report; newerRelease() then
                        // ignores a release with exactly this version.
                        Files.writeString(
                                updatesDir.resolve("skip-version.txt"), version, StandardCharsets.UTF_8);
                    }
                    listener.accept(new Notice(attempts >= MAX_APPLY_ATTEMPTS
                            ? Kind.APPLY_GAVE_UP : Kind.APPLY_FAILED, version,
                            result == null ? "" : text(result, "detail")));
                }
            }
            if (pending == null) return;
            String version = pending.getProperty("version", "");
            Path jar = updatesDir.resolve(pending.getProperty("file", "missing.jar"));
            int attempts = Integer.parseInt(pending.getProperty("attempts", "0"));
            // Example: with 1.2.0 staged and 1.2.0 now running after a successful apply, newer()
            // is false and the leftover stage is cleared.
            if (!newer(version, current) || attempts >= MAX_APPLY_ATTEMPTS) {
                clearStaged(pending);
                return;
            }
            // The staged jar is re-verified on each start: allowed file name, regular file, and a
            // SHA-256 equal to the one recorded when it was staged.
            if (!UpdateManifest.validFileName(jar.getFileName().toString())
                    || !Files.isRegularFile(jar)
                    || !pending.getProperty("sha256", "").equals(SimpleTvUpdateApplier.sha256(jar))) {
                clearStaged(pending);
                return;
            }
            boolean approved = Boolean.parseBoolean(pending.getProperty("approved", "false"));
            staged = new Staged(version, jar, pending.getProperty("sha256"), approved);
            long size = Files.size(jar);
            // An approved or auto-enabled stage shows as STAGED at 100%; otherwise it shows as
            // AVAILABLE at 0% and waits for downloadAsync.
            status = installsOnExit(staged)
                    ? new Status(Stage.STAGED, version, size, size, "")
                    : new Status(Stage.AVAILABLE, version, size, 0, "");
        } catch (IOException | RuntimeException error) {
            LOGGER.warn("SimpleTV update state could not be read", error);
        }
    }

    Status status() { return status; }

    /** Probe for a newer release. Network and verification failures are soft. */
    CompletableFuture<Void> checkAsync() {
        // Returns immediately without work when updates are unsupported or another check or
        // download is running.
        if (!supported() || !busy.compareAndSet(false, true)) return CompletableFuture.completedFuture(null);
        return CompletableFuture.runAsync(() -> {
            try { check(); } catch (Exception error) {
                LOGGER.info("SimpleTV update check skipped: {}", error.getMessage());
                LOGGER.debug("SimpleTV update check failure", error);
            } finally { busy.set(false); }
        });
    }

    /** Download an already-announced release on explicit user request. */
    CompletableFuture<Void> downloadAsync() {
        // Read once into a local so the task stages the release that was current when the user
        // asked.
        UpdateManifest.Release release = available;
        if (release == null || !supported()
                || !busy.compareAndSet(false, true)) return CompletableFuture.completedFuture(null);
        return CompletableFuture.runAsync(() -> {
            // approved=true: a user-requested download installs on exit even when automatic
            // updating is off.
            try { stage(release, true); } catch (Exception error) {
                LOGGER.info("SimpleTV update download failed: {}", error.getMessage());
                LOGGER.debug("SimpleTV update download failure", error);
            } finally { busy.set(false); }
        });
    }

    private void check() throws Exception {
        Optional<UpdateManifest.Release> candidate = newerRelease();
        if (candidate.isEmpty()) return;
        UpdateManifest.Release release = candidate.get();
        // Recorded before the early return, so downloadAsync can still act on a release that is
        // already known.
        available = release;
        Staged existing = staged;
        Status previous = status;
        // Nothing more to do when this version is already staged, or when it was already rejected
        // for missing dependencies.
        if ((existing != null && existing.version().equals(release.version()))
                || (previous.stage() == Stage.NEEDS_DEPENDENCIES
                        && previous.version().equals(release.version()))) return;
        status = new Status(Stage.AVAILABLE, release.version(), release.size(), 0, "");
        // Automatic staging is unapproved, so it installs on exit only while the enabled supplier
        // stays true.
        if (enabled.getAsBoolean()) stage(release, false);
    }

    /** Fetch and verify the signed manifest and return the release (if newer). */
    private Optional<UpdateManifest.Release> newerRelease() throws Exception {
        String current = currentVersion();
        // 20 s bounds the whole request.
        HttpResponse<InputStream> response = http.send(HttpRequest.newBuilder(MANIFEST_URI)
                .timeout(Duration.ofSeconds(20))
                .header("Accept", "application/json")
                .header("User-Agent", "SimpleTV/" + current + " (auto-update)")
                .GET().build(), HttpResponse.BodyHandlers.ofInputStream());
        String body;
        try (InputStream stream = response.body()) {
            if (response.statusCode() != 200) throw new IOException("manifest HTTP " + response.statusCode());
            // Reads at most 256 KiB + 1 byte; getting the extra byte proves the body exceeds
            // 262,144 bytes.
            byte[] bytes = stream.readNBytes(262145);
            if (bytes.length > 262144) throw new IOException("manifest too large");
            body = new String(bytes, StandardCharsets.UTF_8);
        }
        // Any exception from verification or parsing propagates and checkAsync logs it as a
        // skipped check.
        UpdateManifest manifest = UpdateManifest.parseVerified(body, UpdateManifest.releaseKey());
        Optional<UpdateManifest.Release> candidate = manifest.releaseFor(minecraftVersion());
        if (candidate.isEmpty() || !newer(candidate.get().version(), current)) return Optional.empty();
        Path skip = updatesDir.resolve("skip-version.txt");
        // Only an exact (trimmed) match is skipped, so any newer release than the skipped one is
        // offered again.
        if (Files.isRegularFile(skip) && Files.readString(skip, StandardCharsets.UTF_8).trim()
                .equals(candidate.get().version())) return Optional.empty();
        return candidate;
    }

    /** Download + verify + dependency-check, then make the jar install on exit. */
    private void stage(UpdateManifest.Release release, boolean approved) throws Exception {
        // Progress starts at 0; download() replaces this status after every chunk it reads.
        status = new Status(Stage.DOWNLOADING, release.version(), release.size(), 0, "");
        Path jar;
        List<String> missing;
        try {
            // The whole pipeline is one attempt; every failure is recorded with its reason.
            jar = download(release);
            missing = unmetDependencies(jar, release.version());
        } catch (Exception error) {
            status = new Status(Stage.FAILED, release.version(), release.size(), 0,
                    failureText(error));
            // Rethrown after recording FAILED, so downloadAsync or checkAsync logs it as well.
            throw error;
        }
        if (!missing.isEmpty()) {
            // A jar whose dependencies are unmet is not kept, and no pending record is written for
            // it.
            Files.deleteIfExists(jar);
            String detail = String.join(", ", missing);
            status = new Status(Stage.NEEDS_DEPENDENCIES, release.version(), release.size(), 0, detail);
            listener.accept(new Notice(Kind.NEEDS_DEPENDENCIES, release.version(), detail));
            return;
        }
        Properties pending = new Properties();
        pending.setProperty("version", release.version());
        pending.setProperty("file", release.file());
        pending.setProperty("sha256", release.sha256());
        // A freshly staged release starts with a clean failure count.
        pending.setProperty("attempts", "0");
        pending.setProperty("approved", Boolean.toString(approved));
        Properties previous = readPending();
        // A jar staged earlier under a different file name is deleted; with the same name,
        // download() has already replaced it in place.
        if (previous != null && !release.file().equals(previous.getProperty("file"))) {
            clearStaged(previous);
        }
        // The record is persisted before staged is set, so a restart recovers the same stage that
        // this run reports.
        writePending(pending);
        staged = new Staged(release.version(), jar, release.sha256(), approved);
        status = new Status(Stage.STAGED, release.version(), release.size(), release.size(), "");
        listener.accept(new Notice(Kind.STAGED, release.version(), ""));
    }

    /** Whether a staged update will actually be applied when the game closes. */
    private boolean installsOnExit(Staged update) {
        // Null-safe, because staged may not be set yet.
        return update != null && (update.approved() || enabled.getAsBoolean());
    }

    /** The user-facing reason a staging attempt failed. */
    private static String failureText(Exception error) {
        // Example: an IOException with a null or blank message yields "IOException".
        String message = error.getMessage();
        return message != null && !message.isBlank()
                ? message : error.getClass().getSimpleName();
    }

    private Path download(UpdateManifest.Release release) throws IOException, InterruptedException {
        Files.createDirectories(updatesDir);
        Path target = updatesDir.resolve(release.file());
        // A verified jar left by an earlier attempt is reused without downloading again.
        if (Files.isRegularFile(target)
                && release.sha256().equals(SimpleTvUpdateApplier.sha256(target))) {
            return target; // a previous attempt already has the verified jar
        }
        // Bytes go to a .part file, and only a fully verified file is moved to the final name.
        Path partial = updatesDir.resolve(release.file() + ".part");
        HttpResponse<InputStream> response = http.send(HttpRequest.newBuilder(
                        URI.create(DOWNLOAD_BASE + release.file()))
                .timeout(Duration.ofMinutes(5))
                .header("User-Agent", "SimpleTV/" + currentVersion() + " (auto-update)")
                .GET().build(), HttpResponse.BodyHandlers.ofInputStream());
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException error) { throw new IOException(error); }
        long total = 0;
        try (InputStream input = response.body();
             OutputStream output = Files.newOutputStream(partial)) {
            // The status is checked inside the try, so the response stream is closed and the empty
            // .part file is deleted on non-200.
            if (response.statusCode() != 200) throw new IOException("download HTTP " + response.statusCode());
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) > 0) {
                total += read;
                // Aborts as soon as the body passes the announced size, or a fixed 20 × 1024 ×
                // 1024 = 20,971,520 bytes, whichever is lower.
                if (total > release.size() || total > 20971520L) {
                    throw new IOException("download larger than announced");
                }
                digest.update(buffer, 0, read);
                output.write(buffer, 0, read);
                // Progress is published after every 64 KiB chunk at most; status().percent()
                // derives from done.
                status = new Status(Stage.DOWNLOADING, release.version(), release.size(), total, "");
            }
        } catch (IOException error) {
            Files.deleteIfExists(partial);
            throw error;
        }
        // HexFormat.of() produces lower-case hex, so the manifest hash must be lower-case to
        // match.
        String actual = HexFormat.of().formatHex(digest.digest());
        // Both the exact length and the hash must match; a short body fails here even with no read
        // error.
        if (total != release.size() || !actual.equals(release.sha256())) {
            Files.deleteIfExists(partial);
            throw new IOException("downloaded jar does not match the signed manifest");
        }
        // REPLACE_EXISTING overwrites a same-named jar that failed the hash check above.
        Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    static List<String> unmetDependencies(Path jar, String expectedVersion) throws IOException {
        // Default lookup: the installed version of each dependency as reported by the running
        // Fabric loader.
        return unmetDependencies(jar, expectedVersion, id -> FabricLoader.getInstance()
                .getModContainer(id).map(container -> container.getMetadata().getVersion()));
    }

    /**
     * Each unmet dependency is returned as "id pred1 | pred2"; an empty list means every entry in
     * "depends" can be met.
     */
    static List<String> unmetDependencies(Path jar, String expectedVersion,
            Function<String, Optional<Version>> installedVersion) throws IOException {
        List<String> missing = new ArrayList<>();
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry entry = zip.getEntry("fabric.mod.json");
            // The new jar must carry fabric.mod.json at its root.
            if (entry == null) throw new IOException("update is not a Fabric mod");
            JsonObject metadata;
            try (Reader reader = new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)) {
                metadata = JsonParser.parseReader(reader).getAsJsonObject();
            }
            // The new jar's own id and version must match this mod and the expected release, or
            // the whole stage fails.
            if (!MOD_ID.equals(text(metadata, "id")) || !expectedVersion.equals(text(metadata, "version"))) {
                throw new IOException("update jar is not SimpleTV " + expectedVersion);
            }
            JsonObject depends = metadata.getAsJsonObject("depends");
            if (depends == null) return missing;
            Map<String, List<Version>> bundled = bundledMods(zip, metadata);
            for (Map.Entry<String, JsonElement> dependency : depends.entrySet()) {
                String id = dependency.getKey();
                List<String> predicates = new ArrayList<>();
                JsonElement value = dependency.getValue();
                // A dependency value may be a single predicate string or an array of them.
                if (value.isJsonArray()) {
                    value.getAsJsonArray().forEach(element -> predicates.add(element.getAsString()));
                } else {
                    predicates.add(value.getAsString());
                }
                // Candidates are the versions bundled inside the new jar plus the one currently
                // installed, if any.
                List<Version> candidates = new ArrayList<>(bundled.getOrDefault(id, List.of()));
                installedVersion.apply(id).ifPresent(candidates::add);
                // Satisfied when any candidate version matches any of the predicates.
                boolean satisfied = false;
                for (Version version : candidates) {
                    for (String predicate : predicates) {
                        try {
                            if (VersionPredicate.parse(predicate).test(version)) {
                                satisfied = true;
                                break;
                            }
                        } catch (Exception ignored) {
                            // an unparsable predicate matches nothing
                        }
                    }
                    if (satisfied) break;
                }
                // Example: "fabric-api": [">=0.90", "<1"] with no matching version adds
                // "fabric-api >=0.90 | <1".
                if (!satisfied) missing.add(id + " " + String.join(" | ", predicates));
            }
        } catch (RuntimeException error) {
            throw new IOException("update metadata is malformed", error);
        }
        return missing;
    }

    /** Versions of the mods bundled as jar-in-jar under `metadata`, by mod ID. */
    static Map<String, List<Version>> bundledMods(ZipFile zip, JsonObject metadata) throws IOException {
        Map<String, List<Version>> found = new HashMap<>();
        // A one-element array acts as a mutable counter shared through every recursive read.
        long[] budget = {MAX_BUNDLED_BYTES};
        for (String path : nestedJarPaths(metadata)) {
            ZipEntry entry = zip.getEntry(path);
            // Paths listed in "jars" but absent from the zip are skipped.
            if (entry == null) continue;
            byte[] bytes;
            try (InputStream input = zip.getInputStream(entry)) {
                bytes = readBounded(input, budget);
            }
            collectBundled(bytes, found, 1, budget);
        }
        return found;
    }

    /**
     * The nested jar is scanned as a stream, so nested jars are buffered until its metadata, which
     * can come later in entry order, says which ones to follow.
     */
    private static void collectBundled(byte[] jar, Map<String, List<Version>> found, int depth, long[] budget)
            throws IOException {
        JsonObject metadata = null;
        Map<String, byte[]> nested = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(jar))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                if ("fabric.mod.json".equals(name)) {
                    // Reads at most one byte over the cap, so a larger entry is detected without
                    // reading it whole.
                    byte[] bytes = zip.readNBytes(MAX_NESTED_METADATA_BYTES + 1);
                    if (bytes.length > MAX_NESTED_METADATA_BYTES) {
                        throw new IOException("bundled mod metadata too large");
                    }
                    metadata = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
                } else if (depth < MAX_BUNDLE_DEPTH && name.startsWith("META-INF/jars/") && name.endsWith(".jar")) {
                    nested.put(name, readBounded(zip, budget));
                }
            }
        }
        // A jar without fabric.mod.json contributes nothing, and neither do its nested jars.
        if (metadata == null) return;
        Version version;
        // An unparsable or missing version drops this jar and everything nested in it.
        try { version = Version.parse(text(metadata, "version")); }
        catch (Exception ignored) { return; }
        // The mod id and each "provides" alias all map to the same version, so a dependency on an
        // alias can be met.
        List<String> ids = new ArrayList<>();
        ids.add(text(metadata, "id"));
        JsonElement provides = metadata.get("provides");
        if (provides != null && provides.isJsonArray()) {
            provides.getAsJsonArray().forEach(element -> ids.add(element.getAsString()));
        }
        for (String id : ids) {
            // text() returns "" for a missing id, and empty ids are not recorded.
            if (!id.isEmpty()) found.computeIfAbsent(id, ignored -> new ArrayList<>()).add(version);
        }
        for (String path : nestedJarPaths(metadata)) {
            byte[] child = nested.get(path);
            if (child != null) collectBundled(child, found, depth + 1, budget);
        }
    }

    /**
     * Entries in "jars" that are not objects, or that lack "file", are ignored.
     */
    private static List<String> nestedJarPaths(JsonObject metadata) {
        List<String> paths = new ArrayList<>();
        JsonElement jars = metadata.get("jars");
        if (jars != null && jars.isJsonArray()) {
            for (JsonElement jar : jars.getAsJsonArray()) {
                if (jar.isJsonObject() && jar.getAsJsonObject().has("file")) {
                    paths.add(jar.getAsJsonObject().get("file").getAsString());
                }
            }
        }
        return paths;
    }

    /**
     * Reads an entry within the remaining shared budget and charges its size
     * against it.
     */
    private static byte[] readBounded(InputStream input, long[] budget) throws IOException {
        // Reads up to budget + 1 bytes, capped near the largest Java array; example: with 1,000
        // left, a 1,001-byte entry throws, while a 400-byte entry leaves 600.
        byte[] bytes = input.readNBytes((int) Math.min(Integer.MAX_VALUE - 8L, budget[0] + 1));
        if (bytes.length > budget[0]) {
            throw new IOException("bundled mods are too large to inspect");
        }
        budget[0] -= bytes.length;
        return bytes;
    }

    /** Spawn the detached verifier/applier now. Called once on the way out. */
    void applyOnExit() {
        Staged update = staged;
        // The flag is set before the jar and support checks, so later calls return even if this
        // one stops below.
        if (!installsOnExit(update) || !applyLaunched.compareAndSet(false, true)) return;
        Optional<Path> oldJar = ownJar();
        if (oldJar.isEmpty() || !supported()) return;
        try {
            // The helper class is copied into its own directory and run from there, so the child's
            // classpath does not include the mod jar.
            Path classDir = updatesDir.resolve("applier");
            Path classFile = classDir.resolve(
                    SimpleTvUpdateApplier.class.getName().replace('.', '/') + ".class");
            Files.createDirectories(classFile.getParent());
            try (InputStream bytes = SimpleTvUpdateApplier.class
                    .getResourceAsStream("SimpleTvUpdateApplier.class")) {
                if (bytes == null) throw new IOException("update helper class is missing from the jar");
                Files.copy(bytes, classFile, StandardCopyOption.REPLACE_EXISTING);
            }
            // -Xmx64m caps the helper's heap; it receives this process id, both jar paths, the
            // expected hash and version, and the result path that startup() reads back.
            List<String> command = List.of(javaExecutable(), "-Xmx64m", "-cp", classDir.toString(),
                    SimpleTvUpdateApplier.class.getName(),
                    "--pid", Long.toString(ProcessHandle.current().pid()),
                    "--old", oldJar.get().toString(),
                    "--staged", update.jar().toString(),
                    "--sha256", update.sha256(),
                    "--version", update.version(),
                    "--result", updatesDir.resolve("apply-result.json").toString(),
                    "--backup", updatesDir.resolve("backup").toString());
            // Appended diagnostics of the detached helper.
            new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(
                            updatesDir.resolve("apply.log").toFile()))
                    .start();
            LOGGER.info("SimpleTV {} will be installed after the game exits", update.version());
        } catch (IOException | RuntimeException error) {
            LOGGER.warn("SimpleTV could not start the update helper", error);
        }
    }

    /**
     * Empty before startup() or stage() sets a stage, and again after clearStaged().
     */
    Optional<String> stagedVersion() {
        Staged update = staged;
        return update == null ? Optional.empty() : Optional.of(update.version());
    }

    /**
     * Example: newer("1.10.0", "1.2.0") is true; if either string is not a semantic version, the
     * result is false.
     */
    static boolean newer(String candidate, String current) {
        try {
            return SemanticVersion.parse(candidate).compareTo(SemanticVersion.parse(current)) > 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String javaExecutable() {
        // Windows detection is a case-insensitive check for "win" in os.name.
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        // Prefer the executable of the running process, falling back to java.home.
        Path javaPath = ProcessHandle.current().info().command()
                .map(Path::of)
                .orElse(Path.of(System.getProperty("java.home"), "bin",
                        windows ? "javaw.exe" : "java"));
        // Prefer the console-less variant on Windows.
        if (windows && javaPath.getFileName().toString().equalsIgnoreCase("java.exe")) {
            Path quiet = javaPath.resolveSibling("javaw.exe");
            if (Files.isRegularFile(quiet)) javaPath = quiet;
        }
        return javaPath.toString();
    }

    /**
     * Returns null when nothing is staged; callers use null to mean "no stage".
     */
    private Properties readPending() throws IOException {
        Path file = updatesDir.resolve("pending.properties");
        if (!Files.isRegularFile(file)) return null;
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

    private void writePending(Properties pending) throws IOException {
        Path file = updatesDir.resolve("pending.properties");
        // The record is written fully to a temporary file before it replaces the real one.
        Path temporary = updatesDir.resolve("pending.properties.tmp");
        try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
            pending.store(writer, "SimpleTV staged update");
        }
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
    }

    private void clearStaged(Properties pending) throws IOException {
        // The jar is deleted only if its recorded name passes validFileName; the record itself is
        // always removed.
        String file = pending.getProperty("file", "");
        if (UpdateManifest.validFileName(file)) Files.deleteIfExists(updatesDir.resolve(file));
        Files.deleteIfExists(updatesDir.resolve("pending.properties"));
        // Only staged is reset here; the caller decides what status shows.
        staged = null;
    }

    /**
     * Any read or parse problem returns null, which startup() treats as an empty status and
     * version.
     */
    private static JsonObject readJson(Path file) {
        try {
            return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    private static String text(JsonObject object, String key) {
        // Missing or non-primitive values give ""; a number such as {"id": 5} gives "5".
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    /**
     * approved is true for a user-requested download, so it installs on exit even with automatic
     * updates off.
     */
    private record Staged(String version, Path jar, String sha256, boolean approved) {}
}
