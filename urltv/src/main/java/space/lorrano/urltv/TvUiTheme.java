/*
 * Holds ARGB colour constants and static helpers that imitate rounded shapes with stacks of
 * rectangle fills drawn through class_332. rounded and roundedGradient trim 2 px at each corner.
 * outline traces the same shape with 1 px lines. panel, section and floatingGradient combine these
 * helpers. Every helper takes x and y plus width and height.
 */
package space.lorrano.urltv;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_332;

/** Shared colours and drawing helpers for SimpleTV's custom UI. */
@Environment(EnvType.CLIENT)
final class TvUiTheme {
    // Neutral panels and squircle rules
    static final int PANEL = 0x52232436;
    /**
     * Colours are packed as 0xAARRGGBB, so a top byte of 0x5C is about 36% opacity.
     */
    static final int PANEL_GRADIENT_TOP = 0x5C443F63;
    static final int PANEL_GRADIENT_BOTTOM = 0x4825354E;
    static final int SURFACE = 0x14373852;
    static final int SURFACE_HOVER = 0x38474865;
    static final int BORDER = 0xB06D6A88;

    static final int ACCENT = 0xFFB49BE6;
    static final int ACCENT_HOVER = 0xFFCAB8F0;
    static final int ACCENT_DARK = 0x286D5C9B;

    static final int TEXT = 0xFFF1F5F9;
    static final int MUTED = 0xFFC5C3D3;
    static final int SUCCESS = 0xFF9DDBCA;
    static final int WARNING = 0xFFF0D19B;
    static final int DANGER = 0xFFF09DA8;
    static final int DANGER_SURFACE = 0x206B3E52;

    private TvUiTheme() {
    }

    /**
     * Ignores every argument, so calling it has no visible effect.
     */
    static void background(class_332 graphics, int width, int height) {
        // Draws nothing.
    }

    static void panel(class_332 graphics, int x, int y, int width, int height) {
        roundedGradient(graphics, x, y, width, height, PANEL_GRADIENT_TOP, PANEL_GRADIENT_BOTTOM);
        outline(graphics, x, y, width, height, BORDER);
    }

    /** Outlines a section without filling it. */
    static void section(class_332 graphics, int x, int y, int width, int height) {
        outline(graphics, x, y, width, height, 0x706D6A88);
    }

    static void floatingGradient(class_332 graphics, int x, int y, int width, int height) {
        roundedGradient(graphics, x, y, width, height, 0x805C4E80, 0x703A5673);
        outline(graphics, x, y, width, height, BORDER);
    }

    /**
     * Sizes of zero or less draw nothing. At 4 px or less on either side, a plain rectangle is
     * drawn instead.
     */
    static void rounded(class_332 graphics, int x, int y, int width, int height, int color) {
        if (width <= 0 || height <= 0) return;
        if (width <= 4 || height <= 4) {
            graphics.method_25294(x, y, x + width, y + height, color);
            return;
        }

        // Five small rows approximate a 2px radius.
        graphics.method_25294(x + 2, y, x + width - 2, y + 1, color);
        graphics.method_25294(x + 1, y + 1, x + width - 1, y + 2, color);
        graphics.method_25294(x, y + 2, x + width, y + height - 2, color);
        graphics.method_25294(x + 1, y + height - 2, x + width - 1, y + height - 1, color);
        graphics.method_25294(x + 2, y + height - 1, x + width - 2, y + height, color);
    }

    /**
     * Uses the same 2 px corner cut as rounded. It draws edge runs between the corners plus one
     * diagonal pixel at each corner, and skips sizes of 2 px or less.
     */
    static void outline(class_332 g, int x, int y, int w, int h, int color) {
        if (w <= 2 || h <= 2) {
            return;
        }
        g.method_25294(x + 2, y, x + w - 2, y + 1, color);
        g.method_25294(x + 1, y + 1, x + 2, y + 2, color);
        g.method_25294(x + w - 2, y + 1, x + w - 1, y + 2, color);
        g.method_25294(x, y + 2, x + 1, y + h - 2, color);
        g.method_25294(x + w - 1, y + 2, x + w, y + h - 2, color);
        g.method_25294(x + 1, y + h - 2, x + 2, y + h - 1, color);
        g.method_25294(x + w - 2, y + h - 2, x + w - 1, y + h - 1, color);
        g.method_25294(x + 2, y + h - 1, x + w - 2, y + h, color);
    }

    /** Draws a 16x16 texture scaled to the given size. */
    static void texture(class_332 graphics, class_2960 resource, int x, int y, int size) {
        // Samples the whole 16×16 texture from UV 0,0 and stretches it into a size×size square.
        // The first argument is passed through unchanged.
        graphics.method_25302(class_10799.field_56883, resource, x, y, 0.0F, 0.0F, size, size, 16, 16, 16, 16);
    }

    /**
     * The two top rows use the top colour and the two bottom rows use the bottom colour, so the
     * gradient itself spans height - 4 px. For example, a 20 px tall panel has a 16 px gradient.
     */
    private static void roundedGradient(class_332 graphics, int x, int y, int width, int height,
            int top, int bottom) {
        if (width <= 4 || height <= 4) {
            graphics.method_25296(x, y, x + width, y + height, top, bottom);
            return;
        }
        graphics.method_25294(x + 2, y, x + width - 2, y + 1, top);
        graphics.method_25294(x + 1, y + 1, x + width - 1, y + 2, top);
        graphics.method_25296(x, y + 2, x + width, y + height - 2, top, bottom);
        graphics.method_25294(x + 1, y + height - 2, x + width - 1, y + height - 1, bottom);
        graphics.method_25294(x + 2, y + height - 1, x + width - 2, y + height, bottom);
    }
}
