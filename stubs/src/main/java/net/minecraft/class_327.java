// Stand-in for Minecraft's TextRenderer (intermediary class_327) with fixed metrics: every
// character is 6 px wide and a line is 9 px high. Drawing goes through the DrawContext stand-in;
// text drawn into the world stays plain (nothing is drawn).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

public class class_327 {
    public static final int CHARACTER_WIDTH = 6;
    public final int field_2000 = 9;

    /** getWidth(String). */
    public int method_1727(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHARACTER_WIDTH;
    }

    /** getWidth(StringVisitable): the width of a Text. */
    public int method_27525(class_2561 text) {
        return method_1727(text.getString());
    }

    /** getWidth(OrderedText). */
    public int method_30880(class_5481 text) {
        return method_1727(text.text());
    }

    /** trimToWidth(String, width): the longest prefix that fits, without an ellipsis. */
    public String method_27523(String text, int width) {
        int fits = Math.max(0, width / CHARACTER_WIDTH);
        if (text.codePointCount(0, text.length()) <= fits) return text;
        return text.substring(0, text.offsetByCodePoints(0, fits));
    }

    /** wrapLines(StringVisitable, width): breaks at spaces, and inside words longer than a line. */
    public List<class_5481> method_1728(class_2561 text, int width) {
        int perLine = Math.max(1, width / CHARACTER_WIDTH);
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                int wordLength = word.codePointCount(0, word.length());
                int lineLength = line.codePointCount(0, line.length());
                if (lineLength > 0 && lineLength + 1 + wordLength > perLine) {
                    lines.add(ordered(line.toString()));
                    line.setLength(0);
                }
                if (!line.isEmpty()) line.append(' ');
                line.append(word);
                while (line.codePointCount(0, line.length()) > perLine) {
                    int cut = line.offsetByCodePoints(0, perLine);
                    lines.add(ordered(line.substring(0, cut)));
                    line.delete(0, cut);
                }
            }
            lines.add(ordered(line.toString()));
        }
        return lines;
    }

    /** draw(OrderedText, …) into the world: plain, nothing is drawn; returns the end x. */
    public int method_22942(class_5481 text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                            class_4597 consumers, class_6415 layerType, int backgroundColor, int light) {
        return (int) x + method_30880(text);
    }

    static class_5481 ordered(String text) {
        return () -> text;
    }

    /** TextRenderer.TextLayerType. */
    public enum class_6415 {
        field_33993,
        field_33994,
        field_33995
    }
}
