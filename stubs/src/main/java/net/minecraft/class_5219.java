// Stand-in for Minecraft's SaveProperties (intermediary class_5219): the level name.
package net.minecraft;

public record class_5219(String levelName) {
    /** getLevelName(). */
    public String method_150() {
        return levelName;
    }
}
