/*
 * Parses a typed media entry into a URL, a start offset and a playback duration, and formats those
 * two times as a short label. parse first splits off a trailing number of seconds when the text
 * before it is an http(s) URL. It then reads a YouTube start time from the query, the fragment or
 * the raw text, and rewrites recognised YouTube video links as one watch URL. Every time parse
 * produces goes through clampMillis, so each lies between 0 and 14 days. Helpers fall back to 0 or
 * the unchanged URL on runtime errors; only a bad duration escapes as IllegalArgumentException.
 */
package space.lorrano.urltv;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Both times are in milliseconds; a zero in either field means that time was not given, and
 * segmentLabel leaves it out.
 */
@Environment(EnvType.CLIENT)
record TimedMediaSpec(String url, long startOffsetMs, long playDurationMs) {
    /**
     * Upper bound for every parsed time: 14 days is 1,209,600,000 ms.
     */
    private static final long MAX_TIME_MS = TimeUnit.DAYS.toMillis(14L);
    /**
     * The lazy first group stops at the last whitespace before a number. The number may be "30",
     * "30.", "30.5" or ".5" but has no sign, so "-5" never matches and stays part of the URL.
     */
    private static final Pattern TRAILING_DURATION = Pattern.compile(
            "^(.+?)\\s+((?:\\d+(?:\\.\\d*)?)|(?:\\.\\d+))\\s*$");
    /**
     * Hours, minutes and seconds must appear in that order, each optional and case-insensitive.
     * Because all three are optional the empty string also matches, which is why parseTimestamp
     * also requires at least one group.
     */
    private static final Pattern UNIT_TIME = Pattern.compile(
            "(?i)^(?:(\\d+(?:\\.\\d+)?)h)?(?:(\\d+(?:\\.\\d+)?)m)?(?:(\\d+(?:\\.\\d+)?)s)?$");
    /**
     * Catches t=, start= or time_continue= after ?, & or #, and also a bare "&=", capturing up to
     * the next &, # or whitespace.
     */
    private static final Pattern RAW_YOUTUBE_TIMESTAMP = Pattern.compile(
            "(?i)(?:[?&#](?:t|start|time_continue)=|&=)([^&#\\s]+)");

    /**
     * Null input is treated as empty, which gives an empty URL with no offset and no duration.
     */
    static TimedMediaSpec parse(String value) {
        String cleaned = value == null ? "" : value.trim();
        String url = cleaned;
        long playDuration = 0L;
        // A number after the URL, separated by whitespace, is the playback duration in seconds.
        Matcher trailing = TRAILING_DURATION.matcher(cleaned);
        // When the leading part is not an http(s) URL, the whole text stays the URL and the
        // duration stays 0. For example, a URL followed by " 12.5" gives a duration of 12500 ms.
        if (trailing.matches() && isHttpUrl(trailing.group(1))) {
            url = trailing.group(1).trim();
            // A duration of zero is rejected here, and the IllegalArgumentException leaves parse
            // uncaught.
            playDuration = secondsToMillis(trailing.group(2), true);
        }
        // The offset is read before normalizing, because the rebuilt watch URL keeps only v and
        // drops t, start and the fragment.
        long startOffset = youtubeStartOffset(url);
        return new TimedMediaSpec(normalizeYouTubeVideoUrl(url), startOffset, playDuration);
    }

    /**
     * Example: start 90500 and play 30000 give the start prefix, then "90.5s · ", then the play
     * prefix and "30s". TvI18n.text chooses between the two prefix texts.
     */
    static String segmentLabel(long startOffsetMs, long playDurationMs) {
        StringBuilder label = new StringBuilder();
        if (startOffsetMs > 0L) {
            label.append(TvI18n.text("시작 ", "start ")).append(formatSeconds(startOffsetMs)).append('s');
        }
        if (playDurationMs > 0L) {
            if (!label.isEmpty()) {
                label.append(" · ");
            }
            label.append(TvI18n.text("재생 ", "play ")).append(formatSeconds(playDurationMs)).append('s');
        }
        return label.toString();
    }

    /**
     * Only youtube.com, youtu.be and their subdomains are read. The lookup order is the query (t,
     * start, time_continue), then fragment keys, then a fragment with no '=' taken whole (such as
     * "1m30s"), then a raw-text scan.
     */
    private static long youtubeStartOffset(String value) {
        try {
            URI uri = URI.create(value);
            String host = uri.getHost();
            if (host == null) {
                return 0L;
            }
            String normalizedHost = host.toLowerCase(Locale.ROOT);
            if (!normalizedHost.equals("youtube.com")
                    && !normalizedHost.endsWith(".youtube.com")
                    && !normalizedHost.equals("youtu.be")
                    && !normalizedHost.endsWith(".youtu.be")) {
                return 0L;
            }
            String timestamp = parameter(uri.getRawQuery(), "t", "start", "time_continue");
            if (timestamp == null) {
                String fragment = uri.getRawFragment();
                timestamp = parameter(fragment, "t", "start");
                // A fragment without '=' is taken whole, so "#90" gives 90 seconds.
                if (timestamp == null && fragment != null && !fragment.contains("=")) {
                    timestamp = fragment;
                }
            }
            if (timestamp == null) {
                // Fall back to scanning the raw text for malformed query strings.
                Matcher malformed = RAW_YOUTUBE_TIMESTAMP.matcher(value);
                if (malformed.find()) {
                    timestamp = URLDecoder.decode(malformed.group(1), StandardCharsets.UTF_8);
                }
            }
            return timestamp == null ? 0L : parseTimestamp(timestamp);
        } catch (RuntimeException ignored) {
            // Bad syntax, a bad percent escape, or a malformed colon time in parseTimestamp all
            // end here as offset 0.
            return 0L;
        }
    }

    /**
     * Any URL whose id fails the final 3 to 64 character check is returned unchanged, non-YouTube
     * URLs included.
     */
    private static String normalizeYouTubeVideoUrl(String value) {
        try {
            URI uri = URI.create(value);
            String host = uri.getHost();
            if (host == null) {
                return value;
            }
            String normalizedHost = host.toLowerCase(Locale.ROOT);
            String videoId = null;
            if (normalizedHost.equals("youtu.be") || normalizedHost.endsWith(".youtu.be")) {
                String path = uri.getPath();
                // Leading slashes are stripped and the id runs up to the first /, ?, & or #.
                videoId = path == null ? null : path.replaceFirst("^/+", "").split("[/?&#]", 2)[0];
            } else if (normalizedHost.equals("youtube.com") || normalizedHost.endsWith(".youtube.com")) {
                videoId = parameter(uri.getRawQuery(), "v");
                if (videoId == null) {
                    String path = uri.getPath() == null ? "" : uri.getPath();
                    Matcher pathVideo = Pattern.compile(
                            "^/(?:shorts|live|embed)/([A-Za-z0-9_-]{3,64})(?:/|$)").matcher(path);
                    if (pathVideo.find()) {
                        videoId = pathVideo.group(1);
                    }
                }
            }
            // Only ids made of letters, digits, '_' and '-' are rebuilt into the watch form.
            return videoId != null && videoId.matches("[A-Za-z0-9_-]{3,64}")
                    ? "https://www.youtube.com/watch?v=" + videoId : value;
        } catch (RuntimeException ignored) {
            return value;
        }
    }

    /**
     * Returns the first matching pair in query order, not in the order of names. So "start=5&t=10"
     * looked up with t and start gives "5". Keys match case-insensitively, and both key and value
     * are URL-decoded, so '+' becomes a space.
     */
    private static String parameter(String raw, String... names) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        for (String part : raw.split("&")) {
            int equals = part.indexOf('=');
            // Parts with no '=' or with an empty key are skipped.
            if (equals <= 0) {
                continue;
            }
            String key = URLDecoder.decode(part.substring(0, equals), StandardCharsets.UTF_8);
            for (String name : names) {
                if (name.equalsIgnoreCase(key)) {
                    return URLDecoder.decode(part.substring(equals + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static long parseTimestamp(String value) {
        String cleaned = value == null ? "" : value.trim();
        if (cleaned.isBlank()) {
            return 0L;
        }
        // "1:30" gives 90 s and "1:02:03" gives 3723 s. Four or more parts fall through, fail both
        // later formats and give 0. An empty part such as "1:" throws NumberFormatException, which
        // reaches the caller.
        if (cleaned.contains(":")) {
            String[] parts = cleaned.split(":", -1);
            if (parts.length == 2 || parts.length == 3) {
                BigDecimal seconds = BigDecimal.ZERO;
                for (String part : parts) {
                    seconds = seconds.multiply(BigDecimal.valueOf(60L)).add(new BigDecimal(part));
                }
                return clampMillis(seconds);
            }
        }
        if (cleaned.matches("(?:\\d+(?:\\.\\d*)?)|(?:\\.\\d+)")) {
            // Unlike a duration, a plain "0" is allowed here and means no offset.
            return secondsToMillis(cleaned, false);
        }
        Matcher units = UNIT_TIME.matcher(cleaned);
        // "1h2m3.5s" gives 3600 + 120 + 3.5 = 3723.5 s, which is 3723500 ms.
        if (units.matches() && (units.group(1) != null || units.group(2) != null || units.group(3) != null)) {
            BigDecimal seconds = BigDecimal.ZERO;
            if (units.group(1) != null) seconds = seconds.add(new BigDecimal(units.group(1)).multiply(BigDecimal.valueOf(3600L)));
            if (units.group(2) != null) seconds = seconds.add(new BigDecimal(units.group(2)).multiply(BigDecimal.valueOf(60L)));
            if (units.group(3) != null) seconds = seconds.add(new BigDecimal(units.group(3)));
            return clampMillis(seconds);
        }
        return 0L;
    }

    private static long secondsToMillis(String value, boolean requiredPositive) {
        try {
            long millis = clampMillis(new BigDecimal(value));
            if (requiredPositive && millis <= 0L) {
                // This exception is not a NumberFormatException, so the catch below does not
                // replace its message.
                throw new IllegalArgumentException(TvI18n.text(
                        "재생 시간은 0보다 큰 초 단위 숫자여야 합니다.",
                        "Playback duration must be a number of seconds greater than zero."));
            }
            return millis;
        } catch (NumberFormatException error) {
            throw new IllegalArgumentException(TvI18n.text(
                    "재생 시간을 올바른 초 단위 숫자로 입력하세요.",
                    "Enter playback duration as a valid number of seconds."));
        }
    }

    /**
     * Negatives become 0 and anything above 14 days becomes MAX_TIME_MS. The cap is checked before
     * the conversion to long, so a huge value cannot overflow. Otherwise the value rounds half-up:
     * 1.0005 s gives 1000.5, which becomes 1001 ms.
     */
    private static long clampMillis(BigDecimal seconds) {
        if (seconds.signum() < 0) {
            return 0L;
        }
        BigDecimal millis = seconds.multiply(BigDecimal.valueOf(1000L));
        BigDecimal maximum = BigDecimal.valueOf(MAX_TIME_MS);
        if (millis.compareTo(maximum) > 0) {
            return MAX_TIME_MS;
        }
        return millis.setScale(0, RoundingMode.HALF_UP).longValue();
    }

    private static String formatSeconds(long millis) {
        // 90500 gives "90.5". 30000 gives "30", because toPlainString expands the 3E+1 left by
        // stripTrailingZeros. Negative input prints as "0".
        BigDecimal seconds = BigDecimal.valueOf(Math.max(0L, millis), 3).stripTrailingZeros();
        return seconds.toPlainString();
    }

    /**
     * Scheme comparison ignores case. Unparseable text, such as text containing spaces, returns
     * false.
     */
    private static boolean isHttpUrl(String value) {
        try {
            String scheme = URI.create(value.trim()).getScheme();
            return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
