/*
 * Stand-in for the relay server's shared radio, written from the client's side of the protocol
 * (TvRelayClient radio_* frames, RadioManager, RadioTrack). Stations live in memory per relay
 * channel: a queue whose head is the track playing since startedAt, advanced when a listener
 * reports the end, by a majority skip vote, or when the adder removes it.
 */
package standin.relay;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import standin.relay.RelayServer.Channel;
import standin.relay.RelayServer.Client;

final class RadioStations {
    private static final String CHANNEL_PATTERN = "[\\p{L}\\p{N}_.-]{1,32}";
    private static final int MAX_QUEUE = 64;
    private static final long MAX_MS = 14L * 24 * 60 * 60 * 1000;
    /** A listener's "ended" earlier than this before the known end of the track is not believed. */
    private static final long END_SLACK_MS = 10_000L;

    static final class Track {
        final String id;
        final String url;
        String title;
        final String addedBy;
        final String addedByUuid;
        long duration;
        final long startOffset;
        final long playDuration;

        Track(String id, String url, String addedBy, String addedByUuid, long startOffset, long playDuration) {
            this.id = id;
            this.url = url;
            this.title = url;
            this.addedBy = addedBy;
            this.addedByUuid = addedByUuid;
            this.startOffset = startOffset;
            this.playDuration = playDuration;
        }
    }

    static final class Station {
        final String name;
        final Set<String> listeners = new LinkedHashSet<>();
        /** The head is the current track while one plays. */
        final List<Track> queue = new ArrayList<>();
        String currentTrackId = "";
        long startedAt;
        final Set<String> skipVoters = new HashSet<>();
        long emptySince;

        Station(String name) {
            this.name = name;
        }
    }

    private final RelayServer server;

    RadioStations(RelayServer server) {
        this.server = server;
    }

    void handle(Client client, String type, JsonObject message) {
        if ("radio_join".equals(type)) {
            join(client, message);
            return;
        }
        Station station = client.stationKey.isEmpty() ? null : client.channel.stations.get(client.stationKey);
        if ("radio_leave".equals(type)) {
            leave(client);
            return;
        }
        if (station == null) {
            server.error(client, "radio_not_joined", "Join a radio channel first.", null);
            return;
        }
        switch (type) {
            case "radio_add" -> add(client, station, message);
            case "radio_metadata" -> metadata(client, station, message);
            case "radio_track_ended" -> ended(client, station, message);
            case "radio_skip_vote" -> skipVote(client, station, message);
            case "radio_remove" -> remove(client, station, message);
            default -> { }
        }
    }

    private void join(Client client, JsonObject message) {
        String requested = RelayServer.str(message, "channel");
        String name = requested == null ? "" : requested.trim();
        if (!name.matches(CHANNEL_PATTERN)) {
            server.error(client, "radio_invalid_channel", "Channel names must be 1-32 letters, numbers, _, - or .", null);
            return;
        }
        String key = name.toLowerCase(Locale.ROOT);
        if (!key.equals(client.stationKey)) leave(client);
        Station station = client.channel.stations.computeIfAbsent(key, ignored -> new Station(name));
        station.listeners.add(client.uuid);
        client.stationKey = key;
        broadcast(client.channel, station);
    }

    /** Takes the client out of its station (radio_leave, or its connection closed). */
    void leave(Client client) {
        Station station = client.stationKey.isEmpty() ? null : client.channel.stations.get(client.stationKey);
        client.stationKey = "";
        if (station == null || !station.listeners.remove(client.uuid)) return;
        station.skipVoters.remove(client.uuid);
        if (station.listeners.isEmpty()) {
            station.emptySince = System.currentTimeMillis();
            return;
        }
        // Fewer listeners can make the votes already cast a majority.
        if (skipPassed(station)) advance(station);
        broadcast(client.channel, station);
    }

    private void add(Client client, Station station, JsonObject message) {
        String url = RelayServer.str(message, "url");
        url = url == null ? "" : url.trim();
        if (!isHttpUrl(url)) {
            server.error(client, "radio_invalid_url", "Radio tracks need a public http(s) link.", null);
            return;
        }
        for (Track track : station.queue) {
            if (track.url.equals(url)) {
                server.error(client, "radio_duplicate_track", "This track is already in the radio queue.", null);
                return;
            }
        }
        if (station.queue.size() >= MAX_QUEUE) {
            server.error(client, "radio_queue_full", "The radio queue is full (" + MAX_QUEUE + " tracks).", null);
            return;
        }
        long startOffset = clamp(RelayServer.number(message, "startOffset", 0L));
        long playDuration = clamp(RelayServer.number(message, "playDuration", 0L));
        station.queue.add(new Track(server.newTrackId(), url, client.name, client.uuid, startOffset, playDuration));
        if (station.currentTrackId.isEmpty()) start(station);
        broadcast(client.channel, station);
    }

    private void metadata(Client client, Station station, JsonObject message) {
        Track track = find(station, RelayServer.str(message, "trackId"));
        if (track == null) return;
        String title = RelayServer.str(message, "title");
        title = title == null ? "" : title.replaceAll("\\p{Cntrl}", "").trim();
        if (title.length() > 160) title = title.substring(0, 160);
        long duration = clamp(RelayServer.number(message, "duration", 0L));
        boolean changed = false;
        if (!title.isEmpty() && !title.equals(track.title)) {
            track.title = title;
            changed = true;
        }
        if (duration > 0L && duration != track.duration) {
            track.duration = duration;
            changed = true;
        }
        // Every listener reports the same track once it loads; only a change is spread.
        if (changed) broadcast(client.channel, station);
    }

    private void ended(Client client, Station station, JsonObject message) {
        String trackId = RelayServer.str(message, "trackId");
        // Each listener reports the end; only the first report for the current track advances.
        if (trackId == null || !trackId.equals(station.currentTrackId)) return;
        Track current = station.queue.get(0);
        long length = current.duration > 0L ? Math.max(0L, current.duration - current.startOffset) : 0L;
        if (current.playDuration > 0L) length = length > 0L ? Math.min(length, current.playDuration) : current.playDuration;
        long elapsed = System.currentTimeMillis() - station.startedAt;
        if (length > 0L && elapsed + END_SLACK_MS < length) return;
        advance(station);
        broadcast(client.channel, station);
    }

    private void skipVote(Client client, Station station, JsonObject message) {
        String trackId = RelayServer.str(message, "trackId");
        if (trackId == null || !trackId.equals(station.currentTrackId)) {
            server.error(client, "radio_track_not_current", "That track is no longer playing.", null);
            return;
        }
        station.skipVoters.add(client.uuid);
        if (skipPassed(station)) advance(station);
        broadcast(client.channel, station);
    }

    private void remove(Client client, Station station, JsonObject message) {
        Track track = find(station, RelayServer.str(message, "trackId"));
        if (track == null) {
            server.error(client, "radio_track_not_found", "That track is not in the queue.", null);
            return;
        }
        if (!track.addedByUuid.equals(client.uuid)) {
            server.error(client, "radio_not_owner", "You can only remove tracks that you added.", null);
            return;
        }
        if (track.id.equals(station.currentTrackId)) advance(station);
        else station.queue.remove(track);
        broadcast(client.channel, station);
    }

    /** Stations nobody listened to for the grace period are dropped with their queue. */
    void sweep(Channel channel, long now) {
        channel.stations.values().removeIf(station -> station.listeners.isEmpty() && now - station.emptySince >= server.graceMs);
    }

    // ---- queue ----------------------------------------------------------------------------

    private static boolean skipPassed(Station station) {
        return !station.currentTrackId.isEmpty() && !station.skipVoters.isEmpty()
                && station.skipVoters.size() >= required(station);
    }

    private static int required(Station station) {
        return station.currentTrackId.isEmpty() ? 0 : station.listeners.size() / 2 + 1;
    }

    /** Drops the current track and starts the next one, if any. */
    private static void advance(Station station) {
        if (!station.queue.isEmpty()) station.queue.remove(0);
        start(station);
    }

    private static void start(Station station) {
        station.skipVoters.clear();
        if (station.queue.isEmpty()) {
            station.currentTrackId = "";
            station.startedAt = 0L;
        } else {
            station.currentTrackId = station.queue.get(0).id;
            station.startedAt = System.currentTimeMillis();
        }
    }

    private static Track find(Station station, String id) {
        if (id == null) return null;
        for (Track track : station.queue) {
            if (track.id.equals(id)) return track;
        }
        return null;
    }

    private void broadcast(Channel channel, Station station) {
        JsonObject state = RelayServer.message("radio_state");
        state.addProperty("channel", station.name);
        JsonArray queue = new JsonArray();
        for (Track track : station.queue) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", track.id);
            entry.addProperty("url", track.url);
            entry.addProperty("title", track.title);
            entry.addProperty("addedBy", track.addedBy);
            entry.addProperty("addedByUuid", track.addedByUuid);
            entry.addProperty("duration", track.duration);
            entry.addProperty("startOffset", track.startOffset);
            entry.addProperty("playDuration", track.playDuration);
            queue.add(entry);
        }
        state.add("queue", queue);
        state.addProperty("currentTrackId", station.currentTrackId);
        state.addProperty("startedAt", station.startedAt);
        // The client prefers elapsedMs: it needs no agreement between the two machines' clocks.
        if (!station.currentTrackId.isEmpty()) state.addProperty("elapsedMs", Math.max(0L, System.currentTimeMillis() - station.startedAt));
        state.addProperty("memberCount", station.listeners.size());
        state.addProperty("skipVotes", station.skipVoters.size());
        state.addProperty("skipRequired", required(station));
        for (String uuid : RelayServer.list(station.listeners)) server.send(channel.clients.get(uuid), state);
    }

    private static boolean isHttpUrl(String url) {
        if (url.isEmpty() || url.length() > 2048) return false;
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            return (scheme.equals("http") || scheme.equals("https")) && uri.getHost() != null && uri.getRawUserInfo() == null
                    && !isLocalHost(uri.getHost().toLowerCase(Locale.ROOT));
        } catch (Exception malformed) {
            return false;
        }
    }

    /**
     * Local names and local or private address literals, which every listener's client would drop
     * from the queue (leaving the station stuck on a track nobody can play). Names are not resolved.
     */
    private static boolean isLocalHost(String host) throws Exception {
        if (host.equals("localhost") || host.endsWith(".localhost")) return true;
        String literal = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
        if (!literal.matches("[0-9.]+") && !literal.contains(":")) return false;
        InetAddress address = InetAddress.getByName(literal);
        byte[] bytes = address.getAddress();
        return address.isLoopbackAddress() || address.isAnyLocalAddress() || address.isSiteLocalAddress()
                || address.isLinkLocalAddress() || address.isMulticastAddress()
                || (bytes.length == 16 && (bytes[0] & 0xFE) == 0xFC);
    }

    private static long clamp(long value) {
        return Math.max(0L, Math.min(MAX_MS, value));
    }
}
