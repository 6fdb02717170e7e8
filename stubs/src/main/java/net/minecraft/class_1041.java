// Stand-in for Minecraft's Window (intermediary class_1041): its framebuffer size and GUI scale.
package net.minecraft;

public class class_1041 {
    private final int width;
    private final int height;
    private final int scale;

    public class_1041(int width, int height, int scale) {
        this.width = width;
        this.height = height;
        this.scale = scale;
    }

    /** getScaledWidth(). */
    public int method_4486() {
        return width / scale;
    }

    /** getScaledHeight(). */
    public int method_4502() {
        return height / scale;
    }

    /** getFramebufferWidth(). */
    public int method_4489() {
        return width;
    }

    /** getFramebufferHeight(). */
    public int method_4506() {
        return height;
    }
}
