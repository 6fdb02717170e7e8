// Stand-in for WaterMedia's org.watermedia.api.player.AWTEngine: frames as a BufferedImage backed by
// a DataBufferInt of ARGB pixels; onFrame runs on the decoder thread after each new frame.
package org.watermedia.api.player;

import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_RGB32;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AWTEngine extends GFXEngine {
    private final Runnable onFrame;
    private volatile BufferedImage image;

    AWTEngine(Runnable onFrame) {
        this.onFrame = onFrame;
    }

    /** The latest frame, or null before the first one. */
    public BufferedImage image() { return image; }

    @Override
    int pixelFormat() { return AV_PIX_FMT_RGB32; } // ARGB packed in native-endian ints

    @Override
    void frame(ByteBuffer pixels, int width, int height) {
        BufferedImage target = image;
        if (target == null || target.getWidth() != width || target.getHeight() != height) {
            target = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }
        final int[] argb = ((DataBufferInt) target.getRaster().getDataBuffer()).getData();
        pixels.duplicate().order(ByteOrder.nativeOrder()).asIntBuffer().get(argb, 0, width * height);
        image = target;
        if (onFrame != null) onFrame.run();
    }
}
