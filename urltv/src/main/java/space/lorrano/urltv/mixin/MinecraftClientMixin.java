/*
 * Client-only mixin that runs at the start of class_310's method_1583 and gives
 * UrlTvClient.tryOpenControls() the first chance to act.
 */
package space.lorrano.urltv.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import space.lorrano.urltv.UrlTvClient;

@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public abstract class MinecraftClientMixin {
	@Inject(method = "method_1583", at = @At("HEAD"), cancellable = true)
	private void urlTv$openControls(CallbackInfo callbackInfo) {
		// A true result cancels the original method entirely. False lets it run as usual.
		if (UrlTvClient.tryOpenControls()) {
			callbackInfo.cancel();
		}
	}
}
