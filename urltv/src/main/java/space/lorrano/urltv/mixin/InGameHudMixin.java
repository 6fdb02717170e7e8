/*
 * Client-only mixin that runs at the start of class_329's method_1736. When
 * UrlTvClient.shouldHideCrosshair() returns true, it cancels the call so none of the target
 * method's body runs.
 */
package space.lorrano.urltv.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import space.lorrano.urltv.UrlTvClient;

@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public abstract class InGameHudMixin {
	@Inject(method = "method_1736", at = @At("HEAD"), cancellable = true)
	private void simpleTv$hideCrosshairOverTv(class_332 context, class_9779 tickCounter, CallbackInfo callbackInfo) {
		// The check is made again on each call. A false result lets the target method continue
		// unchanged.
		if (UrlTvClient.shouldHideCrosshair()) {
			callbackInfo.cancel();
		}
	}
}
