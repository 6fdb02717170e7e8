package space.lorrano.urltv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.room.LegacyRoomHost;

/** Jobs that the game server or another player's client starts: server audio, chat invites, legacy rooms. */
class GameServerJobsTest {
    private static final Duration WAIT = Duration.ofSeconds(15);

    @TempDir
    Path dir;

    @Test
    void serverAudioStatePlaysTheTrackAndReportsItsEnd() throws Exception {
        try (TestMedia media = TestMedia.serve(Files.createDirectories(dir.resolve("media")));
             TestClient client = new TestClient(dir.resolve("game"))) {
            client.run("connect 127.0.0.1:25565");
            client.await("\\[to server\\] url_tv:server_audio \\{\"type\":\"hello\"", WAIT);
            // 4 s of tone, joined 2.5 s in: it plays out in about 1.5 s.
            client.run("payload url_tv:server_audio {\"type\":\"state\",\"track\":{\"id\":\"track0001\",\"url\":\""
                    + media.url("tone.mp3") + "\"},\"paused\":false,\"elapsed\":2500,\"volume\":100}");
            client.await("\\{\"type\":\"metadata\",\"version\":\"[^\"]+\",\"trackId\":\"track0001\",\"title\":\"tone.mp3\"", WAIT);
            client.await("\\{\"type\":\"ended\",\"version\":\"[^\"]+\",\"trackId\":\"track0001\"", WAIT);
        }
    }

    @Test
    void chatInviteFromAListedPlayerBecomesACardAndAMalformedOneStaysInChat() throws Exception {
        String valid = "SimpleTV mod invite. UTV1_" + encode("Bob\nurltv://127.0.0.1:38591/abcdefghijklmnop1234");
        String malformed = "SimpleTV mod invite. UTV1_" + encode("Bob urltv://127.0.0.1:38591/abcdefghijklmnop1234");
        try (TestClient client = new TestClient(dir)) {
            client.run("connect 127.0.0.1:25565", "players Bob", "hear Bob " + valid, "hear Bob " + malformed);
            client.await("\\[chat\\] \\[SimpleTV\\] Bob invited you to a TV room\\.", WAIT);
            client.await("\\[chat\\] <Bob> " + malformed, WAIT);
            assertFalse(client.output().contains("[chat] <Bob> " + valid));
        }
        // A 16-letter name and a 128-character token encode to more than 220 characters.
        String longInvite = "urltv://127.0.0.1:38591/" + "abcdefgh".repeat(16);
        assertEquals(longInvite, TvInviteCodec.find("SimpleTV mod invite. UTV1_"
                + encode("Alexander_Thomas\n" + longInvite)).orElseThrow().invite());
    }

    @Test
    void legacyJoinReceivesTheHostSnapshotAndADelegatedHostCannotDestroyTheRoom() throws Exception {
        LegacyRoomHost host = new LegacyRoomHost("127.0.0.1:25565", null, "Bob", line -> { });
        host.start(0);
        host.tv("lobby", null, null);
        try (TestClient client = new TestClient(dir)) {
            client.run("connect 127.0.0.1:25565", "/tv room join " + host.invite());
            client.await("\\[chat\\] \\[SimpleTV\\] Connected to the public TV room\\.", WAIT);
            client.run("/tv list");
            client.await("\\[chat\\] • \\[Public\\] lobby — ", WAIT);
            // The room stays on the host that delegated it, so destroying it is not for this client.
            host.delegate("Player");
            client.await("\\[chat\\] \\[SimpleTV\\] You are now the host\\.", WAIT);
            client.run("/tv room destroy");
            client.await("\\[chat\\] \\[SimpleTV\\] Only the host can destroy the TV room\\.", WAIT);
        } finally {
            host.stop();
        }
    }

    private static String encode(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
