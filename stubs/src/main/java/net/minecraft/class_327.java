// Stand-in for Minecraft's TextRenderer (intermediary class_327) with fixed metrics: the advances
// of the game's default font (most characters 6 px, narrow ones such as i, l, t, the space and
// punctuation less, Hangul and CJK 9 px) and 9 px lines. Drawing goes through the DrawContext
// stand-in; text drawn into the world is queued in the immediate vertex consumers, which draw it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

public class class_327 {
    public final int field_2000 = 9;

    /** The advance of one character: its glyph's width plus 1 px of spacing, as the game's font has it. */
    public static int advance(int codePoint) {
        return switch (codePoint) {
            case '!', '\'', ',', '.', ':', ';', '|', 'i' -> 2;
            case '`', 'l' -> 3;
            case ' ', '"', '(', ')', '*', 'I', '[', ']', 't', '{', '}' -> 4;
            case '<', '>', 'f', 'k' -> 5;
            case '@', '~' -> 7;
            default -> switch (Character.UnicodeScript.of(codePoint)) {
                case HANGUL, HAN, HIRAGANA, KATAKANA -> 9;
                default -> 6;
            };
        };
    }

    /** getWidth(String). */
    public int method_1727(String text) {
        return text == null ? 0 : text.codePoints().map(class_327::advance).sum();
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
        int used = 0;
        for (int offset = 0; offset < text.length(); offset += Character.charCount(text.codePointAt(offset))) {
            used += advance(text.codePointAt(offset));
            if (used > width) return text.substring(0, offset);
        }
        return text;
    }

    /** wrapLines(StringVisitable, width): breaks at spaces, and inside words longer than a line. */
    public List<class_5481> method_1728(class_2561 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                if (!line.isEmpty() && method_1727(line + " " + word) > width) {
                    lines.add(ordered(line.toString()));
                    line.setLength(0);
                }
                if (!line.isEmpty()) line.append(' ');
                line.append(word);
                while (method_1727(line.toString()) > width) {
                    String head = method_27523(line.toString(), width);
                    if (head.isEmpty()) head = line.substring(0, line.offsetByCodePoints(0, 1));
                    lines.add(ordered(head));
                    line.delete(0, head.length());
                }
            }
            lines.add(ordered(line.toString()));
        }
        return lines;
    }

    /** draw(OrderedText, …) into the world: queued in consumers (an Immediate) until its draw(); returns the end x. */
    public int method_22942(class_5481 text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                            class_4597 consumers, class_6415 layerType, int backgroundColor, int light) {
        ((class_4597.class_4598) consumers).queue(new class_4597.Text(text.text(), x, y, color, shadow,
                new Matrix4f(matrix), layerType, backgroundColor));
        return (int) x + method_30880(text);
    }

    static class_5481 ordered(String text) {
        return () -> text;
    }

    /** TextRenderer.TextLayerType. */
    public enum class_6415 {
        /** NORMAL. */
        field_33993,
        /** SEE_THROUGH: drawn over everything. */
        field_33994,
        /** POLYGON_OFFSET. */
        field_33995
    }
}
