// Stand-in for Minecraft's WorldRenderer (intermediary class_761): renders the world each frame.
package net.minecraft;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public class class_761 {
    private Pass pass = (camera, positionMatrix, projectionMatrix, fogColor) -> { };

    /** The start's part of the world render (GL drawing), set once a GL context exists. */
    public void setPass(Pass pass) {
        this.pass = pass;
    }

    /**
     * render(allocator, tickCounter, renderBlockOutline, camera, positionMatrix, projectionMatrix,
     * cullingProjectionMatrix, fogBuffer, fogColor, renderSky).
     */
    public void method_22710(class_9922 allocator, class_9779 tickCounter, boolean renderBlockOutline, class_4184 camera,
                             Matrix4f positionMatrix, Matrix4f projectionMatrix, Matrix4f cullingProjectionMatrix,
                             GpuBufferSlice fogBuffer, Vector4f fogColor, boolean renderSky) {
        pass.draw(camera, positionMatrix, projectionMatrix, fogColor);
    }

    /** What the world render draws: the sky (fog colour) and the world around the camera. */
    @FunctionalInterface
    public interface Pass {
        void draw(class_4184 camera, Matrix4f positionMatrix, Matrix4f projectionMatrix, Vector4f fogColor);
    }
}
