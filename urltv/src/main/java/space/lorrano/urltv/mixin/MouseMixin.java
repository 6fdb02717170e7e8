/*
 * Client-only mixin that intercepts class_312's method_1598 at its start and passes the vertical
 * amount to UrlTvClient.tryAdjustPlacementDistance.
 */
package space.lorrano.urltv.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import space.lorrano.urltv.UrlTvClient;

@Environment(EnvType.CLIENT)
@Mixin(class_312.class)
public abstract class MouseMixin {
	@Inject(method = "method_1598", at = @At("HEAD"), cancellable = true)
	private void simpleTv$adjustPlacementDistance(long window, double horizontal, double vertical, CallbackInfo callbackInfo) {
		// Only the vertical argument is forwarded, so the window handle and horizontal amount play
		// no part. On true the original method is skipped, so that call has no other effect.
		if (UrlTvClient.tryAdjustPlacementDistance(vertical)) {
			callbackInfo.cancel();
		}
	}
}
