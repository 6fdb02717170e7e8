// Stand-in for Fabric API's WorldRenderContext: what the world render hands its listeners.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_4184;
import net.minecraft.class_4587;

import org.joml.Matrix4f;

public interface WorldRenderContext {
    class_4184 camera();

    Matrix4f projectionMatrix();

    Matrix4f positionMatrix();

    /** May be null at some stages, as in Fabric. */
    class_4587 matrixStack();
}
