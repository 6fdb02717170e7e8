// Stand-in for Fabric Loader's VersionPredicate: a dependency version range such as ">=1.21.6 <1.21.9", "~1.21" or "1.21.x".
package net.fabricmc.loader.api.metadata.version;

import java.util.function.Predicate;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;
import standin.loader.VersionPredicateParser;

public interface VersionPredicate extends Predicate<Version> {
    static VersionPredicate parse(String predicate) throws VersionParsingException {
        return VersionPredicateParser.parse(predicate);
    }
}
