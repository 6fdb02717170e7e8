// Stand-in for Minecraft's VertexConsumerProvider (intermediary class_4597). Only world text goes
// through it: the immediate provider queues the lines the text renderer hands it, and draw() hands
// each to the start's world pass (which draws it under the camera), then empties the queue.
package net.minecraft;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.joml.Matrix4f;

public interface class_4597 {
    /** VertexConsumerProvider.Immediate. */
    class class_4598 implements class_4597 {
        private final List<Text> queued = new ArrayList<>();
        private Consumer<Text> pass = text -> { };

        /** The start's part of draw() (GL drawing), set once a GL context exists. */
        public void setPass(Consumer<Text> pass) {
            this.pass = pass;
        }

        void queue(Text text) {
            queued.add(text);
        }

        /** draw(): draws the queued text, then empties the queue. */
        public void method_22993() {
            queued.forEach(pass);
            queued.clear();
        }
    }

    /** One line of world text at (x, y) in font units of matrix, whose origin is relative to the camera. */
    record Text(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                class_327.class_6415 layer, int backgroundColor) {
        /** The line's box (1 font unit around the text, from x - 1, y - 1) as an image of scale pixels a unit. */
        public BufferedImage image(int scale) {
            class_327 font = new class_327();
            int width = font.method_1727(text) + 2, height = font.field_2000 + 2;
            BufferedImage image = new BufferedImage(width * scale, height * scale, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            graphics.scale(scale, scale);
            class_332 context = new class_332(graphics, width, height);
            context.method_25294(0, 0, width, height, backgroundColor);
            context.drawString(font, text, 1, 1, color, shadow);
            graphics.dispose();
            return image;
        }
    }
}
