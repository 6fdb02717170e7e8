// Stand-in for Fabric Loader's ModContainerImpl: one mod read from its fabric.mod.json (or a built-in one such as
// minecraft), with its metadata, origin paths, provided ids and entrypoint lists.
package standin.loader;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

final class ModContainerImpl implements ModContainer, ModMetadata, ModOrigin {
    private final String id;
    private final Version version;
    private final String name;
    private final List<String> provides;
    private final JsonObject entrypoints;
    private final List<Path> paths;

    private ModContainerImpl(String id, Version version, String name, List<String> provides, JsonObject entrypoints,
                             List<Path> paths) {
        this.id = id;
        this.version = version;
        this.name = name;
        this.provides = provides;
        this.entrypoints = entrypoints;
        this.paths = paths;
    }

    static ModContainerImpl read(JsonObject json, Path origin) {
        String id = string(json, "id", origin);
        Version version;
        try {
            version = Version.parse(string(json, "version", origin));
        } catch (VersionParsingException invalid) {
            throw new IllegalStateException("Mod " + id + " in " + origin + ": " + invalid.getMessage(), invalid);
        }
        String name = json.has("name") ? json.get("name").getAsString() : id;
        List<String> provides = new ArrayList<>();
        if (json.has("provides")) json.getAsJsonArray("provides").forEach(element -> provides.add(element.getAsString()));
        JsonObject entrypoints = json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : new JsonObject();
        return new ModContainerImpl(id, version, name, List.copyOf(provides), entrypoints, List.of(origin));
    }

    static ModContainerImpl builtin(String id, String version, String name, List<Path> paths) {
        try {
            return new ModContainerImpl(id, Version.parse(version), name, List.of(), new JsonObject(), paths);
        } catch (VersionParsingException invalid) {
            throw new IllegalArgumentException(invalid);
        }
    }

    private static String string(JsonObject json, String key, Path origin) {
        JsonElement value = json.get(key);
        if (value == null || !value.isJsonPrimitive()) {
            throw new IllegalStateException("fabric.mod.json in " + origin + " has no \"" + key + "\"");
        }
        return value.getAsString();
    }

    /** The id and every id in "provides". */
    List<String> ids() {
        List<String> ids = new ArrayList<>();
        ids.add(id);
        ids.addAll(provides);
        return ids;
    }

    /** Class names listed under entrypoints[key]: a string, or an object whose "value" is one. */
    List<String> entrypoints(String key) {
        List<String> classes = new ArrayList<>();
        JsonElement list = entrypoints.get(key);
        if (list == null) return classes;
        for (JsonElement entry : list.getAsJsonArray()) {
            if (entry.isJsonObject()) {
                JsonObject object = entry.getAsJsonObject();
                // Only the default adapter is accepted here, whereas Fabric Loader passes other
                // adapter names to language adapters that mods provide.
                if (object.has("adapter") && !object.get("adapter").getAsString().equals("default")) {
                    throw new IllegalStateException("Mod " + id + ": entrypoint adapter " + object.get("adapter") + " is not carried");
                }
                classes.add(object.get("value").getAsString());
            } else {
                classes.add(entry.getAsString());
            }
        }
        return classes;
    }

    @Override
    public ModMetadata getMetadata() {
        return this;
    }

    @Override
    public ModOrigin getOrigin() {
        return this;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Version getVersion() {
        return version;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Kind getKind() {
        // Always PATH here, whereas Fabric Loader reports NESTED for a mod loaded from a jar
        // inside another mod.
        return Kind.PATH;
    }

    @Override
    public List<Path> getPaths() {
        return paths;
    }

    @Override
    public String toString() {
        return id + " " + version.getFriendlyString();
    }
}
