// Stand-in for Blaze3D's RenderSystem: holds the render device (OpenGL when there is a display).
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static GpuDevice device;

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return device;
    }

    public static void initRenderer(GpuDevice renderDevice) {
        device = renderDevice;
    }
}
