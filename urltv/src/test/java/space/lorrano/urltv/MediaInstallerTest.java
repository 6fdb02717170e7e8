package space.lorrano.urltv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MediaInstallerTest {
    @TempDir
    Path dir;

    /** Jars by path; a path under /held/ sends half of its jar, then waits for {@link #release}. */
    private final Map<String, byte[]> jars = new ConcurrentHashMap<>();
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @BeforeEach
    void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] jar = jars.get(path.replace("/held/", "/"));
            exchange.sendResponseHeaders(200, jar.length);
            try (OutputStream body = exchange.getResponseBody()) {
                int half = path.startsWith("/held/") ? jar.length / 2 : 0;
                body.write(jar, 0, half);
                body.flush();
                if (half > 0) release.await();
                body.write(jar, half, jar.length - half);
            } catch (IOException | InterruptedException gone) {
                // The installer stopped reading.
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @AfterEach
    void stop() {
        release.countDown();
        server.stop(0);
    }

    @Test
    void installsCheckedJarsAndOverridesTheMinecraftDependencyOneRejects() throws Exception {
        byte[] media = jar("watermedia", "[\"1.21.1\", \"1.20.x\"]", 0);
        byte[] binaries = jar("watermedia_binaries", "\">=1.21-\"", 0);
        MediaInstaller installer = installer(artifact("watermedia", media, media), artifact("watermedia_binaries", binaries, binaries));

        MediaInstaller.Status status = installer.install();

        assertEquals(MediaInstaller.Stage.DONE, status.stage());
        assertEquals(100, status.percent());
        assertEquals(MediaDependencies.OverrideResult.WRITTEN, status.override());
        assertEquals(List.of("watermedia"), status.overriddenMods());
        assertArrayEquals(media, Files.readAllBytes(dir.resolve("mods/watermedia-3.0.1.jar")));
        assertArrayEquals(binaries, Files.readAllBytes(dir.resolve("mods/watermedia_binaries-3.0.1.jar")));
        JsonObject overrides = JsonParser.parseString(Files.readString(dir.resolve("config/fabric_loader_dependencies.json")))
                .getAsJsonObject().getAsJsonObject("overrides");
        assertEquals("{\"watermedia\":{\"-depends\":{\"minecraft\":\"*\"}}}", overrides.toString());
    }

    @Test
    void aWrongHashOrACancelInstallsNothing() throws Exception {
        byte[] media = jar("watermedia", "\">=1.21\"", 0);
        MediaInstaller.Status wrong = installer(artifact("watermedia", media, jar("watermedia", "\">=1.22\"", 0))).install();
        assertEquals(MediaInstaller.Stage.FAILED, wrong.stage());
        assertEquals(MediaInstaller.Failure.CHECKSUM, wrong.failure());
        assertEquals(List.of(), list(dir.resolve("mods")));

        byte[] large = jar("watermedia", "\">=1.21\"", 1 << 20);
        MediaDependencies.Artifact held = artifact("watermedia", large, large);
        MediaInstaller installer = new MediaInstaller(List.of(held), dir.resolve("mods"), dir.resolve("config/overrides.json"),
                "1.21.8", "SimpleTV test", artifact -> URI.create(url("/held/" + artifact.fileName())));
        assertTrue(installer.start());
        while (installer.status().done() == 0) Thread.sleep(10);
        installer.cancel();
        while (installer.status().stage() == MediaInstaller.Stage.DOWNLOADING) Thread.sleep(10);
        assertEquals(MediaInstaller.Stage.CANCELLED, installer.status().stage());
        assertEquals(List.of(), list(dir.resolve("mods")));
    }

    private MediaInstaller installer(MediaDependencies.Artifact... artifacts) {
        return new MediaInstaller(List.of(artifacts), dir.resolve("mods"), dir.resolve("config/fabric_loader_dependencies.json"),
                "1.21.8", "SimpleTV test", artifact -> URI.create(url("/" + artifact.fileName())));
    }

    /** The artifact of this mod id, served as {@code served} and listed with the size and SHA-512 of {@code official}. */
    private MediaDependencies.Artifact artifact(String modId, byte[] served, byte[] official) throws Exception {
        String fileName = modId + "-3.0.1.jar";
        jars.put("/" + fileName, served);
        return new MediaDependencies.Artifact(modId, modId, fileName, URI.create("https://cdn.example/" + fileName),
                official.length, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(official)), List.of("1.21.1"));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A jar with a fabric.mod.json of this id, version 3.0.1 and these Minecraft predicates, and {@code padding} stored bytes. */
    static byte[] jar(String modId, String minecraft, int padding) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            zip.write(("{\"schemaVersion\":1,\"id\":\"" + modId + "\",\"version\":\"3.0.1\",\"depends\":{\"minecraft\":"
                    + minecraft + "}}").getBytes(StandardCharsets.UTF_8));
            zip.setLevel(0);
            zip.putNextEntry(new ZipEntry("padding.bin"));
            zip.write(new byte[padding]);
        }
        return bytes.toByteArray();
    }

    private static List<Path> list(Path folder) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            return files.toList();
        }
    }
}
