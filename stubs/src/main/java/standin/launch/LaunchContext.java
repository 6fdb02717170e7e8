package standin.launch;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import com.google.gson.JsonObject;

/**
 * What the start hands to a client it creates: the options of the command line, the mods found on
 * the class path (minus none: the client's loader honours {@code without}) and where its output goes.
 */
public record LaunchContext(String username, String language, Path gameDir, Set<String> without,
                            List<ModCandidate> mods, Consumer<String> output) {
    /** One fabric.mod.json found on the class path and the class-path root or jar it came from. */
    public record ModCandidate(JsonObject metadata, Path origin) {
    }
}
