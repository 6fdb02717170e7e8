// Stand-in for Minecraft's Text (intermediary class_2561): a string with a style and appended parts.
package net.minecraft;

import com.mojang.brigadier.Message;

public interface class_2561 extends Message {
    /** Text.literal(String). */
    static class_5250 method_43470(String text) {
        return new class_5250(text == null ? "" : text);
    }

    /** Text.empty(). */
    static class_5250 method_43473() {
        return new class_5250("");
    }

    /** The whole text with its appended parts, without formatting. */
    @Override
    String getString();

    /** getStyle(). */
    class_2583 method_10866();
}
