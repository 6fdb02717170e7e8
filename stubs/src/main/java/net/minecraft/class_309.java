// Stand-in for Minecraft's Keyboard (intermediary class_309): every key event goes through onKey,
// to the open screen or to the game (key bindings, chat, the game menu); typed characters go to the
// screen; the clipboard lives in memory.
package net.minecraft;

public class class_309 {
    private final class_310 client;
    private String clipboard = "";

    class_309(class_310 client) {
        this.client = client;
    }

    /** onKey(window, key, scancode, action, modifiers): action 1 press, 0 release, 2 repeat. */
    public void method_1466(long window, int key, int scancode, int action, int modifiers) {
        class_437 screen = client.field_1755;
        if (screen != null) {
            if (action != 0) screen.method_25404(key, scancode, modifiers);
            if (action == 0) class_304.onKey(key, false);
            return;
        }
        class_304.onKey(key, action != 0);
        if (action != 1) return;
        if (key == 256) client.method_1507(new class_433());
        else if (key == 84 && client.field_1687 != null) client.method_1507(new class_408(""));
        else if (key == 47 && client.field_1687 != null) client.method_1507(new class_408("/"));
    }

    /** onChar(window, codePoint, modifiers). */
    public void method_1457(long window, int codePoint, int modifiers) {
        if (client.field_1755 == null) return;
        for (char chr : Character.toChars(codePoint)) client.field_1755.method_25400(chr, modifiers);
    }

    /** setClipboard(String). */
    public void method_1455(String text) {
        clipboard = text;
    }
}
