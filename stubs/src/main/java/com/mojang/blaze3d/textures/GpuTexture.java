// Stand-in for Blaze3D's GpuTexture: a texture of the render device, with its size.
package com.mojang.blaze3d.textures;

public abstract class GpuTexture {
    private final int width;
    private final int height;

    protected GpuTexture(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth(int mipLevel) {
        return width >> mipLevel;
    }

    public int getHeight(int mipLevel) {
        return height >> mipLevel;
    }
}
