// Stand-in for Minecraft's Formatting (intermediary class_124): the chat colours the mod uses.
package net.minecraft;

public enum class_124 {
    field_1080(0xAAAAAA), // gray
    field_1063(0x555555), // dark gray
    field_1060(0x55FF55), // green
    field_1075(0x55FFFF), // aqua
    field_1061(0xFF5555), // red
    field_1076(0xFF55FF), // light purple
    field_1054(0xFFFF55), // yellow
    field_1068(0xFFFFFF); // white

    private final int rgb;

    class_124(int rgb) {
        this.rgb = rgb;
    }

    /** getColorValue(). */
    public Integer method_532() {
        return rgb;
    }
}
