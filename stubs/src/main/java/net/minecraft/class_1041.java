// Stand-in for Minecraft's Window (intermediary class_1041): its framebuffer size, GUI scale and
// (when there is a display) the GLFW window handle.
package net.minecraft;

public class class_1041 {
    private final int width;
    private final int height;
    private final int scale;
    private final long handle;

    public class_1041(int width, int height, int scale, long handle) {
        this.width = width;
        this.height = height;
        this.scale = scale;
        this.handle = handle;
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

    /** getScaleFactor(). */
    public double method_4495() {
        return scale;
    }

    /** getHandle(): 0 without a display. */
    public long method_4490() {
        return handle;
    }
}
