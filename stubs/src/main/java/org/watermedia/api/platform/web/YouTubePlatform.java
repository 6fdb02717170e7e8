// Stand-in for WaterMedia's org.watermedia.api.platform.web.YouTubePlatform: resolves youtube.com
// and youtu.be links by running yt-dlp (YtDlpBinary) with --dump-single-json and reading its JSON.
// getData calls this.info(String, List<String>), the call whose argument list the mod's mixin extends.
package org.watermedia.api.platform.web;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.watermedia.api.platform.Platform;
import org.watermedia.api.platform.PlatformException;
import org.watermedia.api.util.MediaType;
import org.watermedia.api.util.Track;
import org.watermedia.binaries.YtDlpBinary;

public class YouTubePlatform implements Platform {
    private static final String NAME = "YouTube";
    private static final long TIMEOUT_SECONDS = 90;
    private static final List<String> SUBTITLE_FORMATS = List.of("json3", "vtt", "ttml", "srv3", "srt");

    @Override
    public String name() { return NAME; }

    @Override
    public Resolution resolve(URI uri) throws PlatformException {
        if (uri == null || uri.getScheme() == null || uri.getHost() == null) return null;
        final String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) return null;
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        for (final String prefix : List.of("www.", "m.", "music.")) {
            if (host.startsWith(prefix)) host = host.substring(prefix.length());
        }
        if (!host.equals("youtube.com") && !host.equals("youtu.be") && !host.equals("youtube-nocookie.com")) return null;
        return getData(uri);
    }

    private Resolution getData(URI uri) throws PlatformException {
        final JsonObject json = this.info(uri.toString(),
                new ArrayList<>(List.of("--no-playlist", "--ignore-config", "--no-warnings")));
        final boolean live = json.has("is_live") && json.get("is_live").isJsonPrimitive() && json.get("is_live").getAsBoolean();
        final double seconds = number(json, "duration");
        final Metadata metadata = new Metadata(text(json, "title"), live || seconds <= 0 ? 0L : Math.round(seconds * 1000));
        final URI thumbnail = uri(text(json, "thumbnail"));

        final List<JsonObject> videos = new ArrayList<>(), audios = new ArrayList<>();
        if (json.has("formats") && json.get("formats").isJsonArray()) {
            for (final JsonElement element : json.getAsJsonArray("formats")) {
                if (!element.isJsonObject()) continue;
                final JsonObject format = element.getAsJsonObject();
                if (uri(text(format, "url")) == null || "mhtml".equals(text(format, "protocol"))) continue;
                final boolean hasVideo = !"none".equals(text(format, "vcodec")) && number(format, "height") > 0;
                final boolean hasAudio = !"none".equals(text(format, "acodec"));
                if (hasVideo) videos.add(format);
                else if (hasAudio) audios.add(format);
            }
        } else if (uri(text(json, "url")) != null) {
            (number(json, "height") > 0 ? videos : audios).add(json);
        }
        if (videos.isEmpty() && audios.isEmpty()) throw new PlatformException(NAME, "yt-dlp found no playable stream for this video.");
        // Per height the MRL keeps the first quality, so the preferred stream of each height comes first:
        // with audio, then progressive over playlists, then the higher bitrate.
        videos.sort(Comparator.<JsonObject>comparingInt(f -> "none".equals(text(f, "acodec")) ? 1 : 0)
                .thenComparingInt(f -> String.valueOf(text(f, "protocol")).startsWith("http") ? 0 : 1)
                .thenComparingDouble(f -> -number(f, "tbr")));
        audios.sort(Comparator.comparingDouble(f -> -Math.max(number(f, "abr"), number(f, "tbr"))));

        final List<Quality> qualities = new ArrayList<>();
        for (final JsonObject format : videos.isEmpty() ? audios : videos) {
            qualities.add(new Quality(uri(text(format, "url")), (int) number(format, "width"), (int) number(format, "height")));
        }
        final List<Track> audioTracks = new ArrayList<>();
        for (final JsonObject format : audios) audioTracks.add(new Track(uri(text(format, "url")), text(format, "language")));

        final Map<String, String> headers = new HashMap<>();
        final JsonObject first = (videos.isEmpty() ? audios : videos).getFirst();
        final JsonObject headerJson = first.has("http_headers") && first.get("http_headers").isJsonObject()
                ? first.getAsJsonObject("http_headers")
                : json.has("http_headers") && json.get("http_headers").isJsonObject() ? json.getAsJsonObject("http_headers") : null;
        if (headerJson != null) {
            for (final var header : headerJson.entrySet()) {
                if (header.getValue().isJsonPrimitive()) headers.put(header.getKey(), header.getValue().getAsString());
            }
        }

        final Map<String, Track> subtitles = new LinkedHashMap<>();
        addSubtitles(json, "subtitles", subtitles, null);
        // Automatic captions come in every translation; only the video's own language, English and Korean are kept.
        final String language = text(json, "language");
        addSubtitles(json, "automatic_captions", subtitles, lang -> lang.equals(language)
                || lang.equals(language + "-orig") || lang.equals("en") || lang.equals("ko"));

        final Instant expires = expiry(qualities);
        final Source source = new Source(videos.isEmpty() ? MediaType.AUDIO : MediaType.VIDEO, thumbnail, metadata,
                headers, qualities, audioTracks, new ArrayList<>(subtitles.values()));
        return new Resolution(expires, source);
    }

    /** Runs yt-dlp --dump-single-json with args on url and returns its JSON. */
    private JsonObject info(String url, List<String> args) throws PlatformException {
        final Path executable = new YtDlpBinary().executable();
        if (!Files.isExecutable(executable)) {
            throw new PlatformException(NAME, "YouTube links need yt-dlp, which was not found (looked on the PATH and at "
                    + executable + ").");
        }
        final List<String> command = new ArrayList<>();
        command.add(executable.toString());
        command.add("--dump-single-json");
        command.addAll(args);
        command.add("--");
        command.add(url);
        Path errors = null;
        Process process = null;
        try {
            errors = Files.createTempFile("watermedia-yt-dlp", ".log");
            process = new ProcessBuilder(command).redirectError(errors.toFile())
                    .redirectInput(ProcessBuilder.Redirect.from(new java.io.File("/dev/null"))).start();
            final Process running = process;
            final CompletableFuture<byte[]> output = CompletableFuture.supplyAsync(() -> {
                try { return running.getInputStream().readAllBytes(); } catch (IOException e) { return new byte[0]; }
            });
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new PlatformException(NAME, "yt-dlp did not answer within " + TIMEOUT_SECONDS + " seconds.");
            }
            final String stdout = new String(output.get(10, TimeUnit.SECONDS), StandardCharsets.UTF_8);
            if (process.exitValue() != 0) {
                throw new PlatformException(NAME, "yt-dlp could not read this video: " + lastError(errors, process.exitValue()));
            }
            final JsonElement parsed = JsonParser.parseString(stdout);
            if (!parsed.isJsonObject()) throw new PlatformException(NAME, "yt-dlp gave no video information.");
            return parsed.getAsJsonObject();
        } catch (PlatformException e) {
            throw e;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw failure("yt-dlp was interrupted", e);
        } catch (Exception e) {
            throw failure("Could not run yt-dlp: " + e.getMessage(), e);
        } finally {
            if (process != null && process.isAlive()) process.destroyForcibly();
            if (errors != null) try { Files.deleteIfExists(errors); } catch (IOException ignored) {}
        }
    }

    private static PlatformException failure(String message, Throwable cause) {
        final PlatformException failure = new PlatformException(NAME, message);
        failure.initCause(cause);
        return failure;
    }

    private static String lastError(Path errors, int exit) {
        try {
            String last = null;
            for (final String line : Files.readAllLines(errors, StandardCharsets.UTF_8)) {
                if (line.isBlank()) continue;
                if (line.startsWith("ERROR:")) return line.substring("ERROR:".length()).strip();
                last = line.strip();
            }
            if (last != null) return last;
        } catch (IOException ignored) {
        }
        return "exit code " + exit;
    }

    private static void addSubtitles(JsonObject json, String key, Map<String, Track> into,
                                     java.util.function.Predicate<String> keep) {
        if (!json.has(key) || !json.get(key).isJsonObject()) return;
        for (final var language : json.getAsJsonObject(key).entrySet()) {
            final String lang = language.getKey();
            if (into.containsKey(lang) || (keep != null && !keep.test(lang)) || !language.getValue().isJsonArray()) continue;
            URI best = null;
            int bestRank = Integer.MAX_VALUE;
            for (final JsonElement element : language.getValue().getAsJsonArray()) {
                if (!element.isJsonObject()) continue;
                final URI url = uri(text(element.getAsJsonObject(), "url"));
                final int rank = SUBTITLE_FORMATS.indexOf(text(element.getAsJsonObject(), "ext"));
                if (url != null && rank >= 0 && rank < bestRank) { best = url; bestRank = rank; }
            }
            if (best != null) into.put(lang, new Track(best, lang.endsWith("-orig") ? lang.substring(0, lang.length() - 5) : lang));
        }
    }

    /** The earliest expire= (epoch seconds) among the stream links, else four hours from now. */
    private static Instant expiry(List<Quality> qualities) {
        long earliest = 0;
        for (final Quality quality : qualities) {
            final String query = quality.uri().getRawQuery();
            if (query == null) continue;
            for (final String parameter : query.split("&")) {
                if (!parameter.startsWith("expire=")) continue;
                try {
                    final long seconds = Long.parseLong(parameter.substring(7));
                    if (seconds > 0 && (earliest == 0 || seconds < earliest)) earliest = seconds;
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return earliest > 0 ? Instant.ofEpochSecond(earliest) : Instant.now().plusSeconds(4 * 60 * 60);
    }

    private static String text(JsonObject json, String key) {
        final JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static double number(JsonObject json, String key) {
        final JsonElement value = json.get(key);
        try {
            return value != null && value.isJsonPrimitive() ? value.getAsDouble() : 0;
        } catch (NumberFormatException notNumber) {
            return 0;
        }
    }

    private static URI uri(String text) {
        if (text == null || text.isBlank()) return null;
        try {
            final URI uri = URI.create(text);
            return uri.getScheme() == null ? null : uri;
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }
}
