// Stand-in for Blaze3D's GpuDevice: the render device.
package com.mojang.blaze3d.systems;

public interface GpuDevice {
}
