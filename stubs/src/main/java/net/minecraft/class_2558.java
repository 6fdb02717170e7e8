// Stand-in for Minecraft's ClickEvent (intermediary class_2558) with the two kinds the mod builds.
package net.minecraft;

import java.net.URI;

public interface class_2558 {
    /** ClickEvent.CopyToClipboard. */
    record class_10606(String value) implements class_2558 {
    }

    /** ClickEvent.OpenUrl. */
    record class_10608(URI uri) implements class_2558 {
    }
}
