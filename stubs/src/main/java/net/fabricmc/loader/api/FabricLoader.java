// Stand-in for Fabric Loader's FabricLoader: the mods of this client, its game and config dirs, and its entrypoints.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import standin.loader.FabricLoaderImpl;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return FabricLoaderImpl.instance();
    }

    Optional<ModContainer> getModContainer(String id);

    boolean isModLoaded(String id);

    Collection<ModContainer> getAllMods();

    Path getGameDir();

    /** The game dir's {@code config} folder, created when it is missing. */
    Path getConfigDir();

    boolean isDevelopmentEnvironment();

    /** New instances of the classes each mod lists under {@code key}, in mod order, then list order. */
    <T> List<T> getEntrypoints(String key, Class<T> type);
}
