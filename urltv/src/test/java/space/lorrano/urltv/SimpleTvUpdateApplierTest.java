/*
 * Runs SimpleTvUpdateApplier.main in this JVM on a temporary mods folder with an installed 1.0.0
 * jar and a staged 1.1.0 jar, then inspects the folders and the apply-result.json it writes. When
 * the given SHA-256 is that of the staged bytes, the staged jar takes the old jar's place, the old
 * one moves to the backup folder and the status is applied with the new version. With another hash
 * the mods folder stays as it was and the status is failed.
 */
package space.lorrano.urltv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SimpleTvUpdateApplierTest {
    /**
     * Distinct byte contents rather than real jars, so each assertArrayEquals shows which file
     * ended up where.
     */
    private static final byte[] OLD_JAR = "old url_tv jar".getBytes(StandardCharsets.UTF_8);
    private static final byte[] NEW_JAR = "new url_tv jar".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path root;

    @Test
    void replacesTheModJarAfterTheGameEnds() throws Exception {
        // The digest of NEW_JAR is exactly what the staged file holds, so this run must apply.
        Path oldJar = run(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(NEW_JAR)));

        // Only the new jar, under the staged name, is left in mods.
        assertEquals(List.of(root.resolve("mods/simpletv-1.1.0.jar")), list(root.resolve("mods")));
        assertArrayEquals(NEW_JAR, Files.readAllBytes(root.resolve("mods/simpletv-1.1.0.jar")));
        assertFalse(Files.exists(oldJar));
        assertArrayEquals(OLD_JAR, Files.readAllBytes(root.resolve("updates/backup/simpletv-1.0.0.jar")));
        JsonObject result = result();
        assertEquals("applied", result.get("status").getAsString());
        assertEquals("1.1.0", result.get("version").getAsString());
    }

    @Test
    void aStagedJarWithAnotherHashChangesNothing() throws Exception {
        Path oldJar = run("0".repeat(64));

        assertEquals(List.of(oldJar), list(root.resolve("mods")));
        assertArrayEquals(OLD_JAR, Files.readAllBytes(oldJar));
        assertEquals("failed", result().get("status").getAsString());
    }

    /** Stages 1.1.0 over an installed 1.0.0 and runs the helper as SimpleTvUpdater launches it. */
    private Path run(String sha256) throws Exception {
        Path oldJar = Files.write(Files.createDirectories(root.resolve("mods")).resolve("simpletv-1.0.0.jar"), OLD_JAR);
        Path staged = Files.write(Files.createDirectories(root.resolve("updates")).resolve("simpletv-1.1.0.jar"), NEW_JAR);
        // The helper is given a process id to wait on; a java -version process that has already
        // exited plays the game that has ended.
        Process ended = new ProcessBuilder(
            ProcessHandle.current().info().command().orElse("java"), "-version").start();
        ended.waitFor();
        SimpleTvUpdateApplier.main(new String[] {
            "--pid", Long.toString(ended.pid()),
            "--old", oldJar.toString(),
            "--staged", staged.toString(),
            "--sha256", sha256,
            "--version", "1.1.0",
            "--result", root.resolve("updates/apply-result.json").toString(),
            "--backup", root.resolve("updates/backup").toString()
        });
        return oldJar;
    }

    private JsonObject result() throws Exception {
        return JsonParser.parseString(Files.readString(root.resolve("updates/apply-result.json"))).getAsJsonObject();
    }

    /**
     * Sorted so the comparison with an expected list does not depend on directory order.
     */
    private static List<Path> list(Path folder) throws Exception {
        try (var files = Files.list(folder)) {
            return files.sorted().toList();
        }
    }
}
