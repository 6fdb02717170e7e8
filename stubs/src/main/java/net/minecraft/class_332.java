// Stand-in for Minecraft's DrawContext (intermediary class_332): draws the GUI into an image with
// Java2D in scaled GUI coordinates. Later draws cover earlier ones; text with alpha 0 is dropped,
// as the game does.
package net.minecraft;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public class class_332 {
    private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
    private static final FontRenderContext GLYPH_CONTEXT = new FontRenderContext(null, false, false);
    private static final Map<Integer, GlyphVector> GLYPHS = new ConcurrentHashMap<>();
    private static final Map<class_2960, BufferedImage> TEXTURES = new ConcurrentHashMap<>();
    private static final BufferedImage MISSING = missingTexture();

    private final Graphics2D graphics;
    private final int scaledWidth;
    private final int scaledHeight;
    private final Deque<Shape> scissors = new ArrayDeque<>();

    /** A context drawing into graphics whose transform already maps GUI units to pixels. */
    public class_332(Graphics2D graphics, int scaledWidth, int scaledHeight) {
        this.graphics = graphics;
        this.scaledWidth = scaledWidth;
        this.scaledHeight = scaledHeight;
        graphics.setComposite(AlphaComposite.SrcOver);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    /** getScaledWindowWidth(). */
    public int method_51421() {
        return scaledWidth;
    }

    /** getScaledWindowHeight(). */
    public int method_51443() {
        return scaledHeight;
    }

    /** fill(x1, y1, x2, y2, argb). */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        if ((color >>> 24) == 0) return;
        graphics.setColor(new Color(color, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** fillGradient(x1, y1, x2, y2, top, bottom): vertical. */
    public void method_25296(int x1, int y1, int x2, int y2, int top, int bottom) {
        graphics.setPaint(new GradientPaint(0, y1, new Color(top, true), 0, y2, new Color(bottom, true)));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /**
     * drawTexture(pipeline, id, x, y, u, v, width, height, regionWidth, regionHeight, textureWidth,
     * textureHeight): the region (u, v, regionWidth, regionHeight) of a texture taken as
     * textureWidth × textureHeight, drawn at width × height. A missing texture draws the
     * magenta/black checker.
     */
    public void method_25302(RenderPipeline pipeline, class_2960 id, int x, int y, float u, float v, int width,
                             int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        BufferedImage image = texture(id);
        double sx = image.getWidth() / (double) textureWidth;
        double sy = image.getHeight() / (double) textureHeight;
        graphics.drawImage(image, x, y, x + width, y + height, (int) Math.round(u * sx), (int) Math.round(v * sy),
                (int) Math.round((u + regionWidth) * sx), (int) Math.round((v + regionHeight) * sy), null);
    }

    /** drawTextWithShadow(TextRenderer, Text, x, y, color); returns the end x. */
    public int method_27535(class_327 font, class_2561 text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color, true);
    }

    /** drawTextWithShadow(TextRenderer, String, x, y, color). */
    public int method_25303(class_327 font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    /** drawCenteredTextWithShadow(TextRenderer, Text, centerX, y, color). */
    public void method_27534(class_327 font, class_2561 text, int centerX, int y, int color) {
        String string = text.getString();
        drawString(font, string, centerX - font.method_1727(string) / 2, y, color, true);
    }

    /** drawCenteredTextWithShadow(TextRenderer, String, centerX, y, color). */
    public void method_25300(class_327 font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.method_1727(text) / 2, y, color, true);
    }

    /** drawCenteredTextWithShadow(TextRenderer, OrderedText, centerX, y, color). */
    public void method_35719(class_327 font, class_5481 text, int centerX, int y, int color) {
        drawString(font, text.text(), centerX - font.method_30880(text) / 2, y, color, true);
    }

    /** enableScissor(x1, y1, x2, y2): later draws are clipped to the box, nested boxes intersect. */
    public void method_44379(int x1, int y1, int x2, int y2) {
        scissors.push(graphics.getClip() == null ? new Rectangle(0, 0, scaledWidth, scaledHeight) : graphics.getClip());
        graphics.clipRect(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
    }

    /** disableScissor(). */
    public void method_44380() {
        graphics.setClip(scissors.isEmpty() ? null : scissors.pop());
    }

    int drawString(class_327 font, String text, int x, int y, int color, boolean shadow) {
        if ((color >>> 24) == 0 || text.isEmpty()) return x;
        if (shadow) drawGlyphs(text, x + 1, y + 1, (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2));
        drawGlyphs(text, x, y, color);
        return x + font.method_1727(text);
    }

    /** Each glyph in its cell of the font's advance, narrowed to fit when it is wider. */
    private void drawGlyphs(String text, int x, int y, int color) {
        graphics.setColor(new Color(color, true));
        AffineTransform transform = graphics.getTransform();
        int left = x;
        for (int offset = 0; offset < text.length(); ) {
            int codePoint = text.codePointAt(offset);
            int cell = class_327.advance(codePoint) - 1;
            GlyphVector glyph = GLYPHS.computeIfAbsent(codePoint,
                    key -> FONT.createGlyphVector(GLYPH_CONTEXT, new String(Character.toChars(key))));
            double width = glyph.getLogicalBounds().getWidth();
            graphics.translate(left, y + 8);
            if (width > cell) graphics.scale(cell / width, 1.0);
            else graphics.translate((cell - width) / 2, 0);
            graphics.drawGlyphVector(glyph, 0, 0);
            graphics.setTransform(transform);
            left += cell + 1;
            offset += Character.charCount(codePoint);
        }
    }

    private static BufferedImage texture(class_2960 id) {
        return TEXTURES.computeIfAbsent(id, key -> {
            String path = "/assets/" + key.method_12836() + "/" + key.method_12832();
            try (InputStream in = class_332.class.getResourceAsStream(path)) {
                BufferedImage image = in == null ? null : ImageIO.read(in);
                if (image != null) return image;
            } catch (IOException ignored) {
                // Drawn as missing below, as the game does for a texture it cannot read.
            }
            System.err.println("[render] Failed to load texture " + key);
            return MISSING;
        });
    }

    private static BufferedImage missingTexture() {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) image.setRGB(x, y, (x < 8) == (y < 8) ? 0xFFF800F8 : 0xFF000000);
        }
        return image;
    }
}
