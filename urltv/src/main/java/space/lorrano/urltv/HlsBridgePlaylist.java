/*
 * Recognizes playlist-style upstream URIs, maps local bridge request paths to a token and quality
 * pair, reads the first line of an HTTP request head, extracts expiry seconds from signed URLs,
 * and builds a master playlist pairing one video stream with one audio rendition. path and
 * parseTarget share PATH_PREFIX and the .m3u8 suffix, so a path built from a valid token and
 * quality parses back to the same pair.
 */
package space.lorrano.urltv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * URL parsing and HLS playlist text generation used by the local bridge.
 */
final class HlsBridgePlaylist {
    static final String PATH_PREFIX = "/simpletv/hls/";
    static final int MAX_REQUEST_HEAD = 16 * 1024;
    private static final String AUDIO_GROUP = "simpletv-audio";
    /**
     * Exactly 32 lowercase hex characters; uppercase hex is rejected.
     */
    private static final Pattern TOKEN = Pattern.compile("[0-9a-f]{32}");
    /**
     * An uppercase letter plus up to 31 uppercase letters, digits or underscores.
     */
    private static final Pattern QUALITY = Pattern.compile("[A-Z][A-Z0-9_]{0,31}");

    private HlsBridgePlaylist() {}

    record Target(String token, String quality) {}

    static boolean isHlsPlaylist(URI uri) {
        if (uri == null || uri.getRawPath() == null) return false;
        final String scheme = uri.getScheme();
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) return false;
        final String raw = uri.toASCIIString();
        // A quote or line break would break the quoted URI attribute or the one-URI-per-line
        // layout that master writes.
        if (raw.indexOf('"') >= 0 || raw.indexOf('\n') >= 0 || raw.indexOf('\r') >= 0) return false;
        final String path = uri.getRawPath().toLowerCase(Locale.ROOT);
        // Matched on the lowercased raw path, so .M3U8 also counts; the query is not examined.
        return path.endsWith(".m3u8") || path.contains("/hls_playlist/");
    }

    static String master(URI video, URI audio, int height) {
        // Both tags name the same audio group, which ties the single variant to its audio
        // rendition.
        return "#EXTM3U\n"
                + "#EXT-X-VERSION:3\n"
                + "#EXT-X-INDEPENDENT-SEGMENTS\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"" + AUDIO_GROUP
                + "\",NAME=\"Audio\",DEFAULT=YES,AUTOSELECT=YES,URI=\"" + audio.toASCIIString() + "\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=" + bandwidth(height)
                + ",AUDIO=\"" + AUDIO_GROUP + "\"\n"
                + video.toASCIIString() + "\n";
    }

    static String path(String token, String quality) {
        return PATH_PREFIX + token + "/" + quality + ".m3u8";
    }

    static Target parseTarget(String target) {
        if (target == null) return null;
        final int query = target.indexOf('?');
        final String path = query < 0 ? target : target.substring(0, query);
        if (!path.startsWith(PATH_PREFIX) || !path.endsWith(".m3u8")) return null;
        final String rest = path.substring(PATH_PREFIX.length(), path.length() - ".m3u8".length());
        // The -1 limit keeps trailing empty pieces, so an extra slash before .m3u8 yields three
        // parts and is rejected.
        final String[] parts = rest.split("/", -1);
        if (parts.length != 2 || !TOKEN.matcher(parts[0]).matches() || !QUALITY.matcher(parts[1]).matches()) return null;
        return new Target(parts[0], parts[1]);
    }

    /** Reads the request head up to the blank line, bounded by MAX_REQUEST_HEAD, and returns its first line. */
    static String readRequestLine(InputStream in) throws IOException {
        final ByteArrayOutputStream head = new ByteArrayOutputStream(512);
        // State tracks CRLF CRLF: 1 after CR, 2 after CR LF, 3 after another CR, 4 after the final
        // LF; any other byte resets it to 0.
        int state = 0;
        while (head.size() < MAX_REQUEST_HEAD) {
            final int value = in.read();
            if (value < 0) return null;
            head.write(value);
            if (value == '\r') state = state == 2 ? 3 : 1;
            else if (value == '\n') state = state == 1 || state == 3 ? state + 1 : 0;
            else state = 0;
            if (state == 4) {
                final String text = head.toString(StandardCharsets.ISO_8859_1);
                final int end = text.indexOf("\r\n");
                // A head that starts with CRLF gives end 0 and returns null.
                return end <= 0 ? null : text.substring(0, end);
            }
        }
        // Reached when MAX_REQUEST_HEAD bytes pass without a blank line.
        return null;
    }

    /** Returns the expiry in seconds from an expire= query parameter or an /expire/ path segment. */
    static long expireSeconds(URI uri) {
        if (uri == null) return -1L;
        final String query = uri.getRawQuery();
        // The first expire= part decides, even with an invalid value, and the path is then not
        // checked.
        if (query != null) {
            for (String part : query.split("&")) {
                if (part.startsWith("expire=")) return parseSeconds(part.substring("expire=".length()));
            }
        }
        final String path = uri.getRawPath();
        final int marker = path == null ? -1 : path.indexOf("/expire/");
        if (marker < 0) return -1L;
        // Example: /a/expire/3600/b gives 3600.
        final int start = marker + "/expire/".length();
        final int end = path.indexOf('/', start);
        return parseSeconds(end < 0 ? path.substring(start) : path.substring(start, end));
    }

    static long bandwidth(int height) {
        // Heights between tiers fall to the lower one: 900 gives 3000000, anything under 720 gives
        // 1500000.
        if (height >= 2160) return 20_000_000L;
        if (height >= 1440) return 10_000_000L;
        if (height >= 1080) return 6_000_000L;
        if (height >= 720) return 3_000_000L;
        return 1_500_000L;
    }

    private static long parseSeconds(String value) {
        try {
            final long seconds = Long.parseLong(value);
            return seconds > 0L ? seconds : -1L;
        } catch (NumberFormatException invalid) {
            return -1L;
        }
    }
}
