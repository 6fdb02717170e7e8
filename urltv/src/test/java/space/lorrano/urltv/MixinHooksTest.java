package space.lorrano.urltv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.relay.RelayServer;

/** Each mixin hook through one running client: the input from the console, then its effect on the mod. */
class MixinHooksTest {
    private static final String PROBE = "space.lorrano.urltv.MixinProbe";
    private static final Duration WAIT = Duration.ofSeconds(15);

    @TempDir
    static Path dir;
    private static RelayServer relay;
    private static TestMedia media;
    private static TestClient client;
    private static String userDir;

    @BeforeAll
    static void start() throws Exception {
        relay = new RelayServer();
        int port = relay.start(0);
        media = TestMedia.serve(Files.createDirectories(dir.resolve("media")));
        // A yt-dlp where WaterMedia keeps its binaries (under the working directory) that answers
        // with the local clip and names the arguments it was given in the title.
        Path ytDlp = Files.createDirectories(dir.resolve("watermedia/binaries")).resolve("yt-dlp");
        Files.writeString(ytDlp, "#!/bin/sh\nprintf '{\"title\":\"yt-dlp %s\",\"duration\":4,\"height\":120,\"url\":\""
                + media.url("clip.mp4") + "\"}\\n' \"$*\"\n");
        assertTrue(ytDlp.toFile().setExecutable(true));
        userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", dir.toString());
        client = new TestClient(dir.resolve("game"));
        client.run("connect 127.0.0.1:25565", "/tv relay url ws://127.0.0.1:" + port + "/ws");
    }

    @AfterAll
    static void stop() {
        if (client != null) client.close();
        if (media != null) media.close();
        if (relay != null) relay.stop();
        if (userDir != null) System.setProperty("user.dir", userDir);
    }

    /** Stands at a spot of its own, looking south, with a new private TV 4 blocks ahead. */
    private static void standBefore(int spot, String id) throws Exception {
        client.run("pos " + spot * 1000 + " 64 0", "look 0 0", "/tv create " + id);
        client.await("TV created: " + id, WAIT);
        client.clear();
    }

    private static Object probe(String method, Object... args) throws Exception {
        return client.call(PROBE, method, args);
    }

    @Test
    void rightClickOpensTheControlsOrFinishesAPlacement() throws Exception {
        standBefore(1, "use-tv");
        client.run("use");
        client.await("\\[screen\\] space.lorrano.urltv.TvControlScreen", WAIT);
        client.run("key escape", "/tv place use-tv");
        assertTrue((Boolean) probe("placing"));
        client.run("use");
        client.await("Placed the TV at your gaze position: use-tv", WAIT);
        assertFalse((Boolean) probe("placing"));
    }

    @Test
    void wheelSetsThePlacementDistance() throws Exception {
        standBefore(2, "wheel-tv");
        client.run("/tv place wheel-tv");
        assertEquals(4.0, (Double) probe("placementDistance"), 0.01);
        client.run("scroll 2");
        assertEquals(5.0, (Double) probe("placementDistance"), 0.01);
        client.run("use");
    }

    @Test
    void escCancelsAPlacementAndNeverReachesTheGame() throws Exception {
        standBefore(3, "esc-tv");
        String pose = (String) probe("pose", "esc-tv");
        client.run("/tv place esc-tv", "scroll 4");
        assertNotEquals(pose, probe("pose", "esc-tv"));
        client.run("key escape");
        client.await("Placement cancelled and the previous position was restored", WAIT);
        assertEquals(pose, probe("pose", "esc-tv"));
        assertFalse((Boolean) probe("placing"));
        assertFalse(client.output().contains("[screen] net.minecraft.class_433"), "the game menu opened");
    }

    @Test
    void crosshairIsHiddenOverATvOnlyWithTheOption() throws Exception {
        standBefore(4, "cross-tv");
        assertTrue(crosshairSettlesAt(false));
        probe("hideCrosshairOverTv", false);
        assertTrue(crosshairSettlesAt(true));
        probe("hideCrosshairOverTv", true);
        assertTrue(crosshairSettlesAt(false));
    }

    private static boolean crosshairSettlesAt(boolean drawn) throws Exception {
        for (int frame = 0; frame < 40; frame++) {
            if ((Boolean) probe("crosshairDrawn") == drawn) return true;
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    void speedHooksLetTvSpeedChangeTheRate() throws Exception {
        standBefore(5, "speed-tv");
        client.run("/tv url speed-tv " + media.url("clip.mp4"));
        for (int i = 0; i < 100 && (Long) probe("playbackTime", "speed-tv") == 0; i++) Thread.sleep(50);
        client.run("/tv speed speed-tv 2");
        client.await("Set playback speed to 2.00x: speed-tv", WAIT);
        long before = (Long) probe("playbackTime", "speed-tv");
        long[] frames = (long[]) probe("audioFrames", "speed-tv");
        Thread.sleep(1000);
        long played = (Long) probe("playbackTime", "speed-tv") - before;
        long[] after = (long[]) probe("audioFrames", "speed-tv");
        assertTrue(played > 1500, "played " + played + " ms in one second");
        // The mixin's time stretcher writes about half the frames pushed to the line.
        long pushed = after[0] - frames[0], written = after[1] - frames[1];
        assertTrue(pushed > 0 && written > pushed * 0.35 && written < pushed * 0.65,
                "wrote " + written + " of " + pushed + " frames pushed");
        client.run("/tv remove speed-tv");
    }

    @Test
    void youTubeLinksAreResolvedWithTheExtractorArguments() throws Exception {
        standBefore(6, "yt-tv");
        client.run("/tv url yt-tv https://www.youtube.com/watch?v=mixinhooks1");
        client.await("Loading video: yt-dlp --dump-single-json --no-playlist --ignore-config --no-warnings "
                + "--extractor-args youtube:player_client=android -- https://www\\.youtube\\.com/", WAIT);
        client.run("/tv remove yt-tv");
    }

    @Test
    void fVotesToSkipOnASharedTvInARoomAndPassesOtherwise() throws Exception {
        standBefore(7, "f-private");
        client.run("bind key.url_tv.open_settings f", "key f");
        client.await("\\[screen\\] space.lorrano.urltv.Tv(Selection|Control)Screen", WAIT);
        client.run("key escape");
        for (int i = 0; i < 40 && !client.output().contains("[chat] [SimpleTV] Room invitations: Connected"); i++) {
            client.run("/tv relay status");
            Thread.sleep(250);
        }
        client.run("pos 7000 64 100", "/tv room host");
        client.await("TV room created", WAIT);
        client.run("/tv create f-shared 4 2.25 public", "/tv url f-shared https://www.youtube.com/watch?v=mixinhooks2");
        client.await("Now playing: ", WAIT);
        // Paused, the clip stays the current entry until the host's next room snapshot (every 2 s)
        // has told the relay about it.
        client.run("/tv pause f-shared");
        Thread.sleep(2500);
        client.clear();
        client.run("key f");
        client.await("Cast a skip vote for the current video with F\\.", WAIT);
        client.await("Player voted to skip \\(1/1\\)", WAIT);
        assertFalse(client.output().stream().anyMatch(line -> line.startsWith("[screen] space.lorrano")), "F reached the game");
        client.run("/tv room leave");
    }

    @Test
    void renderHooksReadTheShadowFlagAndCaptureTheMatrices() throws Exception {
        assertFalse((Boolean) probe("shadowsThroughAccessor", false));
        assertTrue((Boolean) probe("shadowsThroughAccessor", true));
        assertEquals(6.0f, (Float) probe("capturedOriginX", 3.0f), 1e-6);
    }
}
