/*
 * Covers the self-update path: Ed25519 manifest checks, downloading and staging a release,
 * installing a staged jar when the game quits, and the update screen's buttons. Manifests are
 * signed in the test with a key pair generated when the class loads, so parseVerified accepts them
 * with that public key, while the mod's own release key refuses them. modJar packs target/classes
 * into an in-memory jar whose fabric.mod.json gets a chosen version and depends, giving installed
 * and staged copies of the mod. UpdateHost serves manifests and downloads from its files map, and
 * Started launches a separate client JVM from a chosen jar and collects its console output on a
 * virtual thread.
 */
package space.lorrano.urltv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SimpleTvUpdaterTest {
    /**
     * Generated once for the class; every manifest the tests build is signed with its private
     * half, and parseVerified is given its public half.
     */
    private static final KeyPair TEST_KEYS = testKeys();

    @TempDir
    Path dir;

    /** A jar in the mods folder is replaced on quitting and the next start reports it; the check refuses every manifest. */
    @Test
    void installsAStagedUpdateOnQuitAndReportsItAtTheNextStart() throws Exception {
        // Built with classes, since the client will later run from this jar.
        byte[] staged = modJar("1.0.1", "{}", true);
        Path mods = Files.createDirectories(dir.resolve("mods"));
        Path updates = Files.createDirectories(dir.resolve("config/url-tv/updates"));
        Files.write(mods.resolve("url_tv-1.0.0.jar"), modJar("1.0.0", "{}", true));
        Files.write(updates.resolve("simpletv-1.0.1.jar"), staged);
        // The hash of the staged bytes, zero attempts and approved=true set this up as an update
        // already downloaded and accepted.
        Files.writeString(updates.resolve("pending.properties"), "version=1.0.1\nfile=simpletv-1.0.1.jar\nsha256="
                + sha256(staged) + "\nattempts=0\napproved=true\n");
        try (UpdateHost host = new UpdateHost(dir)) {
            // Signed with the test key, so the first start refuses this manifest with the
            // signature message awaited below; /health still names 1.0.2, which is what the next
            // start announces.
            host.files.put("/update/manifest.json", manifest("1.0.2", new byte[] {1}, TEST_KEYS).getBytes(StandardCharsets.UTF_8));
            host.files.put("/health", "{\"latestModVersion\":\"1.0.2\"}".getBytes(StandardCharsets.UTF_8));
            try (Started first = new Started(mods.resolve("url_tv-1.0.0.jar"), host)) {
                first.await("manifest signature does not match the release key");
                first.await("\\[screen\\] space.lorrano.urltv.TvUpdateScreen");
                first.run("screen");
                // A listing line looks like "  button 120 80 150 20 "Quit and install""; trimmed
                // and split at spaces, at[1] is x and at[2] is y, so the click lands at (125, 85),
                // 5 pixels inside the button.
                String button = first.await("button .*\"Quit and install\"");
                String[] at = button.trim().split(" ");
                first.run("click " + (Integer.parseInt(at[1]) + 5) + " " + (Integer.parseInt(at[2]) + 5));
                // Closing the console input leaves the client nothing more to read; the quit begun
                // by the click must then end it within 30 seconds.
                first.process.getOutputStream().close();
                assertTrue(first.process.waitFor(30, TimeUnit.SECONDS));
            }
            Path result = updates.resolve("apply-result.json");
            // The result file appears only after the client has exited, so it is polled for up to
            // 300 × 100 ms, 30 seconds.
            for (int i = 0; i < 300 && !Files.exists(result); i++) Thread.sleep(100);
            assertTrue(Files.readString(result).contains("\"applied\""));
            // The old url_tv-1.0.0.jar is gone and the staged jar sits in mods under its own name.
            assertEquals(List.of(mods.resolve("simpletv-1.0.1.jar")), list(mods));
            assertTrue(Files.exists(updates.resolve("backup/url_tv-1.0.0.jar")));

            try (Started next = new Started(mods.resolve("simpletv-1.0.1.jar"), host)) {
                next.run("connect 127.0.0.1:25565");
                // Both notices come only after connecting: first the report of the install, then
                // the newer version from /health.
                next.await("\\[chat\\] \\[SimpleTV\\] Updated to version 1.0.1\\.");
                next.await("\\[chat\\] \\[SimpleTV\\] A new version 1.0.2 is available\\. Current version: 1.0.1 \\[Open download site\\]");
                next.await("\\[actionbar\\] SimpleTV 1.0.2 update available");
            }
            // The pending file is gone once the installed update has been reported.
            assertFalse(Files.exists(updates.resolve("pending.properties")));
        }
    }

    @Test
    void readsOnlyAManifestSignedByTheKeyItIsGiven() throws Exception {
        String signed = manifest("1.0.1", new byte[] {1, 2, 3}, TEST_KEYS);
        UpdateManifest.Release release = UpdateManifest.parseVerified(signed, TEST_KEYS.getPublic())
                .releaseFor("1.21.8").orElseThrow();
        // The release carries version, minecraft version, file name, the hex SHA-256 of the signed
        // bytes and their size, 3.
        assertEquals(new UpdateManifest.Release("1.0.1", "1.21.8", "simpletv-1.0.1.jar", sha256(new byte[] {1, 2, 3}), 3), release);

        // The payload is swapped for one describing other bytes while the old signature stays, so
        // verification must fail.
        String tampered = signed.replaceFirst("\"payload\":\"[^\"]*\"", "\"payload\":\""
                + Base64.getEncoder().encodeToString(payload("1.0.1", new byte[] {1, 2, 4}).getBytes(StandardCharsets.UTF_8)) + "\"");
        // An empty signature must be refused just like a wrong one.
        String unsigned = signed.replaceFirst("\"signature\":\"[^\"]*\"", "\"signature\":\"\"");
        for (String refused : List.of(tampered, unsigned)) {
            assertThrows(UpdateManifest.UpdateException.class, () -> UpdateManifest.parseVerified(refused, TEST_KEYS.getPublic()));
        }
        // A manifest that is valid for the test key still fails against releaseKey(), with the
        // same message the first update test waits for.
        assertEquals("manifest signature does not match the release key", assertThrows(UpdateManifest.UpdateException.class,
                () -> UpdateManifest.parseVerified(signed, UpdateManifest.releaseKey())).getMessage());
    }

    /** Behind the check: a release from a manifest signed in the test, downloaded from the update host. */
    @Test
    void stagesOnlyAJarOfTheSignedSizeHashAndVersion() throws Exception {
        List<SimpleTvUpdater.Notice> notices = new CopyOnWriteArrayList<>();
        Path updates = dir.resolve("updates");
        // Built without classes; its only dependency is on minecraft, which lets staging succeed
        // further down, unlike the watermedia one.
        byte[] jar = modJar("1.0.1", "{\"minecraft\":\">=1.21.6\"}", false);
        // One byte longer than the signed size.
        byte[] longer = Arrays.copyOf(jar, jar.length + 1);
        byte[] changed = jar.clone();
        // Flipping the lowest bit of the middle byte keeps the size but changes the hash.
        changed[changed.length / 2] ^= 1;
        try (UpdateHost host = new UpdateHost(dir)) {
            // Built inside host.route, the host that serves the downloads below; every notice the
            // updater gives is collected in order.
            SimpleTvUpdater updater = host.route(() -> new SimpleTvUpdater(updates, () -> true, notices::add));
            assertEquals("FAILED download larger than announced", stage(updater, host, longer, jar));
            assertEquals("FAILED downloaded jar does not match the signed manifest", stage(updater, host, changed, jar));
            byte[] other = modJar("1.0.2", "{}", false);
            // Signed for these very bytes, so size and hash match, but the jar inside declares
            // 1.0.2, not the release's 1.0.1.
            assertEquals("FAILED update jar is not SimpleTV 1.0.1", stage(updater, host, other, other));
            byte[] needy = modJar("1.0.1", "{\"watermedia\":\">=9.0.0\"}", false);
            // The detail names the unmet dependency and its range from the jar's depends.
            assertEquals("NEEDS_DEPENDENCIES watermedia >=9.0.0", stage(updater, host, needy, needy));
            // No refused download, including the one needing dependencies, leaves a file behind in
            // updates.
            assertEquals(List.of(), list(updates));

            // Success has an empty detail, hence the trailing space.
            assertEquals("STAGED ", stage(updater, host, jar, jar));
            // A successful stage leaves exactly the pending file and the jar named by the
            // manifest.
            assertEquals(List.of(updates.resolve("pending.properties"), updates.resolve("simpletv-1.0.1.jar")), list(updates));
            assertTrue(Files.readString(updates.resolve("pending.properties")).contains("sha256=" + sha256(jar)));
            // Only the dependency stop and the successful stage produced notices; the three
            // failures gave none.
            assertEquals(List.of(SimpleTvUpdater.Kind.NEEDS_DEPENDENCIES, SimpleTvUpdater.Kind.STAGED),
                    notices.stream().map(SimpleTvUpdater.Notice::kind).toList());
        }
    }

    @Test
    void theUpdateScreenShowsEachStage() throws Exception {
        try (TestClient client = new TestClient(dir)) {
            // Waits for the screen the client shows at start; Later must return to this same
            // screen at the end.
            client.await("\\[screen\\] net.minecraft.class_442", Duration.ofSeconds(20));
            Map<String, List<String>> stages = new LinkedHashMap<>();
            stages.put("AVAILABLE", List.of("Update (about 4.0 MB)", "Download site", "Later"));
            stages.put("DOWNLOADING", List.of("Close"));
            stages.put("STAGED", List.of("Quit and install", "Later"));
            stages.put("NEEDS_DEPENDENCIES", List.of("Download site", "Close"));
            stages.put("FAILED", List.of("Try again", "Download site", "Later"));
            for (Map.Entry<String, List<String>> stage : stages.entrySet()) {
                // The probe puts the update screen into each stage in turn; the last argument is a
                // byte count, 1L << 20 = 1048576.
                client.call("space.lorrano.urltv.UpdateScreenProbe", "show", stage.getKey(), 1L << 20);
                // The buttons must be listed in exactly this order for each stage, with the stage
                // name as the failure message.
                assertEquals(stage.getValue(), MediaSetupTest.buttons(client, stage.getValue().getFirst()), stage.getKey());
            }
            MediaSetupTest.click(client, "Download site");
            MediaSetupTest.click(client, "Open");
            // Choosing Download site and confirming Open makes the client report the link it
            // opened, instead of opening a real browser.
            client.await("\\[browser\\] https://mod-download.example/", Duration.ofSeconds(20));
            MediaSetupTest.click(client, "Later");
            client.await("\\[screen\\] net.minecraft.class_442", Duration.ofSeconds(20));
        }
    }

    /** Serves {@code served} for a release signed for {@code signed}, stages it, and gives the stage and detail. */
    private static String stage(SimpleTvUpdater updater, UpdateHost host, byte[] served, byte[] signed) throws Exception {
        // Replaces what the host serves at the release's download path before each attempt.
        host.files.put("/downloads/simpletv-1.0.1.jar", served);
        UpdateManifest.Release release = UpdateManifest.parseVerified(manifest("1.0.1", signed, TEST_KEYS), TEST_KEYS.getPublic())
                .releaseFor("1.21.8").orElseThrow();
        // stage is private, so it is reached by reflection and called with false as its flag.
        Method stage = SimpleTvUpdater.class.getDeclaredMethod("stage", UpdateManifest.Release.class, boolean.class);
        stage.setAccessible(true);
        try {
            stage.invoke(updater, release, false);
        } catch (InvocationTargetException failed) {
            // stage records the failure in the status, then rethrows it.
        }
        // Reads the stage and detail that the updater's status holds after the attempt, whether it
        // succeeded or failed.
        return updater.status().stage() + " " + updater.status().detail();
    }

    private static String manifest(String version, byte[] jar, KeyPair keys) throws Exception {
        byte[] payload = payload(version, jar).getBytes(StandardCharsets.UTF_8);
        // Signs the exact payload bytes; they are base64-encoded into the manifest, so any change
        // to the payload invalidates the signature.
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(keys.getPrivate());
        signer.update(payload);
        return "{\"format\":1,\"payload\":\"" + Base64.getEncoder().encodeToString(payload)
                + "\",\"signature\":\"" + Base64.getEncoder().encodeToString(signer.sign()) + "\"}";
    }

    private static String payload(String version, byte[] jar) throws Exception {
        // Always one release for minecraft 1.21.8 named simpletv-1.0.1.jar, with the hash and
        // length of the given bytes, so releaseFor("1.21.8") finds it.
        return "{\"schema\":1,\"latest\":\"" + version + "\",\"releases\":[{\"version\":\"" + version
                + "\",\"minecraft\":\"1.21.8\",\"file\":\"simpletv-1.0.1.jar\",\"sha256\":\"" + sha256(jar)
                + "\",\"size\":" + jar.length + "}]}";
    }

    /** The mod as a jar (with its classes, or its fabric.mod.json alone) of this version and these dependencies. */
    private static byte[] modJar(String version, String depends, boolean classes) throws IOException {
        // Relative to the working directory, so the tests must run from the module folder.
        Path root = Path.of("target", "classes");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(root)) {
            // Sorted for a stable entry order; with classes false the jar holds only
            // fabric.mod.json.
            for (Path file : files.filter(Files::isRegularFile).filter(file -> classes || file.endsWith("fabric.mod.json")).sorted().toList()) {
                String name = root.relativize(file).toString().replace(File.separatorChar, '/');
                byte[] content = Files.readAllBytes(file);
                if (name.equals("fabric.mod.json")) {
                    // Replaces the version only where it reads exactly "version": "1.0.0" and the
                    // first depends object; quoteReplacement keeps any $ or \ in depends from
                    // being read as a group reference.
                    content = new String(content, StandardCharsets.UTF_8)
                            .replace("\"version\": \"1.0.0\"", "\"version\": \"" + version + "\"")
                            .replaceFirst("\"depends\": \\{[^}]*\\}", Matcher.quoteReplacement("\"depends\": " + depends))
                            .getBytes(StandardCharsets.UTF_8);
                }
                zip.putNextEntry(new ZipEntry(name));
                zip.write(content);
            }
        }
        return bytes.toByteArray();
    }

    private static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private static KeyPair testKeys() {
        try {
            // Wrapped in an unchecked exception because this runs in a static field initializer,
            // which cannot throw checked exceptions.
            return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static List<Path> list(Path folder) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            return files.sorted().toList();
        }
    }

    /** A client started as ./start starts it, from the given mod jar, with the update host as its proxy. */
    private final class Started implements AutoCloseable {
        final Process process;
        private final List<String> output = new CopyOnWriteArrayList<>();
        private final Writer console;

        Started(Path mod, UpdateHost host) throws IOException {
            Path classes = Path.of("target", "classes").toAbsolutePath();
            Path testClasses = Path.of("target", "test-classes").toAbsolutePath();
            // The given mod jar comes first, and the project's own class folders are left out
            // below, so the mod's classes load only from that jar.
            List<String> classPath = new ArrayList<>(List.of(mod.toString()));
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                Path path = Path.of(entry).toAbsolutePath();
                if (!path.equals(classes) && !path.equals(testClasses)) classPath.add(entry);
            }
            List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElseThrow(),
                    "-cp", String.join(File.pathSeparator, classPath)));
            // UpdateHost's JVM options come before the main class, so they apply to the client
            // JVM.
            command.addAll(host.javaOptions());
            command.addAll(List.of("standin.launch.Main", "--game-dir", dir.toString()));
            // Errors are merged into standard output, so await also sees what the client writes to
            // stderr.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            console = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
            // A virtual thread reads the output until the client exits; the copy-on-write list
            // lets await iterate while lines are still being added.
            Thread.ofVirtual().start(() -> {
                try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = lines.readLine()) != null; ) output.add(line);
                } catch (IOException ended) {
                    // The client exited.
                }
            });
        }

        void run(String line) throws IOException {
            console.write(line + "\n");
            console.flush();
        }

        /**
         * Polls for up to 300 × 100 ms, 30 seconds, and searches all output since launch, so a
         * line seen earlier also matches.
         */
        String await(String regex) throws InterruptedException {
            Pattern pattern = Pattern.compile(regex);
            for (int i = 0; i < 300; i++) {
                for (String line : output) if (pattern.matcher(line).find()) return line;
                Thread.sleep(100);
            }
            throw new AssertionError("No line matching " + regex + " in:\n" + String.join("\n", output));
        }

        @Override
        public void close() throws InterruptedException {
            // Waits after destroying, so the next launch in the same game folder begins only after
            // this client has gone.
            process.destroy();
            process.waitFor();
        }
    }
}
