// Stand-in for Fabric Loader's VersionPredicateParser: space-separated terms that must all hold, each an optional
// operator (=, >=, <=, >, <, ~, ^) and a version; "*" alone or "1.21.x"-style wildcards for ranges.
package standin.loader;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;
import net.fabricmc.loader.api.metadata.version.VersionPredicate;

public final class VersionPredicateParser {
    private static final String[] OPERATORS = {">=", "<=", ">", "<", "=", "~", "^"};

    private VersionPredicateParser() {
    }

    public static VersionPredicate parse(String predicate) throws VersionParsingException {
        List<VersionPredicate> terms = new ArrayList<>();
        for (String term : predicate.split(" ")) {
            term = term.trim();
            if (term.isEmpty() || term.equals("*")) continue;
            terms.add(parseTerm(predicate, term));
        }
        return version -> {
            for (VersionPredicate term : terms) if (!term.test(version)) return false;
            return true;
        };
    }

    private static VersionPredicate parseTerm(String predicate, String term) throws VersionParsingException {
        String operator = "=";
        for (String candidate : OPERATORS) {
            if (term.startsWith(candidate)) {
                operator = candidate;
                term = term.substring(candidate.length());
                break;
            }
        }
        if (term.isEmpty()) throw new VersionParsingException("Invalid predicate " + predicate + ": an operator without a version");
        SemanticVersionImpl reference;
        try {
            reference = new SemanticVersionImpl(term, true);
        } catch (VersionParsingException notSemantic) {
            // A plain string version can only be matched exactly, and only by an operator that includes its bound.
            if (operator.equals(">") || operator.equals("<")) {
                throw new VersionParsingException("Invalid predicate " + predicate + ": " + operator + " needs a semantic version");
            }
            String text = term;
            return version -> version.getFriendlyString().equals(text);
        }
        if (reference.hasWildcard()) {
            // 1.21.x means: at least 1.21, with the same first two components.
            if (!operator.equals("=")) {
                throw new VersionParsingException("Invalid predicate " + predicate + ": a wildcard version takes no operator");
            }
            SemanticVersionImpl floor = reference.withoutWildcards();
            return version -> semantic(version) && version.compareTo(floor) >= 0 && samePrefix(version, floor, floor.componentCount());
        }
        return switch (operator) {
            case ">=" -> version -> semantic(version) && version.compareTo(reference) >= 0;
            case "<=" -> version -> semantic(version) && version.compareTo(reference) <= 0;
            case ">" -> version -> semantic(version) && version.compareTo(reference) > 0;
            case "<" -> version -> semantic(version) && version.compareTo(reference) < 0;
            case "~" -> version -> semantic(version) && version.compareTo(reference) >= 0 && samePrefix(version, reference, 2);
            case "^" -> version -> semantic(version) && version.compareTo(reference) >= 0 && samePrefix(version, reference, 1);
            default -> version -> semantic(version) && version.compareTo(reference) == 0;
        };
    }

    private static boolean semantic(Version version) {
        // Only this stub's own SemanticVersionImpl passes as semantic, so a version of any other
        // SemanticVersion class, or a string version, fails every term that has a semantic
        // reference. Fabric Loader instead checks the SemanticVersion interface. For an operator
        // that includes its bound, such as = or >=, it also falls back to comparing friendly
        // strings.
        return version instanceof SemanticVersionImpl;
    }

    private static boolean samePrefix(Version version, SemanticVersionImpl reference, int count) {
        SemanticVersionImpl semantic = (SemanticVersionImpl) version;
        for (int i = 0; i < count; i++) if (semantic.component(i) != reference.component(i)) return false;
        return true;
    }
}
