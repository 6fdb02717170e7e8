// Stand-in for Fabric Loader's ModOrigin: the paths a mod was loaded from.
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public interface ModOrigin {
    Kind getKind();

    List<Path> getPaths();

    enum Kind {
        /** Loaded from files or folders on disk (every mod of the stand-in loader). */
        PATH
    }
}
