// Part of the start, standing in for Fabric Loader's MixinServiceKnotBootstrap: names our Mixin service to Mixin's
// service lookup. Registered in META-INF/services.
package standin.launch;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public final class LaunchMixinServiceBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return "Stand-in launch";
    }

    @Override
    public String getServiceClassName() {
        return LaunchMixinService.class.getName();
    }

    @Override
    public void bootstrap() {
    }
}
