/*
 * Intercepts key presses before the game handles them, so Escape and F presses are consumed only
 * when the client call reports it acted on them.
 */
package space.lorrano.urltv.mixin;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import space.lorrano.urltv.UrlTvClient;

@Mixin(KeyboardHandler.class)
public abstract class KeyboardMixin {
	/**
	 * Injecting at HEAD with cancellable set lets cancel() stop the rest of keyPress.
	 */
	@Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
	private void urlTv$skipLookedAtTv(long window, int action, KeyEvent event, CallbackInfo callbackInfo) {
		int key = event.key();

		// A pending placement is cancelled first; otherwise the looked-at TV is skipped.
		if (key == GLFW.GLFW_KEY_ESCAPE && action == GLFW.GLFW_PRESS && UrlTvClient.tryCancelPlacement()) {
			// Only GLFW_PRESS counts; repeats and releases still reach the game.
			callbackInfo.cancel();
		} else if (key == GLFW.GLFW_KEY_F && action == GLFW.GLFW_PRESS && UrlTvClient.trySkipLookedAtTv()) {
			callbackInfo.cancel();
		}
	}
}
