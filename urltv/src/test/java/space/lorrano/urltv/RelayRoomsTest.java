package space.lorrano.urltv;

import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.relay.RelayServer;

/** Two clients on one game server meet through the stand-in relay: a TV room and a radio channel. */
class RelayRoomsTest {
    private static final Duration WAIT = Duration.ofSeconds(20);

    @TempDir
    static Path dir;
    private static final RelayServer relay = new RelayServer();
    private static TestClient alice;
    private static TestClient bob;

    @BeforeAll
    static void start() throws Exception {
        int port = relay.start(0);
        alice = join("Alice", port);
        bob = join("Bob", port);
    }

    @AfterAll
    static void stop() {
        if (alice != null) alice.close();
        if (bob != null) bob.close();
        relay.stop();
    }

    @Test
    void memberJoinsByCodeReceivesTheHostsSnapshotAndLeaves() throws Exception {
        alice.run("/tv room host");
        Matcher code = Pattern.compile("Join code: ([A-Z]{6})").matcher(alice.await("TV room created\\. Join code: ", WAIT));
        code.find();
        bob.run("/tv room join " + code.group(1));
        bob.await("Joined the TV room\\. Join code: " + code.group(1), WAIT);
        // Made after the join, so only the host's next snapshot can bring it to the member.
        alice.run("/tv create lobby public");
        poll(bob, "/tv list", "\\[Public\\] lobby");
        alice.run("/tv react \"🔥\"");
        alice.await("Sent a reaction around the TV: 🔥 \\(lobby\\)", WAIT);
        // Every member refuses a snapshot with a loopback link, so the public TV's queue does too.
        alice.run("/tv url lobby http://127.0.0.1:1/clip.mp4");
        alice.await("Public TVs cannot use local or private-network addresses\\.", WAIT);
        poll(alice, "/tv room status", "TV room \\| " + code.group(1) + " \\| Members 2 \\| Host");
        bob.run("/tv room leave");
        bob.await("Left the relayed TV room\\.", WAIT);
        poll(alice, "/tv room status", "TV room \\| " + code.group(1) + " \\| Members 1 \\| Host");
        poll(bob, "/tv list", "No TVs have been created");
    }

    @Test
    void radioTrackAddedByOneIsSkippedByBothVotes() throws Exception {
        try (TestMedia media = TestMedia.serve(dir)) {
            ffmpeg(dir, "-f", "lavfi", "-i", "sine=frequency=330", "-t", "20", "long.mp3");
            alice.run("/radio join lounge");
            bob.run("/radio join lounge");
            // The queue screen opens once the chat screen that ran the command has closed.
            alice.run("/radio queue");
            poll(alice, "screen", "\\[screen\\] space\\.lorrano\\.urltv\\.RadioQueueScreen \"");
            alice.run("key escape");
            // Radio links must look public: this machine's own name, which the policy lets pass.
            alice.run("/radio add " + onThisHost(media.url("long.mp3")), "/radio add " + onThisHost(media.url("tone.mp3")));
            poll(bob, "/radio list", "Track list \\(2\\)");
            alice.run("/radio skip");
            bob.run("/radio skip");
            poll(alice, "/radio list", "▶ 1\\. \\S*tone\\.mp3");
            poll(bob, "/radio list", "▶ 1\\. \\S*tone\\.mp3");
        }
    }

    private static TestClient join(String name, int port) throws Exception {
        TestClient client = new TestClient(dir.resolve(name), "--username", name);
        client.run("connect 127.0.0.1:25565", "players Alice Bob", "/tv relay url ws://127.0.0.1:" + port + "/ws");
        poll(client, "/tv relay status", "Room invitations: Connected");
        return client;
    }

    /** Runs the line until the output shows the pattern, since relay replies arrive later. */
    private static void poll(TestClient client, String line, String regex) throws Exception {
        long deadline = System.nanoTime() + WAIT.toNanos();
        while (true) {
            client.clear();
            client.run(line);
            try {
                client.await(regex, Duration.ofMillis(500));
                return;
            } catch (AssertionError notYet) {
                if (System.nanoTime() > deadline) throw notYet;
            }
        }
    }

    private static String onThisHost(String url) throws Exception {
        URI uri = URI.create(url);
        return new URI("http", null, InetAddress.getLocalHost().getHostName(), uri.getPort(), uri.getPath(), null, null).toString();
    }

    private static void ffmpeg(Path directory, String... args) throws Exception {
        ProcessBuilder builder = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error");
        builder.command().addAll(List.of(args));
        if (builder.directory(directory.toFile()).inheritIO().start().waitFor() != 0) throw new IllegalStateException("ffmpeg failed");
    }
}
