package space.lorrano.urltv;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

/**
 * Small media made with the ffmpeg command line (a few seconds of test pattern and tone) and
 * served over HTTP on this machine. The directory also serves any other file a test writes there.
 */
final class TestMedia implements AutoCloseable {
    private final Path directory;
    private final HttpServer server;

    private TestMedia(Path directory, HttpServer server) {
        this.directory = directory;
        this.server = server;
    }

    /** clip.mp4: 4 s of 160×120 video with a 440 Hz tone; tone.mp3: 4 s of audio only. */
    static TestMedia serve(Path directory) throws IOException, InterruptedException {
        ffmpeg(directory, "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-f", "lavfi", "-i",
                "sine=frequency=440", "-t", "4", "-c:v", "mpeg4", "-c:a", "aac", "-movflags", "+faststart", "clip.mp4");
        ffmpeg(directory, "-f", "lavfi", "-i", "sine=frequency=660", "-t", "4", "tone.mp3");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Path file = directory.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(directory) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream body = exchange.getResponseBody()) {
                Files.copy(file, body);
            } catch (IOException closedEarly) {
                // The player may stop reading before the end.
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return new TestMedia(directory, server);
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    Path directory() {
        return directory;
    }

    private static void ffmpeg(Path directory, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-y", "-loglevel", "error"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(directory.toFile()).inheritIO().start();
        if (process.waitFor() != 0) throw new IOException("ffmpeg failed: " + command);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
