// Stand-in for Minecraft's KeyBinding (intermediary class_304): a named binding to a key code that
// counts its presses.
package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_304 {
    private static final Map<String, class_304> BY_ID = new LinkedHashMap<>();

    private final String id;
    private int boundKey;
    private int timesPressed;
    private boolean pressed;

    public class_304(String id, class_3675.class_307 type, int code, String category) {
        this.id = id;
        this.boundKey = code;
        BY_ID.put(id, this);
    }

    /** wasPressed(): true once per press still to be handled. */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** getTranslationKey(). */
    public String method_1431() {
        return id;
    }

    /** Binds to another key code (-1 = unbound), as the controls screen does. */
    public void bind(int keyCode) {
        this.boundKey = keyCode;
    }

    public int boundKey() {
        return boundKey;
    }

    public static class_304 byId(String id) {
        return BY_ID.get(id);
    }

    public static Collection<class_304> all() {
        return BY_ID.values();
    }

    /** A key went down or up: every binding on that key hears it, as the game's onKeyPressed/setKeyPressed. */
    public static void onKey(int keyCode, boolean down) {
        for (class_304 binding : BY_ID.values()) {
            if (binding.boundKey != keyCode || keyCode == -1) continue;
            if (down && !binding.pressed) binding.timesPressed++;
            binding.pressed = down;
        }
    }
}
