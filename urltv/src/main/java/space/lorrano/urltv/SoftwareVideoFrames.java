/*
 * Turns frames drawn by an AWT player engine into packed pixel arrays and gives the newest one to
 * a consumer. The engine's frame callback converts each image into a recycled buffer and publishes
 * it under a lock with a version counter. A reader passes the version it last saw, so it uploads
 * only when a newer frame exists.
 */
package space.lorrano.urltv;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import org.watermedia.api.player.AWTEngine;
import org.watermedia.api.player.GFXEngine;
import org.watermedia.api.player.PlayerAPI;

final class SoftwareVideoFrames {
    interface Upload {
        void accept(int[] pixels, int width, int height);
    }

    private final Object lock = new Object();
    private volatile AWTEngine engine;
    private int[] spare, latest;
    private int width, height;
    private long version;

    GFXEngine createEngine() {
        AWTEngine created = PlayerAPI.awtEngine(this::onFrame);
        engine = created;
        return created;
    }

    private void onFrame() {
        AWTEngine source = engine;
        BufferedImage image = source == null ? null : source.image();
        if (image == null) return;
        int frameWidth = image.getWidth(), frameHeight = image.getHeight();
        int[] argb = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        int count = frameWidth * frameHeight;
        if (count <= 0 || argb.length < count) return;
        int[] target;
        // The spare buffer is taken out under the lock so conversion runs unlocked; it is reused
        // only when its length matches the frame.
        synchronized (lock) { target = spare; spare = null; }
        if (target == null || target.length != count) target = new int[count];
        // Swap red and blue channels and force full alpha.
        for (int i = 0; i < count; i++) {
            int pixel = argb[i];
            // For example, 0x80112233 becomes 0xFF332211.
            target[i] = 0xFF000000 | (pixel & 0xFF00) | ((pixel >>> 16) & 0xFF) | ((pixel & 0xFF) << 16);
        }
        synchronized (lock) {
            // The displaced frame becomes the next spare, so two arrays alternate.
            spare = latest; latest = target;
            width = frameWidth; height = frameHeight; version++;
        }
    }

    long frameCount() { synchronized (lock) { return version; } }

    long latest(long seen, Upload upload) {
        synchronized (lock) {
            // Upload runs while the lock is held, so the array cannot be recycled mid-read;
            // returning version lets the caller skip it next time.
            if (latest == null || version == seen) return seen;
            upload.accept(latest, width, height);
            return version;
        }
    }
}
