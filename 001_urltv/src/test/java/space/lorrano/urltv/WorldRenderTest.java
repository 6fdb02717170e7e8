package space.lorrano.urltv;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldRenderTest {
    @TempDir
    Path directory;

    /** The TV is created 4 blocks ahead at eye level, so its screen covers the middle of the frame. */
    @Test
    void playingClipIsDrawnOnTheTvScreen() throws Exception {
        String display = System.getenv("DISPLAY");
        assumeTrue(display != null && !display.isBlank(), "World rendering needs a display");
        Path media = Files.createDirectories(directory.resolve("media"));
        try (TestMedia server = TestMedia.serve(media);
             TestClient client = new TestClient(Files.createDirectories(directory.resolve("game")))) {
            client.run("world demo", "/tv create demo", "/tv url demo " + server.url("clip.mp4"));
            client.await("Now playing", Duration.ofSeconds(15));
            client.run("wait 0.5");
            BufferedImage first = shot(client, "first.png");
            client.run("wait 1");
            BufferedImage second = shot(client, "second.png");
            // Right of the screen's centre the test pattern has its yellow bar (not the backing, sky or ground).
            int pixel = first.getRGB(664, 300);
            assertTrue((pixel >> 16 & 0xFF) > 200 && (pixel >> 8 & 0xFF) > 200 && (pixel & 0xFF) < 60,
                    "The screen shows " + Integer.toHexString(pixel));
            assertNotEquals(0, changedPixels(first, second, 500, 230, 800, 490), "The screen shows the same frame");
        }
    }

    private BufferedImage shot(TestClient client, String name) throws Exception {
        Path file = directory.resolve(name);
        client.run("shot " + file);
        return ImageIO.read(file.toFile());
    }

    private static int changedPixels(BufferedImage a, BufferedImage b, int left, int top, int right, int bottom) {
        int changed = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) if (a.getRGB(x, y) != b.getRGB(x, y)) changed++;
        }
        return changed;
    }
}
