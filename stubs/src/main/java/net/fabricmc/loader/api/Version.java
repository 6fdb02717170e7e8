// Stand-in for Fabric Loader's Version: a semantic version when the text parses as one, else a plain string version.
package net.fabricmc.loader.api;

import standin.loader.SemanticVersionImpl;
import standin.loader.StringVersion;

public interface Version extends Comparable<Version> {
    String getFriendlyString();

    static Version parse(String string) throws VersionParsingException {
        if (string == null || string.isEmpty()) throw new VersionParsingException("Version must be a non-empty string!");
        try {
            return new SemanticVersionImpl(string, false);
        } catch (VersionParsingException notSemantic) {
            return new StringVersion(string);
        }
    }
}
