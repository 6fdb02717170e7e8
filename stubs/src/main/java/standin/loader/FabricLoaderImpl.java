// Stand-in for Fabric Loader's FabricLoaderImpl: the loader of one client (one per ClientLoader). It is installed from
// the LaunchContext: the mods found on the class path minus those hidden by --without, plus the built-in minecraft,
// java and fabricloader mods.
package standin.loader;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import standin.launch.ClientLoader;
import standin.launch.LaunchContext;
import standin.launch.ModScan;

public final class FabricLoaderImpl implements FabricLoader {
    /**
     * The built-in minecraft mod gets this fixed version, whereas Fabric Loader reads the game
     * version from the game jar.
     */
    public static final String MINECRAFT_VERSION = "1.21.8";
    public static final String LOADER_VERSION = "0.17.2";

    private static FabricLoaderImpl installed;

    private final Path gameDir;
    private final List<ModContainerImpl> mods = new ArrayList<>();
    private final Map<String, ModContainerImpl> byId = new LinkedHashMap<>();

    private FabricLoaderImpl(Path gameDir, List<LaunchContext.ModCandidate> candidates, Set<String> without) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
        ClassLoader code = FabricLoaderImpl.class.getClassLoader();
        add(ModContainerImpl.builtin("java", Integer.toString(Runtime.version().feature()),
                System.getProperty("java.vm.name"), List.of(Path.of(System.getProperty("java.home")))));
        add(ModContainerImpl.builtin("minecraft", MINECRAFT_VERSION, "Minecraft", root(code, "net/minecraft/class_310.class")));
        add(ModContainerImpl.builtin("fabricloader", LOADER_VERSION, "Fabric Loader",
                root(code, "net/fabricmc/loader/api/FabricLoader.class")));
        for (LaunchContext.ModCandidate candidate : candidates) {
            ModContainerImpl mod = ModContainerImpl.read(candidate.metadata(), candidate.origin());
            if (mod.ids().stream().noneMatch(without::contains)) add(mod);
        }
    }

    private void add(ModContainerImpl mod) {
        for (String id : mod.ids()) {
            ModContainerImpl previous = byId.putIfAbsent(id, mod);
            if (previous != null) {
                throw new IllegalStateException("Duplicate mod id " + id + ": " + previous.getPaths() + " and " + mod.getPaths());
            }
        }
        mods.add(mod);
    }

    private static List<Path> root(ClassLoader code, String resource) {
        URL url = code.getResource(resource);
        return url == null ? List.of() : List.of(ModScan.origin(url, resource));
    }

    /**
     * Installs this client's loader; ClientMain calls it first, before any mod class loads. Call it once per client.
     */
    public static synchronized FabricLoader install(LaunchContext context) {
        if (installed != null) throw new IllegalStateException("The loader of this client is already installed");
        installed = new FabricLoaderImpl(context.gameDir(), context.mods(), context.without());
        return installed;
    }

    /**
     * The installed loader. Outside any client (plain tests in the application class loader) a loader over the class
     * path's mods, rooted at the system property standin.gameDir or "run", is made on first use.
     */
    public static synchronized FabricLoader instance() {
        if (installed == null) {
            if (FabricLoaderImpl.class.getClassLoader() instanceof ClientLoader) {
                throw new IllegalStateException("FabricLoader used before FabricLoaderImpl.install(context)");
            }
            installed = new FabricLoaderImpl(Path.of(System.getProperty("standin.gameDir", "run")), ModScan.scan(), Set.of());
        }
        return installed;
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public boolean isModLoaded(String id) {
        return byId.containsKey(id);
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        return List.copyOf(mods);
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Path getConfigDir() {
        Path config = gameDir.resolve("config");
        try {
            Files.createDirectories(config);
        } catch (IOException error) {
            throw new UncheckedIOException("Creating config directory " + config, error);
        }
        return config;
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        // Always false here, whereas Fabric Loader answers from the fabric.development system
        // property.
        return false;
    }

    @Override
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> instances = new ArrayList<>();
        for (ModContainerImpl mod : mods) {
            for (String className : mod.entrypoints(key)) {
                try {
                    // Entrypoints written as Class::member are refused here, whereas Fabric's
                    // default adapter also accepts a static method or field named that way.
                    if (className.contains("::")) throw new IllegalArgumentException("only class entrypoints are carried");
                    Class<?> entry = Class.forName(className, true, FabricLoaderImpl.class.getClassLoader());
                    if (!type.isAssignableFrom(entry)) throw new ClassCastException(className + " is not a " + type.getName());
                    // Each call constructs new instances, whereas Fabric Loader creates each
                    // entrypoint object once and returns that same object on later calls.
                    instances.add(type.cast(entry.getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                    // Failures come out as IllegalStateException here, whereas Fabric Loader
                    // throws its EntrypointException.
                    throw new IllegalStateException("Exception while loading entries for entrypoint '" + key
                            + "' provided by '" + mod.getId() + "': " + className, error);
                }
            }
        }
        return instances;
    }
}
