package space.lorrano.urltv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldRenderTest {
    @TempDir
    Path directory;

    /**
     * The TV is created 4 blocks ahead at eye level, so its screen covers the middle of the frame. Its
     * source offers a subtitle track: with Subtitles ON the current cue is drawn, with them OFF none.
     */
    @Test
    void playingClipIsDrawnOnTheTvScreen() throws Exception {
        String display = System.getenv("DISPLAY");
        assumeTrue(display != null && !display.isBlank(), "World rendering needs a display");
        Path media = Files.createDirectories(directory.resolve("media"));
        try (TestMedia server = TestMedia.serve(media);
             TestClient client = new TestClient(Files.createDirectories(directory.resolve("game")))) {
            PlaybackTest.playWithSubtitles(server, client, "Next");
            PlaybackTest.awaitSubtitle(client, "First line");
            BufferedImage cue = shot(client, "cue.png");
            PlaybackTest.awaitSubtitle(client, "Next");
            BufferedImage first = shot(client, "first.png");
            client.call("space.lorrano.urltv.PlaybackProbe", "setSubtitles", "demo", false);
            client.run("wait 1");
            BufferedImage second = shot(client, "second.png");
            // Right of the screen's centre the test pattern has its yellow bar (not the backing, sky or ground).
            int pixel = first.getRGB(664, 300);
            assertTrue((pixel >> 16 & 0xFF) > 200 && (pixel >> 8 & 0xFF) > 200 && (pixel & 0xFF) < 60,
                    "The screen shows " + Integer.toHexString(pixel));
            assertNotEquals(0, changedPixels(first, second, 500, 230, 800, 440), "The screen shows the same frame");
            assertTrue(textWidth(cue) > 100, "The first cue is not drawn: " + textWidth(cue));
            assertTrue(textWidth(first) > 40 && textWidth(first) < textWidth(cue) - 40,
                    "The next cue does not replace the first: " + textWidth(first));
            assertEquals(0, textWidth(second), "Subtitles OFF, yet text is drawn");
        }
    }

    private BufferedImage shot(TestClient client, String name) throws Exception {
        Path file = directory.resolve(name);
        // A shot reads the last frame drawn, which may be older than what a probe just saw.
        client.run("wait 0.2", "shot " + file);
        return ImageIO.read(file.toFile());
    }

    /** How wide the white (text) pixels spread in the subtitle's strip: under the text's box the video is darkened. */
    private static int textWidth(BufferedImage image) {
        int left = Integer.MAX_VALUE, right = -1;
        for (int y = 445; y < 495; y++) {
            for (int x = 520; x < 760; x++) {
                if ((image.getRGB(x, y) & 0xE0E0E0) != 0xE0E0E0) continue;
                left = Math.min(left, x);
                right = Math.max(right, x);
            }
        }
        return Math.max(0, right - left + 1);
    }

    private static int changedPixels(BufferedImage a, BufferedImage b, int left, int top, int right, int bottom) {
        int changed = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) if (a.getRGB(x, y) != b.getRGB(x, y)) changed++;
        }
        return changed;
    }
}
