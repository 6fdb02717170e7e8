/*
 * Stand-in for the relay server's TV rooms, written from the client's side of the protocol
 * (TvRelayClient, TvRelayRoomManager). Rooms live in memory per relay channel; the stored
 * televisions are whatever the host last sent, passed through as JSON.
 */
package standin.relay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import standin.relay.RelayServer.Channel;
import standin.relay.RelayServer.Client;

final class TvRooms {
    private static final int MAX_MEMBERS = 100;
    private static final int MAX_TELEVISIONS = 32;
    /** Leaves room in a 524,288-character frame for the rest of a tv_room_state. */
    private static final int MAX_TELEVISIONS_CHARS = 480_000;
    private static final long JOIN_REQUEST_TTL_MS = 120_000L;
    private static final long MAX_POSITION_MS = 14L * 24 * 60 * 60 * 1000;
    private static final String TV_ID = "[A-Za-z0-9_.-]{1,32}";
    private static final String ENTRY_ID = "[A-Za-z0-9_.-]{1,64}";
    private static final Set<String> ACTIONS = Set.of("play", "pause", "stop", "speed", "seek");
    /** The reactions the client draws: thumbs up, heart, laugh, surprise, clap, skull, question, middle finger, owl, fire. */
    private static final Set<String> EMOJIS = Set.of("\uD83D\uDC4D", "\u2764", "\uD83D\uDE02", "\uD83D\uDE2E", "\uD83D\uDC4F",
            "\uD83D\uDC80", "\u2753", "\uD83D\uDD95", "\uD83E\uDD89", "\uD83D\uDD25");

    record Member(String uuid, String name, int protocol) {}

    static final class Room {
        final String code;
        String hostUuid;
        /** In join order, the host included (also while it is away). */
        final LinkedHashMap<String, Member> members = new LinkedHashMap<>();
        boolean hostAway;
        long hostAwaySince;
        JsonArray televisions = new JsonArray();
        long televisionsAt;
        long revision = 1L;
        boolean inviteOnly;
        /** Players an invite-only room admits besides its members: invited by the host, or former members. */
        final Set<String> allowed = new HashSet<>();
        /** Per lowercase TV id: the entry being voted on and who voted. */
        final Map<String, SkipTally> skips = new HashMap<>();
        /** Applicant uuid → when its join request lapses. */
        final Map<String, Long> joinRequests = new HashMap<>();

        Room(String code) {
            this.code = code;
        }
    }

    static final class SkipTally {
        final String entryId;
        final Set<String> voters = new HashSet<>();

        SkipTally(String entryId) {
            this.entryId = entryId;
        }
    }

    private final RelayServer server;

    TvRooms(RelayServer server) {
        this.server = server;
    }

    void handle(Client client, String type, JsonObject message) {
        switch (type) {
            case "tv_room_create" -> create(client, message);
            case "tv_room_join" -> join(client, message);
            case "tv_room_leave" -> leave(client);
            case "tv_room_destroy" -> destroy(client);
            case "tv_room_snapshot" -> snapshot(client, message);
            case "tv_room_update" -> update(client, message);
            case "tv_room_action" -> action(client, message);
            case "tv_room_reaction" -> reaction(client, message);
            case "tv_room_skip_vote" -> skipVote(client, message);
            case "tv_room_kick" -> kick(client, message);
            case "tv_room_transfer" -> transfer(client, message);
            case "tv_room_settings" -> settings(client, message);
            case "tv_room_list" -> list(client, message);
            case "tv_room_join_request" -> joinRequest(client, message);
            case "tv_room_join_response" -> joinResponse(client, message);
            default -> { }
        }
    }

    // ---- create, join, leave, destroy -----------------------------------------------------

    private void create(Client client, JsonObject message) {
        String requestId = RelayServer.str(message, "requestId");
        if (RelayServer.integer(message, "tvRoomProtocol") != RelayServer.TV_ROOM_PROTOCOL) {
            server.error(client, "tv_room_update_required", "This relay speaks TV room protocol " + RelayServer.TV_ROOM_PROTOCOL + ".", requestId);
            return;
        }
        JsonArray televisions = televisions(message.get("televisions"));
        if (televisions == null) {
            server.error(client, "tv_room_invalid_televisions", "The public TV list is not valid.", requestId);
            return;
        }
        Room current = roomOf(client.channel, client.uuid);
        if (current != null) removeMember(client.channel, current, client.uuid);
        Room room = new Room(server.newCode());
        room.hostUuid = client.uuid;
        room.members.put(client.uuid, member(client));
        room.allowed.add(client.uuid);
        room.televisions = televisions;
        room.televisionsAt = System.currentTimeMillis();
        client.channel.rooms.put(room.code, room);
        server.send(client, state(room, requestId, null));
    }

    private void join(Client client, JsonObject message) {
        String requestId = RelayServer.str(message, "requestId");
        if (RelayServer.integer(message, "tvRoomProtocol") != RelayServer.TV_ROOM_PROTOCOL) {
            server.error(client, "tv_room_update_required", "This relay speaks TV room protocol " + RelayServer.TV_ROOM_PROTOCOL + ".", requestId);
            return;
        }
        Room room = findRoom(client.channel, RelayServer.str(message, "code"));
        if (room == null) {
            server.error(client, "tv_room_not_found", "No TV room has that code.", requestId);
            return;
        }
        if (!room.members.containsKey(client.uuid)) {
            String refusal = admissionError(room, client.uuid);
            if (refusal != null) {
                server.error(client, refusal, refusal.equals("tv_room_full") ? "The TV room is full." : "This room is invite-only.", requestId);
                return;
            }
            Room current = roomOf(client.channel, client.uuid);
            if (current != null) removeMember(client.channel, current, client.uuid);
            room.allowed.add(client.uuid);
        }
        // A rejoining member (after its relay connection dropped) or the returning host lands here too.
        room.members.put(client.uuid, member(client));
        if (client.uuid.equals(room.hostUuid)) room.hostAway = false;
        room.joinRequests.remove(client.uuid);
        server.send(client, state(room, requestId, null));
        broadcast(client.channel, room, state(room, null, null), client.uuid);
    }

    private String admissionError(Room room, String uuid) {
        if (room.inviteOnly && !room.allowed.contains(uuid)) return "tv_room_invite_only";
        if (room.members.size() >= MAX_MEMBERS) return "tv_room_full";
        return null;
    }

    private void leave(Client client) {
        Room room = roomOf(client.channel, client.uuid);
        if (room == null) return;
        removeMember(client.channel, room, client.uuid);
        JsonObject left = RelayServer.message("tv_room_left");
        left.addProperty("code", room.code);
        server.send(client, left);
    }

    private void destroy(Client client) {
        Room room = roomOf(client.channel, client.uuid);
        if (room == null) {
            server.error(client, "tv_room_not_member", "You are not in a TV room.", null);
            return;
        }
        if (!room.hostUuid.equals(client.uuid)) {
            server.error(client, "tv_room_not_host", "Only the host can destroy the TV room.", null);
            return;
        }
        client.channel.rooms.remove(room.code);
        JsonObject destroyed = RelayServer.message("tv_room_destroyed");
        destroyed.addProperty("code", room.code);
        for (String uuid : room.members.keySet()) {
            if (!uuid.equals(client.uuid)) server.send(client.channel.clients.get(uuid), destroyed);
        }
    }

    /** Takes a member out; a leaving host hands the room to the oldest member, or the room ends. */
    private void removeMember(Channel channel, Room room, String uuid) {
        room.members.remove(uuid);
        room.joinRequests.remove(uuid);
        for (SkipTally tally : room.skips.values()) tally.voters.remove(uuid);
        if (uuid.equals(room.hostUuid)) {
            if (room.members.isEmpty()) {
                channel.rooms.remove(room.code);
                return;
            }
            room.hostUuid = room.members.keySet().iterator().next();
            room.hostAway = false;
        }
        broadcast(channel, room, state(room, null, null), null);
    }

    /** The player's relay connection closed. */
    void departed(Client client) {
        Room room = roomOf(client.channel, client.uuid);
        if (room == null) return;
        if (client.uuid.equals(room.hostUuid)) {
            room.hostAway = true;
            room.hostAwaySince = System.currentTimeMillis();
            room.joinRequests.clear();
            broadcast(client.channel, room, state(room, null, null), null);
        } else {
            room.allowed.add(client.uuid);
            removeMember(client.channel, room, client.uuid);
        }
    }

    /** A host that stayed away past the grace period loses the room to the oldest member, or the room ends. */
    void sweep(Channel channel, long now) {
        for (Room room : RelayServer.list(channel.rooms.values())) {
            if (room.hostAway && now - room.hostAwaySince >= server.graceMs) {
                room.allowed.add(room.hostUuid);
                removeMember(channel, room, room.hostUuid);
            }
            for (Iterator<Map.Entry<String, Long>> iterator = room.joinRequests.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Long> request = iterator.next();
                if (now < request.getValue()) continue;
                iterator.remove();
                server.send(channel.clients.get(request.getKey()), joinRequestResult("expired", room.code, null));
            }
        }
    }

    // ---- playback traffic -----------------------------------------------------------------

    private void snapshot(Client client, JsonObject message) {
        Room room = roomOf(client.channel, client.uuid);
        // A snapshot from a member that is not (or no longer) the host is a race with a transfer: dropped.
        if (room == null || !room.hostUuid.equals(client.uuid)) return;
        JsonArray televisions = televisions(message.get("televisions"));
        if (televisions == null) {
            server.error(client, "tv_room_invalid_televisions", "The public TV list is not valid.", null);
            return;
        }
        room.televisions = televisions;
        room.televisionsAt = System.currentTimeMillis();
        room.revision++;
        broadcast(client.channel, room, state(room, null, null), null);
    }

    private void update(Client client, JsonObject message) {
        Room room = roomOf(client.channel, client.uuid);
        if (room == null || room.hostUuid.equals(client.uuid) || room.hostAway) return;
        JsonElement television = message.get("television");
        if (television == null || !television.isJsonObject()) return;
        String id = RelayServer.str(television.getAsJsonObject(), "id");
        // Participants may edit only public TVs the room already has.
        if (id == null || findTelevision(room, id) == null) return;
        JsonObject forwarded = RelayServer.message("tv_room_member_update");
        forwarded.addProperty("actorName", client.name);
        forwarded.add("television", television);
        server.send(client.channel.clients.get(room.hostUuid), forwarded);
    }

    private void action(Client client, JsonObject message) {
        Room room = roomOf(client.channel, client.uuid);
        String tvId = RelayServer.str(message, "tvId");
        String action = RelayServer.str(message, "action");
        JsonElement value = message.get("actionValue");
        if (room == null || tvId == null || !tvId.matches(TV_ID) || action == null || !ACTIONS.contains(action)
                || value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
                || !Double.isFinite(value.getAsDouble())) return;
        JsonObject relayed = RelayServer.message("tv_room_action");
        relayed.addProperty("actorName", client.name);
        relayed.addProperty("tvId", tvId);
        relayed.addProperty("action", action);
        relayed.addProperty("actionValue", value.getAsDouble());
        broadcast(client.channel, room, relayed, client.uuid);
    }

    private void reaction(Client client, JsonObject message) {
        Room room = roomOf(client.channel, client.uuid);
        String tvId = RelayServer.str(message, "tvId");
        String emoji = RelayServer.str(message, "emoji");
        if (room == null) {
            server.error(client, "tv_room_not_member", "You are not in a TV room.", null);
            return;
        }
        if (tvId == null || !tvId.matches(TV_ID) || emoji == null || !EMOJIS.contains(emoji.trim())) {
            server.error(client, "tv_room_invalid_reaction", "That reaction is not supported.", null);
            return;
        }
        JsonObject relayed = RelayServer.message("tv_room_reaction");
        relayed.addProperty("actorName", client.name);
        relayed.addProperty("tvId", tvId);
        relayed.addProperty("emoji", emoji.trim());
        // The sender gets it too; the client skips its own echo.
        broadcast(client.channel, room, relayed, null);
    }

    private void skipVote(Client client, JsonObject message) {
        Room room = roomOf(client.channel, client.uuid);
        String tvId = RelayServer.str(message, "tvId");
        String entryId = RelayServer.str(message, "entryId");
        if (room == null) {
            server.error(client, "tv_room_not_member", "You are not in a TV room.", null);
            return;
        }
        if (tvId == null || !tvId.matches(TV_ID) || entryId == null || !entryId.matches(ENTRY_ID)) {
            server.error(client, "tv_room_invalid_vote", "That skip vote is not valid.", null);
            return;
        }
        if (!entryId.equals(currentEntryId(findTelevision(room, tvId)))) {
            server.error(client, "tv_room_skip_stale", "That video is no longer playing on " + tvId + ".", null);
            return;
        }
        String key = tvId.toLowerCase(Locale.ROOT);
        SkipTally tally = room.skips.get(key);
        if (tally == null || !tally.entryId.equals(entryId)) {
            tally = new SkipTally(entryId);
            room.skips.put(key, tally);
        }
        tally.voters.add(client.uuid);
        int voters = connectedMembers(room);
        int required = Math.min(100, voters / 2 + 1);
        int votes = Math.min(100, tally.voters.size());
        JsonObject status = RelayServer.message("tv_room_skip_status");
        status.addProperty("actorName", client.name);
        status.addProperty("tvId", tvId);
        status.addProperty("entryId", entryId);
        status.addProperty("votes", votes);
        status.addProperty("required", required);
        broadcast(client.channel, room, status, null);
        if (votes >= required) {
            room.skips.remove(key);
            JsonObject passed = RelayServer.message("tv_room_skip_passed");
            passed.addProperty("tvId", tvId);
            passed.addProperty("entryId", entryId);
            broadcast(client.channel, room, passed, null);
        }
    }

    // ---- host controls --------------------------------------------------------------------

    /** The sender's room if it is the host there; otherwise sends the error and returns null. */
    private Room hostedRoom(Client client) {
        Room room = roomOf(client.channel, client.uuid);
        if (room == null) server.error(client, "tv_room_not_member", "You are not in a TV room.", null);
        else if (!room.hostUuid.equals(client.uuid)) server.error(client, "tv_room_not_host", "Only the host can do that.", null);
        else return room;
        return null;
    }

    private void kick(Client client, JsonObject message) {
        Room room = hostedRoom(client);
        if (room == null) return;
        String target = RelayServer.lower(RelayServer.str(message, "memberId"));
        if (target == null || target.equals(client.uuid) || !room.members.containsKey(target)) {
            server.error(client, "tv_room_member_not_found", "That player is not in the room.", null);
            return;
        }
        room.allowed.remove(target);
        removeMember(client.channel, room, target);
        JsonObject kicked = RelayServer.message("tv_room_kicked");
        kicked.addProperty("code", room.code);
        server.send(client.channel.clients.get(target), kicked);
    }

    private void transfer(Client client, JsonObject message) {
        Room room = hostedRoom(client);
        if (room == null) return;
        String target = RelayServer.lower(RelayServer.str(message, "memberId"));
        if (target == null || target.equals(client.uuid) || !room.members.containsKey(target)) {
            server.error(client, "tv_room_member_not_found", "That player is not in the room.", null);
            return;
        }
        room.hostUuid = target;
        room.joinRequests.clear();
        broadcast(client.channel, room, state(room, null, null), null);
    }

    private void settings(Client client, JsonObject message) {
        Room room = hostedRoom(client);
        if (room == null) return;
        Boolean inviteOnly = RelayServer.bool(message, "inviteOnly");
        if (inviteOnly == null) {
            server.error(client, "tv_room_invalid_settings", "The room settings are not valid.", null);
            return;
        }
        room.inviteOnly = inviteOnly;
        broadcast(client.channel, room, state(room, null, "settings"), null);
    }

    // ---- directory and join requests ------------------------------------------------------

    private void list(Client client, JsonObject message) {
        JsonArray rooms = new JsonArray();
        for (Room room : client.channel.rooms.values()) {
            Member host = room.members.get(room.hostUuid);
            JsonObject info = new JsonObject();
            info.addProperty("id", room.code);
            info.addProperty("hostName", host == null ? "" : host.name());
            info.addProperty("memberCount", room.members.size());
            info.addProperty("status", room.hostAway ? "host_reconnecting" : "active");
            info.addProperty("joinable", room.members.containsKey(client.uuid) || admissionError(room, client.uuid) == null);
            info.addProperty("retryAfterMs", 0L);
            info.addProperty("inviteOnly", room.inviteOnly);
            rooms.add(info);
        }
        JsonObject reply = RelayServer.message("tv_room_list");
        reply.addProperty("requestId", RelayServer.str(message, "requestId"));
        reply.add("rooms", rooms);
        server.send(client, reply);
    }

    private void joinRequest(Client client, JsonObject message) {
        String requestId = RelayServer.str(message, "requestId");
        Room room = findRoom(client.channel, RelayServer.str(message, "code"));
        if (room == null) {
            server.error(client, "tv_room_not_found", "No TV room has that code.", requestId);
            return;
        }
        if (room.members.containsKey(client.uuid)) {
            server.error(client, "tv_room_already_member", "You are already in that room.", requestId);
            return;
        }
        Client host = room.hostAway ? null : client.channel.clients.get(room.hostUuid);
        if (host == null) {
            server.error(client, "tv_room_host_unavailable", "The host is reconnecting; try again shortly.", requestId);
            return;
        }
        long expiresAt = System.currentTimeMillis() + JOIN_REQUEST_TTL_MS;
        room.joinRequests.put(client.uuid, expiresAt);
        JsonObject toHost = RelayServer.message("tv_room_join_request");
        toHost.addProperty("code", room.code);
        toHost.addProperty("applicantName", client.name);
        toHost.addProperty("applicantUuid", client.uuid);
        toHost.addProperty("expiresAt", expiresAt);
        server.send(host, toHost);
        server.send(client, joinRequestResult("sent", room.code, requestId));
    }

    private void joinResponse(Client client, JsonObject message) {
        Room room = hostedRoom(client);
        if (room == null) return;
        String code = RelayServer.str(message, "code");
        String applicantUuid = RelayServer.lower(RelayServer.str(message, "targetUuid"));
        if (code == null || !room.code.equals(code.trim().toUpperCase(Locale.ROOT)) || applicantUuid == null) return;
        Long expiresAt = room.joinRequests.remove(applicantUuid);
        Client applicant = client.channel.clients.get(applicantUuid);
        if (expiresAt == null || applicant == null) return;
        if (System.currentTimeMillis() >= expiresAt) {
            server.send(applicant, joinRequestResult("expired", room.code, null));
            return;
        }
        if (!Boolean.TRUE.equals(RelayServer.bool(message, "accepted"))) {
            server.send(applicant, joinRequestResult("declined", room.code, null));
            return;
        }
        if (room.members.size() >= MAX_MEMBERS) {
            server.send(applicant, joinRequestResult("full", room.code, null));
            return;
        }
        Room current = roomOf(client.channel, applicantUuid);
        if (current != null && current != room) removeMember(client.channel, current, applicantUuid);
        room.allowed.add(applicantUuid);
        room.members.put(applicantUuid, member(applicant));
        // The applicant sends no tv_room_join: it waits in JOINING for this state.
        server.send(applicant, joinRequestResult("accepted", room.code, null));
        broadcast(client.channel, room, state(room, null, null), null);
    }

    private static JsonObject joinRequestResult(String status, String code, String requestId) {
        JsonObject result = RelayServer.message("tv_room_join_request_result");
        result.addProperty("status", status);
        result.addProperty("code", code);
        if (requestId != null) result.addProperty("requestId", requestId);
        return result;
    }

    // ---- helpers --------------------------------------------------------------------------

    private static Member member(Client client) {
        return new Member(client.uuid, client.name, Math.max(1, client.tvRoomProtocol));
    }

    private static Room findRoom(Channel channel, String code) {
        return code == null ? null : channel.rooms.get(code.trim().toUpperCase(Locale.ROOT));
    }

    static Room roomOf(Channel channel, String uuid) {
        for (Room room : channel.rooms.values()) {
            if (room.members.containsKey(uuid)) return room;
        }
        return null;
    }

    private static int connectedMembers(Room room) {
        return room.members.size() - (room.hostAway ? 1 : 0);
    }

    /** Sends to every connected member of the room except {@code exceptUuid}. */
    private void broadcast(Channel channel, Room room, JsonObject message, String exceptUuid) {
        for (String uuid : RelayServer.list(room.members.keySet())) {
            if (uuid.equals(exceptUuid) || (room.hostAway && uuid.equals(room.hostUuid))) continue;
            server.send(channel.clients.get(uuid), message);
        }
    }

    /**
     * The room as the client reads a tv_room_state. A host that is away is left out of members and
     * the status says host_reconnecting. Playing TVs are moved on by the time since the host's last
     * snapshot, so a joiner starts where the host is.
     */
    private static JsonObject state(Room room, String requestId, String status) {
        JsonObject state = RelayServer.message("tv_room_state");
        state.addProperty("protocol", RelayServer.TV_ROOM_PROTOCOL);
        state.addProperty("code", room.code);
        state.addProperty("hostUuid", room.hostUuid);
        state.addProperty("revision", room.revision);
        state.add("televisions", advancedTelevisions(room));
        JsonArray members = new JsonArray();
        for (Member member : room.members.values()) {
            if (room.hostAway && member.uuid().equals(room.hostUuid)) continue;
            JsonObject entry = new JsonObject();
            entry.addProperty("id", member.uuid());
            entry.addProperty("name", member.name());
            entry.addProperty("host", member.uuid().equals(room.hostUuid));
            entry.addProperty("protocol", member.protocol());
            members.add(entry);
        }
        state.add("members", members);
        state.addProperty("inviteOnly", room.inviteOnly);
        state.addProperty("status", room.hostAway ? "host_reconnecting" : status == null ? "active" : status);
        if (requestId != null) state.addProperty("requestId", requestId);
        return state;
    }

    private static JsonArray advancedTelevisions(Room room) {
        long elapsed = Math.max(0L, System.currentTimeMillis() - room.televisionsAt);
        JsonArray copy = room.televisions.deepCopy();
        if (elapsed == 0L) return copy;
        for (JsonElement element : copy) {
            JsonObject tv = element.getAsJsonObject();
            if (!"playing".equals(RelayServer.str(tv, "playbackState"))) continue;
            JsonElement rate = tv.get("playbackSpeed");
            double speed = rate != null && rate.isJsonPrimitive() && rate.getAsJsonPrimitive().isNumber() ? rate.getAsDouble() : 1.0;
            if (!(speed >= 0.25 && speed <= 4.0)) speed = 1.0;
            long position = RelayServer.number(tv, "playbackPosition", 0L) + Math.round(elapsed * speed);
            tv.addProperty("playbackPosition", Math.min(MAX_POSITION_MS, Math.max(0L, position)));
        }
        return copy;
    }

    /** The televisions as sent, if they are an array of at most 32 objects with distinct valid ids. */
    private static JsonArray televisions(JsonElement value) {
        if (value == null || !value.isJsonArray()) return null;
        JsonArray array = value.getAsJsonArray();
        if (array.size() > MAX_TELEVISIONS || RelayServer.jsonLength(array) > MAX_TELEVISIONS_CHARS) return null;
        Set<String> ids = new HashSet<>();
        for (JsonElement element : array) {
            if (!element.isJsonObject()) return null;
            String id = RelayServer.str(element.getAsJsonObject(), "id");
            if (id == null || !id.matches(TV_ID) || !ids.add(id.toLowerCase(Locale.ROOT))) return null;
        }
        return array.deepCopy();
    }

    private static JsonObject findTelevision(Room room, String tvId) {
        for (JsonElement element : room.televisions) {
            JsonObject tv = element.getAsJsonObject();
            if (tvId.equalsIgnoreCase(RelayServer.str(tv, "id"))) return tv;
        }
        return null;
    }

    private static String currentEntryId(JsonObject tv) {
        if (tv == null || tv.get("queue") == null || !tv.get("queue").isJsonArray()) return null;
        JsonArray queue = tv.getAsJsonArray("queue");
        long index = RelayServer.number(tv, "queueIndex", -1L);
        if (index < 0 || index >= queue.size() || !queue.get((int) index).isJsonObject()) return null;
        return RelayServer.str(queue.get((int) index).getAsJsonObject(), "id");
    }
}
