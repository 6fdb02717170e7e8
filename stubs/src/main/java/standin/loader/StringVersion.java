// Stand-in for Fabric Loader's StringVersion: a version that is not semantic, compared as plain text.
package standin.loader;

import net.fabricmc.loader.api.Version;

public final class StringVersion implements Version {
    private final String text;

    public StringVersion(String text) {
        this.text = text;
    }

    @Override
    public String getFriendlyString() {
        return text;
    }

    @Override
    public int compareTo(Version other) {
        return text.compareTo(other.getFriendlyString());
    }

    @Override
    public String toString() {
        return text;
    }
}
