package space.lorrano.urltv;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code client} entrypoint. With all media dependencies loaded, the real player starts;
 * otherwise the setup flow is registered, offering to install the missing files.
 */
@Environment(EnvType.CLIENT)
public final class SimpleTvClientBootstrap implements ClientModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("SimpleTV");

    @Override
    public void onInitializeClient() {
        // UrlTvClient starts only when nothing is missing. Otherwise only the setup flow is
        // registered, so player startup never runs without its dependencies.
        final var missing = MediaDependencies.missing();
        if (missing.isEmpty()) {
            new UrlTvClient().onInitializeClient();
            return;
        }
        LOGGER.warn("SimpleTV setup mode: {} not loaded. The title screen offers to install "
                        + "the official files from Modrinth.",
                missing.stream().map(artifact -> artifact.name()).toList());
        MediaSetup.register(missing);
    }
}
