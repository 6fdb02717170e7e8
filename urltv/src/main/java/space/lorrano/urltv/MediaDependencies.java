/*
 * Describes the two media artifacts by mod id, file name, download URI, exact size, SHA-512 and
 * listed Minecraft versions, and provides the steps around them. missing checks which artifacts
 * are not loaded at MINIMUM_VERSION or later; download streams one artifact into a part file,
 * verifies length and digest, then moves it into the mods directory; needsOverride reads a jar's
 * fabric.mod.json to test its minecraft dependency against a version; ensureOverride merges
 * entries that drop that dependency into the Fabric loader override file in the config directory.
 * Every method is static; the only shared state is the constant artifact table.
 */
package space.lorrano.urltv;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.version.VersionPredicate;

/**
 * The WaterMedia artifacts needed at runtime, with their official download locations, sizes and
 * SHA-512 checksums, plus helpers for downloading them and writing Fabric dependency overrides.
 */
final class MediaDependencies {
    static final String MINIMUM_VERSION = "3.0.1";
    static final URI WATERMEDIA_PAGE = URI.create("https://modrinth.com/mod/watermedia");
    static final String OVERRIDE_FILE_NAME = "fabric_loader_dependencies.json";
    static final String CREDIT =
            "WaterMedia © ExampleAuthor · Defensive Public Source (Non-Commercial) License v1.0.1";
    /**
     * Appended to the artifact file name for the in-progress download, so an incomplete file never
     * carries the final jar name.
     */
    static final String PART_SUFFIX = ".simpletv-part";
    /**
     * Caps how much of fabric.mod.json is read from a jar.
     */
    private static final int MAX_METADATA_BYTES = 256 * 1024;

    /**
     * size and sha512 are the exact expected length and lowercase hex digest; listedMinecraft
     * feeds overrideExpected.
     */
    record Artifact(String modId, String name, String fileName, URI url, long size, String sha512,
                    List<String> listedMinecraft) {}

    /**
     * Separates a size or digest mismatch from other I/O failures while still being an
     * IOException.
     */
    static final class ChecksumException extends IOException {
        ChecksumException(String message) { super(message); }
    }

    static final Artifact WATERMEDIA = new Artifact(
            "watermedia", "WaterMedia", "watermedia-3.0.1.jar",
            URI.create("https://cdn.modrinth.com/data/G922NeHS/versions/g9a0QPiB/watermedia-3.0.1.jar"),
            3_331_207L,
            "ce69afc03a29e429f017f26881a91f2d990c31f899d8a4d36259a1d02b6e15a02c79ae8b28bbd7e1d4241c564faaa4b457c64698b24cd5b62eabfc79c501f411",
            List.of("1.18.2", "1.19.2", "1.20.1", "1.21.1", "1.21.11", "26.1.2", "26.2"));

    static final Artifact BINARIES = new Artifact(
            "watermedia_binaries", "WaterMedia: Binaries", "watermedia_binaries-3.0.1.jar",
            URI.create("https://cdn.modrinth.com/data/4997XcoK/versions/HTKcN2sw/watermedia_binaries-3.0.1.jar"),
            152_313_121L,
            "5bd707bb0436987ca5fbfb3f77725040da04b55caf8c84dc7b8006b9632630d045650de811e9e4406912efa4e0584c9330c1539391e81bb0f789ed141df60918",
            List.of("1.18.2", "1.19.2", "1.20.1", "1.21.1", "1.21.11", "26.1.2", "26.2"));

    static final List<Artifact> ARTIFACTS = List.of(WATERMEDIA, BINARIES);

    /**
     * UNREADABLE means the existing override file has a shape this code will not modify, so
     * nothing was written.
     */
    enum OverrideResult { NOT_NEEDED, WRITTEN, ALREADY_PRESENT, UNREADABLE }

    private MediaDependencies() {}

    /**
     * Keeps ARTIFACTS order and returns an unmodifiable list.
     */
    static List<Artifact> missing() {
        final List<Artifact> result = new ArrayList<>();
        for (Artifact artifact : ARTIFACTS) {
            if (!loadedAtLeast(artifact.modId(), MINIMUM_VERSION)) result.add(artifact);
        }
        return List.copyOf(result);
    }

    static boolean ready() { return missing().isEmpty(); }

    /**
     * For both artifacts: 3331207 + 152313121 = 155644328 bytes.
     */
    static long totalSize(Collection<Artifact> artifacts) {
        long total = 0L;
        for (Artifact artifact : artifacts) total += artifact.size();
        return total;
    }

    /**
     * Exact string match, so an empty collection gives false and any one unlisted version gives
     * true.
     */
    static boolean overrideExpected(Collection<Artifact> artifacts, String minecraftVersion) {
        for (Artifact artifact : artifacts) {
            if (!artifact.listedMinecraft().contains(minecraftVersion)) return true;
        }
        return false;
    }

    static Path modsDirectory() {
        // Uses the directory holding this mod's own jar if known, otherwise the game directory's
        // mods folder.
        return SimpleTvUpdater.ownJar().map(Path::getParent)
                .orElseGet(() -> FabricLoader.getInstance().getGameDir().resolve("mods"));
    }

    static Path overrideFile() {
        return FabricLoader.getInstance().getConfigDir().resolve(OVERRIDE_FILE_NAME);
    }

    static Path download(HttpClient http, Artifact artifact, URI url, Path modsDirectory,
                         String userAgent, Consumer<Long> progress, BooleanSupplier cancelled,
                         Consumer<InputStream> activeBody) throws IOException, InterruptedException {
        Files.createDirectories(modsDirectory);
        final Path target = modsDirectory.resolve(artifact.fileName());
        // A matching file already in place skips the network; progress still gets the full size.
        if (Files.isRegularFile(target)
                && Files.size(target) == artifact.size()
                && artifact.sha512().equals(sha512(target))) {
            progress.accept(artifact.size());
            return target;
        }
        if (cancelled.getAsBoolean()) throw new CancellationException();

        // Files.newOutputStream truncates any part file left from an earlier attempt.
        final Path part = modsDirectory.resolve(artifact.fileName() + PART_SUFFIX);
        final MessageDigest digest = sha512Digest();
        long written = 0L;
        try {
            final HttpResponse<InputStream> response = http.send(
                    HttpRequest.newBuilder(url).timeout(Duration.ofSeconds(30))
                            .header("User-Agent", userAgent).GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream source = response.body(); OutputStream output = Files.newOutputStream(part)) {
                // The body stream goes to activeBody before the status check and before any read.
                activeBody.accept(source);
                if (response.statusCode() != 200) {
                    throw new IOException("HTTP " + response.statusCode() + " from " + url.getHost());
                }
                byte[] buffer = new byte[128 * 1024];
                int read;
                while ((read = source.read(buffer)) > 0) {
                    if (cancelled.getAsBoolean()) throw new CancellationException();
                    written += read;
                    // Checked before writing, so no bytes beyond the expected size reach the part
                    // file.
                    if (written > artifact.size()) throw new ChecksumException(artifact.fileName() + " is larger than the official file");
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                    progress.accept(written);
                }
            }
            if (cancelled.getAsBoolean()) throw new CancellationException();
            final String actual = HexFormat.of().formatHex(digest.digest());
            // Example: a 3331207-byte body whose digest differs from the stored hex string still
            // fails here.
            if (written != artifact.size() || !actual.equals(artifact.sha512())) {
                throw new ChecksumException(artifact.fileName() + " does not match the official file");
            }
            move(part, target);
            return target;
        } catch (IOException | RuntimeException | InterruptedException error) {
            Files.deleteIfExists(part);
            throw error;
        }
    }

    static boolean needsOverride(Path watermediaJar, String minecraftVersion) throws IOException {
        final JsonObject metadata;
        try (ZipFile zip = new ZipFile(watermediaJar.toFile())) {
            final ZipEntry entry = zip.getEntry("fabric.mod.json");
            if (entry == null) throw new IOException(watermediaJar.getFileName() + " is not a Fabric mod");
            try (InputStream raw = zip.getInputStream(entry)) {
                // Reading one byte past the cap detects oversize without loading an unbounded
                // entry.
                final byte[] bytes = raw.readNBytes(MAX_METADATA_BYTES + 1);
                if (bytes.length > MAX_METADATA_BYTES) throw new IOException(watermediaJar.getFileName() + " has an oversized fabric.mod.json");
                metadata = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (RuntimeException error) {
            throw new IOException(watermediaJar.getFileName() + " has unreadable metadata", error);
        }

        final JsonElement depends = metadata.get("depends");
        // No minecraft dependency means nothing to override.
        if (depends == null || !depends.isJsonObject() || !depends.getAsJsonObject().has("minecraft")) return false;
        final Version minecraft;
        try {
            minecraft = Version.parse(minecraftVersion);
        } catch (Exception invalid) {
            throw new IOException("unknown Minecraft version " + minecraftVersion, invalid);
        }
        // Example: a predicate >=1.21 with version 1.20.1 fails; with no other predicate, the
        // method returns true. It returns false as soon as any parseable predicate accepts.
        for (String predicate : strings(depends.getAsJsonObject().get("minecraft"))) {
            try {
                if (VersionPredicate.parse(predicate).test(minecraft)) return false;
            } catch (Exception ignored) {
                // Malformed predicates are skipped.
            }
        }
        return true;
    }

    static OverrideResult ensureOverride(Path path, Collection<String> modIds) throws IOException {
        // An empty collection never touches the file.
        if (modIds.isEmpty()) return OverrideResult.NOT_NEEDED;
        final boolean existed = Files.isRegularFile(path);
        final JsonObject root;
        if (existed) {
            try {
                final JsonElement parsed = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8));
                if (!parsed.isJsonObject()) return OverrideResult.UNREADABLE;
                root = parsed.getAsJsonObject();
                final JsonElement version = root.get("version");
                // Only format version 1 is accepted; a non-numeric version throws and is caught
                // below as UNREADABLE.
                if (version == null || !version.isJsonPrimitive() || version.getAsInt() != 1) {
                    return OverrideResult.UNREADABLE;
                }
            } catch (IOException | RuntimeException error) {
                return OverrideResult.UNREADABLE;
            }
        } else {
            root = new JsonObject();
            root.addProperty("version", 1);
        }

        final JsonElement overridesElement = root.get("overrides");
        if (overridesElement != null && !overridesElement.isJsonObject()) return OverrideResult.UNREADABLE;
        final JsonObject overrides = overridesElement == null ? new JsonObject() : overridesElement.getAsJsonObject();
        // Re-adding keeps a new overrides object attached to root.
        root.add("overrides", overrides);
        boolean changed = false;
        for (String modId : modIds) {
            final JsonElement existingModElement = overrides.get(modId);
            // A structural mismatch returns before any write, so the existing file stays untouched
            // even if earlier mods were already merged in memory.
            if (existingModElement != null && !existingModElement.isJsonObject()) return OverrideResult.UNREADABLE;
            final JsonObject mod = existingModElement == null ? new JsonObject() : existingModElement.getAsJsonObject();
            final JsonElement removalsElement = mod.get("-depends");
            if (removalsElement != null && !removalsElement.isJsonObject()) return OverrideResult.UNREADABLE;
            final JsonObject removals = removalsElement == null ? new JsonObject() : removalsElement.getAsJsonObject();
            // A mod whose -depends already has minecraft, with any value, counts as present and is
            // left as is.
            if (removals.has("minecraft")) continue;
            // Each mod gains "-depends": {"minecraft": "*"}.
            removals.addProperty("minecraft", "*");
            mod.add("-depends", removals);
            overrides.add(modId, mod);
            changed = true;
        }
        if (!changed) return OverrideResult.ALREADY_PRESENT;

        // toAbsolutePath ensures a parent exists even for a bare file name.
        Files.createDirectories(path.toAbsolutePath().getParent());
        if (existed) {
            final Path backup = path.resolveSibling(path.getFileName() + ".simpletv-backup");
            // The backup is made once and never overwritten, so it keeps the first copy taken
            // before any write here.
            if (!Files.exists(backup)) Files.copy(path, backup);
        }
        // Writing to a sibling temporary file and then moving it means readers see either the old
        // file or the complete new one.
        final Path temporary = path.resolveSibling(path.getFileName() + ".simpletv-tmp");
        Files.writeString(temporary,
                new GsonBuilder().setPrettyPrinting().create().toJson(root) + System.lineSeparator(),
                StandardCharsets.UTF_8);
        move(temporary, path);
        return OverrideResult.WRITTEN;
    }

    static String sha512(Path path) throws IOException {
        final MessageDigest digest = sha512Digest();
        try (InputStream source = Files.newInputStream(path)) {
            byte[] buffer = new byte[128 * 1024];
            int read;
            while ((read = source.read(buffer)) > 0) digest.update(buffer, 0, read);
        }
        // HexFormat.of() gives lowercase hex, the form the stored sha512 strings are compared
        // against.
        return HexFormat.of().formatHex(digest.digest());
    }

    private static boolean loadedAtLeast(String modId, String minimum) {
        try {
            final Optional<ModContainer> container = FabricLoader.getInstance().getModContainer(modId);
            // Any exception, such as an unparsable version, counts as not loaded, so the artifact
            // is reported missing.
            return container.isPresent()
                    && VersionPredicate.parse(">=" + minimum).test(container.get().getMetadata().getVersion());
        } catch (Exception error) {
            return false;
        }
    }

    private static List<String> strings(JsonElement element) {
        final List<String> result = new ArrayList<>();
        // Accepts one string or an array of strings; other element types throw, so needsOverride
        // does not catch them.
        if (element.isJsonArray()) element.getAsJsonArray().forEach(item -> result.add(item.getAsString()));
        else result.add(element.getAsString());
        return result;
    }

    private static void move(Path from, Path to) throws IOException {
        try {
            // Falls back to a plain replacing move when the file system cannot move atomically.
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static MessageDigest sha512Digest() throws IOException {
        try {
            // SHA-512 is required on every Java platform; the wrap lets callers handle only
            // IOException.
            return MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IOException(impossible);
        }
    }
}
