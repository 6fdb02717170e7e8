package space.lorrano.urltv;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * The detached helper that installs a staged update once the game has exited. SimpleTvUpdater
 * copies this one class file out of the mod jar and runs it with only its own directory on the
 * class path, so it uses nothing but the JDK and has no nested, inner or anonymous classes.
 * Diagnostics go to stdout, which SimpleTvUpdater appends to apply.log; the outcome goes to the
 * result file that SimpleTvUpdater reads on the next start.
 */
public final class SimpleTvUpdateApplier {
    private static final List<String> OPTIONS = List.of(
            "--pid", "--old", "--staged", "--sha256", "--version", "--result", "--backup");
    /**
     * Saving worlds on exit can take a while; a game still running after this is treated as a
     * failure rather than waited on forever.
     */
    private static final long GAME_EXIT_WAIT_MS = 5L * 60L * 1000L;
    /**
     * On Windows the jar stays locked for a moment after the game ends, and virus scanners may hold
     * new files; each file operation is tried for up to 10 s (40 × 250 ms).
     */
    private static final int FILE_ATTEMPTS = 40;
    private static final long FILE_RETRY_MS = 250L;

    private SimpleTvUpdateApplier() {
    }

    /**
     * Arguments: --pid --old --staged --sha256 --version --result --backup, each followed by its
     * value. Nothing in the mods folder changes unless the staged jar still has the expected hash.
     */
    public static void main(String[] args) {
        Map<String, String> options = new HashMap<>();
        for (int index = 0; index + 1 < args.length; index += 2) {
            options.put(args[index], args[index + 1]);
        }
        String version = options.getOrDefault("--version", "");
        String resultValue = options.get("--result");
        Path result = resultValue == null || resultValue.isBlank() ? null : Path.of(resultValue);
        String status;
        String detail;
        try {
            for (String option : OPTIONS) {
                if (options.getOrDefault(option, "").isBlank()) {
                    throw new IllegalArgumentException("missing argument " + option);
                }
            }
            waitForExit(Long.parseLong(options.get("--pid")));
            apply(Path.of(options.get("--old")).toAbsolutePath().normalize(),
                    Path.of(options.get("--staged")).toAbsolutePath().normalize(),
                    options.get("--sha256").trim().toLowerCase(Locale.ROOT),
                    Path.of(options.get("--backup")).toAbsolutePath().normalize());
            status = "applied";
            detail = "";
        } catch (Exception error) {
            status = "failed";
            detail = error.getMessage() == null || error.getMessage().isBlank()
                    ? error.getClass().getSimpleName() : error.getMessage();
            log("Update " + version + " failed: " + detail);
        }
        if (result == null) {
            log("No result file was given; the outcome is only in this log.");
            return;
        }
        try {
            writeResult(result, status, version, detail);
            log("Update " + version + ": " + status);
        } catch (IOException error) {
            log("Could not write " + result + ": " + error);
        }
    }

    /** Lowercase hex SHA-256 of the file, the format of the signed manifest. */
    static String sha256(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
        try (InputStream input = Files.newInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static void waitForExit(long pid) throws IOException, InterruptedException {
        Optional<ProcessHandle> game = ProcessHandle.of(pid);
        long deadline = System.currentTimeMillis() + GAME_EXIT_WAIT_MS;
        while (game.isPresent() && game.get().isAlive()) {
            if (System.currentTimeMillis() > deadline) {
                throw new IOException("the game (pid " + pid + ") did not exit");
            }
            Thread.sleep(FILE_RETRY_MS);
        }
    }

    /**
     * The old jar is copied to the backup folder first and stays in place until the new one is
     * complete beside it under the staged file name. Any failure after that removes what was
     * installed and puts the old jar back from the backup.
     */
    private static void apply(Path oldJar, Path staged, String expectedSha256, Path backupDir)
            throws IOException, InterruptedException {
        if (!Files.isRegularFile(oldJar)) {
            throw new IOException("the installed mod jar is missing: " + oldJar);
        }
        if (!Files.isRegularFile(staged)) {
            throw new IOException("the staged update is missing: " + staged);
        }
        // The hash is checked again because the staged file may have changed since the game
        // checked it.
        if (!sha256(staged).equals(expectedSha256)) {
            throw new IOException("the staged update does not match its SHA-256");
        }
        Files.createDirectories(backupDir);
        Path backup = backupDir.resolve(oldJar.getFileName());
        Files.copy(oldJar, backup, StandardCopyOption.REPLACE_EXISTING);
        log("Backed up " + oldJar + " to " + backup);

        Path target = oldJar.resolveSibling(staged.getFileName());
        // Fabric only loads *.jar files, so the partial copy is never picked up as a mod.
        Path partial = oldJar.resolveSibling(staged.getFileName() + ".part");
        boolean installed = false;
        try {
            Files.copy(staged, partial, StandardCopyOption.REPLACE_EXISTING);
            move(partial, target);
            installed = true;
            // Two url_tv jars would stop Fabric with a duplicate mod at the next start.
            if (!target.equals(oldJar)) {
                delete(oldJar);
            }
            log("Installed " + target);
        } catch (IOException | InterruptedException | RuntimeException error) {
            try {
                Files.deleteIfExists(partial);
                if (installed && !target.equals(oldJar)) {
                    delete(target);
                }
                if (!Files.isRegularFile(oldJar) || target.equals(oldJar)) {
                    Files.copy(backup, oldJar, StandardCopyOption.REPLACE_EXISTING);
                }
                log("Rolled back to " + oldJar);
            } catch (IOException | InterruptedException rollback) {
                error.addSuppressed(rollback);
                log("Rollback failed; the previous jar is kept at " + backup + ": " + rollback);
            }
            throw error;
        }
    }

    private static void move(Path source, Path target) throws IOException, InterruptedException {
        for (int attempt = 1; ; attempt++) {
            try {
                try {
                    Files.move(source, target, StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException unsupported) {
                    Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
                }
                return;
            } catch (IOException error) {
                if (attempt >= FILE_ATTEMPTS) {
                    throw error;
                }
                Thread.sleep(FILE_RETRY_MS);
            }
        }
    }

    private static void delete(Path file) throws IOException, InterruptedException {
        for (int attempt = 1; ; attempt++) {
            try {
                Files.deleteIfExists(file);
                return;
            } catch (IOException error) {
                if (attempt >= FILE_ATTEMPTS) {
                    throw error;
                }
                Thread.sleep(FILE_RETRY_MS);
            }
        }
    }

    /** {"status":"applied"|"failed","version":"...","detail":"..."}, replaced in one move. */
    private static void writeResult(Path result, String status, String version, String detail)
            throws IOException {
        String json = "{\"status\":" + quote(status) + ",\"version\":" + quote(version)
                + ",\"detail\":" + quote(detail) + "}";
        Path parent = result.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Path temporary = result.resolveSibling(result.getFileName() + ".tmp");
        Files.writeString(temporary, json, StandardCharsets.UTF_8);
        try {
            Files.move(temporary, result, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(temporary, result, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char character : value.toCharArray()) {
            if (character == '"' || character == '\\') {
                out.append('\\').append(character);
            } else if (character < 0x20) {
                out.append(String.format(Locale.ROOT, "\\u%04x", (int) character));
            } else {
                out.append(character);
            }
        }
        return out.append('"').toString();
    }

    private static void log(String message) {
        System.out.println(Instant.now() + " [SimpleTV update] " + message);
    }
}
