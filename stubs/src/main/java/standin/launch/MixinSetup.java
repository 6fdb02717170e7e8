// Part of the start, standing in for Fabric Loader's FabricMixinBootstrap: starts the served Mixin runtime once per JVM
// with the client-side mixin configs of every fabric.mod.json on the class path, goes to the DEFAULT phase as Fabric
// does, and transforms each class a ClientLoader defines.
package standin.launch;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class MixinSetup {
    private static volatile IMixinTransformer transformer;

    private MixinSetup() {
    }

    /** Starts Mixin with the configs of {@code mods}; later calls do nothing (Mixin runs once per JVM). */
    static synchronized void bootstrap(List<LaunchContext.ModCandidate> mods) {
        if (transformer != null) return;
        // Named here as well as in META-INF/services: Mixin's own services (LaunchWrapper, ModLauncher) fail to even
        // be looked at without their launchers when the Mixin jar comes first on the class path.
        System.setProperty("mixin.bootstrapService", LaunchMixinServiceBootstrap.class.getName());
        System.setProperty("mixin.service", LaunchMixinService.class.getName());
        MixinBootstrap.init();
        Map<String, String> owners = new HashMap<>();
        for (LaunchContext.ModCandidate mod : mods) {
            String id = mod.metadata().has("id") ? mod.metadata().get("id").getAsString() : mod.origin().toString();
            JsonElement configs = mod.metadata().get("mixins");
            if (configs == null) continue;
            for (JsonElement entry : configs.getAsJsonArray()) {
                String config = clientConfig(entry);
                if (config == null) continue;
                String previous = owners.putIfAbsent(config, id);
                if (previous != null) {
                    throw new IllegalStateException("Mixin config " + config + " is used by both " + previous + " and " + id);
                }
                Mixins.addConfiguration(config);
            }
        }
        // Mixin names the owning mod in its messages, as under Fabric.
        for (Config config : Mixins.getConfigs()) {
            String id = owners.get(config.getName());
            if (id != null) config.getConfig().decorate(FabricUtil.KEY_MOD_ID, id);
        }
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Mixin could not go to the DEFAULT phase", error);
        }
        IMixinTransformer offered = LaunchMixinService.transformer();
        if (offered == null) {
            throw new IllegalStateException("Mixin started without handing the stand-in service its transformer");
        }
        transformer = offered;
    }

    /** A "mixins" entry: "name.mixins.json", or {"config": ..., "environment": "client" | "server" | "*"}. */
    private static String clientConfig(JsonElement entry) {
        if (entry.isJsonPrimitive()) return entry.getAsString();
        JsonObject object = entry.getAsJsonObject();
        String environment = object.has("environment") ? object.get("environment").getAsString() : "*";
        return environment.equals("client") || environment.equals("*") ? object.get("config").getAsString() : null;
    }

    /** The class after Mixin applied the mixins that target it (the same bytes when none do). */
    static byte[] transform(String className, byte[] bytes) {
        IMixinTransformer active = transformer;
        if (active == null) throw new IllegalStateException("Mixin was not started before a client loaded " + className);
        return active.transformClassBytes(className, className, bytes);
    }
}
