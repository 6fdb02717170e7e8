/*
 * Intercepts key events at the head of the hooked method and hands Escape and F presses to
 * UrlTvClient. When the client call returns true, the event is cancelled so the original handling
 * never sees it.
 */
package space.lorrano.urltv.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_309;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import space.lorrano.urltv.UrlTvClient;

@Environment(EnvType.CLIENT)
@Mixin(class_309.class)
public abstract class KeyboardMixin {
    @Inject(method = "method_1466", at = @At("HEAD"), cancellable = true)
    private void urlTv$skipLookedAtTv(long window, int key, int scancode, int action, int modifiers, CallbackInfo ci) {
        // Only GLFW_PRESS counts, so repeat and release events pass through. Because of
        // short-circuiting, tryCancelPlacement and trySkipLookedAtTv run only for their own key.
        if (key == GLFW.GLFW_KEY_ESCAPE && action == GLFW.GLFW_PRESS && UrlTvClient.tryCancelPlacement()) {
            ci.cancel();
            return;
        }
        if (key == GLFW.GLFW_KEY_F && action == GLFW.GLFW_PRESS && UrlTvClient.trySkipLookedAtTv()) {
            ci.cancel();
        }
    }
}
