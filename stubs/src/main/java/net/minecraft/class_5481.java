// Stand-in for Minecraft's OrderedText (intermediary class_5481): one laid-out line of text.
package net.minecraft;

public interface class_5481 {
    /** The plain characters of this line (the stand-in's own accessor for drawing). */
    String text();
}
