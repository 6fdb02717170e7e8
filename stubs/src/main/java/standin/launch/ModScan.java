// Part of the start, standing in for Fabric Loader's mod discovery: every fabric.mod.json on the class path, with the
// class-path folder or jar it came from.
package standin.launch;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public final class ModScan {
    private static final String MOD_JSON = "fabric.mod.json";

    private ModScan() {
    }

    public static List<LaunchContext.ModCandidate> scan() {
        List<LaunchContext.ModCandidate> mods = new ArrayList<>();
        try {
            // Only the fabric.mod.json files the system class loader can see are read, whereas
            // Fabric Loader also finds mods in the game's mods folder and in jars nested inside
            // other mods.
            for (URL url : Collections.list(ClassLoader.getSystemResources(MOD_JSON))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(new LaunchContext.ModCandidate(JsonParser.parseReader(reader).getAsJsonObject(), origin(url, MOD_JSON)));
                } catch (JsonParseException | IllegalStateException invalid) {
                    throw new IllegalStateException("Unreadable " + url + ": " + invalid.getMessage(), invalid);
                }
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        return mods;
    }

    /** The class-path folder or jar that holds {@code resource}, found at {@code url}. */
    public static Path origin(URL url, String resource) {
        try {
            return Path.of(root(url, resource).toURI());
        } catch (URISyntaxException error) {
            throw new IllegalArgumentException(url.toString(), error);
        }
    }

    /** file:/dir/a/B.class → file:/dir/ and jar:file:/x.jar!/a/B.class → file:/x.jar, for {@code resource} "a/B.class". */
    static URL root(URL url, String resource) {
        String text = url.toString();
        if (!text.endsWith(resource)) throw new IllegalArgumentException(url + " does not end with " + resource);
        text = text.substring(0, text.length() - resource.length());
        if (text.startsWith("jar:") && text.endsWith("!/")) text = text.substring("jar:".length(), text.length() - "!/".length());
        try {
            return URI.create(text).toURL();
        } catch (MalformedURLException | IllegalArgumentException error) {
            throw new IllegalArgumentException(url.toString(), error);
        }
    }
}
