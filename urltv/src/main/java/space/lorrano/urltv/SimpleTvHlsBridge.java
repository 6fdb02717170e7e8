package space.lorrano.urltv;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.watermedia.api.platform.Platform;
import org.watermedia.api.platform.PlatformAPI;
import org.watermedia.api.platform.PlatformException;
import org.watermedia.api.player.MRL;
import org.watermedia.api.player.PlayerAPI;
import org.watermedia.api.util.MediaQuality;
import org.watermedia.api.util.MediaType;

/**
 * When a resolved video source has one HLS video playlist per quality plus a separate
 * HLS audio playlist, SimpleTV serves a generated multivariant playlist per quality
 * through a loopback HTTP server, so the player loads video and audio as one stream.
 */
@Environment(EnvType.CLIENT)
final class SimpleTvHlsBridge implements Platform {
    private static final Logger LOGGER = LoggerFactory.getLogger("SimpleTV");
    private static final String SCHEME = "simpletv-hls", NAME = "SimpleTV HLS Bridge";
    /**
     * cleanup trims the map below this count before each insert, so it holds at most 256 entries.
     */
    private static final int MAX_ENTRIES = 256;
    /**
     * Six hours, counted from when an entry was created.
     */
    private static final long ENTRY_LIFETIME_MS = 6L * 60 * 60 * 1000L;
    private static final SimpleTvHlsBridge INSTANCE = new SimpleTvHlsBridge();
    private static final ConcurrentHashMap<String, Entry> ENTRIES = new ConcurrentHashMap<>();
    /**
     * Tokens are built from SecureRandom bytes, since they are the only key in the loopback URLs.
     */
    private static final SecureRandom TOKENS = new SecureRandom();
    private static final Object SERVER_LOCK = new Object();
    private static volatile boolean registered;
    /**
     * Read and written only while holding SERVER_LOCK, by port() and at the end of serve().
     */
    private static ServerSocket server;

    private SimpleTvHlsBridge() {}

    static synchronized void register() {
        if (!registered) { PlatformAPI.register(INSTANCE); registered = true; }
    }

    /**
     * Any non-HLS quality returns resolved unchanged, as do a non-HLS first audio track, a
     * non-video source or no registration. A mixed source therefore keeps WaterMedia's own
     * handling.
     */
    static MRL combined(MRL resolved, int sourceIndex) {
        final var source = resolved.source(sourceIndex);
        if (!registered || source == null || source.type() != MediaType.VIDEO
                || source.audioTracks().isEmpty()) {
            return resolved;
        }
        final var audio = source.audioTracks().getFirst().uri();
        if (!HlsBridgePlaylist.isHlsPlaylist(audio)) return resolved;
        // EnumMap iterates in MediaQuality declaration order, which is the order resolve later
        // lists the qualities in.
        final var variants = new EnumMap<MediaQuality, URI>(MediaQuality.class);
        for (final var quality : source.qualities().entrySet()) {
            if (!HlsBridgePlaylist.isHlsPlaylist(quality.getValue())) return resolved;
            variants.put(quality.getKey(), quality.getValue());
        }
        // Opening the server before storing means that if the bridge cannot start, no entry is
        // kept and the original MRL plays.
        if (port() <= 0) return resolved;
        cleanup();
        final var token = token();
        ENTRIES.put(token, new Entry(source, Collections.unmodifiableMap(variants),
                audio, expiry(variants.values(), audio), System.currentTimeMillis()));
        LOGGER.info("SimpleTV plays {} HLS video playlist(s) with their separate audio as one stream",
                variants.size());
        return PlayerAPI.mrl(URI.create(SCHEME + "://stream/" + token));
    }

    @Override
    public String name() { return NAME; }

    @Override
    public Resolution resolve(URI uri) throws PlatformException {
        if (uri == null || !SCHEME.equalsIgnoreCase(uri.getScheme())) return null;
        final var path = uri.getPath();
        final var token = path == null ? "" : path.replaceFirst("^/+", "");
        final var entry = ENTRIES.get(token);
        final var port = port();
        // Also thrown when the server cannot be opened now, because the local URLs would have no
        // port to point at.
        if (entry == null || port <= 0) {
            throw new PlatformException(NAME, "Expired SimpleTV stream bridge");
        }
        final var qualities = new ArrayList<Quality>(entry.videos.size());
        for (final var quality : entry.videos.keySet()) {
            // One quality per tag so WaterMedia offers a selectable quality list;
            // every variant is served by the same bridge.
            final var local = URI.create("http://127.0.0.1:" + port
                    + HlsBridgePlaylist.path(token, quality.name()));
            // port() is called on every resolve, so after the server is reopened on a new port,
            // freshly resolved URLs point at the new port.
            qualities.add(new Quality(local, 0, quality.height()));
        }
        final var original = entry.source;
        final Source source = new Source(MediaType.VIDEO, original.thumbnail(),
                original.metadata(), original.headers(), qualities, null, null);
        return new Resolution(entry.expiresAt, source);
    }

    /**
     * Returns null when the target does not parse, the token is unknown, the name is not a
     * MediaQuality constant, or this entry has no playlist for that quality. answer turns each
     * null into a 404.
     */
    private static String playlistFor(String requestTarget) {
        final var target = HlsBridgePlaylist.parseTarget(requestTarget);
        final var entry = target == null ? null : ENTRIES.get(target.token());
        if (entry == null) return null;
        final MediaQuality quality;
        try {
            quality = MediaQuality.valueOf(target.quality());
        } catch (final IllegalArgumentException unknown) {
            return null;
        }
        final var video = entry.videos.get(quality);
        return video == null ? null
                : HlsBridgePlaylist.master(video, entry.audio, quality.height());
    }

    /**
     * 16 random bytes become 32 lowercase hex characters.
     */
    private static String token() {
        final var bytes = new byte[16];
        TOKENS.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * Picks the earliest positive expire time among the audio and video URLs and treats values of
     * zero or below as absent. For example, audio 0 and videos 500 and 300 give 300 seconds after
     * the epoch. If none is positive, the result is now plus four hours.
     */
    private static Instant expiry(Iterable<URI> videos, URI audio) {
        long earliest = HlsBridgePlaylist.expireSeconds(audio);
        for (final var video : videos) {
            final long seconds = HlsBridgePlaylist.expireSeconds(video);
            if (seconds > 0 && (earliest <= 0 || seconds < earliest)) earliest = seconds;
        }
        return earliest > 0 ? Instant.ofEpochSecond(earliest)
                : Instant.now().plusSeconds(4 * 60 * 60);
    }

    private static void cleanup() {
        final var cutoff = System.currentTimeMillis() - ENTRY_LIFETIME_MS;
        ENTRIES.entrySet().removeIf(entry -> entry.getValue().createdAt < cutoff);
        // Unlike the audio platform, this trims one below the limit to make room for the insert
        // that follows. At 256 entries, one oldest entry is removed, and the put brings the map
        // back to 256.
        if (ENTRIES.size() < MAX_ENTRIES) return;
        ENTRIES.entrySet().stream()
                .sorted(java.util.Map.Entry.comparingByValue(
                        (left, right) -> Long.compare(left.createdAt, right.createdAt)))
                .limit(ENTRIES.size() - MAX_ENTRIES + 1L)
                .map(java.util.Map.Entry::getKey).toList().forEach(ENTRIES::remove);
    }

    private static int port() {
        synchronized (SERVER_LOCK) {
            if (server != null && !server.isClosed()) return server.getLocalPort();
            try {
                final var socket = new ServerSocket(0, 16,
                        InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
                // The acceptor starts before server is set, but the lock is held throughout, so no
                // other caller can see a server without its thread.
                final var acceptor = new Thread(() -> serve(socket), "SimpleTV-HLS-Bridge");
                acceptor.setDaemon(true);
                acceptor.start();
                server = socket;
                return socket.getLocalPort();
            } catch (final IOException | RuntimeException error) {
                LOGGER.warn("SimpleTV could not open its loopback HLS bridge; "
                        + "streams keep WaterMedia's separate audio track", error);
                return -1;
            }
        }
    }

    /**
     * Accepts until the socket closes and gives each client its own daemon thread, so a slow
     * client does not hold up accept.
     */
    private static void serve(ServerSocket socket) {
        while (!socket.isClosed()) {
            final Socket client;
            try {
                client = socket.accept();
            } catch (final IOException stopped) {
                // accept also throws when the socket is closed deliberately, so the warning is
                // logged only when it is still open.
                if (!socket.isClosed()) {
                    LOGGER.warn("SimpleTV HLS bridge stopped accepting connections", stopped);
                }
                break;
            }
            final var worker = new Thread(() -> answer(client), "SimpleTV-HLS-Bridge-Request");
            worker.setDaemon(true);
            worker.start();
        }
        // server is cleared only if it still refers to this socket, so a newer server opened by
        // port() is left alone. The next port() call then opens a fresh one.
        synchronized (SERVER_LOCK) {
            if (server == socket) server = null;
        }
        try { socket.close(); } catch (final IOException ignored) {}
    }

    /**
     * try-with-resources closes the client after a single response, which matches the Connection:
     * close header sent by respond.
     */
    private static void answer(Socket client) {
        try (client) {
            // A client that sends nothing times out after five seconds. The resulting IOException
            // is swallowed and the connection is closed.
            client.setSoTimeout(5_000);
            final var requestLine = HlsBridgePlaylist.readRequestLine(
                    new BufferedInputStream(client.getInputStream(), 2_048));
            final var out = client.getOutputStream();
            // "GET /path HTTP/1.1" splits into method, target and version. A missing line gives an
            // empty array and a 400.
            final var request = requestLine == null ? new String[0] : requestLine.split(" ");
            if (request.length < 2) { respond(out, 400, "Bad Request", null, false); return; }
            final var head = "HEAD".equals(request[0]);
            if (!head && !"GET".equals(request[0])) {
                respond(out, 405, "Method Not Allowed", null, false);
                return;
            }
            final var playlist = playlistFor(request[1]);
            // A 404 for HEAD also omits the body, although error responses carry no body anyway.
            if (playlist == null) { respond(out, 404, "Not Found", null, head); return; }
            respond(out, 200, "OK", playlist, head);
        } catch (final IOException ignored) {
        }
    }

    /**
     * Headers are encoded as ISO-8859-1, and Content-Length counts the body's UTF-8 bytes even for
     * HEAD. A HEAD request therefore reports the length a GET would receive.
     */
    private static void respond(OutputStream out, int status, String reason,
                                String body, boolean headOnly) throws IOException {
        final var bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        final var headers = "HTTP/1.1 " + status + " " + reason + "\r\n"
                + "Content-Type: " + (body == null
                ? "text/plain; charset=utf-8" : "application/vnd.apple.mpegurl") + "\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Cache-Control: no-store\r\nConnection: close\r\n\r\n";
        out.write(headers.getBytes(StandardCharsets.ISO_8859_1));
        if (!headOnly) out.write(bytes);
        out.flush();
    }

    /**
     * Entry keeps the original source for its thumbnail, metadata and headers, the per-quality
     * video playlists, the audio playlist and the reported expiry. createdAt, in epoch
     * milliseconds, is used only by cleanup.
     */
    @Environment(EnvType.CLIENT)
    private record Entry(MRL.Source source, Map<MediaQuality, URI> videos,
                         URI audio, Instant expiresAt, long createdAt) {}
}
