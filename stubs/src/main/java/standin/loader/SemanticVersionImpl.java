// Stand-in for Fabric Loader's SemanticVersionImpl: parses "1.21.8", "3.0.1-beta.2+build.7", and (in predicates) "1.21.x";
// orders by semantic versioning, build metadata ignored.
package standin.loader;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.SemanticVersion;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;

public final class SemanticVersionImpl implements SemanticVersion {
    /** A component written as x, X or * (only allowed where a predicate parses its version). */
    public static final int WILDCARD = -1;

    private static final Pattern NUMBER = Pattern.compile("[0-9]+");
    private static final Pattern IDENTIFIERS = Pattern.compile("[0-9A-Za-z-]+(\\.[0-9A-Za-z-]+)*");

    private final int[] components;
    private final String prerelease;
    private final String build;

    public SemanticVersionImpl(String text, boolean allowWildcard) throws VersionParsingException {
        String core = text;
        String build = null;
        String prerelease = null;
        int plus = core.indexOf('+');
        if (plus >= 0) {
            // Build metadata may hold anything, as in Fabric.
            build = core.substring(plus + 1);
            core = core.substring(0, plus);
        }
        int dash = core.indexOf('-');
        if (dash >= 0) {
            prerelease = core.substring(dash + 1);
            core = core.substring(0, dash);
            // An empty pre-release ("1.21-") is allowed, as in Fabric: it sorts before every other pre-release of 1.21.
            if (!prerelease.isEmpty() && !IDENTIFIERS.matcher(prerelease).matches()) {
                throw new VersionParsingException("Invalid pre-release in " + text);
            }
        }
        if (core.isEmpty()) throw new VersionParsingException("Missing version number in " + text);
        String[] parts = core.split("\\.", -1);
        int[] components = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (allowWildcard && (part.equals("x") || part.equals("X") || part.equals("*"))) {
                if (prerelease != null) throw new VersionParsingException("Pre-release versions cannot use x-ranges: " + text);
                components[i] = WILDCARD;
            } else if (i > 0 && components[i - 1] == WILDCARD) {
                throw new VersionParsingException("A number cannot follow a wildcard: " + text);
            } else if (!NUMBER.matcher(part).matches()) {
                throw new VersionParsingException("Not a version number component: '" + part + "' in " + text);
            } else {
                try {
                    components[i] = Integer.parseInt(part);
                } catch (NumberFormatException tooLarge) {
                    throw new VersionParsingException("Version number component too large: " + part);
                }
            }
        }
        this.components = components;
        this.prerelease = prerelease;
        this.build = build;
    }

    private SemanticVersionImpl(int[] components) {
        this.components = components;
        this.prerelease = null;
        this.build = null;
    }

    /** This version cut before its first wildcard component (1.21.x → 1.21). */
    public SemanticVersionImpl withoutWildcards() {
        int count = 0;
        while (count < components.length && components[count] != WILDCARD) count++;
        return new SemanticVersionImpl(Arrays.copyOf(components, count));
    }

    public boolean hasWildcard() {
        for (int component : components) if (component == WILDCARD) return true;
        return false;
    }

    public int componentCount() {
        return components.length;
    }

    /** The component at {@code index}; 0 past the end, as "1.21" equals "1.21.0". */
    public int component(int index) {
        // Past the end this gives 0 even after a trailing wildcard, so in compareTo "1.x" sorts
        // below "1.2.3": the wildcard at index 1 is skipped, then 0 meets 3. Fabric's version
        // repeats the wildcard past the end, which makes those two compare equal.
        return index < components.length ? components[index] : 0;
    }

    @Override
    public String getFriendlyString() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < components.length; i++) {
            if (i > 0) text.append('.');
            text.append(components[i] == WILDCARD ? "x" : Integer.toString(components[i]));
        }
        if (prerelease != null) text.append('-').append(prerelease);
        if (build != null) text.append('+').append(build);
        return text.toString();
    }

    @Override
    public int compareTo(Version other) {
        if (!(other instanceof SemanticVersionImpl that)) return getFriendlyString().compareTo(other.getFriendlyString());
        for (int i = 0; i < Math.max(components.length, that.components.length); i++) {
            int mine = component(i);
            int theirs = that.component(i);
            if (mine == WILDCARD || theirs == WILDCARD) continue;
            if (mine != theirs) return Integer.compare(mine, theirs);
        }
        // A release sorts after its pre-releases.
        if (prerelease == null || that.prerelease == null) {
            return prerelease == null ? (that.prerelease == null ? 0 : 1) : -1;
        }
        String[] mine = prerelease.isEmpty() ? new String[0] : prerelease.split("\\.");
        String[] theirs = that.prerelease.isEmpty() ? new String[0] : that.prerelease.split("\\.");
        for (int i = 0; i < Math.min(mine.length, theirs.length); i++) {
            int order = compareIdentifier(mine[i], theirs[i]);
            if (order != 0) return order;
        }
        return Integer.compare(mine.length, theirs.length);
    }

    /** Numbers compare as numbers and sort before words; words compare in ASCII order. */
    private static int compareIdentifier(String a, String b) {
        boolean aNumber = NUMBER.matcher(a).matches();
        boolean bNumber = NUMBER.matcher(b).matches();
        if (aNumber && bNumber) return new BigInteger(a).compareTo(new BigInteger(b));
        if (aNumber != bNumber) return aNumber ? -1 : 1;
        return a.compareTo(b);
    }

    @Override
    public String toString() {
        return getFriendlyString();
    }
}
