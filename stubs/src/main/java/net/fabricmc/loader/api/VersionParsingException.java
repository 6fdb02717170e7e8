// Stand-in for Fabric Loader's VersionParsingException: a version or version predicate that does not parse.
package net.fabricmc.loader.api;

public class VersionParsingException extends Exception {
    public VersionParsingException(String message) {
        super(message);
    }
}
