/*
 * Stands in for another player's client hosting a legacy direct TV room (invite
 * urltv://host:port/token), written from the join side's protocol (TvRoomManager): one JSON object
 * per line; the guest's hello is checked (type, protocol 3-8, token, and the scope of the Minecraft
 * server both players are on), then the host sends snapshot and members, applies each guest's
 * update to its TVs and sends the new snapshot to everyone (and again every 2 s, with the play
 * positions moved on), answers ping with pong, and drops a guest on leave. Its own player's part
 * comes from its console: set a TV, close the room with a reason, hand the room over (promote, then
 * migrate the other guests to the invite the successor reports) or delegate it (the members list
 * names a guest as the host while this host keeps every connection). Every reply is computed from
 * what the guests sent and the console; nothing is canned.
 *
 * Start: ./start legacyhost PORT SERVER [TOKEN] [NAME]  (SERVER as the guests typed it in connect,
 * e.g. 127.0.0.1:25565; port 0 picks a free one). It prints the invite and reads console lines:
 *   tv ID [URL] [playing|paused|stopped]   add a TV or change it
 *   promote                                hand the room to the guest with the newest protocol
 *   delegate NAME                          make that guest the host; this host keeps the connections
 *   close [REASON]                         close the room, telling the guests why
 *   quit                                   go away without a word (the guests see the connection drop)
 * In-process: new LegacyRoomHost(server, token, name, output).start(port); tv(...); invite(); stop().
 */
package standin.room;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class LegacyRoomHost {
    static final int PROTOCOL = 8;
    private static final int MIN_PROTOCOL = 3;
    private static final String MISMATCH = "The invite token, mod version, or Minecraft server address does not match.";
    /** The fields a guest's update may change; the rest of a TV is the host's. */
    private static final String[] SHARED_FIELDS = {"url", "opacityPercent", "repeat", "playbackState",
            "playbackPosition", "playbackSpeed", "queue", "queueIndex"};
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final String server;
    private final String token;
    private final String name;
    private final Consumer<String> output;
    private final Map<String, Tv> televisions = new LinkedHashMap<>();
    private final Set<Guest> guests = ConcurrentHashMap.newKeySet();
    private ServerSocket listener;
    private ScheduledExecutorService ticker;
    private volatile Guest successor;
    private volatile Guest delegated;

    /** server: the Minecraft server address as the guests typed it; token null for a random one. */
    public LegacyRoomHost(String server, String token, String name, Consumer<String> output) {
        this.server = server.trim();
        this.token = token != null ? token : randomId();
        this.name = name;
        this.output = output;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: LegacyRoomHost PORT SERVER [TOKEN] [NAME]");
            System.exit(2);
        }
        LegacyRoomHost host = new LegacyRoomHost(args[1], args.length > 2 ? args[2] : null,
                args.length > 3 ? args[3] : "Host", System.out::println);
        host.start(Integer.parseInt(args[0]));
        host.output.accept("[host] legacy room for " + host.server + ": " + host.invite());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            String[] words = line.trim().split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            try {
                switch (words[0]) {
                    case "tv" -> {
                        String[] parts = rest.split("\\s+");
                        boolean stateOnly = parts.length == 2 && parts[1].matches("playing|paused|stopped");
                        host.tv(parts[0], parts.length > 1 && !stateOnly ? parts[1] : null,
                                stateOnly ? parts[1] : parts.length > 2 ? parts[2] : null);
                    }
                    case "promote" -> host.promote();
                    case "delegate" -> host.delegate(rest);
                    case "close" -> host.close(rest.isEmpty() ? "The host closed the public TV room." : rest);
                    case "quit" -> {
                        host.stop();
                        System.exit(0);
                    }
                    case "" -> { }
                    default -> host.output.accept("[host] unknown line: " + line);
                }
            } catch (RuntimeException error) {
                host.output.accept("[host] " + error.getMessage());
            }
        }
        host.stop();
    }

    /** Listens on 127.0.0.1:port (0 picks a free one) and returns the bound port. */
    public synchronized int start(int port) throws IOException {
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress("127.0.0.1", port));
        Thread accept = new Thread(this::acceptLoop, "legacy-room-host");
        accept.setDaemon(true);
        accept.start();
        ticker = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "legacy-room-snapshots");
            thread.setDaemon(true);
            return thread;
        });
        ticker.scheduleWithFixedDelay(this::broadcastSnapshot, 2, 2, TimeUnit.SECONDS);
        return listener.getLocalPort();
    }

    public synchronized String invite() {
        return "urltv://127.0.0.1:" + listener.getLocalPort() + "/" + token;
    }

    /** Closes the room without a word: the guests' connections drop. */
    public synchronized void stop() {
        if (listener == null) return;
        ticker.shutdownNow();
        try {
            listener.close();
        } catch (IOException ignored) {
            // Closing anyway.
        }
        listener = null;
        for (Guest guest : guests) guest.close();
        guests.clear();
    }

    /** Closes the room, telling every guest the reason first. */
    public void close(String reason) {
        JsonObject close = message("close");
        close.addProperty("reason", reason);
        for (Guest guest : guests) guest.send(close);
        output.accept("[host] closed the room: " + reason);
        stop();
    }

    /**
     * Adds a TV in front of the spawn, or changes one: a URL makes it a one-entry queue, the state
     * (default playing with a URL) starts at position 0; a state alone keeps the URL and the
     * position. Every guest gets the new snapshot.
     */
    public void tv(String id, String url, String state) {
        synchronized (this) {
            Tv tv = televisions.get(id.toLowerCase(Locale.ROOT));
            if (tv == null) {
                JsonObject body = new JsonObject();
                body.addProperty("id", id);
                body.addProperty("dimension", "minecraft:overworld");
                body.addProperty("centerX", 0.5 + 5 * televisions.size());
                body.addProperty("centerY", 66.0);
                body.addProperty("centerZ", 6.5);
                body.addProperty("facing", "north");
                body.addProperty("width", 4.0);
                body.addProperty("height", 2.25);
                body.addProperty("maxDistance", 32.0);
                body.addProperty("opacityPercent", 100);
                body.addProperty("url", "");
                body.addProperty("playbackState", "stopped");
                body.addProperty("playbackSpeed", 1.0);
                body.add("queue", new JsonArray());
                body.addProperty("queueIndex", -1);
                tv = new Tv(body);
                televisions.put(id.toLowerCase(Locale.ROOT), tv);
            }
            long position = url == null ? tv.position() : 0L;
            if (url != null) {
                JsonObject entry = new JsonObject();
                entry.addProperty("id", "host-" + randomId().substring(0, 8));
                entry.addProperty("url", url);
                entry.addProperty("sourceIndex", 0);
                entry.addProperty("title", url);
                entry.addProperty("submittedBy", name);
                JsonArray queue = new JsonArray();
                queue.add(entry);
                tv.body.add("queue", queue);
                tv.body.addProperty("queueIndex", 0);
                tv.body.addProperty("url", url);
                if (state == null) state = "playing";
            }
            if (state != null) tv.body.addProperty("playbackState", state);
            tv.setPosition(position);
            output.accept("[host] TV " + id + ": " + tv.describe());
        }
        broadcastSnapshot();
    }

    /** Offers the room to the guest with the newest protocol (4 or later), as a leaving host does. */
    public void promote() {
        Guest chosen = guests.stream().filter(guest -> guest.protocol >= 4)
                .max(Comparator.comparingInt(guest -> guest.protocol)).orElse(null);
        if (chosen == null) throw new IllegalStateException("No guest can take the room over");
        successor = chosen;
        JsonObject promote = message("promote");
        int port = listener.getLocalPort();
        promote.addProperty("port", port >= 65_535 ? 1_024 : port + 1);
        promote.addProperty("manualTransfer", false);
        promote.add("televisions", televisionsNow());
        chosen.send(promote);
        output.accept("[host] offered the room to " + chosen.name);
    }

    /** Names the guest as the host in the members list, as a host delegating ownership does. */
    public void delegate(String guestName) {
        delegated = guests.stream().filter(guest -> guest.name.equalsIgnoreCase(guestName)).findFirst()
                .orElseThrow(() -> new IllegalStateException("No guest named " + guestName));
        broadcastMembers();
        output.accept("[host] delegated the room to " + delegated.name);
    }

    private void acceptLoop() {
        ServerSocket socket;
        synchronized (this) {
            socket = listener;
        }
        while (!socket.isClosed()) {
            try {
                Socket connection = socket.accept();
                connection.setTcpNoDelay(true);
                Thread thread = new Thread(() -> serve(connection), "legacy-room-guest");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket connection) {
        Guest guest;
        try {
            guest = new Guest(connection);
        } catch (IOException error) {
            return;
        }
        try {
            connection.setSoTimeout(10_000);
            JsonObject hello = guest.read();
            int protocol = hello == null ? 0 : number(hello, "protocol");
            String reason = hello == null || !"hello".equals(text(hello, "type")) ? "expected hello"
                    : protocol < MIN_PROTOCOL || protocol > PROTOCOL ? "protocol " + protocol
                    : !token.equals(text(hello, "token")) ? "wrong token"
                    : !scopeFor(protocol).equals(text(hello, "scope")) ? "another Minecraft server" : null;
            if (reason != null) {
                output.accept("[host] refused a guest (" + reason + ")");
                JsonObject error = message("error");
                error.addProperty("reason", MISMATCH);
                guest.send(error);
                return;
            }
            connection.setSoTimeout(0);
            guest.name = text(hello, "playerName");
            guest.protocol = protocol;
            guests.add(guest);
            output.accept("[host] " + guest.name + " joined (protocol " + protocol + ")");
            guest.send(snapshot());
            broadcastMembers();
            JsonObject message;
            while ((message = guest.read()) != null) {
                String type = text(message, "type");
                if ("leave".equals(type)) break;
                switch (type) {
                    case "update" -> update(guest, message.getAsJsonObject("television"));
                    case "ping" -> guest.send(message("pong"));
                    case "promotion_ready" -> {
                        if (guest != successor || number(message, "protocol") != guest.protocol) continue;
                        handOver(guest, "urltv://" + guest.remoteHost() + ":" + number(message, "port")
                                + "/" + text(message, "token"));
                        return;
                    }
                    case "promotion_failed" -> {
                        if (guest == successor) successor = null;
                        output.accept("[host] " + guest.name + " could not take the room: " + text(message, "reason"));
                    }
                    default -> output.accept("[host] " + guest.name + " sent " + type);
                }
            }
        } catch (IOException | RuntimeException error) {
            // The guest is gone or sent a line that is not a message: it leaves the room.
        } finally {
            guest.close();
            if (guests.remove(guest)) {
                if (delegated == guest) delegated = null;
                output.accept("[host] " + guest.name + " left");
                broadcastMembers();
            }
        }
    }

    /** A guest changed a TV: its shared fields replace the host's, and everyone gets the result. */
    private void update(Guest guest, JsonObject television) {
        if (television == null || !television.has("id")) return;
        String id = text(television, "id");
        synchronized (this) {
            Tv tv = televisions.get(id.toLowerCase(Locale.ROOT));
            if (tv == null) return;
            for (String field : SHARED_FIELDS) {
                if (television.has(field)) tv.body.add(field, television.get(field));
            }
            tv.setPosition(tv.body.has("playbackPosition") ? tv.body.get("playbackPosition").getAsLong() : 0L);
            output.accept("[host] " + guest.name + " changed TV " + id + ": " + tv.describe());
        }
        broadcastSnapshot();
    }

    /** The successor opened its room: the other guests move there, and this host leaves. */
    private void handOver(Guest to, String invite) {
        JsonObject migrate = message("migrate");
        migrate.addProperty("invite", invite);
        for (Guest guest : guests) {
            if (guest != to && guest.protocol >= 4) guest.send(migrate);
        }
        output.accept("[host] handed the room to " + to.name + ": " + invite);
        stop();
    }

    private void broadcastSnapshot() {
        JsonObject snapshot = snapshot();
        for (Guest guest : guests) guest.send(snapshot);
    }

    private void broadcastMembers() {
        JsonObject members = message("members");
        JsonArray list = new JsonArray();
        list.add(member("host", name, delegated == null, PROTOCOL));
        guests.stream().sorted(Comparator.comparing(guest -> guest.name, String.CASE_INSENSITIVE_ORDER))
                .forEach(guest -> list.add(member(guest.id, guest.name, guest == delegated, guest.protocol)));
        members.add("members", list);
        for (Guest guest : guests) {
            if (guest.protocol >= 5) guest.send(members);
        }
    }

    private JsonObject snapshot() {
        JsonObject snapshot = message("snapshot");
        snapshot.addProperty("membersSupported", true);
        snapshot.add("televisions", televisionsNow());
        return snapshot;
    }

    /** The TVs with each playing one's position moved on by the time since it was set. */
    private synchronized JsonArray televisionsNow() {
        JsonArray list = new JsonArray();
        for (Tv tv : televisions.values()) {
            JsonObject body = tv.body.deepCopy();
            body.addProperty("playbackPosition", tv.position());
            list.add(body);
        }
        return list;
    }

    /** What a guest on protocol 8 sends as scope: the server endpoint hashed; older ones the address. */
    private String scopeFor(int protocol) {
        if (protocol < 8) return "server:" + server.toLowerCase(Locale.ROOT);
        String endpoint = server.toLowerCase(Locale.ROOT);
        if (endpoint.lastIndexOf(':') <= endpoint.lastIndexOf(']')) endpoint += ":25565";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(endpoint.getBytes(StandardCharsets.UTF_8));
            return "server-connection:" + HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    private static JsonObject message(String type) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        message.addProperty("protocol", PROTOCOL);
        return message;
    }

    private static JsonObject member(String id, String name, boolean host, int protocol) {
        JsonObject member = new JsonObject();
        member.addProperty("id", id);
        member.addProperty("name", name);
        member.addProperty("host", host);
        member.addProperty("protocol", protocol);
        return member;
    }

    private static String text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || !value.isJsonPrimitive() ? "" : value.getAsString();
    }

    private static int number(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || !value.isJsonPrimitive() ? 0 : value.getAsInt();
    }

    private static String randomId() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** One TV: its JSON, and where its play position was set and when. */
    private static final class Tv {
        final JsonObject body;
        private long positionBase;
        private long positionAt;

        Tv(JsonObject body) {
            this.body = body;
        }

        void setPosition(long position) {
            positionBase = Math.max(0L, position);
            positionAt = System.currentTimeMillis();
        }

        long position() {
            if (!"playing".equals(text(body, "playbackState"))) return positionBase;
            double speed = body.has("playbackSpeed") ? body.get("playbackSpeed").getAsDouble() : 1.0;
            return positionBase + (long) ((System.currentTimeMillis() - positionAt) * speed);
        }

        String describe() {
            return text(body, "playbackState") + " " + text(body, "url") + " at " + position() + " ms";
        }
    }

    /** A joined player: their socket, name, protocol and member id. */
    private static final class Guest {
        final Socket socket;
        final BufferedReader reader;
        final BufferedWriter writer;
        final String id = randomId();
        volatile String name = "?";
        volatile int protocol;

        Guest(Socket socket) throws IOException {
            this.socket = socket;
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        }

        JsonObject read() throws IOException {
            String line = reader.readLine();
            return line == null ? null : JsonParser.parseString(line).getAsJsonObject();
        }

        synchronized void send(JsonObject message) {
            try {
                writer.write(GSON.toJson(message));
                writer.write('\n');
                writer.flush();
            } catch (IOException error) {
                close();
            }
        }

        String remoteHost() {
            return socket.getInetAddress().getHostAddress();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
    }
}
