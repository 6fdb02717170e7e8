/*
 * Stand-in for the relay server (TV rooms, invites by player name, legacy six-letter room codes and
 * shared radio), written from the client's side of the protocol (TvRelayClient,
 * TvRelayRoomManager, RadioManager). All state is kept in memory and every reply is computed from
 * what the clients sent; nothing is canned.
 *
 * Start (after the stubs module is built):
 *   java -cp "stubs/target/classes:<gson.jar>:<slf4j-api.jar>:<slf4j-simple.jar>:<Java-WebSocket-1.6.0.jar>" \
 *       standin.relay.RelayServer 8787
 * It listens on ws://127.0.0.1:8787/ ; point the client at it with
 *   /tv relay url ws://127.0.0.1:8787/ws
 * The client connects to <relayUrl>/<channel key>; the last path segment is the channel, so all
 * clients of one Minecraft server share rooms, names, invites and radio stations.
 *
 * In-process: new RelayServer().start(0) returns the bound port; stop() ends it.
 */
package standin.relay;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class RelayServer {
    static final int PROTOCOL = 1;
    static final int TV_ROOM_PROTOCOL = 1;
    /** The client aborts on any incoming message longer than this (TvRelayClient.MAX_MESSAGE_CHARS). */
    static final int MAX_FRAME_CHARS = 512 * 1024;
    static final String UUID_PATTERN = "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}";
    static final String NAME_PATTERN = "[A-Za-z0-9_]{1,16}";
    static final long DEFAULT_GRACE_MS = 60_000L;
    private static final long INVITE_TTL_MS = 60_000L;
    private static final long INVITE_COOLDOWN_MS = 10_000L;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Every handler and the sweep run under this lock, so the state needs no other guarding. */
    final Object lock = new Object();
    /** How long a dropped host keeps its room, an emptied radio station its queue, a dropped owner its room code. */
    final long graceMs;
    final Map<String, Channel> channels = new HashMap<>();
    final TvRooms rooms = new TvRooms(this);
    final RadioStations radio = new RadioStations(this);
    private final SecureRandom random = new SecureRandom();
    private Ws ws;
    private ScheduledExecutorService sweeper;
    private int port;

    public RelayServer() {
        this(DEFAULT_GRACE_MS);
    }

    public RelayServer(long graceMs) {
        this.graceMs = graceMs;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        RelayServer server = new RelayServer();
        int bound = server.start(port);
        System.out.println("Relay stand-in listening on ws://127.0.0.1:" + bound + "/ (client relayUrl: ws://127.0.0.1:" + bound + "/ws)");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }

    /** Binds 127.0.0.1:port (0 picks a free port), waits until it listens and returns the bound port. */
    public synchronized int start(int requestedPort) throws Exception {
        if (ws != null) throw new IllegalStateException("already started");
        Ws server = new Ws(new InetSocketAddress("127.0.0.1", requestedPort));
        server.setReuseAddr(true);
        server.setDaemon(true);
        server.start();
        server.started.await(10, TimeUnit.SECONDS);
        if (server.startError != null) throw server.startError;
        if (server.started.getCount() > 0) throw new IllegalStateException("relay did not start");
        ws = server;
        port = server.getPort();
        sweeper = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "relay-sweep");
            thread.setDaemon(true);
            return thread;
        });
        sweeper.scheduleWithFixedDelay(this::sweep, 500, 500, TimeUnit.MILLISECONDS);
        return port;
    }

    public synchronized int port() {
        return port;
    }

    public synchronized void stop() {
        if (ws == null) return;
        sweeper.shutdownNow();
        try {
            ws.stop(1000);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        ws = null;
        synchronized (lock) {
            channels.clear();
        }
    }

    // ---- connections ----------------------------------------------------------------------

    static final class Channel {
        final String key;
        final Map<String, Client> clients = new HashMap<>();
        final Map<String, TvRooms.Room> rooms = new LinkedHashMap<>();
        final Map<String, RadioStations.Station> stations = new LinkedHashMap<>();
        final Map<String, RoomCode> roomCodes = new HashMap<>();
        final Map<String, Long> inviteTimes = new HashMap<>();
        /** Open sockets on this channel, registered or not; the channel is kept while any is open. */
        int sockets;

        Channel(String key) {
            this.key = key;
        }
    }

    static final class Client {
        final WebSocket conn;
        final Channel channel;
        String uuid = "";
        String name = "";
        int tvRoomProtocol;
        boolean registered;
        /** Set when a newer connection registered the same uuid; its close then changes nothing. */
        boolean replaced;
        String stationKey = "";

        Client(WebSocket conn, Channel channel) {
            this.conn = conn;
            this.channel = channel;
        }
    }

    static final class RoomCode {
        final String code;
        final String invite;
        final String ownerUuid;
        /** 0 while the owner is connected; otherwise when the code lapses. */
        long expiresAt;

        RoomCode(String code, String invite, String ownerUuid) {
            this.code = code;
            this.invite = invite;
            this.ownerUuid = ownerUuid;
        }
    }

    private final class Ws extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception startError;

        Ws(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String path = conn.getResourceDescriptor() == null ? "" : conn.getResourceDescriptor();
            int query = path.indexOf('?');
            if (query >= 0) path = path.substring(0, query);
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            String key = path.substring(path.lastIndexOf('/') + 1);
            if (key.isEmpty() || key.length() > 128) {
                conn.close(1008, "missing relay channel in path");
                return;
            }
            synchronized (lock) {
                Channel channel = channels.computeIfAbsent(key, Channel::new);
                channel.sockets++;
                conn.setAttachment(new Client(conn, channel));
            }
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            Client client = conn.getAttachment();
            if (client == null) return;
            JsonObject message;
            try {
                JsonElement parsed = JsonParser.parseString(text);
                if (!parsed.isJsonObject()) return;
                message = parsed.getAsJsonObject();
            } catch (RuntimeException malformed) {
                return;
            }
            String type = str(message, "type");
            if (type == null) return;
            synchronized (lock) {
                if (client.replaced) return;
                if (!client.registered) {
                    if ("register".equals(type)) register(client, message);
                    return;
                }
                dispatch(client, type, message);
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            Client client = conn.getAttachment();
            if (client == null) return;
            synchronized (lock) {
                client.channel.sockets--;
                if (client.registered && !client.replaced && client.channel.clients.get(client.uuid) == client) {
                    departed(client);
                    client.channel.clients.remove(client.uuid);
                }
            }
        }

        @Override
        public void onError(WebSocket conn, Exception error) {
            if (conn == null && started.getCount() > 0) {
                startError = error;
                started.countDown();
            }
        }
    }

    private void register(Client client, JsonObject message) {
        String name = str(message, "name");
        String uuid = lower(str(message, "uuid"));
        if (integer(message, "protocol") != PROTOCOL) {
            client.conn.close(1008, "unsupported relay protocol");
            return;
        }
        if (name == null || !name.matches(NAME_PATTERN) || uuid == null || !uuid.matches(UUID_PATTERN)) {
            client.conn.close(1008, "invalid player name or uuid");
            return;
        }
        Client previous = client.channel.clients.get(uuid);
        if (previous != null) {
            // One connection per player and channel: the older one leaves as if it had dropped.
            departed(previous);
            previous.replaced = true;
            previous.conn.close(1000, "replaced by a newer connection");
        }
        client.uuid = uuid;
        client.name = name;
        client.tvRoomProtocol = integer(message, "tvRoomProtocol");
        client.registered = true;
        client.channel.clients.put(uuid, client);
        JsonObject ready = message("ready");
        ready.addProperty("protocol", PROTOCOL);
        ready.addProperty("tvRoomProtocol", TV_ROOM_PROTOCOL);
        send(client, ready);
    }

    /** The player's connection is gone: radio membership ends, rooms keep it for reconnect, codes lapse. */
    private void departed(Client client) {
        radio.leave(client);
        rooms.departed(client);
        long now = System.currentTimeMillis();
        for (RoomCode code : client.channel.roomCodes.values()) {
            if (code.ownerUuid.equals(client.uuid) && code.expiresAt == 0L) code.expiresAt = now + graceMs;
        }
    }

    private void dispatch(Client client, String type, JsonObject message) {
        switch (type) {
            case "invite" -> invite(client, message);
            case "room_code_create" -> roomCodeCreate(client, message);
            case "room_code_clear" -> client.channel.roomCodes.values().removeIf(code -> code.ownerUuid.equals(client.uuid));
            case "room_code_join" -> roomCodeJoin(client, message);
            default -> {
                if (type.startsWith("tv_room_")) rooms.handle(client, type, message);
                else if (type.startsWith("radio_")) radio.handle(client, type, message);
            }
        }
    }

    private void sweep() {
        synchronized (lock) {
            long now = System.currentTimeMillis();
            for (Iterator<Channel> channelIterator = channels.values().iterator(); channelIterator.hasNext(); ) {
                Channel channel = channelIterator.next();
                rooms.sweep(channel, now);
                radio.sweep(channel, now);
                channel.roomCodes.values().removeIf(code -> code.expiresAt != 0L && now >= code.expiresAt);
                channel.inviteTimes.values().removeIf(at -> now - at >= INVITE_COOLDOWN_MS);
                if (channel.sockets <= 0 && channel.rooms.isEmpty() && channel.stations.isEmpty() && channel.roomCodes.isEmpty())
                    channelIterator.remove();
            }
        }
    }

    // ---- invites by name ------------------------------------------------------------------

    private void invite(Client sender, JsonObject message) {
        String requestId = str(message, "requestId");
        String targetUuid = lower(str(message, "targetUuid"));
        String invite = str(message, "invite");
        if (requestId == null || requestId.isBlank() || targetUuid == null || !targetUuid.matches(UUID_PATTERN)
                || invite == null || invite.length() > 256
                || !(invite.startsWith("urltv://") || invite.trim().matches("[A-Za-z]{6}"))) {
            error(sender, "invite_invalid", "The invite is not valid.", requestId);
            return;
        }
        Client target = sender.channel.clients.get(targetUuid);
        if (target == null || target == sender) {
            JsonObject result = message("invite_result");
            result.addProperty("requestId", requestId);
            result.addProperty("status", target == null ? "offline" : "self");
            send(sender, result);
            return;
        }
        TvRooms.Room room = invite.startsWith("urltv://") ? null : sender.channel.rooms.get(invite.trim().toUpperCase(Locale.ROOT));
        if (room != null && room.inviteOnly && !room.hostUuid.equals(sender.uuid)) {
            error(sender, "invite_only_host", "This room is invite-only, so only the host can invite players.", requestId);
            return;
        }
        long now = System.currentTimeMillis();
        String cooldownKey = sender.uuid + ">" + targetUuid;
        Long last = sender.channel.inviteTimes.get(cooldownKey);
        if (last != null && now - last < INVITE_COOLDOWN_MS) {
            JsonObject error = error("invite_cooldown", "Invited too recently.", requestId);
            error.addProperty("retryAfterMs", INVITE_COOLDOWN_MS - (now - last));
            send(sender, error);
            return;
        }
        sender.channel.inviteTimes.put(cooldownKey, now);
        // An invite from the host admits the player to its invite-only room.
        if (room != null && room.hostUuid.equals(sender.uuid)) room.allowed.add(targetUuid);
        JsonObject delivered = message("invite");
        delivered.addProperty("protocol", PROTOCOL);
        delivered.addProperty("fromName", sender.name);
        delivered.addProperty("fromUuid", sender.uuid);
        delivered.addProperty("invite", room != null ? room.code : invite);
        delivered.addProperty("expiresAt", now + INVITE_TTL_MS);
        boolean sent = send(target, delivered);
        JsonObject result = message("invite_result");
        result.addProperty("requestId", requestId);
        result.addProperty("status", sent ? "sent" : "offline");
        send(sender, result);
    }

    // ---- legacy six-letter codes for urltv:// rooms ---------------------------------------

    private void roomCodeCreate(Client client, JsonObject message) {
        String requestId = str(message, "requestId");
        String invite = str(message, "invite");
        if (requestId == null || requestId.isBlank() || invite == null || !invite.startsWith("urltv://") || invite.length() > 256) {
            error(client, "room_code_invalid", "The room address is not valid.", requestId);
            return;
        }
        RoomCode kept = null;
        for (Iterator<RoomCode> iterator = client.channel.roomCodes.values().iterator(); iterator.hasNext(); ) {
            RoomCode code = iterator.next();
            if (!code.ownerUuid.equals(client.uuid)) continue;
            if (code.invite.equals(invite) && kept == null) kept = code;
            else iterator.remove();
        }
        if (kept == null) {
            kept = new RoomCode(newCode(), invite, client.uuid);
            client.channel.roomCodes.put(kept.code, kept);
        }
        kept.expiresAt = 0L;
        JsonObject ready = message("room_code_ready");
        ready.addProperty("requestId", requestId);
        ready.addProperty("code", kept.code);
        send(client, ready);
    }

    private void roomCodeJoin(Client client, JsonObject message) {
        String requestId = str(message, "requestId");
        String code = str(message, "code");
        RoomCode found = code == null ? null : client.channel.roomCodes.get(code.trim().toUpperCase(Locale.ROOT));
        if (found != null && found.expiresAt != 0L && System.currentTimeMillis() >= found.expiresAt) found = null;
        JsonObject result = message("room_code_result");
        result.addProperty("requestId", requestId);
        result.addProperty("status", found == null ? "not_found" : "found");
        if (found != null) result.addProperty("invite", found.invite);
        send(client, result);
    }

    /** Six capital letters used by no TV room and no room code on this relay. */
    String newCode() {
        while (true) {
            StringBuilder code = new StringBuilder(6);
            for (int i = 0; i < 6; i++) code.append((char) ('A' + random.nextInt(26)));
            String candidate = code.toString();
            boolean used = channels.values().stream().anyMatch(channel ->
                    channel.rooms.containsKey(candidate) || channel.roomCodes.containsKey(candidate));
            if (!used) return candidate;
        }
    }

    String newTrackId() {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder id = new StringBuilder(16);
        for (int i = 0; i < 16; i++) id.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return id.toString();
    }

    // ---- sending --------------------------------------------------------------------------

    static JsonObject message(String type) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        return message;
    }

    static JsonObject error(String code, String reason, String requestId) {
        JsonObject error = message("error");
        error.addProperty("code", code);
        if (reason != null) error.addProperty("reason", reason);
        if (requestId != null && !requestId.isBlank()) error.addProperty("requestId", requestId);
        return error;
    }

    void error(Client client, String code, String reason, String requestId) {
        send(client, error(code, reason, requestId));
    }

    /** Sends one JSON frame; false when the client is gone or the frame would be too big for it. */
    boolean send(Client client, JsonObject message) {
        if (client == null || client.replaced || !client.conn.isOpen()) return false;
        String text = GSON.toJson(message);
        if (text.length() > MAX_FRAME_CHARS) return false;
        try {
            client.conn.send(text);
            return true;
        } catch (RuntimeException closed) {
            return false;
        }
    }

    static int jsonLength(JsonElement element) {
        return GSON.toJson(element).length();
    }

    // ---- reading --------------------------------------------------------------------------

    static String str(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? value.getAsString() : null;
    }

    static long number(JsonObject object, String name, long fallback) {
        JsonElement value = object.get(name);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) return fallback;
        double number = value.getAsDouble();
        return Double.isFinite(number) ? (long) number : fallback;
    }

    static int integer(JsonObject object, String name) {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, number(object, name, 0L)));
    }

    static Boolean bool(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() ? value.getAsBoolean() : null;
    }

    static String lower(String value) {
        return value == null ? null : value.trim().toLowerCase(Locale.ROOT);
    }

    static <T> ArrayList<T> list(Iterable<T> values) {
        ArrayList<T> list = new ArrayList<>();
        values.forEach(list::add);
        return list;
    }
}
