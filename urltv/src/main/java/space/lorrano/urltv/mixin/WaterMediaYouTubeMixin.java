/*
 * Changes the argument list that getData passes to info by appending an extractor option that
 * picks the android player client, working on a copy so the original list is not changed.
 */
package space.lorrano.urltv.mixin;

import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.watermedia.api.platform.web.YouTubePlatform;

@Mixin(value = YouTubePlatform.class, remap = false)
public abstract class WaterMediaYouTubeMixin {
	private static final String EXTRACTOR_ARGUMENTS = "youtube:player_client=android";

	/**
	 * Index 1 selects the List parameter of info, and require = 1 makes applying the mixin fail if
	 * getData has no such call.
	 */
	@ModifyArg(
		method = "getData",
		at = @At(
			value = "INVOKE",
			target = "Lorg/watermedia/api/platform/web/YouTubePlatform;info(Ljava/lang/String;Ljava/util/List;)Lcom/google/gson/JsonObject;",
			remap = false
		),
		index = 1,
		require = 1
	)
	private List<String> urlTv$avoidBlockedAndroidVrStreams(final List<String> original) {
		final ArrayList<String> arguments = new ArrayList<>(original);
		// The flag and its value go in as two entries, flag first.
		arguments.add("--extractor-args");
		arguments.add(EXTRACTOR_ARGUMENTS);
		return arguments;
	}
}
