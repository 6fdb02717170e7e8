// Stand-in for Minecraft's HoverEvent (intermediary class_2568) with the kind the mod builds.
package net.minecraft;

public interface class_2568 {
    /** HoverEvent.ShowText. */
    record class_10613(class_2561 value) implements class_2568 {
    }
}
