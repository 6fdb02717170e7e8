// Stand-in for Minecraft's Selectable (intermediary class_6379): a narration marker, nothing to do here.
package net.minecraft;

public interface class_6379 {
}
