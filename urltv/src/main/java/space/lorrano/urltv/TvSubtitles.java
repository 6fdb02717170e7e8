/*
 * Downloads one sidecar subtitle file for a media source and turns it into cues sorted by start
 * time, which can then be looked up by playback time. load picks the best http or https track by
 * language and reads at most MAX_BYTES. parse then tries the formats in a fixed order and keeps
 * the first that yields cues: YouTube JSON3 (only when the text starts with "{"), then SRT/WebVTT
 * timing lines, then TTML paragraphs. Every parser passes through add, which cleans the text and
 * applies the caps, and then through track, which sorts. A failed download completes the future
 * exceptionally, while unparsable text gives Track.EMPTY.
 */
package space.lorrano.urltv;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.watermedia.api.player.MRL;

/**
 * Loads optional sidecar subtitles supplied by WaterMedia's metadata.
 *
 * <p>Supports YouTube JSON3, WebVTT/SRT and TTML.</p>
 */
@Environment(EnvType.CLIENT)
final class TvSubtitles {
    /**
     * 2 MiB, which is 2,097,152 bytes. It is checked against the declared Content-Length and again
     * against the bytes actually read.
     */
    private static final int MAX_BYTES = 2 * 1024 * 1024;
    /**
     * Once this many cues are held, add ignores the rest. Sorting happens afterwards, so the first
     * 20,000 in file order are the ones kept.
     */
    private static final int MAX_CUES = 20_000;
    private static final int MAX_CUE_TEXT_CHARS = 4_096;
    /**
     * Cap on the combined text returned by Track.textAt, counting the newline separators between
     * cues.
     */
    private static final int MAX_ACTIVE_TEXT_CHARS = 16_384;
    /**
     * One shared client for all loads. Redirect.NORMAL follows redirects, except from https to
     * http.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * Matches a timing line such as "00:01:02.500 --> 00:01:04,000 align:start". Hours are
     * optional, and the fraction has 1–3 digits after a dot or comma. Anything after the end time,
     * such as cue settings, is ignored.
     */
    private static final Pattern CUE_TIMES = Pattern.compile("(?m)^\\s*((?:\\d{1,2}:)?\\d{1,2}:\\d{2}[.,]\\d{1,3})\\s*-->\\s*((?:\\d{1,2}:)?\\d{1,2}:\\d{2}[.,]\\d{1,3}).*$");
    /**
     * The begin attribute must come before end inside the <p> tag. The bounded repeats keep the
     * attribute scan short. Group 3 is the lazy inner content up to the first closing </p>.
     */
    private static final Pattern TTML_CUE = Pattern.compile("(?is)<p\\b[^>]{0,4096}?\\bbegin=[\"']([^\"']{1,64})[\"'][^>]{0,4096}?\\bend=[\"']([^\"']{1,64})[\"'][^>]{0,4096}>(.*?)</p>");
    private static final Pattern TAG = Pattern.compile("(?s)<[^>]{0,4096}>");

    private TvSubtitles() {
    }

    /**
     * When the source is null or no track has an http(s) URI, this returns an already completed
     * Track.EMPTY and sends no request.
     */
    static CompletableFuture<Track> load(MRL.Source source) {
        org.watermedia.api.util.Track track = choose(source == null ? List.of() : source.subtitleTracks());
        if (track == null || !http(track.uri())) return CompletableFuture.completedFuture(Track.EMPTY);

        HttpRequest request = HttpRequest.newBuilder(track.uri())
                .timeout(Duration.ofSeconds(12))
                .header("User-Agent", "Mozilla/5.0 SimpleTV/" + UrlTvClient.VERSION)
                .header("Accept", "application/json,text/vtt,text/plain,application/ttml+xml,*/*")
                .GET().build();
        // The body is taken as a stream so the size cap below can stop reading early. Exceptions
        // thrown in this lambda make the returned future complete exceptionally.
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream()).thenApply(response -> {
            try (var stream = response.body()) {
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    throw new IllegalStateException("subtitle HTTP " + response.statusCode());
                }
                // A missing header gives -1 and passes. The header can also be absent or wrong, so
                // the real read below is checked again.
                long declaredLength = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
                if (declaredLength > MAX_BYTES) throw new IllegalStateException("subtitle file is too large");
                // Reading one byte past the cap tells "exactly MAX_BYTES" apart from "too large".
                byte[] body = stream.readNBytes(MAX_BYTES + 1);
                if (body.length > MAX_BYTES) throw new IllegalStateException("subtitle file is too large");
                // Always decoded as UTF-8 whatever the response charset is. Byte sequences that
                // are not valid UTF-8 become replacement characters.
                return parse(new String(body, StandardCharsets.UTF_8));
            } catch (IOException error) {
                throw new CompletionException(error);
            }
        });
    }

    /**
     * The lowest languageScore wins. Among equal scores, Stream.min keeps the earliest track in
     * the list.
     */
    private static org.watermedia.api.util.Track choose(List<org.watermedia.api.util.Track> tracks) {
        if (tracks == null || tracks.isEmpty()) return null;
        String preferred = TvI18n.korean() ? "ko" : "en";
        return tracks.stream()
                .filter(track -> track != null && http(track.uri()))
                .min(Comparator.comparingInt(track -> languageScore(track.lang(), preferred)))
                .orElse(null);
    }

    /**
     * Case-insensitive match. With preferred "ko": "ko" scores 0, "ko-KR" 1, "en" 2, "en-US" 3,
     * and "ja" or null 4. With preferred "en", "en-GB" already scores 1.
     */
    private static int languageScore(String language, String preferred) {
        String normalized = language == null ? "" : language.toLowerCase(Locale.ROOT);
        if (normalized.equals(preferred)) return 0;
        if (normalized.startsWith(preferred + "-")) return 1;
        if (normalized.equals("en")) return 2;
        if (normalized.startsWith("en-")) return 3;
        return 4;
    }

    private static boolean http(URI uri) {
        return uri != null && ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()));
    }

    /**
     * The BOM and leading whitespace are removed first, so a BOM-prefixed JSON file still starts
     * with "{". A JSON document with no usable events falls through to the timed-text and TTML
     * parsers.
     */
    static Track parse(String raw) {
        String text = stripBom(raw == null ? "" : raw).stripLeading();
        if (text.startsWith("{")) {
            Track json3 = parseJson3(text);
            if (!json3.cues().isEmpty()) return json3;
        }
        Track timedText = parseTimedText(text);
        if (!timedText.cues().isEmpty()) return timedText;
        return parseTtml(text);
    }

    private static Track parseJson3(String raw) {
        List<Cue> cues = new ArrayList<>();
        try {
            // A root that is not an object, or any malformed event field (for example a non-string
            // utf8 value), throws here or in the loop. The catch below then discards the whole
            // track.
            JsonObject root = JsonParser.parseString(raw).getAsJsonObject();
            JsonArray events = root.has("events") && root.get("events").isJsonArray()
                    ? root.getAsJsonArray("events") : new JsonArray();
            for (JsonElement element : events) {
                if (!element.isJsonObject()) continue;
                JsonObject event = element.getAsJsonObject();
                // A missing or non-numeric start gives -1, and the check below skips that event.
                long start = number(event, "tStartMs", -1L);
                // A missing or non-numeric duration becomes 3000 ms. The add below gives every event at
                // least 250 ms, so dDurationMs 0 at tStartMs 1000 yields the range 1000–1250.
                long duration = number(event, "dDurationMs", 3_000L);
                if (start < 0 || !event.has("segs") || !event.get("segs").isJsonArray()) continue;
                StringBuilder line = new StringBuilder();
                for (JsonElement segmentElement : event.getAsJsonArray("segs")) {
                    if (!segmentElement.isJsonObject()) continue;
                    JsonObject segment = segmentElement.getAsJsonObject();
                    // Segment texts are joined with no separator. Newlines inside utf8 values are
                    // kept and later normalised by clean.
                    if (segment.has("utf8")) line.append(segment.get("utf8").getAsString());
                }
                add(cues, start, start + Math.max(250, duration), line.toString());
            }
        } catch (RuntimeException ignored) {
            return Track.EMPTY;
        }
        return track(cues);
    }

    /**
     * Gson's getAsLong throws a RuntimeException for values that cannot be read as a long, such as
     * "abc". That case returns the fallback, just like a missing key.
     */
    private static long number(JsonObject object, String key, long fallback) {
        try { return object.has(key) ? object.get(key).getAsLong() : fallback; }
        catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * Each cue's body runs from the end of its timing line to the start of the next timing line,
     * or to the end of the input. A WEBVTT header before the first timing line is never part of
     * any body.
     */
    private static Track parseTimedText(String raw) {
        List<Cue> cues = new ArrayList<>();
        Matcher matcher = CUE_TIMES.matcher(raw);
        while (matcher.find()) {
            long start = timestamp(matcher.group(1));
            long end = timestamp(matcher.group(2));
            int bodyStart = matcher.end();
            int bodyEnd = raw.length();
            // A second matcher looks ahead for the next timing line without moving the outer
            // matcher.
            Matcher next = CUE_TIMES.matcher(raw);
            if (next.find(bodyStart)) {
                bodyEnd = next.start();
            }
            // Leading and trailing blank lines are cut. Every line made only of digits is blanked,
            // such as the SRT index number that sits just before the next timing line.
            String body = raw.substring(bodyStart, bodyEnd)
                    .replaceFirst("^(?:\\R\\s*)+", "")
                    .replaceFirst("(?:\\R\\s*)+$", "")
                    .replaceAll("(?m)^\\s*\\d+\\s*$", "");
            add(cues, start, end, body);
            // Restricting the region restarts the outer search at the next timing line, so each
            // timing line is matched exactly once.
            matcher.region(bodyEnd, raw.length());
        }
        return track(cues);
    }

    private static Track parseTtml(String raw) {
        List<Cue> cues = new ArrayList<>();
        Matcher matcher = TTML_CUE.matcher(raw);
        while (matcher.find()) {
            // <br> tags become newlines before clean strips the remaining tags, so line breaks
            // survive.
            add(cues, timestamp(matcher.group(1)), timestamp(matcher.group(2)),
                    matcher.group(3).replaceAll("(?i)<br\\s*/?>", "\n"));
        }
        return track(cues);
    }

    /**
     * Returns milliseconds. "1500ms" gives 1500 and "2.5s" gives 2500. "01:02:03.5" gives (3600 +
     * 120 + 3.5) × 1000 = 3723500. "00:05,250" gives 5250. Negative results clamp to 0. Unparsable
     * numbers return -1, which add rejects.
     */
    private static long timestamp(String value) {
        String normalized = value.trim().replace(',', '.');
        // The "ms" suffix must be tested before "s", because "ms" also ends in "s".
        if (normalized.endsWith("ms")) {
            try { return Math.max(0, Math.round(Double.parseDouble(normalized.substring(0, normalized.length() - 2)))); }
            catch (NumberFormatException ignored) { return -1; }
        }
        if (normalized.endsWith("s")) {
            try { return Math.max(0, Math.round(Double.parseDouble(normalized.substring(0, normalized.length() - 1)) * 1000)); }
            catch (NumberFormatException ignored) { return -1; }
        }
        String[] parts = normalized.split(":");
        try {
            double seconds = Double.parseDouble(parts[parts.length - 1]);
            long minutes = parts.length >= 2 ? Long.parseLong(parts[parts.length - 2]) : 0L;
            long hours = parts.length >= 3 ? Long.parseLong(parts[parts.length - 3]) : 0L;
            return Math.max(0, Math.round((hours * 3_600.0 + minutes * 60.0 + seconds) * 1000.0));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Text is cleaned and cut to 4096 chars before validation. A cue is dropped if its start is
     * negative, its end is not after its start, or its text is blank. Dropped cues do not count
     * toward MAX_CUES.
     */
    private static void add(List<Cue> cues, long start, long end, String text) {
        if (cues.size() >= MAX_CUES) return;
        String cleaned = clean(text);
        if (cleaned.length() > MAX_CUE_TEXT_CHARS) cleaned = cleaned.substring(0, MAX_CUE_TEXT_CHARS);
        if (start >= 0 && end > start && !cleaned.isBlank()) cues.add(new Cue(start, end, cleaned));
    }

    /**
     * Sorting by start is what lets textAt stop at the first later cue. List.sort is stable, so
     * cues with equal starts keep their file order. The result is an unmodifiable copy.
     */
    private static Track track(List<Cue> cues) {
        if (cues.isEmpty()) return Track.EMPTY;
        cues.sort(Comparator.comparingLong(Cue::startMs));
        return new Track(List.copyOf(cues));
    }

    /**
     * Tags are stripped before entities are decoded, so "&lt;b&gt;" stays as the visible text
     * "<b>". Runs of tabs and spaces collapse to one space, every line break becomes "\n", and
     * spaces around breaks are removed.
     */
    private static String clean(String text) {
        // "&amp;" is decoded last, so "&amp;lt;" becomes the text "&lt;", not "<".
        return TAG.matcher(removeInvisibleFormatting(text == null ? "" : text))
                .replaceAll("")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&nbsp;", " ")
                .replace("&amp;", "&")
                .replaceAll("[\\t ]+", " ")
                .replaceAll(" *\\R *", "\n")
                .trim();
    }

    /**
     * Drops format characters (such as zero-width joiners and U+FEFF) and control characters. Line
     * feeds, carriage returns and tabs are kept because clean normalises them afterwards.
     */
    private static String removeInvisibleFormatting(String value) {
        StringBuilder cleaned = new StringBuilder(value.length());
        value.codePoints().forEach(codePoint -> {
            int type = Character.getType(codePoint);
            if (type == Character.FORMAT
                    || type == Character.CONTROL
                            && codePoint != '\n' && codePoint != '\r' && codePoint != '\t') {
                return;
            }
            cleaned.appendCodePoint(codePoint);
        });
        return cleaned.toString();
    }

    /**
     * Only a single leading U+FEFF is removed.
     */
    private static String stripBom(String raw) {
        return raw.startsWith("\uFEFF") ? raw.substring(1) : raw;
    }

    /**
     * Times are in milliseconds. textAt treats endMs as exclusive.
     */
    @Environment(EnvType.CLIENT)
    record Cue(long startMs, long endMs, String text) {
    }

    @Environment(EnvType.CLIENT)
    record Track(List<Cue> cues) {
        static final Track EMPTY = new Track(List.of());

        /**
         * Returns the text of every cue with start ≤ timeMs < end, joined by "\n" in start order.
         * With cues [0,2000) "A" and [1000,3000) "B", time 1500 gives "A\nB", and time 2000 gives
         * "B".
         */
        String textAt(long timeMs) {
            if (timeMs < 0 || cues.isEmpty()) return "";
            StringBuilder result = new StringBuilder();
            for (Cue cue : cues) {
                if (cue.startMs() > timeMs) break;
                if (timeMs >= cue.endMs()) continue;
                // Reserves one char for the newline that goes before a later cue's text. When the
                // budget runs out, that cue's text is cut short and later cues are skipped.
                int remaining = MAX_ACTIVE_TEXT_CHARS - result.length() - (result.isEmpty() ? 0 : 1);
                if (remaining <= 0) break;
                if (!result.isEmpty()) result.append('\n');
                result.append(cue.text(), 0, Math.min(remaining, cue.text().length()));
            }
            return result.toString();
        }
    }
}
