package space.lorrano.urltv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MediaSetupTest {
    private static final Duration WAIT = Duration.ofSeconds(20);

    @TempDir
    Path gameDir;

    @Test
    void setupOpensOnTheTitleScreenAndFromCommandsAndInstallsWaterMedia() throws Exception {
        byte[] jar = MediaInstallerTest.jar("watermedia", "\"1.21.1\"", 0);
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, jar.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(jar, 0, jar.length / 2);
                body.flush();
                answer.await();
                body.write(jar, jar.length / 2, jar.length - jar.length / 2);
            } catch (IOException | InterruptedException gone) {
                // The test ended.
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        try (TestClient client = new TestClient(gameDir, "--without", "watermedia")) {
            client.await("\\[screen\\] space.lorrano.urltv.MediaSetupScreen", WAIT);
            click(client, "Later");
            client.await("\\[screen\\] net.minecraft.class_442", WAIT);
            client.call("space.lorrano.urltv.MediaSetupProbe", "installFrom",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/watermedia-3.0.1.jar", (long) jar.length,
                    HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(jar)));
            client.run("world demo");
            client.await("\\[chat\\] \\[SimpleTV\\] TVs need WaterMedia\\. Type /tv to open the installer\\.", WAIT);
            for (String command : List.of("/radio", "/tv url demo x")) {
                client.clear();
                client.run(command);
                client.await("\\[screen\\] space.lorrano.urltv.MediaSetupScreen", WAIT);
                if (command.equals("/radio")) click(client, "Later");
            }

            click(client, "Install (about 0 MB)");
            click(client, "Cancel download");
            assertEquals(List.of("Install (about 0 MB)", "Get it on Modrinth", "Later"), buttons(client, "Install (about 0 MB)"));
            click(client, "Install (about 0 MB)");
            assertEquals(List.of("Cancel download"), buttons(client, "Cancel download"));
            client.run("key escape");
            answer.countDown();
            client.await("\\[chat\\] \\[SimpleTV\\] WaterMedia is installed\\. Restart the game to start using SimpleTV\\.", WAIT);
            assertArrayEquals(jar, Files.readAllBytes(gameDir.resolve("mods/watermedia-3.0.1.jar")));
            assertTrue(Files.readString(gameDir.resolve("config/fabric_loader_dependencies.json")).contains("\"watermedia\""));
            client.run("/tv");
            assertEquals(List.of("Quit game", "Later"), buttons(client, "Quit game"));
        } finally {
            answer.countDown();
            server.stop(0);
        }
    }

    /** The texts of the open screen's buttons, once its first button reads {@code first} (within a few seconds). */
    static List<String> buttons(TestClient client, String first) throws Exception {
        List<String> buttons = List.of();
        for (int i = 0; i < 50 && (buttons.isEmpty() || !buttons.getFirst().equals(first)); i++) {
            client.run("wait 0.1");
            client.clear();
            client.run("screen");
            buttons = client.output().stream().filter(line -> line.startsWith("  button "))
                    .map(line -> line.substring(line.indexOf('"') + 1, line.lastIndexOf('"'))).toList();
        }
        return buttons;
    }

    /** Clicks the middle of the open screen's button with this text. */
    static void click(TestClient client, String text) throws Exception {
        client.clear();
        client.run("screen");
        String line = client.await("  button .* \"" + Pattern.quote(text) + "\"", WAIT);
        String[] at = line.trim().split(" ");
        client.run("click " + (Integer.parseInt(at[1]) + Integer.parseInt(at[3]) / 2) + " "
                + (Integer.parseInt(at[2]) + Integer.parseInt(at[4]) / 2));
    }
}
