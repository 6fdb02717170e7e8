/*
 * Runs the client side of a shared TV room, either through the relay or, while the relay state is
 * NONE, by passing every call to a TvRoomManager. A relay room moves from NONE to CREATING or
 * JOINING when a request is sent, and to JOINED when onRoomState accepts a response carrying that
 * request's id. Every other exit clears the room back to NONE. Once joined, tick lets the host
 * push the whole public snapshot when TvRelayFlowControl says it is due, while participants send
 * one queued per-TV update at a time. The room directory loads separately, with a timeout and up
 * to three attempts, and bumps a revision counter on every change. bindRelay must run before tick
 * or any relay operation, since requireRelay throws until a relay is bound.
 */
package space.lorrano.urltv;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * SimpleTV 중계 서버의 TV 방 전용 상태 머신. 공개 TV들을 하나의 방 스냅샷으로
 * 서버에 넘기고, 참여자 요청은 방장이 검증 후 반영한다.
 */
@Environment(EnvType.CLIENT)
final class TvRelayRoomManager implements AutoCloseable {
    /**
     * Upper bound for each member's reported protocol in sanitizeMembers, so a claimed 12 is
     * stored as 9 and a claimed 0 as 1.
     */
    private static final int ROOM_PROTOCOL = 9;
    /**
     * Minimum gap between two reactions sent by this player, measured from lastReactionAt.
     */
    private static final long REACTION_COOLDOWN_MS = 1_500L;
    /**
     * Outgoing actions repeat-dropped per TV and action within this window; incoming notices are
     * suppressed per actor, TV and action within the same window.
     */
    private static final long ACTION_NOTICE_COOLDOWN_MS = 1_500L;
    /**
     * A pending join request blocks a new one for this long; after that requestJoin lets a new
     * request replace it.
     */
    private static final long JOIN_REQUEST_TTL_MS = 120_000L;
    /**
     * A directory request unanswered for this long is dropped by tickDirectory and a retry is
     * scheduled.
     */
    private static final long DIRECTORY_REQUEST_TIMEOUT_MS = 5_000L;
    private static final long DIRECTORY_RETRY_BASE_MS = 750L;
    private static final long DIRECTORY_MAX_RETRY_AFTER_MS = 300_000L;
    /**
     * Counts both timed-out and failed directory sends; reaching it ends loading with an error.
     */
    private static final int DIRECTORY_MAX_ATTEMPTS = 3;
    /**
     * Copied once at class load; normalizeReaction rejects anything outside this set, for both
     * sent and received reactions.
     */
    private static final Set<String> ALLOWED_REACTIONS = Set.copyOf(TvReactionTextures.emojis());
    /**
     * Matched after trimming and lower-casing; each action has its own value range in
     * validActionValue.
     */
    private static final Set<String> ALLOWED_ACTIONS = Set.of("play", "pause", "stop", "speed", "seek");
    /**
     * Used with String.matches, so the whole string must be a hyphenated hex UUID; letter case is
     * ignored.
     */
    private static final String UUID_PATTERN = "(?i)[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}";

    private final class_310 client;
    private final TvManager manager;
    /**
     * Receives every call while the relay state is NONE, and is also ticked and closed alongside
     * the relay room.
     */
    private final TvRoomManager legacy;
    /**
     * Last server-reported vote count per voteKey; an entry is removed when its skip passes, and
     * the map is emptied with the room.
     */
    private final Map<String, TvSkipVoteStatus> skipStatuses = new ConcurrentHashMap<>();
    /**
     * Keys of skips this player voted for; voteSkip keeps at most one per TV.
     */
    private final Set<String> localSkipVotes = ConcurrentHashMap.newKeySet();
    /**
     * Send time per lower-cased TV id and action, for the outgoing cooldown in
     * reportPlaybackAction.
     */
    private final Map<String, Long> actionNotices = new ConcurrentHashMap<>();
    /**
     * The timestamp is refreshed even when a notice is suppressed, so actions arriving at 0, 1000
     * and 2000 ms show only the first notice.
     */
    private final Map<String, Long> receivedActionNotices = new ConcurrentHashMap<>();
    private final TvRelayFlowControl snapshotFlow = new TvRelayFlowControl();
    /**
     * One entry per lower-cased TV id. A newer change to the same TV replaces the queued value but
     * keeps its place, and insertion order decides what is sent first.
     */
    private final Map<String, TvDefinition> pendingParticipantUpdates = new LinkedHashMap<>();
    /**
     * The last update accepted by the relay and its send time (-1 when none), kept so it can be
     * queued again after a rate limit or disconnect.
     */
    private volatile TvDefinition lastParticipantUpdate;
    private volatile long lastParticipantUpdateSentAt = -1L;
    private volatile TvRelayClient relay;

    /**
     * NONE hands control to legacy; CREATING and JOINING wait for a matching onRoomState; JOINED
     * means a room state has been accepted.
     */
    private volatile RelayState state = RelayState.NONE;
    /**
     * Upper-case six-letter code or empty; during CREATING it stays empty until onRoomState
     * supplies one.
     */
    private volatile String roomCode = "";
    /**
     * Stored lower-cased; isHost compares it ignoring case.
     */
    private volatile String hostUuid = "";
    private volatile List<TvRoomMember> members = List.of();
    private volatile boolean inviteOnly;
    private volatile List<TvRelayRoomInfo> directory = List.of();
    /**
     * Incremented on every directory field change so callers of directoryRevision can detect that
     * something changed.
     */
    private volatile long directoryRevision;
    private volatile boolean directoryLoading;
    /**
     * Set by refreshDirectory and cleared only in clearDirectoryState; while set, relay readiness,
     * disconnects and server changes restart or keep loading.
     */
    private volatile boolean directoryAutoRefresh;
    private volatile String directoryError = "";
    /**
     * Send time of the pending directory request, 0 when none is outstanding.
     */
    private volatile long directoryRequestAt;
    /**
     * Earliest time for the next directory request; 0 allows one at once.
     */
    private volatile long directoryRetryAt;
    private volatile int directoryAttempts;
    /**
     * Highest room revision applied; a snapshot whose revision is not above it leaves the
     * manager's TVs alone.
     */
    private volatile long lastRevision;
    private volatile long lastReactionAt;
    /**
     * Details of the reaction this player just showed locally, used by onReaction to drop the
     * server's echo within five seconds.
     */
    private volatile long optimisticReactionAt;
    private volatile String optimisticReactionTvId = "";
    private volatile String optimisticReactionEmoji = "";
    /**
     * Id of the create or join request in flight; while it is set, room states and errors with
     * another id are ignored.
     */
    private volatile String pendingRequestId = "";
    private volatile String pendingDirectoryRequestId = "";
    /**
     * Join-request id, code and time; the code and time also block repeat requests for
     * JOIN_REQUEST_TTL_MS.
     */
    private volatile String pendingJoinRequestId = "";
    private volatile String pendingJoinRequestCode = "";
    private volatile long pendingJoinRequestAt;
    /**
     * Whether this player was host when the relay dropped, so the rejoin's onRoomState still
     * treats it as the former host.
     */
    private volatile boolean hostBeforeReconnect;
    /**
     * Set on disconnect from JOINED; lets the rejoin response be accepted even if it lists no
     * host.
     */
    private volatile boolean relayReconnectPending;
    /**
     * Fallback for effectiveLocalUuid when localUuid returns empty.
     */
    private volatile String rememberedLocalUuid = "";
    /**
     * Whether the created/joined chat line was shown for this room; onRoomState also uses it to
     * treat the room as established.
     */
    private volatile boolean announcedConnection;

    TvRelayRoomManager(class_310 client, TvManager manager) {
        this.client = client;
        this.manager = manager;
        // The legacy manager shares this object's client and TvManager.
        this.legacy = new TvRoomManager(client, manager);
    }

    /**
     * Links both ways: this object keeps the relay, and the relay is told to deliver room
     * callbacks here.
     */
    void bindRelay(TvRelayClient client) {
        this.relay = client;
        client.bindRoom(this);
    }

    String hostAutomatically() {
        return host(TvRoomManager.DEFAULT_PORT);
    }

    /**
     * Checks run before leaving, so a failed check keeps the current room. The returned id becomes
     * pendingRequestId, so only that response completes creation. If sending throws, relay state
     * is cleared without touching public TVs and the error is rethrown. The returned text only
     * reports progress; the outcome arrives through onRoomState or onRoomError.
     */
    String host(int ignoredPort) {
        requireMultiplayer();
        requireRelay().requireTvRoomReady();
        leaveCurrentSilently();
        rememberedLocalUuid = localUuid();
        state = RelayState.CREATING;
        relayReconnectPending = false;
        announcedConnection = false;
        try {
            // The host's current public TVs travel with the create request.
            pendingRequestId = requireRelay().createTvRoom(manager.publicSnapshot());
        } catch (RuntimeException error) {
            clearRelayStateOnly();
            throw error;
        }
        return TvI18n.text("TV 방을 생성하는 중입니다.", "Creating a TV room.");
    }

    /**
     * normalizeCode throws for a malformed code before anything is left. roomCode is set before
     * the request so a later onRoomState can be matched to it and onRoomError can fall back to a
     * legacy join with it.
     */
    void joinRelay(String code) {
        requireMultiplayer();
        requireRelay().requireTvRoomReady();
        String normalized = normalizeCode(code);
        leaveCurrentSilently();
        rememberedLocalUuid = localUuid();
        state = RelayState.JOINING;
        relayReconnectPending = false;
        roomCode = normalized;
        announcedConnection = false;
        try {
            pendingRequestId = requireRelay().joinTvRoom(normalized);
        } catch (RuntimeException error) {
            clearRelayStateOnly();
            throw error;
        }
    }

    /**
     * Drops any relay room, without a chat notice, before the legacy invite join.
     */
    void join(String invite) { leaveRelaySilently(); legacy.join(invite); }

    /**
     * In relay mode this tells the server, clears the room and its public TVs, and then posts a
     * chat notice.
     */
    void leave() {
        if (state != RelayState.NONE) {
            requireRelay().leaveTvRoom();
            clearRelayRoom(true);
            notify(class_2561.method_43470(TvI18n.text("[SimpleTV] 중계 TV 방에서 나갔습니다.", "[SimpleTV] Left the relayed TV room.")).method_27692(class_124.field_1054));
        } else legacy.leave();
    }

    /**
     * Only the host may destroy a relay room; since isHost needs JOINED, this also throws while
     * creating or joining.
     */
    void destroy() {
        if (state != RelayState.NONE) {
            if (!isHost()) throw new IllegalStateException(TvI18n.text("방장만 TV 방을 없앨 수 있습니다.", "Only the host can destroy the TV room."));
            requireRelay().destroyTvRoom();
            clearRelayRoom(true);
            notify(class_2561.method_43470(TvI18n.text("[SimpleTV] TV 방을 종료했습니다.", "[SimpleTV] Destroyed the TV room.")).method_27692(class_124.field_1054));
        } else legacy.destroy();
    }

    /**
     * Participants simply leave; the host is refused, so the room is never abandoned by removing a
     * public TV.
     */
    void leaveFromPublicTvRemoval() {
        if (state != RelayState.NONE) {
            if (!isHost()) {
                leave();
                return;
            }
            throw new IllegalStateException(TvI18n.text("방장은 공개 TV 설정에서 TV만 제거할 수 있습니다.", "The host can remove only the TV from the public TV settings."));
        } else legacy.leaveFromPublicTvRemoval();
    }
    /**
     * In relay mode the player is host only when JOINED and the effective local UUID equals
     * hostUuid, ignoring case.
     */
    boolean isHost() { return state != RelayState.NONE ? state == RelayState.JOINED && effectiveLocalUuid().equalsIgnoreCase(hostUuid) : legacy.isHost(); }
    /**
     * While CREATING or JOINING this is true, so even a player waiting for its own new room counts
     * as a participant.
     */
    boolean isParticipant() { return state != RelayState.NONE ? state != RelayState.JOINED || !isHost() : legacy.isParticipant(); }
    boolean inRoom() { return state != RelayState.NONE || legacy.inRoom(); }
    boolean isRelayRoom() { return state != RelayState.NONE; }
    boolean supportsPlaybackSpeed() { return state != RelayState.NONE || legacy.supportsPlaybackSpeed(); }
    boolean supportsMemberList() { return state != RelayState.NONE || legacy.supportsMemberList(); }
    boolean supportsSocialFeatures() { return state != RelayState.NONE || legacy.supportsSocialFeatures(); }

    /**
     * Invalid actions, unshared TVs and a non-JOINED state are silently dropped. Example: key
     * "lobby\nplay"; a second play within 1.5 s is ignored. If the relay refuses or throws, the
     * cooldown entry is removed only if it still holds this timestamp, and the change goes through
     * deferCanonicalState so it still reaches the room.
     */
    void reportPlaybackAction(TvDefinition tv, String action, double value) {
        if (state == RelayState.NONE) { legacy.reportPlaybackAction(tv, action, value); return; }
        String normalized = normalizeAction(action);
        if (state != RelayState.JOINED || tv == null || !tv.shared || normalized == null || !validActionValue(normalized, value)) return;
        String key = tv.id.toLowerCase(Locale.ROOT) + '\n' + normalized;
        long now = System.currentTimeMillis();
        Long previous = actionNotices.get(key);
        if (previous != null && now - previous < ACTION_NOTICE_COOLDOWN_MS) return;
        actionNotices.put(key, now);
        try {
            if (!requireRelay().sendTvRoomAction(tv.id, normalized, value)) {
                actionNotices.remove(key, now); deferCanonicalState(tv);
            }
        } catch (RuntimeException error) {
            actionNotices.remove(key, now); deferCanonicalState(tv);
        }
    }

    /**
     * Cooldown example: lastReactionAt 10_000 and now 10_600 leave 900 ms, reported as 0.9
     * seconds. The reaction is shown locally only after the send returns, and the optimistic
     * fields let onReaction skip the server's echo. A throwing send starts no cooldown.
     */
    void sendReaction(String tvId, String value) {
        if (state == RelayState.NONE) { legacy.sendReaction(tvId, value); return; }
        ensureJoined();
        String resolvedTvId = manager.resolveRoomReactionTvId(tvId);
        String emoji = normalizeReaction(value);
        if (resolvedTvId == null || emoji == null) {
            throw new IllegalArgumentException(TvI18n.text("반응을 표시할 공개 TV나 이모티콘을 찾을 수 없습니다.", "Could not find the public TV or emoji for this reaction."));
        }
        long now = System.currentTimeMillis();
        long remaining = lastReactionAt + REACTION_COOLDOWN_MS - now;
        if (remaining > 0L) throw new IllegalStateException(TvI18n.format("반응은 %.1f초 후에 다시 보낼 수 있습니다.", "You can react again in %.1f seconds.", remaining / 1000.0));
        requireRelay().sendTvRoomReaction(resolvedTvId, emoji);
        lastReactionAt = now; optimisticReactionAt = now; optimisticReactionTvId = resolvedTvId; optimisticReactionEmoji = emoji;
        manager.receiveRoomReaction(resolvedTvId, localName(), emoji);
    }

    /**
     * Votes for other entries of the same TV are dropped first, so the set keeps at most one vote
     * per TV. A failed add means this entry was already voted. A failed send removes the new vote
     * and rethrows.
     */
    void voteSkip(String tvId, String entryId) {
        if (state == RelayState.NONE) { legacy.voteSkip(tvId, entryId); return; }
        ensureJoined();
        if (!manager.canSkipEntry(tvId, entryId)) throw new IllegalStateException(TvI18n.text("현재 영상에서 스킵할 다음 항목이 없습니다.", "There is no skippable current video."));
        String key = voteKey(tvId, entryId);
        localSkipVotes.removeIf(existing -> existing.startsWith(tvId.toLowerCase(Locale.ROOT) + '\n') && !existing.equals(key));
        if (!localSkipVotes.add(key)) throw new IllegalStateException(TvI18n.text("현재 영상에는 이미 스킵 투표를 했습니다.", "You already voted to skip the current video."));
        try { requireRelay().voteTvRoomSkip(tvId, entryId); } catch (RuntimeException error) { localSkipVotes.remove(key); throw error; }
    }

    /**
     * Without a server report, the count is 0 and the requirement is a simple majority of members:
     * 5 or 4 members need 3, and an empty list still needs 1.
     */
    TvSkipVoteStatus skipVoteStatus(String tvId, String entryId) {
        if (state == RelayState.NONE) return legacy.skipVoteStatus(tvId, entryId);
        return skipStatuses.getOrDefault(voteKey(tvId, entryId), new TvSkipVoteStatus(0, Math.max(1, members.size() / 2 + 1), localSkipVotes.contains(voteKey(tvId, entryId))));
    }

    List<TvRoomMember> members() { if (state != RelayState.NONE) { ensureJoined(); return members; } return legacy.members(); }
    /**
     * findMember throws for an unknown id; the returned name is the sanitized one, and the kick or
     * transfer shows up later in room state.
     */
    String kickMember(String memberId) { if (state == RelayState.NONE) return legacy.kickMember(memberId); ensureHost(); TvRoomMember member = findMember(memberId); requireRelay().kickTvRoomMember(member.id()); return member.name(); }
    String transferHost(String memberId) { if (state == RelayState.NONE) return legacy.transferHost(memberId); ensureHost(); TvRoomMember member = findMember(memberId); requireRelay().transferTvRoomHost(member.id()); return member.name(); }
    /**
     * Reports false outside JOINED.
     */
    boolean inviteOnly() { return state == RelayState.JOINED && inviteOnly; }
    boolean canChangeInviteOnly() { return state == RelayState.JOINED && isHost(); }
    /**
     * Only sends the request; the field changes when onRoomSettings arrives.
     */
    void setInviteOnly(boolean enabled) {
        if (state == RelayState.NONE) {
            throw new IllegalStateException(TvI18n.text("초대 전용 설정은 중계 TV 방에서만 쓸 수 있습니다.", "Invite-only rooms need a relayed TV room."));
        }
        ensureHost();
        requireRelay().setTvRoomInviteOnly(enabled);
    }
    /**
     * The value is always stored, but chat is posted only when it changed and the status is
     * "settings", so loading a room's initial settings stays silent.
     */
    void onRoomSettings(boolean enabled, String roomStatus) {
        boolean changed = inviteOnly != enabled;
        inviteOnly = enabled;
        if (!changed || !"settings".equals(roomStatus)) return;
        notify(class_2561.method_43470(enabled
                ? TvI18n.text("[SimpleTV] 이제 방장이 초대한 사람만 이 방에 들어올 수 있습니다.", "[SimpleTV] This room is now invite-only: only players the host invites can join.")
                : TvI18n.text("[SimpleTV] 이제 누구나 참가 코드나 방 목록으로 이 방에 들어올 수 있습니다.", "[SimpleTV] This room is open again: anyone can join with the code or from the room list."))
                .method_27692(class_124.field_1054));
    }

    /**
     * Fully resets retries and enables auto refresh. If the relay isn't ready, the request is made
     * later from tickDirectory.
     */
    void refreshDirectory() {
        directoryAutoRefresh = true; directoryLoading = true; directoryError = ""; pendingDirectoryRequestId = "";
        directoryRequestAt = 0L; directoryRetryAt = 0L; directoryAttempts = 0; directoryRevision++; requestDirectoryIfReady(System.currentTimeMillis());
    }
    List<TvRelayRoomInfo> directory() { return directory; }
    long directoryRevision() { return directoryRevision; }
    boolean directoryLoading() { return directoryLoading; }
    String directoryError() { return directoryError; }
    /**
     * Matches any of the three pending ids, so room responses can be routed to this object.
     */
    boolean ownsRoomRequest(String requestId) { return requestId != null && !requestId.isBlank() && (requestId.equals(pendingDirectoryRequestId) || requestId.equals(pendingJoinRequestId) || requestId.equals(pendingRequestId)); }
    /**
     * Requires a pending id, so a blank or null request id never matches an idle directory slot.
     */
    private boolean isDirectoryRequest(String requestId) { return requestId != null && !pendingDirectoryRequestId.isBlank() && pendingDirectoryRequestId.equals(requestId); }
    /**
     * Example: a request at 0 makes another at 60_000 throw, while one at 120_000 replaces it.
     * Code and time are recorded before the send, and all three pending fields are cleared if the
     * send throws.
     */
    void requestJoin(String roomId) {
        if (inRoom()) throw new IllegalStateException(TvI18n.text("먼저 현재 TV 방에서 나가 주세요.", "Leave your current TV room first."));
        requireRelay().requireTvRoomReady();
        String normalized = normalizeCode(roomId);
        long now = System.currentTimeMillis();
        if (!pendingJoinRequestCode.isBlank() && now - pendingJoinRequestAt < JOIN_REQUEST_TTL_MS) {
            throw new IllegalStateException(TvI18n.text("입장 요청을 처리 중입니다.", "The join request is already being processed."));
        }
        pendingJoinRequestCode = ""; pendingJoinRequestId = ""; pendingJoinRequestAt = 0L;
        pendingJoinRequestCode = normalized; pendingJoinRequestAt = now;
        try {
            pendingJoinRequestId = requireRelay().requestTvRoomJoin(normalized);
        } catch (RuntimeException error) {
            pendingJoinRequestCode = ""; pendingJoinRequestId = ""; pendingJoinRequestAt = 0L;
            throw error;
        }
    }
    /**
     * Host only, and only for the current room; the comparison uses the normalized code, while the
     * relay gets roomId as passed.
     */
    void respondJoinRequest(String roomId, String applicantUuid, boolean accepted) {
        ensureHost(); if (!normalizeCode(roomId).equals(roomCode)) throw new IllegalArgumentException(TvI18n.text("현재 방의 입장 신청이 아닙니다.", "That request does not belong to the current room."));
        requireRelay().respondTvRoomJoin(roomId, applicantUuid, accepted);
    }

    String status() {
        if (state == RelayState.NONE) return legacy.status();
        return switch (state) {
            case CREATING -> TvI18n.text("TV 방 생성 중", "Creating TV room");
            case JOINING -> TvI18n.text("TV 방 참가 중", "Joining TV room");
            case JOINED -> TvI18n.text("TV 방", "TV room") + " | " + roomCode + TvI18n.text(" | 참가자 ", " | Members ") + members.size() + (isHost() ? TvI18n.text(" | 방장", " | Host") : "");
            default -> "";
        };
    }
    /**
     * In relay mode the address is ignored and the room code is used instead.
     */
    String rememberInviteFor(String ignoredAddress) { if (state != RelayState.NONE) return copyInvite(); return legacy.rememberInviteFor(ignoredAddress); }
    String relayInvite() { if (state != RelayState.NONE) { ensureJoined(); return roomCode; } return legacy.relayInvite(); }
    /**
     * Besides returning the code, hands it to client.field_1774.method_1455.
     */
    String copyInvite() { if (state != RelayState.NONE) { ensureJoined(); client.field_1774.method_1455(roomCode); return roomCode; } return legacy.copyInvite(); }

    // 방장은 스냅샷을 다시 보내도록 표시하고, 참가자는 변경분을 대기열에 넣어 보낸다.
    void publish(TvDefinition television) {
        if (state == RelayState.NONE) { legacy.publish(television); return; }
        ensureJoined();
        TvRelayClient activeRelay = requireRelay();
        // When the relay isn't ready, the change is deferred instead of sent, and tick picks it up
        // once the relay is ready again.
        if (!activeRelay.isTvRoomReady()) { deferCanonicalState(television); return; }
        if (isHost()) snapshotFlow.markSnapshotDirty();
        else { queueParticipantUpdate(television); flushParticipantUpdate(activeRelay); }
    }
    /**
     * The host's removal reaches others only through the next snapshot, which this marks as due.
     */
    void removePublicTv(String tvId) { if (state == RelayState.NONE) legacy.removePublicTv(tvId); else { ensureHost(); snapshotFlow.markSnapshotDirty(); } }

    /**
     * legacy and directory work tick every time, even outside a relay room. Participants flush at
     * most one queued update per tick. The host sends only when snapshotDue allows, and
     * snapshotSent is recorded only if the relay accepted the snapshot, so a refused send is
     * retried on a later tick.
     */
    void tick() {
        legacy.tick();
        TvRelayClient activeRelay = requireRelay();
        tickDirectory();
        if (state != RelayState.JOINED || !activeRelay.isTvRoomReady()) return;
        if (!isHost()) { flushParticipantUpdate(activeRelay); return; }
        long now = System.currentTimeMillis();
        if (!snapshotFlow.snapshotDue(now)) return;
        // 공유 재생 위치를 갱신한 뒤 방 스냅샷을 보낸다.
        manager.refreshSharedPlaybackPositions(); snapshotFlow.markSnapshotDirty();
        if (activeRelay.sendTvRoomSnapshotIfReady(manager.publicSnapshot())) snapshotFlow.snapshotSent(now);
    }

    /**
     * Does nothing outside JOINED; the host marks the snapshot due, while a participant queues the
     * TV.
     */
    private void deferCanonicalState(TvDefinition television) {
        if (state != RelayState.JOINED) return;
        if (isHost()) snapshotFlow.markSnapshotDirty();
        else queueParticipantUpdate(television);
    }
    /**
     * Stores the TvManager.participantRoomUpdate form keyed by lower-cased id; TVs with null or
     * blank ids are skipped.
     */
    private void queueParticipantUpdate(TvDefinition television) {
        if (television == null || television.id == null || television.id.isBlank()) return;
        pendingParticipantUpdates.put(television.id.toLowerCase(Locale.ROOT), TvManager.participantRoomUpdate(television));
    }
    /**
     * putIfAbsent keeps a newer queued change for the same TV over the resent copy.
     */
    private void resendLastParticipantUpdateIfRecent() {
        TvDefinition last = lastParticipantUpdate;
        if (last == null || !TvRoomPositions.resendsAfterReconnect(lastParticipantUpdateSentAt, System.currentTimeMillis())) return;
        pendingParticipantUpdates.putIfAbsent(last.id.toLowerCase(Locale.ROOT), last);
    }
    /**
     * Sends at most one update per call, oldest first. The entry is removed and the schedule
     * advanced only when the relay accepts it; otherwise it waits for a later tick.
     */
    private void flushParticipantUpdate(TvRelayClient activeRelay) {
        long now = System.currentTimeMillis(); if (!snapshotFlow.participantUpdateDue(now)) return;
        Iterator<Map.Entry<String, TvDefinition>> iterator = pendingParticipantUpdates.entrySet().iterator();
        if (!iterator.hasNext()) return;
        Map.Entry<String, TvDefinition> entry = iterator.next();
        if (!activeRelay.sendTvRoomUpdateIfReady(entry.getValue())) return;
        iterator.remove(); snapshotFlow.participantUpdateSent(now);
        lastParticipantUpdate = entry.getValue(); lastParticipantUpdateSentAt = now;
    }

    /**
     * While a request is pending, this only checks the timeout. Example: a request at t times out
     * at t+5000 and, with one attempt made, is retried at t+5750; the third timeout ends loading
     * with an error.
     */
    private void tickDirectory() {
        if (!directoryLoading) return;
        long now = System.currentTimeMillis();
        if (!pendingDirectoryRequestId.isBlank()) {
            if (directoryRequestAt > 0L && now - directoryRequestAt >= DIRECTORY_REQUEST_TIMEOUT_MS) {
                pendingDirectoryRequestId = ""; directoryRequestAt = 0L;
                if (directoryAttempts >= DIRECTORY_MAX_ATTEMPTS) {
                    finishDirectoryFailure(TvI18n.text("방 목록 서버가 응답하지 않습니다. 새로고침으로 다시 시도해 주세요.", "The room directory did not respond. Use Refresh to try again."));
                    return;
                }
                directoryError = TvI18n.text("방 목록 응답이 늦어 다시 시도합니다.", "The room directory is slow; retrying.");
                directoryRetryAt = now + retryDelay(directoryAttempts);
                directoryRevision++;
            }
            return;
        }
        requestDirectoryIfReady(now);
    }

    /**
     * The attempt counter rises before sending, so a send that throws still counts toward the
     * limit of three.
     */
    private void requestDirectoryIfReady(long now) {
        TvRelayClient activeRelay = requireRelay();
        if (!directoryLoading || !pendingDirectoryRequestId.isBlank() || now < directoryRetryAt || !activeRelay.isTvRoomReady()) return;
        if (directoryAttempts >= DIRECTORY_MAX_ATTEMPTS) {
            finishDirectoryFailure(TvI18n.text("방 목록을 불러오지 못했습니다. 새로고침으로 다시 시도해 주세요.", "Could not load the room directory. Use Refresh to try again."));
            return;
        }
        directoryAttempts++;
        try {
            pendingDirectoryRequestId = activeRelay.requestTvRoomList();
            directoryRequestAt = now; directoryRetryAt = 0L; directoryError = "";
        } catch (RuntimeException error) {
            pendingDirectoryRequestId = ""; directoryRequestAt = 0L;
            // Exceptions without a message fall back to the exception's simple class name.
            directoryError = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
            if (directoryAttempts >= DIRECTORY_MAX_ATTEMPTS) {
                finishDirectoryFailure(directoryError);
                return;
            }
            directoryRetryAt = now + retryDelay(directoryAttempts);
        }
        directoryRevision++;
    }

    /**
     * The shift is clamped to 0..2: 0 or 1 attempts give 750 ms, 2 give 1500 ms, and 3 or more
     * give 3000 ms.
     */
    private static long retryDelay(int attempts) {
        return DIRECTORY_RETRY_BASE_MS << Math.min(2, Math.max(0, attempts - 1));
    }

    /**
     * Negative delays count as zero, and a sum past Long.MAX_VALUE saturates instead of wrapping
     * negative.
     */
    private static long deadlineAfter(long now, long delay) {
        long safeDelay = Math.max(0L, delay);
        return safeDelay > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + safeDelay;
    }

    /**
     * Stops loading but keeps the last directory list and directoryAutoRefresh; a blank reason
     * becomes a generic message.
     */
    private void finishDirectoryFailure(String reason) {
        pendingDirectoryRequestId = "";
        directoryRequestAt = 0L;
        directoryRetryAt = 0L;
        directoryLoading = false;
        directoryError = reason == null || reason.isBlank()
                ? TvI18n.text("방 목록을 불러오지 못했습니다.", "Could not load the room directory.")
                : reason;
        directoryRevision++;
    }

    /**
     * The host check runs before the state switches to JOINING, since isHost needs JOINED. A
     * joined or joining room is rejoined by code, and a failed send leaves it JOINING. With auto
     * refresh on, the directory restarts from zero attempts after a 250 ms pause.
     */
    void onRelayReady() {
        boolean restoreHostSnapshot = state == RelayState.JOINED && isHost();
        if ((state == RelayState.JOINED || state == RelayState.JOINING) && !roomCode.isBlank()) {
            state = RelayState.JOINING;
            try { pendingRequestId = requireRelay().joinTvRoom(roomCode); } catch (RuntimeException ignored) { }
        }
        if (restoreHostSnapshot) snapshotFlow.markSnapshotDirty();
        if (directoryAutoRefresh) {
            directoryLoading = true; directoryError = ""; pendingDirectoryRequestId = "";
            directoryRequestAt = 0L; directoryAttempts = 0; directoryRetryAt = System.currentTimeMillis() + 250L; directoryRevision++;
        }
    }
    /**
     * Any rate limit marks the snapshot due; participants also re-queue their last update unless
     * the limited key was tv_snapshot.
     */
    void onRelayRateLimited(String rawKey, long ignoredRetryAfterMs) {
        snapshotFlow.markSnapshotDirty();
        String key = TvRelayFlowControl.normalizeKey(rawKey);
        if (state == RelayState.JOINED && !isHost() && !"tv_snapshot".equals(key)) {
            resendLastParticipantUpdateIfRecent();
        }
    }
    /**
     * Pending directory and join requests are dropped. A room still being created is abandoned
     * entirely. A joined room keeps its code and members, records the host role and waits for
     * onRelayReady to rejoin, while JOINING is left as is.
     */
    void onRelayDisconnected() {
        pendingDirectoryRequestId = ""; directoryRequestAt = 0L; directoryRetryAt = 0L; directoryAttempts = 0;
        directoryLoading = directoryAutoRefresh;
        directoryError = directoryAutoRefresh
                ? TvI18n.text("중계 서버 재연결을 기다리는 중입니다.", "Waiting for the relay to reconnect.")
                : "";
        directoryRevision++; pendingJoinRequestId = ""; pendingJoinRequestCode = ""; pendingJoinRequestAt = 0L;
        if (state == RelayState.CREATING) clearRelayRoom(true);
        else if (state == RelayState.JOINED) {
            hostBeforeReconnect = isHost();
            relayReconnectPending = true;
            if (hostBeforeReconnect) snapshotFlow.markSnapshotDirty();
            else resendLastParticipantUpdateIfRecent();
        }
    }
    /** 중계 서버가 바뀌면 스냅샷·참가자 업데이트 일정과 방 목록을 초기화한다. */
    void onRelayServerChanged() {
        // The room state itself is left untouched here; only the send schedules, the queue and the
        // directory are reset.
        snapshotFlow.resetSnapshotSchedule();
        snapshotFlow.resetParticipantUpdateSchedule();
        pendingParticipantUpdates.clear();
        directory = List.of();
        pendingDirectoryRequestId = "";
        directoryRequestAt = 0L;
        directoryRetryAt = 0L;
        directoryAttempts = 0;
        directoryLoading = directoryAutoRefresh;
        directoryError = directoryAutoRefresh
                ? TvI18n.text("새 서버의 방 목록을 준비하는 중입니다.", "Preparing the room list for the new server.")
                : "";
        directoryRevision++;
    }

    /**
     * Returns true only when the state is accepted. While creating or joining, a response must
     * carry the pending request id. An invalid code, a revision below 1 or a malformed host UUID
     * then cancels the attempt with a chat error.
     */
    boolean onRoomState(String code, String newHostUuid, long revision, List<TvDefinition> televisions, List<TvRoomMember> newMembers, String requestId, String roomStatus) {
        if (state == RelayState.NONE) return false;
        if ((state == RelayState.CREATING || state == RelayState.JOINING) && !pendingRequestId.isBlank() && (requestId == null || !pendingRequestId.equals(requestId))) return false;
        String normalizedCode = normalizeCodeOrNull(code);
        if (normalizedCode == null || revision < 1L || newHostUuid == null || !newHostUuid.matches(UUID_PATTERN)) {
            if (state == RelayState.CREATING || state == RelayState.JOINING) { clearRelayRoom(true); showInvalidRoomCodeResponse(); }
            return false;
        }
        RelayState previousState = state;
        // Once a code is known, states for any other room are ignored.
        if (previousState != RelayState.CREATING && !roomCode.isBlank() && !normalizedCode.equals(roomCode)) return false;
        // Evaluated before state changes: a rejoin after disconnect uses hostBeforeReconnect,
        // since isHost is false while JOINING.
        boolean wasHost = previousState == RelayState.JOINING && hostBeforeReconnect || isHost();
        String normalizedHostUuid = newHostUuid.toLowerCase(Locale.ROOT);
        List<TvRoomMember> sanitizedMembers = sanitizeMembers(newMembers, normalizedHostUuid);
        boolean hostReconnecting = "host_reconnecting".equals(roomStatus);
        boolean recoveringKnownRoom = previousState == RelayState.JOINING && relayReconnectPending
                && !roomCode.isBlank() && normalizedCode.equals(roomCode);
        boolean hasHost = sanitizedMembers.stream().anyMatch(TvRoomMember::host);
        String expectedLocalUuid = effectiveLocalUuid();
        // Without a known local UUID the state cannot be checked against the member list and is
        // ignored.
        if (expectedLocalUuid.isBlank()) return false;
        // 로컬 플레이어가 멤버 목록에 없는 방 상태는 무시한다.
        boolean hasLocalMember = sanitizedMembers.stream().anyMatch(member -> member.id().equalsIgnoreCase(expectedLocalUuid));
        if (!hasLocalMember) return false;
        // A state that lists no host is still accepted while the host is reconnecting, during this
        // client's own rejoin, or for a room already announced; otherwise the attempt is torn
        // down.
        boolean establishedRoomSnapshot = announcedConnection && normalizedCode.equals(roomCode);
        if (!hasHost && !hostReconnecting && !recoveringKnownRoom && !establishedRoomSnapshot) {
            clearRelayRoom(true); showInvalidRoomCodeResponse(); return false;
        }
        // A snapshot that is only this player's own hosted TVs coming back is not reapplied. New
        // revisions are applied, and a conflict reported by applyPublicSnapshot makes this player
        // leave the room.
        boolean ownSnapshotEcho = TvRoomPositions.isOwnSnapshotEcho(
                wasHost, previousState == RelayState.CREATING, normalizedHostUuid, expectedLocalUuid);
        String conflict = revision > lastRevision && !ownSnapshotEcho
                ? manager.applyPublicSnapshot(televisions) : null;
        if (conflict != null) {
            requireRelay().leaveTvRoom();
            clearRelayRoom(true);
            notify(class_2561.method_43470(TvI18n.text("[SimpleTV] 중계 TV 데이터를 받을 수 없습니다: ", "[SimpleTV] Could not receive relayed TV data: ") + conflict).method_27692(class_124.field_1061));
            return false;
        }
        // Commit point: lastRevision never decreases, and the reconnect markers and pending
        // request id are cleared.
        lastRevision = Math.max(lastRevision, revision); roomCode = normalizedCode; rememberedLocalUuid = expectedLocalUuid; hostUuid = normalizedHostUuid; members = sanitizedMembers;
        state = RelayState.JOINED; pendingRequestId = ""; hostBeforeReconnect = false; relayReconnectPending = false;
        boolean nowHost = isHost();
        // A player who just became host, whether by creating, joining or a transfer, marks the
        // snapshot due so its TVs become the room's state.
        if (nowHost && (previousState != RelayState.JOINED || !wasHost)) snapshotFlow.markSnapshotDirty();
        // The first accepted state posts one created/joined message; later states post only
        // host-change notices.
        if (!announcedConnection) {
            announcedConnection = true;
            String message = previousState == RelayState.CREATING && nowHost ? TvI18n.text("[SimpleTV] TV 방이 생성되었습니다. 참가 코드: ", "[SimpleTV] TV room created. Join code: ")
                    : TvI18n.text("[SimpleTV] TV 방에 참가했습니다. 참가 코드: ", "[SimpleTV] Joined the TV room. Join code: ");
            notify(class_2561.method_43470(message + roomCode).method_27692(class_124.field_1060));
        } else if (!wasHost && nowHost) notify(class_2561.method_43470(TvI18n.text("[SimpleTV] 방장을 넘겨받았습니다. 방과 모든 참가자 연결은 유지됩니다.", "[SimpleTV] You are now the host. The room and all member connections remain active.")).method_27692(class_124.field_1060));
        else if (wasHost && !nowHost) notify(class_2561.method_43470(TvI18n.text("[SimpleTV] 방장을 넘겼으며 방에 일반 참가자로 남았습니다.", "[SimpleTV] Host ownership was transferred and you remain in the room.")).method_27692(class_124.field_1060));
        return true;
    }
    /**
     * A null or malformed code counts as this room; a different valid code is ignored.
     */
    void onDestroyed(String code) { if (state == RelayState.NONE) return; String destroyedCode = normalizeCodeOrNull(code); if (destroyedCode != null && !roomCode.isBlank() && !destroyedCode.equals(roomCode)) return; clearRelayRoom(true); notify(class_2561.method_43470(TvI18n.text("[SimpleTV] 방장이 TV 방을 종료했습니다.", "[SimpleTV] The host destroyed the TV room.")).method_27692(class_124.field_1054)); }
    /**
     * Only the host applies participant updates, under the sanitized actor name; an applied update
     * marks the snapshot due so it reaches everyone.
     */
    void onMemberUpdate(String actorName, TvDefinition television) { if (state != RelayState.JOINED || !isHost() || television == null) return; if (manager.applyParticipantUpdate(television, safeName(actorName), true)) snapshotFlow.markSnapshotDirty(); }
    /**
     * An echo is dropped when the sanitized actor name, TV id and emoji match this player's own
     * reaction from under 5000 ms ago.
     */
    void onReaction(String actorName, String tvId, String emoji) { if (state != RelayState.JOINED || normalizeReaction(emoji) == null) return; long now = System.currentTimeMillis(); if (safeName(actorName).equalsIgnoreCase(localName()) && tvId != null && tvId.equalsIgnoreCase(optimisticReactionTvId) && emoji.equals(optimisticReactionEmoji) && now - optimisticReactionAt < 5_000L) return; manager.receiveRoomReaction(tvId, safeName(actorName), emoji); }
    /**
     * Only shown for TVs that exist locally as shared. Example key: "steve\nlobby\nseek"; the
     * notice shows only if that key was last seen 1.5 s or more earlier.
     */
    void onAction(String actorName, String tvId, String action, double value) { String normalized = normalizeAction(action); if (state != RelayState.JOINED || !validTvId(tvId) || normalized == null || !validActionValue(normalized, value) || manager.find(tvId).filter(television -> television.shared).isEmpty()) return; String safeActor = safeName(actorName); String key = safeActor.toLowerCase(Locale.ROOT) + '\n' + tvId.toLowerCase(Locale.ROOT) + '\n' + normalized; long now = System.currentTimeMillis(); Long previous = receivedActionNotices.put(key, now); if (previous == null || now - previous >= ACTION_NOTICE_COOLDOWN_MS) notify(actionNoticeText(safeActor, tvId, normalized, value)); }
    /**
     * Counts outside 0..100 or requirements outside 1..100 are ignored; the stored status keeps
     * whether this player voted.
     */
    void onSkipStatus(String actorName, String tvId, String entryId, int votes, int required) { if (state != RelayState.JOINED || !validTvId(tvId) || !validEntryId(entryId) || votes < 0 || votes > 100 || required < 1 || required > 100 || !manager.canSkipEntry(tvId, entryId)) return; String key = voteKey(tvId, entryId); skipStatuses.put(key, new TvSkipVoteStatus(votes, required, localSkipVotes.contains(key))); notify(class_2561.method_43470("[SimpleTV] " + safeName(actorName) + TvI18n.text("님이 스킵에 투표했습니다 (", " voted to skip (") + votes + "/" + required + ")").method_27692(class_124.field_1075)); }
    /**
     * The title is read before the entry is removed; every member posts the notice, but only the
     * host actually skips the queue entry.
     */
    void onSkipPassed(String tvId, String entryId) { if (state != RelayState.JOINED || !validTvId(tvId) || !validEntryId(entryId) || !manager.canSkipEntry(tvId, entryId)) return; String title = manager.skipEntryTitle(tvId, entryId); skipStatuses.remove(voteKey(tvId, entryId)); localSkipVotes.remove(voteKey(tvId, entryId)); manager.receiveRoomSkipPassed(title); if (isHost()) manager.skipQueueEntryFromVote(tvId, entryId); }
    /**
     * Same code rule as onDestroyed: a null or malformed code counts as this room.
     */
    void onKicked(String code) {
        if (state == RelayState.NONE) return;
        String kickedCode = normalizeCodeOrNull(code);
        if (kickedCode != null && !roomCode.isBlank() && !kickedCode.equals(roomCode)) return;
        clearRelayRoom(true);
        notify(class_2561.method_43470(TvI18n.text("[SimpleTV] 방장이 중계 TV 방에서 추방했습니다.", "[SimpleTV] The host kicked you from the relayed TV room.")).method_27692(class_124.field_1061));
    }
    /**
     * Only the pending request's answer is used. Entries need a six-upper-case-letter id,
     * duplicates are dropped and at most 100 are kept. Names are cleaned, member counts are
     * clamped to 1..100 and retry delays to 0..300000 ms. Status becomes "host_reconnecting" or
     * "active", and entries with a blank or null status or a reconnecting host count as joinable.
     */
    void onRoomList(List<TvRelayRoomInfo> rooms, String requestId) { if (pendingDirectoryRequestId.isBlank() || requestId == null || !pendingDirectoryRequestId.equals(requestId)) return; pendingDirectoryRequestId = ""; directoryRequestAt = 0L; directoryRetryAt = 0L; directoryAttempts = 0; directoryLoading = false; directoryError = ""; if (rooms == null || rooms.isEmpty()) { directory = List.of(); directoryRevision++; return; } ArrayList<TvRelayRoomInfo> sanitized = new ArrayList<>(); HashSet<String> ids = new HashSet<>(); for (TvRelayRoomInfo info : rooms) { if (info == null || info.id() == null || !info.id().matches("[A-Z]{6}") || !ids.add(info.id()) || sanitized.size() >= 100) continue; boolean reconnecting = "host_reconnecting".equals(info.status()); boolean legacyActive = info.status() == null || info.status().isBlank(); sanitized.add(new TvRelayRoomInfo(info.id(), safeName(info.hostName()), Math.clamp(info.memberCount(), 1, 100), reconnecting ? "host_reconnecting" : "active", info.joinable() || legacyActive || reconnecting, Math.clamp(info.retryAfterMs(), 0L, 300_000L), info.inviteOnly())); } directory = List.copyOf(sanitized); directoryRevision++; }
    /**
     * "sent" must match both the request id and the code; other statuses match only by code and
     * clear the pending request.
     */
    void onJoinRequestResult(String status, String code, String requestId) { String normalized = normalizeCodeOrNull(code); boolean expected = normalized != null && normalized.equals(pendingJoinRequestCode); if ("sent".equals(status) && (requestId == null || !requestId.equals(pendingJoinRequestId))) return; if (!expected) return; if (!"sent".equals(status)) { pendingJoinRequestCode = ""; pendingJoinRequestId = ""; pendingJoinRequestAt = 0L; }
        if ("sent".equals(status)) notify(class_2561.method_43470(TvI18n.text("[SimpleTV] 방장에게 입장 신청을 보냈습니다. 신청은 2분 동안 유효합니다.", "[SimpleTV] Sent a join request to the host. It remains valid for two minutes.")).method_27692(class_124.field_1060));
        else if ("declined".equals(status)) notify(class_2561.method_43470(TvI18n.text("[SimpleTV] 방장이 입장 신청을 거절했습니다.", "[SimpleTV] The host declined your join request.")).method_27692(class_124.field_1054));
        else if ("accepted".equals(status)) {
            // If the player is already in a room nothing joins; in a legacy room the relay is
            // additionally told to leave the TV room.
            if (inRoom()) {
                if (state == RelayState.NONE && legacy.inRoom()) requireRelay().leaveTvRoom();
                return;
            }
            // pendingRequestId is left empty, so onRoomState accepts this room's next state
            // without a request-id check.
            leaveCurrentSilently(); state = RelayState.JOINING; rememberedLocalUuid = localUuid(); roomCode = normalized; pendingRequestId = ""; announcedConnection = false; notify(class_2561.method_43470(TvI18n.text("[SimpleTV] 방장이 입장 신청을 수락했습니다. 방에 연결합니다.", "[SimpleTV] The host accepted your join request. Connecting to the room.")).method_27692(class_124.field_1060));
        }
    }
    /**
     * Directory errors are retried unless the code is tv_room_update_required or
     * tv_room_invalid_list, or the attempts are used up. The delay is the larger of the local
     * backoff and the server's value capped at five minutes: with 2 attempts and a 10_000 ms
     * server value, the retry waits 10_000 ms.
     */
    void onRoomError(String code, String reason, String requestId, long retryAfterMs) {
        if (isDirectoryRequest(requestId)) {
            pendingDirectoryRequestId = "";
            directoryRequestAt = 0L;
            if (!"tv_room_update_required".equals(code) && !"tv_room_invalid_list".equals(code)
                    && directoryAttempts < DIRECTORY_MAX_ATTEMPTS) {
                directoryLoading = true;
                directoryError = reason == null ? "" : reason;
                long serverDelay = Math.clamp(retryAfterMs, 0L, DIRECTORY_MAX_RETRY_AFTER_MS);
                directoryRetryAt = deadlineAfter(System.currentTimeMillis(),
                        Math.max(retryDelay(directoryAttempts), serverDelay));
                directoryRevision++;
            } else finishDirectoryFailure(reason == null || reason.isBlank() ? code : reason);
            return;
        }
        // A failed join request is cleared and its error shown.
        if (!pendingJoinRequestId.isBlank() && pendingJoinRequestId.equals(requestId)) {
            pendingJoinRequestCode = ""; pendingJoinRequestId = ""; pendingJoinRequestAt = 0L;
            notify(class_2561.method_43470("[SimpleTV] " + roomErrorText(code, reason)).method_27692(class_124.field_1061));
            return;
        }
        // Errors for an older create or join request are ignored.
        if ((state == RelayState.CREATING || state == RelayState.JOINING) && !pendingRequestId.isBlank() && (requestId == null || !pendingRequestId.equals(requestId))) return;
        if ("tv_room_not_found".equals(code) && state == RelayState.JOINING && !roomCode.isBlank()) {
            // 중계 방이 없으면 같은 코드로 레거시 방 참가를 시도하고,
            // 성공하면 공개 TV는 남긴 채 중계 상태만 지운다.
            try {
                // roomCode is read here before clearRelayStateOnly blanks it.
                requireRelay().joinLegacyRoomCode(roomCode);
                clearRelayStateOnly();
            } catch (RuntimeException error) {
                clearRelayRoom(true);
                notify(class_2561.method_43470("[SimpleTV] " + (error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage())).method_27692(class_124.field_1061));
            }
            return;
        }
        // The error text is posted in every state that reaches here; a pending create or join is
        // also cancelled.
        if (state == RelayState.CREATING || state == RelayState.JOINING) clearRelayRoom(true); notify(class_2561.method_43470("[SimpleTV] " + roomErrorText(code, reason)).method_27692(class_124.field_1061));
    }

    /**
     * Invite-only gets a fixed message; otherwise the server's reason, or the code when there is
     * none.
     */
    private static String roomErrorText(String code, String reason) {
        if ("tv_room_invite_only".equals(code)) {
            return TvI18n.text(
                    "초대받은 사람만 들어갈 수 있는 방입니다. 방장에게 초대를 요청하세요.",
                    "This room is invite-only. Ask the host to invite you.");
        }
        return reason == null ? code : reason;
    }
    /**
     * close and closeImmediately differ only in which legacy method ends them; both also drop the
     * directory and leave any relay room.
     */
    @Override public void close() { clearDirectoryState(); if (state != RelayState.NONE) { requireRelay().leaveTvRoom(); clearRelayRoom(true); } legacy.close(); }
    void closeImmediately() { clearDirectoryState(); if (state != RelayState.NONE) { requireRelay().leaveTvRoom(); clearRelayRoom(true); } legacy.closeImmediately(); }

    /**
     * Unlike the other directory resets, this also turns auto refresh off.
     */
    private void clearDirectoryState() {
        directory = List.of();
        pendingDirectoryRequestId = "";
        directoryRequestAt = 0L;
        directoryRetryAt = 0L;
        directoryAttempts = 0;
        directoryLoading = false;
        directoryAutoRefresh = false;
        directoryError = "";
        directoryRevision++;
    }

    /**
     * If a legacy leave throws, the legacy room is closed immediately instead, and any relay room
     * is then left.
     */
    private void leaveCurrentSilently() { if (legacy.inRoom()) { try { legacy.leave(); } catch (RuntimeException ignored) { legacy.closeImmediately(); } } leaveRelaySilently(); }
    private void leaveRelaySilently() { if (state != RelayState.NONE) { requireRelay().leaveTvRoom(); clearRelayRoom(true); } }
    /**
     * Every call here passes true, so public TVs go with the room; clearRelayStateOnly alone keeps
     * them.
     */
    private void clearRelayRoom(boolean clearTelevisions) { clearRelayStateOnly(); if (clearTelevisions) manager.clearPublicTelevisions(); }

    /**
     * Returns every room field, vote, notice, reaction and send schedule to its empty value. The
     * previous code is captured first so the relay can be told to forget it.
     */
    private void clearRelayStateOnly() {
        String previousRoomCode = roomCode;
        state = RelayState.NONE;
        roomCode = "";
        hostUuid = "";
        members = List.of();
        inviteOnly = false;
        lastRevision = 0L; announcedConnection = false; pendingRequestId = ""; pendingJoinRequestId = ""; pendingJoinRequestCode = ""; pendingJoinRequestAt = 0L;
        hostBeforeReconnect = false; relayReconnectPending = false; rememberedLocalUuid = ""; skipStatuses.clear(); localSkipVotes.clear(); actionNotices.clear(); receivedActionNotices.clear(); optimisticReactionAt = 0L; optimisticReactionTvId = ""; optimisticReactionEmoji = "";
        snapshotFlow.resetSnapshotSchedule();
        snapshotFlow.resetParticipantUpdateSchedule();
        pendingParticipantUpdates.clear();
        lastParticipantUpdate = null;
        lastParticipantUpdateSentAt = -1L;
        TvRelayClient activeRelay = relay;
        if (activeRelay != null) activeRelay.forgetTvRoomCode(previousRoomCode);
    }
    private TvRoomMember findMember(String memberId) { return members.stream().filter(member -> member.id().equalsIgnoreCase(memberId)).findFirst().orElseThrow(() -> new IllegalArgumentException(TvI18n.text("해당 참가자를 찾을 수 없습니다.", "Member not found."))); }
    private void ensureJoined() { if (state != RelayState.JOINED) throw new IllegalStateException(TvI18n.text("중계 TV 방 연결이 준비되지 않았습니다.", "The relayed TV room connection is not ready.")); }
    private void ensureHost() { ensureJoined(); if (!isHost()) throw new IllegalStateException(TvI18n.text("방장만 사용할 수 있습니다.", "Only the host can do that.")); }
    private TvRelayClient requireRelay() {
        if (relay == null) throw new IllegalStateException("SimpleTV relay is not initialized");
        return relay;
    }
    /**
     * Requires client.field_1724, client.field_1687 and client.method_1558() to be non-null.
     */
    private void requireMultiplayer() { if (client.field_1724 == null || client.field_1687 == null || client.method_1558() == null) throw new IllegalStateException(TvI18n.text("멀티플레이 서버에 접속한 상태에서 사용해 주세요.", "Use this while connected to a multiplayer server.")); }
    /**
     * Empty when client.field_1724 is null, otherwise its method_5845 value.
     */
    private String localUuid() { return client.field_1724 == null ? "" : client.field_1724.method_5845(); }
    /**
     * Uses rememberedLocalUuid when the current UUID is empty, so membership checks still work
     * when localUuid returns empty.
     */
    private String effectiveLocalUuid() { String current = localUuid(); return current.isBlank() ? rememberedLocalUuid : current; }
    private String localName() { return client.field_1724 == null ? "Player" : client.field_1724.method_5477().getString(); }
    private void notify(class_2561 text) { if (client.field_1724 != null) client.field_1724.method_7353(text, false); }
    private static String normalizeCode(String value) { String code = normalizeCodeOrNull(value); if (code == null) throw new IllegalArgumentException(TvI18n.text("참가 코드는 영문 6자리여야 합니다.", "Room code must contain six letters.")); return code; }
    /**
     * Trims and upper-cases: " abcdef " becomes "ABCDEF", while "ABC12D" gives null.
     */
    private static String normalizeCodeOrNull(String value) { String code = value == null ? "" : value.trim().toUpperCase(Locale.ROOT); return code.matches("[A-Z]{6}") ? code : null; }
    private void showInvalidRoomCodeResponse() { notify(class_2561.method_43470(TvI18n.text("[SimpleTV] 방 생성 응답의 참가 코드가 올바르지 않습니다. 잠시 후 다시 시도해 주세요.", "[SimpleTV] The room server returned an invalid join code. Please try again.")).method_27692(class_124.field_1061)); }
    private static String normalizeReaction(String value) { if (value == null) return null; String emoji = value.trim(); return ALLOWED_REACTIONS.contains(emoji) ? emoji : null; }
    private static String normalizeAction(String value) { if (value == null) return null; String action = value.trim().toLowerCase(Locale.ROOT); return ALLOWED_ACTIONS.contains(action) ? action : null; }
    /**
     * Non-finite values are rejected. play, pause and seek allow 0 up to 14 days in milliseconds
     * (1_209_600_000), speed 0.25 to 4.0, and stop exactly 0.
     */
    private static boolean validActionValue(String action, double value) { if (!Double.isFinite(value)) return false; return switch (action) { case "play", "pause" -> value >= 0 && value <= TimeUnit.DAYS.toMillis(14); case "seek" -> value >= 0 && value <= TimeUnit.DAYS.toMillis(14); case "speed" -> value >= 0.25 && value <= 4.0; case "stop" -> value == 0.0; default -> false; }; }
    private static boolean validTvId(String value) { return value != null && value.matches("[A-Za-z0-9_.-]{1,32}"); }
    private static boolean validEntryId(String value) { return value != null && value.matches("[A-Za-z0-9_.-]{1,64}"); }
    /**
     * The TV id is lower-cased but the entry id keeps its case: ("Lobby", "e1") gives "lobby\ne1".
     */
    private static String voteKey(String tvId, String entryId) { return (tvId == null ? "" : tvId.toLowerCase(Locale.ROOT)) + '\n' + (entryId == null ? "" : entryId); }
    /**
     * Drops every character outside A-Z, a-z, 0-9 and underscore, then keeps 16: "Ab-c!d" becomes
     * "Abcd"; a name with nothing left becomes a placeholder.
     */
    private static String safeName(String value) { if (value == null || value.isBlank()) return TvI18n.text("알 수 없는 참가자", "Unknown member"); String clean = value.replaceAll("[^A-Za-z0-9_]", ""); return clean.isBlank() ? TvI18n.text("알 수 없는 참가자", "Unknown member") : clean.substring(0, Math.min(16, clean.length())); }
    /**
     * Drops null, malformed and duplicate ids, keeps at most 100 members, and sets the host flag
     * from roomHostUuid instead of the reported flag.
     */
    private static List<TvRoomMember> sanitizeMembers(List<TvRoomMember> values, String roomHostUuid) {
        if (values == null || values.isEmpty()) return List.of();
        ArrayList<TvRoomMember> result = new ArrayList<>(); HashSet<String> ids = new HashSet<>();
        for (TvRoomMember value : values) {
            if (value == null || result.size() >= 100 || value.id() == null || !value.id().matches(UUID_PATTERN)) continue;
            String id = value.id().toLowerCase(Locale.ROOT);
            if (!ids.add(id)) continue;
            result.add(new TvRoomMember(id, safeName(value.name()), id.equals(roomHostUuid), Math.clamp(value.protocol(), 1, ROOM_PROTOCOL)));
        }
        return List.copyOf(result);
    }

    /**
     * Seek values are rounded to whole milliseconds for TvControlScreen.formatTime, and speed is
     * shown with two decimals, such as 1.50x.
     */
    private static class_2561 actionNoticeText(String actorName, String tvId, String action, double value) {
        String detail = switch (action) {
            case "play" -> TvI18n.text("재생", "playback");
            case "pause" -> TvI18n.text("일시정지", "pause");
            case "stop" -> TvI18n.text("정지", "stop");
            case "speed" -> TvI18n.text(String.format(Locale.ROOT, "배속 %.2fx", value), String.format(Locale.ROOT, "speed %.2fx", value));
            case "seek" -> TvI18n.text("재생 위치 " + TvControlScreen.formatTime(Math.round(value)) + "로 이동", "seek to " + TvControlScreen.formatTime(Math.round(value)));
            default -> action;
        };
        return class_2561.method_43470("[SimpleTV] ").method_27692(class_124.field_1076)
                .method_10852(class_2561.method_43470(actorName).method_27692(class_124.field_1054))
                .method_10852(class_2561.method_43470(TvI18n.text("님이 ", " changed ")).method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470(tvId).method_27692(class_124.field_1075))
                .method_10852(class_2561.method_43470(" · ").method_27692(class_124.field_1063))
                .method_10852(class_2561.method_43470(detail).method_27692("seek".equals(action) ? class_124.field_1060 : class_124.field_1080));
    }
    @Environment(EnvType.CLIENT) private enum RelayState { NONE, CREATING, JOINING, JOINED }
}
