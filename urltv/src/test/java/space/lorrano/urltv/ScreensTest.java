/*
 * Drives one shared game client through the mod's screens by typing console commands, then checks
 * each effect through ScreenProbe calls, chat lines, the saved settings file or screenshots. The
 * client, a RelayServer on a free port and a TestMedia file server are set up once for all tests,
 * and the settings file is written before the client starts. Because every test uses the same
 * client, closeScreens escapes back to no screen first, and tests that change shared state
 * (dimension, hosted room, radio membership) undo it at their end. click finds a widget in the
 * screen listing and clicks its centre; awaitTrue polls the probe for replies that arrive later.
 */
package space.lorrano.urltv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.relay.RelayServer;

/**
 * Each screen opened from its start in one client on a server, used through one of its controls
 * (clicked where the screen lists it), and the change read back from the mod.
 */
class ScreensTest {
    /**
     * Class name handed to client.call, which runs the named static ScreenProbe method on the
     * client thread, as ScreenProbe's own comment states.
     */
    private static final String PROBE = "space.lorrano.urltv.ScreenProbe";
    private static final Duration WAIT = Duration.ofSeconds(10);
    /**
     * A widget line of the screen listing: two spaces, kind, x, y, width, height, quoted text. For
     * "  button 100 40 200 20 "Confirm"" click reads kind button and clicks the centre (100 +
     * 200/2, 40 + 20/2) = (200, 50).
     */
    private static final Pattern WIDGET = Pattern.compile("^  (\\w+) (\\d+) (\\d+) (\\d+) (\\d+) \"(.*)\"");

    @TempDir
    static Path dir;
    private static RelayServer relay;
    private static int relayPort;
    private static TestMedia media;
    private static TestClient client;

    @BeforeAll
    static void start() throws Exception {
        relay = new RelayServer();
        relayPort = relay.start(0);
        // Media files live in their own folder under the temp dir, apart from the game folder;
        // tests get links to them through media.url.
        media = TestMedia.serve(Files.createDirectories(dir.resolve("media")));
        // The relay setting points at this machine from the start.
        Path settings = Files.createDirectories(dir.resolve("game/config/url-tv")).resolve("client-settings.json");
        Files.writeString(settings, "{\"relayUrl\": \"ws://127.0.0.1:" + relayPort + "/ws\"}");
        // Started only after the settings file exists, so the very first load already sees the
        // relay URL.
        client = new TestClient(dir.resolve("game"));
        // This one connection serves every test; nothing reconnects between them.
        client.run("connect play.example:25565");
    }

    @AfterAll
    static void stop() {
        client.close();
        relay.stop();
        media.close();
    }

    /** Closes what an earlier test left open, screen by screen (a child returns to its parent). */
    @BeforeEach
    void closeScreens() throws Exception {
        // At most three escapes, enough for a screen nested two deep; screen() is read again
        // before each press, so the loop stops as soon as the listing reports none.
        for (int i = 0; i < 3 && !screen().endsWith("none"); i++) client.run("key escape");
    }

    @Test
    void keyBindingOpensTheSelectionOrTheOnlyTv() throws Exception {
        // With no TV yet, pressing k both posts the chat notice and leaves TvSelectionScreen open,
        // which the next two lines check.
        client.run("dim url_tv:keys", "bind key.url_tv.open_settings k", "key k");
        client.await("\\[chat\\] \\[SimpleTV\\] There are no TVs to configure\\.", WAIT);
        assertTrue(screen().contains("TvSelectionScreen"));
        client.run("key escape", "/tv create k1", "key k");
        // With exactly one TV the key skips the selection and opens that TV's control screen,
        // titled with its id.
        assertTrue(screen().contains("TvControlScreen \"SimpleTV — k1\""));
        client.run("key escape", "/tv create k2", "key k");
        // A second TV brings the selection back; clicking the entry for k2 then opens its control
        // screen.
        assertTrue(screen().contains("TvSelectionScreen"));
        click("k2");
        assertTrue(screen().contains("TvControlScreen \"SimpleTV — k2\""));
        // Undoes the dim switch so later tests run where the rest do.
        client.run("key escape", "dim minecraft:overworld");
    }

    @Test
    void controlScreenTabEditsTheTvAndRemoveTakesTwoClicks() throws Exception {
        client.run("/tv create ctl", "/tv settings ctl");
        click("Display");
        // The button's label shows the current state, so clicking "View lock OFF" turns the lock
        // on, as viewLocked then confirms.
        click("View lock OFF");
        assertTrue((boolean) client.call(PROBE, "viewLocked", "ctl"));
        client.run("key escape", "/tv edit ctl");
        click("Delete TV");
        // Delete TV only asks for confirmation: the TV must still exist here, and it goes only
        // after Confirm, which also closes the screen completely.
        assertTrue((boolean) client.call(PROBE, "tvExists", "ctl"));
        click("Confirm");
        assertFalse((boolean) client.call(PROBE, "tvExists", "ctl"));
        assertTrue(screen().endsWith("none"));
    }

    @Test
    void queueScreenAddsALinkAndClearsOnTheSecondClick() throws Exception {
        client.run("/tv create que", "/tv settings que");
        click("Open all");
        assertTrue(screen().contains("TvQueueScreen"));
        // An empty label matches the first field, since every text starts with the empty string;
        // clicking it is what lets the following type command go into it.
        click("field", "");
        client.run("type " + media.url("clip.mp4"));
        click("Add");
        client.await("Added 1 video\\(s\\) to the queue: que", WAIT);
        // client.call returns the probe's int boxed, so it compares equal to the boxed 1.
        assertEquals(1, client.call(PROBE, "queueSize", "que"));
        click("Clear");
        // Clear asks for confirmation the same way as Delete TV; the queue empties only after
        // Confirm.
        click("Confirm");
        assertEquals(0, client.call(PROBE, "queueSize", "que"));
    }

    @Test
    void advancedSettingsToggleIsSaved() throws Exception {
        client.run("/tv config");
        // The toggle starts ON, so one click turns it off, and the file is read at once with the
        // screen still open, so the change must be saved on the click itself.
        click("Auto update ON");
        String settings = Files.readString(dir.resolve("game/config/url-tv/client-settings.json"));
        assertTrue(settings.contains("\"autoUpdate\": false"), settings);
    }

    @Test
    void roomBrowserWithoutARelayWaitsForIt() throws Exception {
        int closedPort;
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there
        // when the relay URL is pointed at it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        client.run("/tv relay url ws://127.0.0.1:" + closedPort + "/ws", "/tv room list");
        assertTrue(screen().contains("TvRoomBrowserScreen"));
        click("Refresh");
        // The directory error is set asynchronously after Refresh, so it is polled until it reads
        // the reconnect wait.
        awaitTrue(() -> client.call(PROBE, "roomDirectoryError").equals("Waiting for the relay to reconnect."));
    }

    @Test
    void roomPlayersScreenTurnsInviteOnlyOn() throws Exception {
        // An earlier test may have left the relay URL on a closed port, so each relay test
        // reconnects and waits for Connected first.
        useRelay();
        client.run("/tv room host");
        client.await("TV room created\\. Join code: ", WAIT);
        client.run("/tv room players");
        assertTrue(screen().contains("TvRoomPlayersScreen"));
        // The label names the current state, Off, so one click switches invite-only on.
        click("Invite-only: Off");
        client.await("This room is now invite-only", WAIT);
        // Destroys the room so no later test finds one already hosted.
        client.run("key escape", "/tv room destroy");
    }

    @Test
    void radioQueueScreenAddsATrack() throws Exception {
        useRelay();
        client.run("/radio join lobby");
        awaitTrue(() -> (boolean) client.call(PROBE, "radioJoined"));
        client.run("/radio queue");
        awaitTrue(() -> screen().contains("RadioQueueScreen"));
        click("field", "");
        // Radio takes public links only; a play length keeps the track queued though it cannot load here.
        client.run("type http://radio.test/tone.mp3 600");
        click("Add");
        awaitTrue(() -> (int) client.call(PROBE, "radioTracks") == 1);
        client.run("key escape", "/radio leave");
    }

    @Test
    void placementOverlayShowsOnlyWhilePlacing() throws Exception {
        // Shot taken while placement runs; escape then cancels it, and the second shot shows the
        // same view without the overlay.
        client.run("/tv create plc", "/tv place plc", "shot " + dir.resolve("placing.png"));
        client.run("key escape");
        client.await("Placement cancelled", WAIT);
        client.run("shot " + dir.resolve("placed.png"));
        BufferedImage placing = ImageIO.read(dir.resolve("placing.png").toFile());
        BufferedImage placed = ImageIO.read(dir.resolve("placed.png").toFile());
        int changed = 0;
        // The overlay's strip at the top middle (GUI y 8..30, drawn at scale 2).
        for (int y = 16; y < 60; y++) {
            // Screen pixels x 540..739 and y 16..59 are GUI x 270..369 and y 8..29 at scale 2; of
            // these 200 × 44 = 8800 pixels, more than 2000 must differ.
            for (int x = 540; x < 740; x++) if (placing.getRGB(x, y) != placed.getRGB(x, y)) changed++;
        }
        assertTrue(changed > 2000, changed + " pixels changed");
    }

    private static void useRelay() throws Exception {
        client.run("/tv relay url ws://127.0.0.1:" + relayPort + "/ws");
        // Polled because the relay connection opens some time after the URL is set.
        awaitTrue(() -> ((String) client.call(PROBE, "relayStatus")).startsWith("Connected"));
    }

    /** The open screen as the console's screen line names it: class and title, or none. */
    private static String screen() throws Exception {
        // Clearing first makes await return this listing's screen line, not one from an earlier
        // listing.
        client.clear();
        client.run("screen");
        return client.await("^\\[screen\\] ", WAIT);
    }

    /** Clicks the middle of the open screen's first widget whose text starts with the label. */
    private static void click(String label) throws Exception {
        click("button", label);
    }

    private static void click(String kind, String label) throws Exception {
        // Refreshes the listing that the loop below reads from output().
        screen();
        for (String line : client.output()) {
            Matcher widget = WIDGET.matcher(line);
            if (widget.find() && widget.group(1).equals(kind) && widget.group(6).startsWith(label)) {
                // Centre of the widget: left edge plus half the width, and below, top edge plus
                // half the height.
                int x = Integer.parseInt(widget.group(2)) + Integer.parseInt(widget.group(4)) / 2;
                int y = Integer.parseInt(widget.group(3)) + Integer.parseInt(widget.group(5)) / 2;
                client.run("click " + x + " " + y);
                return;
            }
        }
        throw new AssertionError("No widget \"" + label + "\" in " + client.output());
    }

    /**
     * Checks every 50 ms until WAIT runs out; an exception from the condition is not caught and
     * ends the wait at once.
     */
    private static void awaitTrue(Callable<Boolean> condition) throws Exception {
        long deadline = System.nanoTime() + WAIT.toNanos();
        while (!condition.call()) {
            if (System.nanoTime() > deadline) throw new AssertionError("Condition not met in " + WAIT);
            Thread.sleep(50);
        }
    }
}
