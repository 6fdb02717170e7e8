// Part of the start, standing in for the game's world renderer and window: with a display it owns a
// GLFW window and its OpenGL context on the client thread; without one the client runs without
// world rendering.
package standin.client;

import java.awt.image.BufferedImage;
import java.util.function.Consumer;

import net.minecraft.class_310;

class WorldView {
    /** Without a display: nothing is drawn and the frame image is black. */
    static WorldView create(Consumer<String> output, int width, int height) {
        output.accept("[render] No display: the client runs without world rendering.");
        return new WorldView();
    }

    long windowHandle() {
        return 0L;
    }

    void attach(class_310 client) {
    }

    void render() {
    }

    BufferedImage readFrame(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(java.awt.Color.BLACK);
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        return image;
    }

    void close() {
    }
}
