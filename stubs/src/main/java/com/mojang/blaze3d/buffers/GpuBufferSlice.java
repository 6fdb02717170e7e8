// Stand-in for Blaze3D's GpuBufferSlice: a part of a GPU buffer (the fog uniforms the world render takes).
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(int buffer, int offset, int length) {
}
