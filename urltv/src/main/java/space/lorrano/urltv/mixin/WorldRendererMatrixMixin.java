/*
 * Mixin into the client world renderer that passes the matrices given to one of its render methods
 * to WorldRenderMatrices, so other client code can read their product.
 */
package space.lorrano.urltv.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4184;
import net.minecraft.class_761;
import net.minecraft.class_9779;
import net.minecraft.class_9922;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import space.lorrano.urltv.WorldRenderMatrices;

@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
public abstract class WorldRendererMatrixMixin {
    /**
     * A HEAD injection runs before the method body, so it sees the arguments exactly as passed in.
     */
    @Inject(method = "method_22710", at = @At("HEAD"))
    private void urlTv$captureWorldMatrices(
        class_9922 allocator,
        class_9779 tickCounter,
        boolean renderBlockOutline,
        class_4184 camera,
        Matrix4f positionMatrix,
        Matrix4f projectionMatrix,
        Matrix4f cullingProjectionMatrix,
        GpuBufferSlice fogBuffer,
        Vector4f fogColor,
        boolean renderSky,
        CallbackInfo callbackInfo
    ) {
        // Only the position and projection matrices are kept; the culling projection, fog and
        // camera arguments are ignored.
        WorldRenderMatrices.capture(positionMatrix, projectionMatrix);
    }
}
