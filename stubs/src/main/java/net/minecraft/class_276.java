// Stand-in for Minecraft's Framebuffer (intermediary class_276): the main render target, with its
// colour and depth attachments once the render device made them.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTexture;

public class class_276 {
    public int field_1482;
    public int field_1481;
    private GpuTexture color;
    private GpuTexture depth;

    public class_276(int width, int height) {
        this.field_1482 = width;
        this.field_1481 = height;
    }

    public void attach(GpuTexture color, GpuTexture depth) {
        this.color = color;
        this.depth = depth;
    }

    /** getColorAttachment(). */
    public GpuTexture method_30277() {
        return color;
    }

    /** getDepthAttachment(). */
    public GpuTexture method_30278() {
        return depth;
    }
}
