// Stand-in for Minecraft's GlBackend (intermediary class_10865): the OpenGL render device.
package net.minecraft;

import com.mojang.blaze3d.systems.GpuDevice;

public class class_10865 implements GpuDevice {
    private final class_10875 bufferManager = new class_10875();

    /** getBufferManager(). */
    public class_10875 method_68401() {
        return bufferManager;
    }
}
