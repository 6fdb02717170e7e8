package space.lorrano.urltv;

import java.net.URI;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The one set of media link rules. TvManager, RadioManager, RadioTrack and SimpleTvMedia all ask
 * here, so a link this client accepts for shared playback is one every peer accepts as well.
 */
@Environment(EnvType.CLIENT)
final class MediaUrlPolicy {
    private MediaUrlPolicy() {
    }

    /**
     * The value is trimmed, and only http and https in any case are accepted. A true result also
     * means URI.create on the trimmed value does not throw.
     */
    static boolean isHttpUrl(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        try {
            String scheme = URI.create(value.trim()).getScheme();
            return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * An http(s) link with a host that is neither local nor on a private network, and without
     * userinfo. No name is looked up, so this never blocks, and plain host names pass.
     */
    static boolean isPublicHttpUrl(String value) {
        if (!isHttpUrl(value)) {
            return false;
        }
        URI uri = URI.create(value.trim());
        String host = uri.getHost();
        return host != null && !host.isBlank() && uri.getUserInfo() == null && !isUnsafeHost(host);
    }

    private static boolean isUnsafeHost(String value) {
        // Brackets and one trailing dot are stripped first, so "[::1]" and "LOCALHOST." are caught
        // as well.
        String host = value.toLowerCase(Locale.ROOT)
            .replaceFirst("^\\[", "")
            .replaceFirst("\\]$", "")
            .replaceFirst("\\.$", "");
        // The IPv6 prefixes only apply to IPv6 literals, not to ordinary host names.
        if (host.equals("localhost") || host.endsWith(".localhost")
                || host.endsWith(".local") || host.endsWith(".internal")
                || host.equals("::1") || host.equals("::")
                || host.contains(":") && (host.startsWith("fc") || host.startsWith("fd")
                || host.startsWith("fe8") || host.startsWith("fe9")
                || host.startsWith("fea") || host.startsWith("feb"))) {
            return true;
        }
        // Only a literal of exactly four dot-separated decimal parts is checked as an address.
        // "1.2.3" or any ordinary host name returns false here.
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        int[] address = new int[4];
        for (int index = 0; index < parts.length; index++) {
            if (!parts[index].matches("\\d{1,3}")) {
                return false;
            }
            address[index] = Integer.parseInt(parts[index]);
            if (address[index] > 255) {
                return true;
            }
        }
        int first = address[0];
        int second = address[1];
        return first == 0 || first == 10 || first == 127 || first >= 224
            || first == 100 && second >= 64 && second <= 127
            || first == 169 && second == 254
            || first == 172 && second >= 16 && second <= 31
            || first == 192 && second == 168
            || first == 198 && (second == 18 || second == 19);
    }
}
