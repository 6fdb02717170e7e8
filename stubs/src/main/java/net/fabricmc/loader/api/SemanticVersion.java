// Stand-in for Fabric Loader's SemanticVersion: a version that follows semantic versioning (any number of components).
package net.fabricmc.loader.api;

import standin.loader.SemanticVersionImpl;

public interface SemanticVersion extends Version {
    static SemanticVersion parse(String string) throws VersionParsingException {
        return new SemanticVersionImpl(string, false);
    }
}
