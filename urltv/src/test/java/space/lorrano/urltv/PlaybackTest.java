package space.lorrano.urltv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlaybackTest {
    private static final Duration LOAD = Duration.ofSeconds(20);

    @TempDir
    Path dir;

    @Test
    void queuedLinksPlayToTheEndAndTheNextTakesOver() throws Exception {
        try (TestMedia media = TestMedia.serve(Files.createDirectories(dir.resolve("media")));
             TestClient client = new TestClient(dir.resolve("game"))) {
            client.run("world demo", "/tv create demo", "/tv url demo " + media.url("clip.mp4"),
                "/tv url demo " + media.url("tone.mp3"));
            client.await("Now playing: ▶ clip\\.mp4", LOAD);
            client.run("wait 1", "/tv list");
            client.await("• \\[Private\\] demo — Playing", LOAD);
            client.await("Now playing: ▶ tone\\.mp3", LOAD);
            client.run("/tv queue demo list");
            client.await("demo queue \\(1\\)", LOAD);
            client.await("▶ 1\\. tone\\.mp3", LOAD);
        }
    }

    @Test
    void aLinkThatCannotBeLoadedShowsItsCauseAndGivesUpAfterThreeTries() throws Exception {
        try (TestMedia media = TestMedia.serve(Files.createDirectories(dir.resolve("media")));
             TestClient client = new TestClient(dir.resolve("game"))) {
            Path gone = Files.copy(media.directory().resolve("clip.mp4"), media.directory().resolve("gone.mp4"));
            client.run("world demo", "/tv create demo", "/tv url demo " + media.url("gone.mp4"));
            client.await("Now playing: ▶ gone\\.mp4", LOAD);
            client.run("/tv stop demo");
            Files.delete(gone);
            client.run("/tv play demo");
            client.await("reconnecting with a fresh URL at 360p", LOAD);
            long deadline = System.nanoTime() + LOAD.toNanos();
            while (failures(client) < 3 && System.nanoTime() < deadline) Thread.sleep(100);
            assertEquals(3, failures(client));
            client.run("/tv list");
            client.await("demo — Error: Automatic recovery failed three times", LOAD);
        }
    }

    private static long failures(TestClient client) {
        return client.output().stream()
            .filter(line -> line.equals("[chat] [SimpleTV] Load failed: Could not open the media: Server returned 404 Not Found"))
            .count();
    }

    @Test
    void aPlayLengthEndsTheEntryEarly() throws Exception {
        try (TestMedia media = TestMedia.serve(Files.createDirectories(dir.resolve("media")));
             TestClient client = new TestClient(dir.resolve("game"))) {
            client.run("world demo", "/tv create demo", "/tv url demo " + media.url("clip.mp4") + " 1",
                "/tv url demo " + media.url("tone.mp3"));
            client.await("Now playing: ▶ clip\\.mp4", LOAD);
            long started = System.nanoTime();
            client.await("Now playing: ▶ tone\\.mp3", LOAD);
            // The clip itself lasts 4 s.
            assertTrue(System.nanoTime() - started < 3_500_000_000L);
        }
    }

    @Test
    void subtitlesOfferedByTheSourceFollowThePlayTime() throws Exception {
        try (TestMedia media = TestMedia.serve(Files.createDirectories(dir.resolve("media")));
             TestClient client = new TestClient(dir.resolve("game"))) {
            playWithSubtitles(media, client, "Second line");
            awaitSubtitle(client, "First line");
            awaitSubtitle(client, "Second line");
        }
    }

    /** TV demo plays page, which offers a track of two cues: First line for 2 s, then second for 2 s. */
    static void playWithSubtitles(TestMedia media, TestClient client, String second) throws Exception {
        Files.writeString(media.directory().resolve("clip.vtt"),
            "WEBVTT\n\n00:00.000 --> 00:02.000\nFirst line\n\n00:02.000 --> 00:04.000\n" + second + "\n");
        client.call("space.lorrano.urltv.PlaybackProbe", "offerSubtitles", media.url("page"),
            media.url("clip.mp4"), media.url("clip.vtt"));
        client.run("world demo", "/tv create demo");
        client.call("space.lorrano.urltv.PlaybackProbe", "setSubtitles", "demo", true);
        client.run("/tv url demo " + media.url("page"));
    }

    static void awaitSubtitle(TestClient client, String text) throws Exception {
        long deadline = System.nanoTime() + LOAD.toNanos();
        Object shown;
        do {
            shown = client.call("space.lorrano.urltv.PlaybackProbe", "subtitleText", "demo");
            if (text.equals(shown)) return;
            Thread.sleep(50);
        } while (System.nanoTime() < deadline);
        assertEquals(text, shown);
    }
}
