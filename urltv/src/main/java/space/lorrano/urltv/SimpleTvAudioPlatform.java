package space.lorrano.urltv;

import java.net.URI;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.watermedia.api.platform.Platform;
import org.watermedia.api.platform.PlatformAPI;
import org.watermedia.api.platform.PlatformException;
import org.watermedia.api.player.MRL;
import org.watermedia.api.player.PlayerAPI;
import org.watermedia.api.util.MediaType;

/**
 * Replaces a resolved source with its first audio track, served as an audio-only
 * source behind a random token. Also rejects links blocked by SimpleTV's URL policy.
 */
@Environment(EnvType.CLIENT)
final class SimpleTvAudioPlatform implements Platform {
    private static final String SCHEME = "simpletv-audio", NAME = "SimpleTV Audio Only";
    private static final SimpleTvAudioPlatform INSTANCE = new SimpleTvAudioPlatform();
    /**
     * Token to entry map. audioOnly writes it and resolve reads it, possibly from different
     * threads. Entries leave it only through cleanup, never when they are resolved.
     */
    private static final ConcurrentHashMap<String, Entry> ENTRIES = new ConcurrentHashMap<>();
    private static volatile boolean registered;

    /**
     * The synchronized method plus the flag make repeated calls register the single instance only
     * once.
     */
    static synchronized void register() {
        if (!registered) { PlatformAPI.register(INSTANCE); registered = true; }
    }

    /**
     * Returns resolved untouched when the index has no source, the source has no audio tracks, or
     * the first track has no URI. Later tracks are never considered.
     */
    static MRL audioOnly(MRL resolved, int sourceIndex) {
        final var source = resolved.source(sourceIndex);
        if (source == null || source.audioTracks().isEmpty()) return resolved;
        final var audio = source.audioTracks().getFirst().uri();
        if (audio == null) return resolved;
        // Pruning before each insert keeps the map at about 512 entries or fewer.
        cleanup();
        // A UUID with its dashes removed is 32 hex characters, and it becomes the path of the new
        // URI.
        final var token = UUID.randomUUID().toString().replace("-", "");
        ENTRIES.put(token, new Entry(source, audio, expiry(audio), System.currentTimeMillis()));
        return PlayerAPI.mrl(URI.create(SCHEME + "://stream/" + token));
    }

    @Override
    public String name() { return NAME; }

    @Override
    public Resolution resolve(URI uri) throws PlatformException {
        // This check comes before the scheme test below, so a link that SimpleTvMedia.mrl replaced
        // with the blocked URI fails with this message instead of being declined.
        if (uri != null && "simpletv-blocked".equalsIgnoreCase(uri.getScheme())) {
            throw new PlatformException(NAME, TvI18n.text(
                    "SimpleTV는 http:// 또는 https:// 미디어 링크만 재생합니다.",
                    "SimpleTV only plays http:// or https:// media links."));
        }
        if (uri == null || !SCHEME.equalsIgnoreCase(uri.getScheme())) return null;
        final var path = uri.getPath();
        final var token = path == null ? "" : path.replaceFirst("^/+", "");
        final var entry = ENTRIES.get(token);
        // Reached for tokens that cleanup dropped, being older than six hours or beyond the 512
        // newest, and for made-up tokens.
        if (entry == null) throw new PlatformException(NAME, "Expired SimpleTV audio source");
        final var original = entry.source;
        // Keeps the original thumbnail, metadata and headers, so the audio request is sent with
        // the same headers as the original source.
        final Source source = new Source(MediaType.AUDIO, original.thumbnail(),
                original.metadata(), original.headers(),
                java.util.List.of(new Quality(entry.audioUri, 0, 0)), null, null);
        return new Resolution(entry.expiresAt, source);
    }

    /**
     * Takes the first query parameter that starts with "expire=" as epoch seconds, so
     * "a=1&expire=3600" gives 3600 seconds after the epoch. If that value fails to parse, the loop
     * breaks and any later expire= is ignored. With no query or no such parameter, the result is
     * now plus 14400 seconds, which is four hours.
     */
    private static Instant expiry(URI uri) {
        final var query = uri.getRawQuery();
        if (query != null) {
            for (final var parameter : query.split("&")) {
                if (!parameter.startsWith("expire=")) continue;
                try {
                    return Instant.ofEpochSecond(Long.parseLong(parameter.substring("expire=".length())));
                } catch (final RuntimeException ignored) {}
                break;
            }
        }
        return Instant.now().plusSeconds(4 * 60 * 60);
    }

    private static void cleanup() {
        // Age is measured from createdAt, not expiresAt, so an entry whose link expires later
        // still goes after six hours.
        final var cutoff = System.currentTimeMillis() - 6L * 60 * 60 * 1000L;
        ENTRIES.entrySet().removeIf(entry -> entry.getValue().createdAt < cutoff);
        // Past 512 entries, the oldest by creation are removed down to 512. For example, 515
        // entries lose their 3 oldest.
        if (ENTRIES.size() <= 512) return;
        ENTRIES.entrySet().stream()
                .sorted(java.util.Map.Entry.comparingByValue(
                        (left, right) -> Long.compare(left.createdAt, right.createdAt)))
                .limit(ENTRIES.size() - 512L)
                .map(java.util.Map.Entry::getKey)
                .toList()
                .forEach(ENTRIES::remove);
    }

    /**
     * createdAt is in epoch milliseconds and is used only by cleanup. expiresAt is what resolve
     * reports.
     */
    @Environment(EnvType.CLIENT)
    private record Entry(MRL.Source source, URI audioUri, Instant expiresAt, long createdAt) {}
}
