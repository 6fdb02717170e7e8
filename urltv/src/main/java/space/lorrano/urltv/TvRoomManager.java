package space.lorrano.urltv;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds at most one room at a time: host(), join() and the promotion path each clear or replace
 * the other side, so host and participant are never both live.
 */
@Environment(EnvType.CLIENT)
final class TvRoomManager implements AutoCloseable {
	static final int DEFAULT_PORT = 38591;
	/**
	 * Hellos with a protocol outside MIN_PROTOCOL..PROTOCOL get an error from the host, and
	 * connectionProtocols walks down from PROTOCOL to this floor.
	 */
	static final int MIN_PROTOCOL = 3;
	static final int PROTOCOL = 8;
	/**
	 * Feature gates by negotiated protocol: 6 enables reactions and skip votes, 7 enables
	 * host_snapshot, host_kick and host_transfer from a delegated host, and 8 makes the hello
	 * carry the scope captured at join time.
	 */
	private static final int SOCIAL_PROTOCOL = 6;
	private static final int HOST_DELEGATION_PROTOCOL = 7;
	private static final int CONNECTION_SCOPE_PROTOCOL = 8;
	private static final int MAX_ROOM_MEMBERS = 100;
	/**
	 * The host counts as one member, so 99 remote peers; acceptLoop closes any further connection
	 * without a reply.
	 */
	private static final int MAX_PEERS = MAX_ROOM_MEMBERS - 1;
	/**
	 * openAvailableServer tries this many consecutive ports, wrapping at 65535, before asking the
	 * system for an ephemeral port.
	 */
	private static final int AUTO_PORT_SCAN_LIMIT = 16;
	/**
	 * How many times a UPnP mapping conflict may move an automatically chosen room to the next
	 * port.
	 */
	private static final int UPNP_CONFLICT_RETRY_LIMIT = 4;
	/**
	 * A successful renewal schedules the next one 300,000 ms later; a failed one retries after
	 * 30,000 ms.
	 */
	private static final long MAPPING_RENEW_INTERVAL_MS = 5L * 60L * 1000L;
	private static final long MAPPING_RENEW_RETRY_MS = 30L * 1000L;
	/**
	 * 524,288 characters; Peer applies it both to each received line and to each JSON string
	 * before it is written.
	 */
	private static final int MAX_MESSAGE_CHARS = 512 * 1024;
	private static final long REACTION_COOLDOWN_MS = 1_500L;
	private static final int ACTION_NOTICE_PROTOCOL = 8;
	private static final long ACTION_NOTICE_COOLDOWN_MS = 1_500L;
	/**
	 * Any other action string makes normalizePlaybackAction return null, which drops the notice.
	 */
	private static final Set<String> ALLOWED_PLAYBACK_ACTIONS = Set.of(
		"play", "pause", "stop", "speed", "seek"
	);
	/**
	 * Copied once at class initialization; safeReaction accepts only trimmed values found in this
	 * set.
	 */
	private static final Set<String> ALLOWED_REACTIONS = Set.copyOf(TvReactionTextures.emojis());
	private static final Logger LOGGER = LoggerFactory.getLogger("SimpleTV Room");
	/**
	 * Without HTML escaping, characters such as < and = stay literal in the JSON lines.
	 */
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * A single daemon thread runs UPnP open, renew and close calls one at a time in submission
	 * order, and it does not keep the process alive.
	 */
	private static final ExecutorService UPNP_EXECUTOR = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "url-tv-upnp");
		thread.setDaemon(true);
		return thread;
	});

	private final class_310 client;
	private final TvManager manager;
	/**
	 * Guards the group automaticMapping, automaticInvite, manualInvite, portMappingStatus and the
	 * renewal fields, which the UPnP thread and the client thread write together.
	 */
	private final Object mappingLock = new Object();
	/**
	 * Mappings whose asynchronous close is still queued; closeImmediately closes whatever remains
	 * here synchronously.
	 */
	private final Set<UpnpPortMapper.Mapping> closingMappings = ConcurrentHashMap.newKeySet();
	private volatile Role role = Role.NONE;
	private volatile Host host;
	private volatile Peer participant;
	private volatile int participantProtocol = PROTOCOL;
	/**
	 * Set from the host's snapshot flag, or forced true once a members message arrives on protocol
	 * 5 or later.
	 */
	private volatile boolean participantMemberListSupported;
	/**
	 * True while the member list marks this participant as host, meaning the room is delegated to
	 * it and the previous host relays.
	 */
	private volatile boolean participantIsHost;
	/**
	 * Captured when hosting or joining; the host compares protocol 8 hellos against it, and older
	 * hellos against the manager's current scope.
	 */
	private volatile String roomScope = "";
	private volatile String token = "";
	/**
	 * The invite this participant connected with; relayInvite and copyInvite hand it out while
	 * this client is the delegated host.
	 */
	private volatile String participantInviteAddress = "";
	private volatile UpnpPortMapper.Mapping automaticMapping;
	private volatile String automaticInvite = "";
	private volatile String manualInvite = "";
	/**
	 * Holds one of the fixed status strings that localizedPortMappingStatus translates, or an
	 * empty string when no mapping is being tracked.
	 */
	private volatile String portMappingStatus = "";
	private volatile long nextMappingRenewalAt;
	private volatile boolean mappingRenewalInProgress;
	/**
	 * Last sanitized member list from the host, read by memberName, kick and transfer requests,
	 * and the participant's vote majority.
	 */
	private volatile List<TvRoomMember> roomMembers = List.of();
	/**
	 * Latest shared skip status per lower-cased TV id, holding the entry it applies to so a status
	 * for an older entry is ignored.
	 */
	private final Map<String, SkipStatus> skipVoteStatuses = new ConcurrentHashMap<>();
	/**
	 * Keys built by voteKey for this client's own skip votes; voteSkip keeps at most one per TV.
	 */
	private final Set<String> localSkipVotes = ConcurrentHashMap.newKeySet();
	/**
	 * Last send time per "tvid\naction" key, throttling this client's own playback notices.
	 */
	private final Map<String, Long> localActionNoticeTimes = new ConcurrentHashMap<>();
	private volatile long lastLocalReactionAt;
	/**
	 * True while a successor is preparing a new server; kick, transfer and a second leave() are
	 * refused until it clears.
	 */
	private volatile boolean migrationInProgress;
	/**
	 * True for a transfer where the previous host rejoins as a member afterwards; false for
	 * migrations started by leave(), close() or a retry.
	 */
	private volatile boolean manualHostTransfer;
	/**
	 * Bumped on every room change; queued callbacks capture it and return when it no longer
	 * matches.
	 */
	private volatile long generation;
	/**
	 * Counts tick() calls so network work runs on every 40th call only.
	 */
	private int networkTick;

	TvRoomManager(class_310 client, TvManager manager) {
		this.client = client;
		this.manager = manager;
	}

	String hostAutomatically() {
		return host(DEFAULT_PORT, true);
	}

	String host(int port) {
		return host(port, false);
	}

	/**
	 * Validates the port, leaves any current room, binds a new server and only then publishes the
	 * token, scope and HOST role. UPnP runs afterwards in the background. For example,
	 * hostAutomatically with port 38591 busy scans and binds 38592, notifies the player of the new
	 * port and allows UPnP conflict retries; host(port) binds exactly that port or fails.
	 */
	private String host(int port, boolean chooseAvailablePort) {
		requireMultiplayer();
		if (port < 1024 || port > 65_535) {
			throw new IllegalArgumentException(TvI18n.text("포트는 1024~65535 사이여야 합니다.", "Port must be between 1024 and 65535."));
		}
		leave(false, "");
		String newToken = randomToken();
		String newScope = manager.currentRoomScope();
		try {
			// The bind happens before any field is set, so an IOException leaves the NONE state
			// that leave() just produced.
			Host newHost = new Host(port, chooseAvailablePort);
			// Token and scope are set before start(), because the accept thread's handle()
			// compares every hello against them.
			roomScope = newScope;
			token = newToken;
			host = newHost;
			role = Role.HOST;
			participantIsHost = false;
			final long targetGeneration = ++generation;
			newHost.start();
			if (newHost.port() != port) {
				notify(class_2561.method_43470(TvI18n.text(
					"[SimpleTV] 기본 포트가 사용 중이어서 TCP " + newHost.port() + "번 포트를 자동 선택했습니다.",
					"[SimpleTV] The preferred port was busy, so TCP port " + newHost.port()
						+ " was selected automatically."
				)).method_27692(class_124.field_1054));
			}
			// Conflict retries are only possible when the port was chosen automatically; a port
			// the player named stays fixed.
			beginAutomaticPortMapping(
				newHost,
				targetGeneration,
				chooseAvailablePort,
				UPNP_CONFLICT_RETRY_LIMIT
			);
		} catch (IOException error) {
			throw new IllegalStateException(
				TvI18n.text("TV 방 포트를 열지 못했습니다: ", "Could not open the TV room port: ")
					+ friendly(error)
			);
		}
		return TvI18n.text("공개 TV 방을 만들었습니다.", "Public TV room created.");
	}

	/**
	 * Parsing comes first, so a malformed invite throws while the current room is still intact;
	 * the player's name and UUID are read on this thread before the connect thread starts.
	 */
	void join(String invite) {
		requireMultiplayer();
		Invite parsed = Invite.parse(invite);
		String playerName = client.field_1724.method_5477().getString();
		String playerUuid = client.field_1724.method_5845();
		leave(false, "");
		beginJoin(parsed, playerName, playerUuid, false);
	}

	/**
	 * A host with members first tries an automatic migration to one of them and returns, leaving
	 * the room open. A 30-second timer closes the room if the migration has not finished by then.
	 * A completed migration calls leave(), which bumps the generation, so the timer does nothing.
	 * Without members or without an eligible successor, the room closes at once and members
	 * receive a close message.
	 */
	void leave() {
		if (role == Role.NONE) {
			throw new IllegalStateException(TvI18n.text("참여 중인 공개 TV 방이 없습니다.", "You are not in a public TV room."));
		}
		boolean wasHost = role == Role.HOST;
		if (wasHost && host != null && host.peerCount() > 0) {
			if (migrationInProgress) {
				throw new IllegalStateException(TvI18n.text(
					"다른 참가자에게 방장을 넘기는 중입니다.",
					"Room ownership is being transferred to another member."
				));
			}
			if (host.beginMigration()) {
				migrationInProgress = true;
				manualHostTransfer = false;
				final long expectedGeneration = generation;
				CompletableFuture.delayedExecutor(30L, TimeUnit.SECONDS).execute(() ->
					client.execute(() -> {
						if (role == Role.HOST && generation == expectedGeneration && migrationInProgress) {
							migrationInProgress = false;
							leave(true, TvI18n.text(
								"방장 이전 시간이 초과되어 공개 TV 방을 종료했습니다.",
								"Room ownership transfer timed out, so the public TV room was closed."
							));
							notify(class_2561.method_43470(TvI18n.text(
								"[SimpleTV] 방장 이전에 실패해 방을 종료했습니다.",
								"[SimpleTV] Room ownership transfer failed; the room was closed."
							)).method_27692(class_124.field_1061));
						}
					})
				);
				notify(class_2561.method_43470(TvI18n.text(
					"[SimpleTV] 참가자에게 방장을 넘기는 중입니다...",
					"[SimpleTV] Transferring room ownership to another member..."
				)).method_27692(class_124.field_1054));
				return;
			}
		}
		leave(true, wasHost ? TvI18n.text(
			"방장이 공개 TV 방을 종료했습니다.",
			"The host closed the public TV room."
		) : "");
		notify(class_2561.method_43470(wasHost
			? TvI18n.text("[SimpleTV] 공개 TV 방을 종료했습니다.", "[SimpleTV] Closed the public TV room.")
			: TvI18n.text("[SimpleTV] 공개 TV 방에서 나갔습니다.", "[SimpleTV] Left the public TV room."))
			.method_27692(class_124.field_1054));
	}

	/**
	 * Ends the room without any migration attempt, so every member receives a close message with
	 * this reason instead of a promotion.
	 */
	void destroy() {
		if (role == Role.NONE) {
			throw new IllegalStateException(
				TvI18n.text("참여 중인 공개 TV 방이 없습니다.", "You are not in a public TV room.")
			);
		}
		// A delegated host is refused too: the room runs on the previous host, which keeps every
		// connection, so leaving would not end it.
		if (role != Role.HOST || !isHost()) {
			throw new IllegalStateException(
				TvI18n.text("방장만 TV 방을 없앨 수 있습니다.", "Only the host can destroy the TV room.")
			);
		}
		leave(true, TvI18n.text(
			"방장이 공개 TV 방을 종료했습니다.",
			"The host destroyed the public TV room."
		));
		notify(class_2561.method_43470(TvI18n.text(
			"[SimpleTV] TV 방을 종료했습니다.",
			"[SimpleTV] Destroyed the TV room."
		)).method_27692(class_124.field_1054));
	}

	/**
	 * Non-hosts simply leave the room; a host, local or delegated, gets an exception, because
	 * removing the TV must not end the room for everyone else.
	 */
	void leaveFromPublicTvRemoval() {
		if (role == Role.NONE) {
			return;
		}
		if (!isHost()) {
			leave();
			return;
		}
		throw new IllegalStateException(TvI18n.text(
			"방장은 공개 TV 설정에서 TV만 제거할 수 있습니다.",
			"The host can remove only the TV from the public TV settings."
		));
	}

	/**
	 * A HOST-role client counts only while it has not delegated; a participant counts while the
	 * member list names it as host.
	 */
	boolean isHost() {
		return role == Role.HOST
			? host != null && host.isLocalHost()
			: role == Role.PARTICIPANT && participantIsHost;
	}

	/**
	 * True while joining, and also for a previous host that still runs the server as a relay after
	 * delegating, since isHost() is false then.
	 */
	boolean isParticipant() {
		return role == Role.JOINING || (inRoom() && !isHost());
	}

	boolean inRoom() {
		return role != Role.NONE;
	}

	/**
	 * Shared playback speed needs protocol 5 or later when this client is a participant; the host
	 * always supports it.
	 */
	boolean supportsPlaybackSpeed() {
		return role == Role.HOST
			|| (role == Role.PARTICIPANT && participantProtocol >= 5);
	}

	boolean supportsMemberList() {
		return role == Role.HOST || (role == Role.PARTICIPANT && participantMemberListSupported);
	}

	boolean supportsSocialFeatures() {
		return role == Role.HOST || (role == Role.PARTICIPANT && participantProtocol >= SOCIAL_PROTOCOL);
	}

	/**
	 * Drops the notice silently when the TV is not shared, there is no room, or the action or
	 * value is invalid. The same TV and action are then throttled for 1.5 s: a pause at 1,000 ms
	 * and another at 2,000 ms sends only the first, since 1,000 is below 1,500. The host routes
	 * through acceptActionNotice with a null origin. Participants send only when the connection
	 * negotiated protocol 8.
	 */
	void reportPlaybackAction(TvDefinition tv, String action, double value) {
		String normalizedAction = normalizePlaybackAction(action);
		if (tv == null || !tv.shared || !inRoom() || normalizedAction == null
			|| !validPlaybackActionValue(normalizedAction, value)) {
			return;
		}
		String cooldownKey = tv.id.toLowerCase(Locale.ROOT) + "\n" + normalizedAction;
		long now = System.currentTimeMillis();
		Long previous = localActionNoticeTimes.get(cooldownKey);
		if (previous != null && now - previous < ACTION_NOTICE_COOLDOWN_MS) {
			return;
		}
		localActionNoticeTimes.put(cooldownKey, now);
		final String playerName = client.field_1724 == null
			? TvI18n.text("알 수 없는 참가자", "Unknown member")
			: safePlayerName(client.field_1724.method_5477().getString());
		if (role == Role.HOST && host != null) {
			host.acceptActionNotice(null, playerName, tv.id, normalizedAction, value);
		} else if (role == Role.PARTICIPANT && participant != null
			&& participantProtocol >= ACTION_NOTICE_PROTOCOL) {
			Message notice = new Message("action_notice");
			notice.protocol = ACTION_NOTICE_PROTOCOL;
			notice.tvId = tv.id;
			notice.action = normalizedAction;
			notice.actionValue = value;
			participant.send(notice);
		}
	}

	/**
	 * Checks run in order: feature support, TV resolution, emoji validity, then the cooldown. The
	 * timestamp is written only after these, so a rejected reaction does not start the cooldown.
	 * For example, a last reaction at 10,000 ms and a new attempt at 10,600 ms leave 900 ms,
	 * reported as 0.9 seconds. The host broadcasts and shows the reaction itself; a participant
	 * sees it when the host echoes it back.
	 */
	void sendReaction(String tvId, String value) {
		if (!supportsSocialFeatures()) {
			throw new IllegalStateException(TvI18n.text(
				"이 공개 방은 이모티콘 반응을 지원하지 않습니다.",
				"This public room does not support emoji reactions."
			));
		}
		String reactionTvId = manager.resolveRoomReactionTvId(tvId);
		if (reactionTvId == null) {
			throw new IllegalStateException(TvI18n.text(
				"반응을 표시할 공개 TV를 찾을 수 없습니다.",
				"Could not find the public TV for this reaction."
			));
		}
		String emoji = normalizeReaction(value);
		long now = System.currentTimeMillis();
		long remaining = lastLocalReactionAt + REACTION_COOLDOWN_MS - now;
		if (remaining > 0) {
			throw new IllegalStateException(TvI18n.format(
				"반응은 %.1f초 후에 다시 보낼 수 있습니다.",
				"You can react again in %.1f seconds.",
				remaining / 1_000.0
			));
		}
		String playerName = client.field_1724 == null
			? TvI18n.text("알 수 없음", "Unknown")
			: safePlayerName(client.field_1724.method_5477().getString());
		lastLocalReactionAt = now;
		if (role == Role.HOST && host != null) {
			host.broadcastReaction(playerName, reactionTvId, emoji);
		} else if (role == Role.PARTICIPANT && participant != null) {
			Message reaction = new Message("reaction");
			reaction.protocol = SOCIAL_PROTOCOL;
			reaction.tvId = reactionTvId;
			reaction.emoji = emoji;
			participant.send(reaction);
		} else {
			throw new IllegalStateException(TvI18n.text(
				"공개 TV 방 연결이 끊어졌습니다.",
				"The public TV room connection was lost."
			));
		}
	}

	/**
	 * Keeps one local vote per TV. Votes for other entries on the same TV are removed first, then
	 * a second vote for the same entry throws. The host votes under the id "host", which cannot
	 * collide with peer ids, since those are 22-character random tokens. If neither connection
	 * exists, the vote just recorded is removed before throwing.
	 */
	void voteSkip(String tvId, String entryId) {
		if (!supportsSocialFeatures()) {
			throw new IllegalStateException(TvI18n.text(
				"이 공개 방은 스킵 투표를 지원하지 않습니다.",
				"This public room does not support skip voting."
			));
		}
		if (!validTvId(tvId) || !validEntryId(entryId)
			|| !manager.canSkipEntry(tvId, entryId)) {
			throw new IllegalStateException(TvI18n.text(
				"현재 영상에서 스킵할 다음 항목이 없습니다.",
				"There is no skippable current video."
			));
		}
		String key = voteKey(tvId, entryId);
		localSkipVotes.removeIf(existing -> existing.startsWith(tvId.toLowerCase(Locale.ROOT) + "\n")
			&& !existing.equals(key));
		if (!localSkipVotes.add(key)) {
			throw new IllegalStateException(TvI18n.text(
				"현재 영상에는 이미 스킵 투표를 했습니다.",
				"You already voted to skip the current video."
			));
		}
		String playerName = client.field_1724 == null
			? TvI18n.text("방장", "Host")
			: safePlayerName(client.field_1724.method_5477().getString());
		if (role == Role.HOST && host != null) {
			host.castSkipVote("host", playerName, tvId, entryId);
		} else if (role == Role.PARTICIPANT && participant != null) {
			Message vote = new Message("skip_vote");
			vote.protocol = SOCIAL_PROTOCOL;
			vote.tvId = tvId;
			vote.entryId = entryId;
			participant.send(vote);
		} else {
			localSkipVotes.remove(key);
			throw new IllegalStateException(TvI18n.text(
				"공개 TV 방 연결이 끊어졌습니다.",
				"The public TV room connection was lost."
			));
		}
	}

	/**
	 * Uses the shared status only when it belongs to the same entry. Otherwise it reports 0 votes
	 * and a majority computed locally, so a stale status for a previous video never shows.
	 */
	TvSkipVoteStatus skipVoteStatus(String tvId, String entryId) {
		String key = voteKey(tvId, entryId);
		SkipStatus shared = skipVoteStatuses.get(tvId.toLowerCase(Locale.ROOT));
		int required = shared != null && entryId.equals(shared.entryId)
			? shared.required
			: currentRequiredVotes();
		int votes = shared != null && entryId.equals(shared.entryId) ? shared.votes : 0;
		return new TvSkipVoteStatus(votes, required, localSkipVotes.contains(key));
	}

	/**
	 * The host builds a live list from its connections, while a participant returns the last list
	 * the host sent.
	 */
	List<TvRoomMember> members() {
		if (!inRoom()) {
			throw new IllegalStateException(TvI18n.text(
				"먼저 공개 TV 방을 열거나 참가해 주세요.",
				"Open or join a public TV room first."
			));
		}
		if (!supportsMemberList()) {
			throw new IllegalStateException(TvI18n.text(
				"이 방의 방장 버전은 참가자 목록을 지원하지 않습니다.",
				"This room host version does not support the member list."
			));
		}
		if (role == Role.HOST && host != null) {
			return host.memberSnapshot();
		}
		return roomMembers;
	}

	/**
	 * The local host kicks directly. A delegated host sends host_kick to the relay, which performs
	 * it, and the name comes from the local member list before sending, so success is not
	 * confirmed. The relay itself, id "host", cannot be kicked this way.
	 */
	String kickMember(String memberId) {
		if (!isHost()) {
			throw new IllegalStateException(TvI18n.text(
				"방장만 참가자를 추방할 수 있습니다.",
				"Only the host can kick members."
			));
		}
		if (migrationInProgress) {
			throw new IllegalStateException(TvI18n.text(
				"방장 이전 중에는 참가자를 추방할 수 없습니다.",
				"Members cannot be kicked during room ownership transfer."
			));
		}
		if (role == Role.HOST && host != null) {
			return host.kick(memberId);
		}
		if (role == Role.PARTICIPANT && participant != null && participantIsHost) {
			if ("host".equals(memberId)) {
				throw new IllegalArgumentException(TvI18n.text(
					"연결 중계 역할의 이전 방장은 추방할 수 없습니다.",
					"The previous host acting as connection coordinator cannot be kicked."
				));
			}
			String name = memberName(memberId);
			Message request = new Message("host_kick");
			request.protocol = PROTOCOL;
			request.memberId = memberId;
			participant.send(request);
			return name;
		}
		throw roomConnectionLost();
	}

	/**
	 * Transfers by delegation, so no one reconnects. The local host marks the successor itself. A
	 * delegated host asks the relay with host_transfer and returns the name from its own member
	 * list without waiting for the result.
	 */
	String transferHost(String memberId) {
		if (!isHost()) {
			throw new IllegalStateException(TvI18n.text(
				"방장만 방장을 넘길 수 있습니다.",
				"Only the host can transfer room ownership."
			));
		}
		if (migrationInProgress) {
			throw new IllegalStateException(TvI18n.text(
				"이미 방장 이전이 진행 중입니다.",
				"Room ownership transfer is already in progress."
			));
		}
		if (role == Role.HOST && host != null) {
			return host.delegateHost(memberId);
		}
		if (role == Role.PARTICIPANT && participant != null && participantIsHost) {
			String successorName = memberName(memberId);
			Message request = new Message("host_transfer");
			request.protocol = PROTOCOL;
			request.memberId = memberId;
			participant.send(request);
			return successorName;
		}
		throw roomConnectionLost();
	}

	/**
	 * Both flags are set before the host sends promote, so a throw from beginMigration resets
	 * them. A 30-second timer cancels the transfer when this host and generation are unchanged and
	 * the successor has still not reported promotion_ready.
	 */
	private String beginManualHostTransfer(String memberId) {
		Host activeHost = host;
		if (role != Role.HOST || activeHost == null) {
			throw roomConnectionLost();
		}
		if (migrationInProgress) {
			throw new IllegalStateException(TvI18n.text(
				"이미 방장 이전이 진행 중입니다.",
				"Room ownership transfer is already in progress."
			));
		}
		migrationInProgress = true;
		manualHostTransfer = true;
		final String successorName;
		try {
			successorName = activeHost.beginMigration(memberId);
		} catch (RuntimeException error) {
			migrationInProgress = false;
			manualHostTransfer = false;
			throw error;
		}
		final long expectedGeneration = generation;
		CompletableFuture.delayedExecutor(30L, TimeUnit.SECONDS).execute(() ->
			client.execute(() -> {
				if (role == Role.HOST && host == activeHost && generation == expectedGeneration
					&& migrationInProgress && manualHostTransfer) {
					cancelManualHostTransfer(activeHost, TvI18n.text(
						"새 방장이 제한 시간 안에 방을 열지 못했습니다.",
						"The new host did not open the room in time."
					));
				}
			})
		);
		notify(class_2561.method_43470(TvI18n.text(
			"[SimpleTV] " + successorName + "님에게 실제 방 연결과 공개 TV 소유권을 이전하는 중입니다...",
			"[SimpleTV] Transferring the room connection and public TV ownership to "
				+ successorName + "..."
		)).method_27692(class_124.field_1054));
		return successorName;
	}

	/**
	 * Looks the id up in the last member list received from the host, so an id missing from that
	 * list fails before any request is sent.
	 */
	private String memberName(String memberId) {
		return roomMembers.stream()
			.filter(member -> member.id().equals(memberId))
			.map(TvRoomMember::name)
			.findFirst()
			.orElseThrow(() -> new IllegalArgumentException(TvI18n.text(
				"해당 참가자를 찾을 수 없습니다.",
				"Member not found."
			)));
	}

	private static IllegalStateException roomConnectionLost() {
		return new IllegalStateException(TvI18n.text(
			"공개 TV 방 연결이 끊어졌습니다.",
			"The public TV room connection was lost."
		));
	}

	/**
	 * The host line includes a legacy count for peers below PROTOCOL. For example, three peers of
	 * which one negotiated protocol 7 show "Members 3 (legacy compatible 1)". A relay host that
	 * has delegated is labelled as a member keeping connections.
	 */
	String status() {
		return switch (role) {
			case NONE -> TvI18n.text("공개 TV 방에 참여하지 않았습니다.", "Not in a public TV room.");
			case JOINING -> TvI18n.text("공개 TV 방에 연결하는 중입니다.", "Connecting to a public TV room.");
			case PARTICIPANT -> TvI18n.text("공개 TV 방에 참가 중입니다.", "Joined a public TV room.")
				+ TvI18n.text(" | 호환 프로토콜 ", " | Protocol ") + participantProtocol;
			case HOST -> (host.isLocalHost()
				? TvI18n.text("공개 TV 방 호스트 | 포트 ", "Public TV room host | Port ")
				: TvI18n.text(
					"공개 TV 방 참가자 · 연결 중계 유지 | 포트 ",
					"Public TV room member · keeping connections | Port "
				))
				+ host.port()
				+ TvI18n.text(" | 참가자 ", " | Members ") + host.peerCount()
				+ TvI18n.text("명", "")
				+ (host.compatibilityPeerCount() == 0
					? "" : TvI18n.text(" (구버전 호환 ", " (legacy compatible ")
					+ host.compatibilityPeerCount() + TvI18n.text("명)", ")"))
				+ (migrationInProgress
					? TvI18n.text(" | 방장 이전 중", " | Transferring host") : "")
				+ (portMappingStatus.isBlank() ? "" : " | " + localizedPortMappingStatus());
		};
	}

	/**
	 * Translates the fixed status keys; any other value is shown as stored.
	 */
	private String localizedPortMappingStatus() {
		return switch (portMappingStatus) {
			case "UPnP 확인 중" -> TvI18n.text("UPnP 확인 중", "Checking UPnP");
			case "UPnP 자동 개방 성공" -> TvI18n.text("UPnP 자동 개방 성공", "UPnP mapping succeeded");
			case "UPnP 실패 · 수동 설정 필요" -> TvI18n.text(
				"UPnP 실패 · 수동 설정 필요",
				"UPnP failed · manual setup required"
			);
			default -> portMappingStatus;
		};
	}

	/**
	 * Accepts only a bare IP address or domain: blank text, slashes and spaces are rejected. An
	 * unbracketed IPv6 literal, recognized by its colons, is wrapped in brackets. The result is
	 * then run through Invite.parse, so an invite this method returns always parses back; a domain
	 * longer than 253 characters, for instance, fails here.
	 */
	String inviteFor(String address) {
		if (role != Role.HOST || host == null) {
			throw new IllegalStateException(TvI18n.text("먼저 /tv room host 로 방을 열어 주세요.",
				"Open a room first with /tv room host."));
		}
		String cleaned = address == null ? "" : address.trim();
		if (cleaned.isBlank() || cleaned.contains("/") || cleaned.contains(" ")) {
			throw new IllegalArgumentException(TvI18n.text(
				"공인 IP 또는 도메인만 입력해 주세요.",
				"Enter only a public IP address or domain."
			));
		}
		if (!cleaned.startsWith("[") && cleaned.indexOf(':') >= 0) {
			cleaned = "[" + cleaned + "]";
		}
		String invite = "urltv://" + cleaned + ":" + host.port() + "/" + token;
		Invite.parse(invite);
		return invite;
	}

	/**
	 * Keeps the invite as manualInvite, which copyInvite and preparedExternalInvite fall back to,
	 * passes it to client.field_1774 and publishes it through the manager.
	 */
	String rememberInviteFor(String address) {
		String invite = inviteFor(address);
		manualInvite = invite;
		client.field_1774.method_1455(invite);
		manager.publishRoomCode(invite);
		return invite;
	}

	/**
	 * A delegated host gives out its own joining invite, which points at the relay that still runs
	 * the server. The local host gives out only an external invite, never a LAN one.
	 */
	String relayInvite() {
		if (role == Role.PARTICIPANT && participantIsHost) {
			return participantInvite();
		}
		if (role == Role.HOST && host != null && host.isLocalHost()) {
			return preparedExternalInvite();
		}
		throw new IllegalStateException(TvI18n.text("먼저 /tv room host 로 방을 열어 주세요.",
			"Open a room first with /tv room host."));
	}

	/**
	 * Prefers the UPnP invite, then the manual one, then the first LAN IPv4 invite, and finally a
	 * loopback invite when no interface qualified.
	 */
	String copyInvite() {
		if (role == Role.PARTICIPANT && participantIsHost) {
			String invite = participantInvite();
			client.field_1774.method_1455(invite);
			return invite;
		}
		if (role != Role.HOST || host == null || !host.isLocalHost()) {
			throw new IllegalStateException(TvI18n.text("먼저 /tv room host 로 방을 열어 주세요.",
				"Open a room first with /tv room host."));
		}
		String invite = automaticInvite;
		if (invite == null || invite.isBlank()) {
			invite = manualInvite;
		}
		if (invite == null || invite.isBlank()) {
			List<String> codes = inviteCodes();
			invite = codes.isEmpty() ? inviteFor("127.0.0.1") : codes.getFirst();
		}
		client.field_1774.method_1455(invite);
		return invite;
	}

	private String participantInvite() {
		if (participantInviteAddress == null || participantInviteAddress.isBlank()) {
			throw roomConnectionLost();
		}
		return participantInviteAddress;
	}

	/**
	 * Differs from copyInvite by refusing LAN fallbacks, and by telling the player apart when UPnP
	 * is still being checked rather than failed.
	 */
	private String preparedExternalInvite() {
		String invite = automaticInvite;
		if (invite == null || invite.isBlank()) {
			invite = manualInvite;
		}
		if (invite != null && !invite.isBlank()) {
			return invite;
		}
		if ("UPnP 확인 중".equals(portMappingStatus)) {
			throw new IllegalStateException(TvI18n.text(
				"자동 포트 개방을 확인 중입니다. 잠시 후 다시 초대해 주세요.",
				"Automatic port mapping is still being checked. Try inviting again shortly."
			));
		}
		throw new IllegalStateException(TvI18n.text(
			"외부 초대 주소가 준비되지 않았습니다. UPnP 성공을 기다리거나 /tv room invite <공인IP>를 먼저 사용하세요.",
			"An external invite URL is not ready. Wait for UPnP or first use /tv room invite <public-IP>."
		));
	}

	/**
	 * Ignores TVs that are not shared. The local host rebroadcasts the full snapshot. A delegated
	 * host sends the whole public snapshot as host_snapshot, which the relay applies and
	 * rebroadcasts. An ordinary participant sends only this TV as an update, which the host may
	 * accept or ignore.
	 */
	void publish(TvDefinition television) {
		if (!television.shared) {
			return;
		}
		if (role == Role.HOST) {
			broadcastSnapshot();
		} else if (role == Role.PARTICIPANT && participant != null) {
			Message update = new Message(participantIsHost ? "host_snapshot" : "update");
			update.protocol = PROTOCOL;
			if (participantIsHost) {
				update.televisions = manager.publicSnapshot();
			} else {
				update.television = TvManager.participantRoomUpdate(television);
			}
			participant.send(update);
		} else {
			throw new IllegalStateException(TvI18n.text(
				"공개 TV 방 연결이 끊어졌습니다.",
				"The public TV room connection was lost."
			));
		}
	}

	/**
	 * Only the sender's full snapshot reaches the others, so the TV must already be gone from the
	 * manager's public snapshot before this call.
	 */
	void removePublicTv(String tvId) {
		if (!isHost()) {
			throw new IllegalStateException(TvI18n.text(
				"공개 TV는 방장만 제거할 수 있습니다.",
				"Only the room host can remove a public TV."
			));
		}
		if (role == Role.HOST && host != null) {
			broadcastSnapshot();
		} else if (role == Role.PARTICIPANT && participant != null && participantIsHost) {
			Message remove = new Message("host_snapshot");
			remove.protocol = PROTOCOL;
			remove.televisions = manager.publicSnapshot();
			participant.send(remove);
		} else {
			throw roomConnectionLost();
		}
	}

	/**
	 * Runs on every 40th call. The host renews UPnP when due, refreshes playback positions and
	 * rebroadcasts the snapshot. A connected participant sends a ping, which the host answers.
	 */
	void tick() {
		if (++networkTick < 40) {
			return;
		}
		networkTick = 0;
		if (role == Role.HOST) {
			renewAutomaticMappingIfDue();
			manager.refreshSharedPlaybackPositions();
			broadcastSnapshot();
		} else if (role == Role.PARTICIPANT && participant != null) {
			participant.send(new Message("ping"));
		}
	}

	/**
	 * A host with members starts an automatic migration and defers leaving for 31 seconds, so
	 * promote and promotion_ready can still be exchanged. A migration already under way, for
	 * example from leave(), is also given that time. In every other case the room is left at once
	 * without notices.
	 */
	@Override
	public void close() {
		Host activeHost = host;
		if (role == Role.HOST && activeHost != null && !migrationInProgress
			&& activeHost.peerCount() > 0 && activeHost.beginMigration()) {
			migrationInProgress = true;
			manualHostTransfer = false;
		}
		if (role == Role.HOST && activeHost != null && migrationInProgress) {
			manualHostTransfer = false;
			long expectedGeneration = generation;
			CompletableFuture.delayedExecutor(31L, TimeUnit.SECONDS).execute(() ->
				client.execute(() -> {
					if (role == Role.HOST && host == activeHost
						&& generation == expectedGeneration && migrationInProgress) {
						leave(false, "");
					}
				}));
			return;
		}
		leave(false, "");
	}

	/**
	 * Closes the current mapping on this thread and then drains the asynchronous closes still
	 * pending; the set is copied first because the UPnP thread removes entries concurrently.
	 */
	void closeImmediately() {
		leave(false, "", true);
		for (UpnpPortMapper.Mapping mapping : List.copyOf(closingMappings)) {
			mapping.close();
			closingMappings.remove(mapping);
		}
	}

	/**
	 * Bumping the generation before setting JOINING makes any earlier connect thread fail its
	 * check. Member list, social state, scope and token are reset for the new room before the
	 * daemon connect thread starts.
	 */
	private void beginJoin(Invite invite, String playerName, String playerUuid, boolean migration) {
		final long targetGeneration = ++generation;
		role = Role.JOINING;
		participantMemberListSupported = false;
		participantIsHost = false;
		roomMembers = List.of();
		clearLocalSocialState();
		roomScope = manager.currentRoomScope();
		token = invite.token();
		participantInviteAddress = inviteAddress(invite.host(), invite.port(), invite.token());
		Thread thread = new Thread(() -> connect(
			invite, targetGeneration, playerName, playerUuid, migration
		), "url-tv-room-connect");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Tries protocols from newest to oldest. A migration reconnect gets 8 attempts 1.5 s apart per
	 * protocol, up to 10.5 s of pauses plus timeouts; a normal join gets one. Connect failures
	 * never fall through to an older protocol: on the last attempt the failure is reported and the
	 * method returns. Only RETRY_LEGACY, an error before any snapshot, moves on. For example, a
	 * wrong token draws errors at 8, 7, 6, 5 and 4 and ends at 3.
	 */
	private void connect(Invite invite, long targetGeneration, String playerName, String playerUuid,
		boolean migration) {
		Exception failure = null;
		int[] protocols = connectionProtocols();
		for (int protocol : protocols) {
			final int connectionAttempts = migration ? 8 : 1;
			for (int attempt = 0; attempt < connectionAttempts; attempt++) {
				Socket socket = new Socket();
				try {
					socket.connect(new InetSocketAddress(invite.host(), invite.port()), 8_000);
					socket.setTcpNoDelay(true);
					Peer peer = new Peer(socket);
					// The generation and role are checked after the blocking connect. A leave or a
					// new join during the up to 8 s wait closes this socket instead of installing
					// it as the participant. The check and the install hold the lock that leave()
					// resets the role under, so a leave cannot fall in between.
					synchronized (this) {
						if (generation != targetGeneration || role != Role.JOINING) {
							peer.close();
							return;
						}
						participant = peer;
						participantProtocol = protocol;
						role = Role.PARTICIPANT;
					}
					Message hello = new Message("hello");
					hello.protocol = protocol;
					hello.token = invite.token();
					// Protocol 8 sends the scope captured at join time; older protocols send the
					// manager's current scope, matching what that host version compares.
					hello.scope = protocol >= CONNECTION_SCOPE_PROTOCOL
						? roomScope : manager.currentScope();
					hello.playerName = playerName;
					hello.playerUuid = playerUuid;
					hello.membersSupported = true;
					peer.send(hello);
					// Blocks on this thread until the host closes, errors, migrates or the socket
					// fails.
					ParticipantResult result = readParticipant(peer, targetGeneration, protocol);
					synchronized (this) {
						// Restores JOINING with no participant, and the break moves the outer loop
						// on to the next lower protocol.
						if (result == ParticipantResult.RETRY_LEGACY && protocol > MIN_PROTOCOL
							&& generation == targetGeneration && role != Role.NONE) {
							participant = null;
							participantProtocol = MIN_PROTOCOL;
							role = Role.JOINING;
							break;
						}
					}
					return;
				} catch (Exception error) {
					failure = error;
					closeSocket(socket);
				}
				// A leave or a new join during the failed attempt stops the retries without
				// reporting anything.
				if (generation != targetGeneration || role == Role.NONE) {
					return;
				}
				if (attempt + 1 < connectionAttempts) {
					try {
						Thread.sleep(1_500);
					} catch (InterruptedException interrupted) {
						Thread.currentThread().interrupt();
						failure = interrupted;
						break;
					}
				} else {
					returnConnectionFailure(targetGeneration, failure);
					return;
				}
			}
		}
		returnConnectionFailure(targetGeneration, failure);
	}

	/**
	 * Package-visible so other code can read the order; connect drops to the next entry only after
	 * a RETRY_LEGACY result.
	 */
	static int[] connectionProtocols() {
		// Newest protocol first, then older ones down to the minimum.
		return new int[] { PROTOCOL, HOST_DELEGATION_PROTOCOL, SOCIAL_PROTOCOL, 5, 4, MIN_PROTOCOL };
	}

	/**
	 * Reports on the client thread, and only when the room is still the one this connect thread
	 * was started for; without a recorded exception the player sees a generic
	 * no-compatible-protocol error.
	 */
	private void returnConnectionFailure(long targetGeneration, Exception failure) {
		Exception finalFailure = failure == null
			? new IOException(TvI18n.text(
				"호환 가능한 방 프로토콜을 찾지 못했습니다.",
				"No compatible room protocol was found."
			)) : failure;
		client.execute(() -> {
			if (generation != targetGeneration || role == Role.NONE) {
				return;
			}
			leave(false, "");
			notify(class_2561.method_43470(TvI18n.text(
				"[SimpleTV] 공개 TV 방 연결 실패: ",
				"[SimpleTV] Public TV room connection failed: "
			) + friendly(finalFailure)).method_27692(class_124.field_1061));
		});
	}

	/**
	 * Runs on the connect thread. Each message's effect is posted to the client thread and applied
	 * only while the generation, peer and PARTICIPANT role still match. "announced" marks the
	 * first snapshot: it controls the connected notice, and an error before it triggers the legacy
	 * retry. When reading ends, the room is left with the last reason, unless migrateParticipant
	 * has already cleared participant, so its check fails.
	 */
	private ParticipantResult readParticipant(Peer peer, long targetGeneration, int protocol) {
		String disconnectReason = TvI18n.text(
			"방장과의 연결이 끊어졌습니다.",
			"The connection to the host was lost."
		);
		boolean announced = false;
		boolean retryLegacy = false;
		try {
			Message message;
			while ((message = peer.read()) != null) {
				switch (message.type) {
					// Applies each snapshot whole; when the manager reports a conflict, the client
					// leaves with a notice instead of keeping partial state.
					case "snapshot" -> {
						boolean announceConnection = !announced;
						announced = true;
						participantMemberListSupported = message.membersSupported;
						List<TvDefinition> snapshot = message.televisions == null
							? List.of() : message.televisions;
						client.execute(() -> {
							if (generation != targetGeneration || participant != peer
								|| role != Role.PARTICIPANT) {
								return;
							}
							String conflict = manager.applyPublicSnapshot(snapshot);
							if (conflict != null) {
								leave(true, "");
								notify(class_2561.method_43470(TvI18n.text(
									"[SimpleTV] 공개 TV를 받을 수 없습니다: ",
									"[SimpleTV] Could not receive public TV data: "
								) + conflict).method_27692(class_124.field_1061));
								return;
							}
							if (announceConnection) {
								notify(class_2561.method_43470(TvI18n.text(
									"[SimpleTV] 공개 TV 방에 연결했습니다.",
									"[SimpleTV] Connected to the public TV room."
								)).method_27692(class_124.field_1060));
							}
						});
					}
					case "members" -> {
						// Older connections ignore members messages, so their member list stays
						// unsupported unless the snapshot flag says otherwise.
						if (protocol >= 5) {
							participantMemberListSupported = true;
							List<TvRoomMember> members = sanitizeMembers(message.members);
							client.execute(() -> {
								if (generation != targetGeneration || participant != peer
									|| role != Role.PARTICIPANT) {
									return;
								}
								updateParticipantMembers(members);
							});
						}
					}
					case "reaction" -> {
						if (protocol >= SOCIAL_PROTOCOL) {
							String emoji = safeReaction(message.emoji);
							String senderName = safePlayerName(message.actorName);
							String reactionTvId = message.tvId;
							if (emoji != null) {
								client.execute(() -> {
									if (generation == targetGeneration && participant == peer
										&& role == Role.PARTICIPANT) {
										manager.receiveRoomReaction(reactionTvId, senderName, emoji);
									}
								});
							}
						}
					}
					// Counts are accepted only in the room size range: votes 0 to 100, required 1
					// to 100.
					case "skip_status" -> {
						if (protocol >= SOCIAL_PROTOCOL && validTvId(message.tvId)
							&& validEntryId(message.entryId) && message.votes >= 0
							&& message.votes <= MAX_ROOM_MEMBERS && message.required >= 1
							&& message.required <= MAX_ROOM_MEMBERS) {
							String voterName = safePlayerName(message.actorName);
							String statusTvId = message.tvId;
							String statusEntryId = message.entryId;
							int statusVotes = message.votes;
							int statusRequired = message.required;
							client.execute(() -> {
								if (generation == targetGeneration && participant == peer
									&& role == Role.PARTICIPANT) {
									updateSkipStatus(statusTvId, statusEntryId, statusVotes, statusRequired, voterName);
								}
							});
						}
					}
					case "skip_passed" -> {
						if (protocol >= SOCIAL_PROTOCOL && validTvId(message.tvId)
							&& validEntryId(message.entryId)) {
							String title = cleanTitle(message.title);
							String passedTvId = message.tvId;
							String passedEntryId = message.entryId;
							client.execute(() -> {
								if (generation == targetGeneration && participant == peer
									&& role == Role.PARTICIPANT) {
									clearSkipVote(passedTvId, passedEntryId);
									manager.receiveRoomSkipPassed(title);
								}
							});
						}
					}
					// Unlike the other social messages, a reset is applied on every protocol.
					case "skip_reset" -> client.execute(() -> {
						if (generation == targetGeneration && participant == peer
							&& role == Role.PARTICIPANT) {
							clearLocalSocialVotes();
						}
					});
					case "action_broadcast" -> {
						String action = normalizePlaybackAction(message.action);
						String actorName = safePlayerName(message.actorName);
						String actionTvId = message.tvId;
						double actionValue = message.actionValue;
						if (protocol >= ACTION_NOTICE_PROTOCOL && validTvId(actionTvId)
							&& action != null && validPlaybackActionValue(action, actionValue)) {
							client.execute(() -> {
								if (generation == targetGeneration && participant == peer
									&& role == Role.PARTICIPANT) {
									notify(actionNoticeText(actorName, actionTvId, action, actionValue));
								}
							});
						}
					}
					// Promotion is handled on the client thread while this loop keeps reading, so
					// the old host's promotion result and migrate message still arrive here.
					case "promote" -> {
						final int promotionPort = message.port;
						final boolean previousHostStays = message.manualTransfer;
						final List<TvDefinition> promotionSnapshot = message.televisions;
						client.execute(() -> promoteParticipantToHost(
							peer, targetGeneration, promotionPort, previousHostStays, promotionSnapshot
						));
					}
					// Ends the loop after posting; the finally block then closes the old host's
					// socket.
					case "migrate" -> {
						final String invite = message.invite;
						client.execute(() -> migrateParticipant(peer, targetGeneration, invite));
					}
					// Replies from this reader thread; Peer.send is synchronized, so it cannot
					// interleave with client-thread sends.
					case "ping" -> peer.send(new Message("pong"));
					// A blank reason keeps the default disconnect text.
					case "close", "error" -> {
						disconnectReason = message.reason == null || message.reason.isBlank()
							? disconnectReason : message.reason;
						retryLegacy = !announced && "error".equals(message.type)
							&& protocol > MIN_PROTOCOL;
					}
				}
				if (retryLegacy || "close".equals(message.type)
					|| "error".equals(message.type) || "migrate".equals(message.type)) {
					break;
				}
			}
		} catch (Exception error) {
			disconnectReason = friendly(error);
		} finally {
			peer.close();
		}
		if (retryLegacy) {
			return ParticipantResult.RETRY_LEGACY;
		}
		final String finalReason = disconnectReason;
		client.execute(() -> {
			if (generation != targetGeneration || participant != peer || role == Role.NONE) {
				return;
			}
			leave(false, "");
			notify(class_2561.method_43470(TvI18n.text(
				"[SimpleTV] 공개 TV 방 종료: ",
				"[SimpleTV] Public TV room ended: "
			) + finalReason).method_27692(class_124.field_1054));
		});
		return ParticipantResult.FINISHED;
	}

	/**
	 * Host status is decided by a case-insensitive name match against the one member flagged as
	 * host, using the same 32-character cleaning as the list, so two players whose cleaned names
	 * match would both see themselves as host. A notice is shown only when the status flips.
	 */
	private void updateParticipantMembers(List<TvRoomMember> members) {
		boolean wasHost = participantIsHost;
		String localName = client.field_1724 == null
			? "" : safePlayerName(client.field_1724.method_5477().getString());
		participantIsHost = members.stream().anyMatch(member ->
			member.host() && member.name().equalsIgnoreCase(localName));
		roomMembers = members;
		if (participantIsHost && !wasHost) {
			notify(class_2561.method_43470(TvI18n.text(
				"[SimpleTV] 방장을 넘겨받았습니다. 기존 인원과 연결은 그대로 유지됩니다.",
				"[SimpleTV] You are now the host. Existing members and connections are unchanged."
			)).method_27692(class_124.field_1060));
		} else if (!participantIsHost && wasHost) {
			notify(class_2561.method_43470(TvI18n.text(
				"[SimpleTV] 방장을 넘겼으며 일반 참가자로 방에 계속 남아 있습니다.",
				"[SimpleTV] Host ownership was transferred; you remain in the room as a member."
			)).method_27692(class_124.field_1060));
		}
	}

	/**
	 * Applies the transferred TV state first, then binds a new server on the requested port,
	 * normally the old host's port + 1 (38591 becomes 38592), scanning onward if it is busy. The
	 * server accepts connections before UPnP is checked, but the role stays PARTICIPANT until
	 * completeParticipantPromotion. An invalid port falls back to DEFAULT_PORT. Any IOException is
	 * reported back as promotion_failed.
	 */
	private void promoteParticipantToHost(
		Peer oldHostPeer,
		long targetGeneration,
		int requestedPort,
		boolean previousHostStays,
		List<TvDefinition> promotionSnapshot
	) {
		if (generation != targetGeneration || participant != oldHostPeer
			|| role != Role.PARTICIPANT) {
			return;
		}
		int promotionProtocol = participantProtocol;
		int port = requestedPort >= 1024 && requestedPort <= 65_535
			? requestedPort : DEFAULT_PORT;
		try {
			if (promotionSnapshot != null) {
				String snapshotError = manager.applyPublicSnapshot(promotionSnapshot);
				if (snapshotError != null) {
					throw new IOException(TvI18n.text(
						"공개 TV 상태를 넘겨받지 못했습니다: ",
						"Could not take ownership of the public TV state: "
					) + snapshotError);
				}
			}
			Host candidateHost = new Host(port, true);
			String candidateToken = randomToken();
			candidateHost.start();
			notify(class_2561.method_43470(TvI18n.text(
				"[SimpleTV] 방장 위임 전에 외부 포트 개방 가능 여부를 확인합니다...",
				"[SimpleTV] Checking external port availability before accepting host ownership..."
			)).method_27692(class_124.field_1054));
			preflightPromotedHost(
				oldHostPeer, targetGeneration, promotionProtocol, candidateHost,
				candidateToken, previousHostStays
			);
		} catch (IOException error) {
			rejectParticipantPromotion(oldHostPeer, targetGeneration, null, error);
		}
	}

	/**
	 * Promotion requires a UPnP mapping to succeed; the result of either outcome is posted back to
	 * the client thread.
	 */
	private void preflightPromotedHost(
		Peer oldHostPeer,
		long targetGeneration,
		int promotionProtocol,
		Host candidateHost,
		String candidateToken,
		boolean previousHostStays
	) {
		UPNP_EXECUTOR.execute(() -> {
			try {
				UpnpPortMapper.Mapping mapping = UpnpPortMapper.open(candidateHost.port());
				client.execute(() -> completeParticipantPromotion(
					oldHostPeer, targetGeneration, promotionProtocol, candidateHost,
					candidateToken, previousHostStays, mapping
				));
			} catch (Exception error) {
				client.execute(() -> rejectParticipantPromotion(
					oldHostPeer, targetGeneration, candidateHost, error
				));
			}
		});
	}

	/**
	 * If the room changed while UPnP ran, the candidate server and mapping are discarded.
	 * Otherwise the generation is bumped first, which makes readParticipant's final leave for the
	 * old host connection a no-op. The new server, token and mapping become current, and
	 * promotion_ready is then sent with the protocol the old host negotiated, which it requires to
	 * match exactly.
	 */
	private void completeParticipantPromotion(
		Peer oldHostPeer,
		long targetGeneration,
		int promotionProtocol,
		Host promotedHost,
		String promotedToken,
		boolean previousHostStays,
		UpnpPortMapper.Mapping mapping
	) {
		if (generation != targetGeneration || participant != oldHostPeer
			|| role != Role.PARTICIPANT) {
			promotedHost.close();
			closeMappingAsync(mapping);
			return;
		}
		++generation;
		participant = null;
		host = promotedHost;
		token = promotedToken;
		participantInviteAddress = "";
		role = Role.HOST;
		participantIsHost = false;
		migrationInProgress = false;
		final String invite;
		synchronized (mappingLock) {
			automaticMapping = mapping;
			// inviteFor reads host and token, so they must already point at the promoted server,
			// as the assignments above ensure.
			automaticInvite = inviteFor(mapping.externalAddress());
			manualInvite = "";
			nextMappingRenewalAt = mapping.renewable()
				? System.currentTimeMillis() + MAPPING_RENEW_INTERVAL_MS : 0L;
			mappingRenewalInProgress = false;
			portMappingStatus = "UPnP 자동 개방 성공";
			invite = automaticInvite;
		}
		manager.publishRoomCode(invite);
		Message ready = new Message("promotion_ready");
		ready.protocol = promotionProtocol;
		ready.token = promotedToken;
		ready.port = promotedHost.port();
		oldHostPeer.send(ready);
		notify(class_2561.method_43470(previousHostStays
			? TvI18n.text(
				"[SimpleTV] 포트 개방을 확인하고 방장을 넘겨받았습니다. 이전 방장도 다시 참가합니다.",
				"[SimpleTV] Port availability confirmed. You are now the host, and the previous host will rejoin."
			)
			: TvI18n.text(
				"[SimpleTV] 포트 개방을 확인하고 방장을 이어받았습니다.",
				"[SimpleTV] Port availability confirmed. You are now the host."
			))
			.method_27692(class_124.field_1060));
	}

	/**
	 * The candidate server is closed even when the room is stale; the old host is told only while
	 * this connection is still current, so it can choose another successor.
	 */
	private void rejectParticipantPromotion(
		Peer oldHostPeer,
		long targetGeneration,
		Host candidateHost,
		Throwable error
	) {
		if (candidateHost != null) {
			candidateHost.close();
		}
		if (generation != targetGeneration || participant != oldHostPeer
			|| role != Role.PARTICIPANT) {
			return;
		}
		String reason = TvI18n.text(
			"새 방장의 외부 포트를 열 수 없어 위임할 수 없습니다: ",
			"The new host's external port could not be opened, so ownership cannot be transferred: "
		) + friendly(error);
		Message failed = new Message("promotion_failed");
		failed.reason = reason;
		oldHostPeer.send(failed);
		notify(class_2561.method_43470("[SimpleTV] " + reason).method_27692(class_124.field_1061));
	}

	/**
	 * Participant is cleared before the old socket is closed, so readParticipant's final callback
	 * sees a different peer and does not leave. The reconnect uses migration mode with up to 8
	 * attempts. An unparsable invite leaves the room with a notice.
	 */
	private void migrateParticipant(Peer oldHostPeer, long targetGeneration, String inviteText) {
		if (generation != targetGeneration || participant != oldHostPeer
			|| role != Role.PARTICIPANT) {
			return;
		}
		try {
			Invite invite = Invite.parse(inviteText);
			String playerName = client.field_1724 == null
				? TvI18n.text("알 수 없음", "Unknown") : client.field_1724.method_5477().getString();
			String playerUuid = client.field_1724 == null
				? "" : client.field_1724.method_5845();
			participant = null;
			oldHostPeer.close();
			beginJoin(invite, playerName, playerUuid, true);
			notify(class_2561.method_43470(TvI18n.text(
				"[SimpleTV] 새 방장에게 자동으로 다시 연결합니다.",
				"[SimpleTV] Reconnecting to the new host automatically."
			)).method_27692(class_124.field_1054));
		} catch (RuntimeException error) {
			leave(false, "");
			notify(class_2561.method_43470(TvI18n.text(
				"[SimpleTV] 방장 이전 주소가 올바르지 않습니다: ",
				"[SimpleTV] Invalid room ownership transfer address: "
			) + friendly(error)).method_27692(class_124.field_1061));
		}
	}

	/**
	 * An automatic migration, from leave(), close() or a retry, ends here with a silent leave,
	 * since members were already told to migrate. A manual transfer makes this client leave and
	 * rejoin the new room as a member. Either way the old server and its peers close in leave().
	 */
	private void finishHostMigration(Host oldHost, String successorName, String inviteText) {
		if (role != Role.HOST || host != oldHost || !migrationInProgress) {
			return;
		}
		boolean rejoin = manualHostTransfer;
		migrationInProgress = false;
		manualHostTransfer = false;
		if (!rejoin) {
			leave(false, "");
			notify(class_2561.method_43470("[SimpleTV] " + TvI18n.text(
				successorName + "님에게 방장을 넘기고 방에서 나갔습니다.",
				"Transferred room ownership to " + successorName + " and left the room."
			)).method_27692(class_124.field_1060));
			return;
		}
		try {
			Invite invite = Invite.parse(inviteText);
			String playerName = client.field_1724 == null
				? TvI18n.text("알 수 없음", "Unknown") : client.field_1724.method_5477().getString();
			String playerUuid = client.field_1724 == null
				? "" : client.field_1724.method_5845();
			leave(false, "");
			beginJoin(invite, playerName, playerUuid, true);
			notify(class_2561.method_43470("[SimpleTV] " + TvI18n.text(
				successorName + "님에게 방장을 넘기고 새 방에 참가자로 다시 연결합니다.",
				"Transferred room ownership to " + successorName
					+ " and reconnecting as a member."
			)).method_27692(class_124.field_1060));
		} catch (RuntimeException error) {
			leave(false, "");
			notify(class_2561.method_43470(TvI18n.text(
				"[SimpleTV] 방장은 넘겼지만 새 방 재참가에 실패했습니다: ",
				"[SimpleTV] Ownership transferred, but rejoining the new room failed: "
			) + friendly(error)).method_27692(class_124.field_1061));
		}
	}

	/**
	 * A manual transfer is cancelled rather than retried. An automatic one tries the next peer not
	 * yet rejected, and when none remains the room closes with a notice to everyone.
	 */
	private void retryHostMigration(Host activeHost, String reason) {
		if (role != Role.HOST || host != activeHost || !migrationInProgress) {
			return;
		}
		if (manualHostTransfer) {
			cancelManualHostTransfer(activeHost, reason);
			return;
		}
		if (activeHost.beginMigration()) {
			notify(class_2561.method_43470(TvI18n.text(
				"[SimpleTV] 다른 참가자에게 방장 이전을 다시 시도합니다: ",
				"[SimpleTV] Retrying room ownership transfer with another member: "
			) + reason).method_27692(class_124.field_1054));
			return;
		}
		migrationInProgress = false;
		leave(true, TvI18n.text(
			"방장을 이어받을 수 있는 참가자가 없어 공개 TV 방을 종료했습니다.",
			"No member could become host, so the public TV room was closed."
		));
		notify(class_2561.method_43470(TvI18n.text(
			"[SimpleTV] 방장 이전에 실패해 방을 종료했습니다: ",
			"[SimpleTV] Ownership transfer failed; the room was closed: "
		) + reason).method_27692(class_124.field_1061));
	}

	/**
	 * Clearing the successor makes any late promotion_ready from that peer fail the
	 * migrationSuccessor check in handle().
	 */
	private void cancelManualHostTransfer(Host activeHost, String reason) {
		if (role != Role.HOST || host != activeHost || !migrationInProgress || !manualHostTransfer) {
			return;
		}
		activeHost.cancelMigration();
		migrationInProgress = false;
		manualHostTransfer = false;
		notify(class_2561.method_43470(TvI18n.text(
			"[SimpleTV] 방장 넘기기를 취소했습니다: ",
			"[SimpleTV] Room ownership transfer canceled: "
		) + reason).method_27692(class_124.field_1054));
	}

	/**
	 * Sent to every peer regardless of protocol, always stamped with PROTOCOL and the member-list
	 * flag.
	 */
	private void broadcastSnapshot() {
		Host activeHost = host;
		if (role != Role.HOST || activeHost == null) {
			return;
		}
		Message snapshot = new Message("snapshot");
		snapshot.protocol = PROTOCOL;
		snapshot.membersSupported = true;
		snapshot.televisions = manager.publicSnapshot();
		activeHost.broadcast(snapshot);
	}

	/**
	 * The due check and the in-progress claim happen under the lock, so at most one renewal runs
	 * at a time. The result is applied only if the same mapping is still current. For example,
	 * success at time T schedules T + 300,000 ms, and failure schedules T + 30,000 ms.
	 */
	private void renewAutomaticMappingIfDue() {
		long now = System.currentTimeMillis();
		UpnpPortMapper.Mapping mapping;
		synchronized (mappingLock) {
			mapping = automaticMapping;
			if (mapping == null || !mapping.renewable() || mappingRenewalInProgress
				|| now < nextMappingRenewalAt) {
				return;
			}
			mappingRenewalInProgress = true;
		}
		UPNP_EXECUTOR.execute(() -> {
			boolean renewed = false;
			try {
				mapping.renew();
				renewed = true;
			} catch (Exception error) {
				LOGGER.debug("Could not renew the SimpleTV UPnP mapping", error);
			}
			boolean renewalSucceeded = renewed;
			client.execute(() -> {
				synchronized (mappingLock) {
					if (automaticMapping == mapping) {
						mappingRenewalInProgress = false;
						nextMappingRenewalAt = System.currentTimeMillis()
							+ (renewalSucceeded ? MAPPING_RENEW_INTERVAL_MS : MAPPING_RENEW_RETRY_MS);
					}
				}
			});
		});
	}

	/**
	 * Sets the checking status at once, then opens the mapping on the UPnP thread. Success is
	 * stored under the lock only while the generation, role and host match; otherwise the new
	 * mapping is closed. On failure, an automatically chosen port whose error is a mapping
	 * conflict may move to another port, at most retriesRemaining times (4 from
	 * hostAutomatically). Otherwise the player is told to forward the port by hand.
	 */
	private void beginAutomaticPortMapping(
		Host expectedHost,
		long targetGeneration,
		boolean chooseAvailablePort,
		int retriesRemaining
	) {
		portMappingStatus = "UPnP 확인 중";
		UPNP_EXECUTOR.execute(() -> {
			try {
				UpnpPortMapper.Mapping mapping = UpnpPortMapper.open(expectedHost.port());
				final String invite;
				boolean stale;
				synchronized (mappingLock) {
					stale = generation != targetGeneration || role != Role.HOST
						|| host != expectedHost;
					if (stale) {
						invite = "";
					} else {
						automaticMapping = mapping;
						automaticInvite = inviteFor(mapping.externalAddress());
						nextMappingRenewalAt = mapping.renewable()
							? System.currentTimeMillis() + MAPPING_RENEW_INTERVAL_MS : 0L;
						mappingRenewalInProgress = false;
						portMappingStatus = "UPnP 자동 개방 성공";
						invite = automaticInvite;
					}
				}
				if (stale) {
					mapping.close();
					return;
				}
				client.execute(() -> {
					if (generation == targetGeneration && role == Role.HOST && host == expectedHost) {
						manager.publishRoomCode(invite);
					}
				});
			} catch (Exception error) {
				client.execute(() -> {
					if (generation != targetGeneration || role != Role.HOST || host != expectedHost) {
						return;
					}
					if (chooseAvailablePort && retriesRemaining > 0 && isPortMappingConflict(error)
						&& retryAutomaticPortMapping(expectedHost, retriesRemaining)) {
						return;
					}
					portMappingStatus = "UPnP 실패 · 수동 설정 필요";
					notify(class_2561.method_43470(TvI18n.text(
						"[SimpleTV] 자동 포트 개방 실패: ",
						"[SimpleTV] Automatic port mapping failed: "
					) + friendly(error)).method_27692(class_124.field_1054));
					notify(class_2561.method_43470(TvI18n.text(
						"[SimpleTV] 수동으로 TCP ",
						"[SimpleTV] Manually port-forward TCP "
					) + expectedHost.port() + TvI18n.text(
						"을 포트포워딩한 뒤 /tv room invite <공인IP>를 사용하세요.",
						", then use /tv room invite <public-IP>."
					)).method_27692(class_124.field_1080));
				});
			}
		});
	}

	/**
	 * Refuses once anyone has joined, since replacing the server would drop them. The new server
	 * scans from the next port, gets a new token because old invites name the old port, and a
	 * bumped generation so late results for the old server are dropped. Pending room codes are
	 * cleared before UPnP is retried.
	 */
	private boolean retryAutomaticPortMapping(Host expectedHost, int retriesRemaining) {
		if (expectedHost.peerCount() > 0) {
			return false;
		}
		int preferredPort = candidatePort(expectedHost.port(), 1);
		final Host replacement;
		try {
			replacement = new Host(preferredPort, true);
		} catch (IOException error) {
			LOGGER.debug("Could not open an alternate TV room port", error);
			return false;
		}
		expectedHost.close();
		host = replacement;
		token = randomToken();
		participantInviteAddress = "";
		synchronized (mappingLock) {
			automaticMapping = null;
			automaticInvite = "";
			manualInvite = "";
			portMappingStatus = "";
			nextMappingRenewalAt = 0L;
			mappingRenewalInProgress = false;
		}
		manager.clearRoomCode();
		final long replacementGeneration = ++generation;
		replacement.start();
		notify(class_2561.method_43470(TvI18n.text(
			"[SimpleTV] 기존 공유기 포트 규칙과 충돌하여 TCP " + replacement.port()
				+ "번 포트로 자동 변경합니다.",
			"[SimpleTV] The router already had a conflicting port rule, so switching automatically to TCP port "
				+ replacement.port() + "."
		)).method_27692(class_124.field_1054));
		beginAutomaticPortMapping(replacement, replacementGeneration, true, retriesRemaining - 1);
		return true;
	}

	/**
	 * Walks the whole cause chain; "(?s)" lets the pattern span line breaks, so 718 matches
	 * anywhere in a message as a separate word.
	 */
	private static boolean isPortMappingConflict(Throwable error) {
		for (Throwable current = error; current != null; current = current.getCause()) {
			String message = current.getMessage();
			if (message != null && (message.contains("ConflictInMappingEntry")
				|| message.matches("(?s).*\\b718\\b.*"))) {
				return true;
			}
		}
		return false;
	}

	private void leave(boolean sendNotice, String hostReason) {
		leave(sendNotice, hostReason, false);
	}

	private void leave(boolean sendNotice, String hostReason, boolean closeMappingImmediately) {
		// The generation is bumped before anything is torn down. Callbacks already queued for the
		// old room then fail their generation check and cannot touch the cleared state or start
		// work against a closed peer or host. The connect thread installs its peer under the same
		// lock, so it either finishes first and is torn down below, or sees the new generation.
		Role oldRole;
		synchronized (this) {
			++generation;
			oldRole = role;
			role = Role.NONE;
		}
		// Reset outside the lock, after the role is already NONE, so callbacks that check the role
		// ignore these fields.
		migrationInProgress = false;
		manualHostTransfer = false;
		participantProtocol = PROTOCOL;
		participantMemberListSupported = false;
		participantIsHost = false;
		roomMembers = List.of();
		clearLocalSocialState();
		// Mapping fields are swapped out under the lock, but the mapping is closed outside it,
		// either on this thread or on the UPnP thread.
		UpnpPortMapper.Mapping oldMapping;
		synchronized (mappingLock) {
			oldMapping = automaticMapping;
			automaticMapping = null;
			automaticInvite = "";
			manualInvite = "";
			portMappingStatus = "";
			nextMappingRenewalAt = 0L;
			mappingRenewalInProgress = false;
		}
		if (oldMapping != null) {
			if (closeMappingImmediately) {
				oldMapping.close();
			} else {
				closeMappingAsync(oldMapping);
			}
		}
		Peer oldParticipant = participant;
		participant = null;
		if (oldParticipant != null) {
			// Participants tell the host they are leaving before the socket closes, so the host's
			// read loop ends normally.
			if (sendNotice) {
				oldParticipant.send(new Message("leave"));
			}
			oldParticipant.close();
		}
		Host oldHost = host;
		host = null;
		if (oldHost != null) {
			// Only a host that was running the room broadcasts close; a JOINING or PARTICIPANT
			// client never reaches here with a host.
			if (sendNotice && oldRole == Role.HOST) {
				Message close = new Message("close");
				close.reason = hostReason == null || hostReason.isBlank()
					? TvI18n.text("방장이 공개 TV 방을 종료했습니다.", "The host closed the public TV room.")
					: hostReason;
				oldHost.broadcast(close);
			}
			oldHost.close();
		}
		if (oldRole == Role.HOST) {
			manager.clearRoomCode();
		}
		roomScope = "";
		token = "";
		participantInviteAddress = "";
		// Public TVs are cleared on every leave, including migrations and reconnects, so the next
		// snapshot rebuilds them.
		manager.clearPublicTelevisions();
	}

	/**
	 * Registered before the task is queued, so closeImmediately can still find and close it; the
	 * finally removes it even when close throws.
	 */
	private void closeMappingAsync(UpnpPortMapper.Mapping mapping) {
		closingMappings.add(mapping);
		UPNP_EXECUTOR.execute(() -> {
			try {
				mapping.close();
			} finally {
				closingMappings.remove(mapping);
			}
		});
	}

	/**
	 * Collects one invite per IPv4 address on up, non-loopback, non-virtual interfaces. Any
	 * exception, including inviteFor refusing when not hosting, ends the scan and returns what was
	 * gathered so far.
	 */
	private List<String> inviteCodes() {
		ArrayList<String> result = new ArrayList<>();
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface network = interfaces.nextElement();
				if (!network.isUp() || network.isLoopback() || network.isVirtual()) {
					continue;
				}
				Enumeration<InetAddress> addresses = network.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						result.add(inviteFor(address.getHostAddress()));
					}
				}
			}
		} catch (Exception ignored) {
		}
		return result;
	}

	/**
	 * Room commands need the player, field_1687 and the result of method_1558() all non-null.
	 */
	private void requireMultiplayer() {
		if (client.field_1724 == null || client.field_1687 == null || client.method_1558() == null) {
			throw new IllegalStateException(TvI18n.text(
				"멀티플레이 서버에 접속한 상태에서 사용해 주세요.",
				"Use this while connected to a multiplayer server."
			));
		}
	}

	/**
	 * Messages are dropped when there is no local player.
	 */
	private void notify(class_2561 message) {
		if (client.field_1724 != null) {
			client.field_1724.method_7353(message, false);
		}
	}

	/**
	 * Removes control characters, trims and cuts to 32 characters, so "Alex\n" becomes "Alex". A
	 * null or blank name becomes "Unknown member", but a name made only of non-whitespace control
	 * characters becomes an empty string.
	 */
	private static String safePlayerName(String value) {
		if (value == null || value.isBlank()) {
			return TvI18n.text("알 수 없는 참가자", "Unknown member");
		}
		String cleaned = value.replaceAll("[\\p{Cntrl}\\r\\n]", "").trim();
		return cleaned.length() > 32 ? cleaned.substring(0, 32) : cleaned;
	}

	private static String normalizeReaction(String value) {
		String emoji = safeReaction(value);
		if (emoji == null) {
			throw new IllegalArgumentException(TvI18n.text(
				"지원하지 않는 이모지 반응입니다.",
				"That emoji reaction is not supported."
			));
		}
		return emoji;
	}

	/**
	 * Returns the trimmed emoji only if it is in the allowed set; null signals rejection.
	 */
	private static String safeReaction(String value) {
		return value != null && ALLOWED_REACTIONS.contains(value.trim())
			? value.trim() : null;
	}

	/**
	 * Same cleaning as player names but capped at 160 characters, with a default label for null or
	 * blank titles.
	 */
	private static String cleanTitle(String value) {
		if (value == null || value.isBlank()) {
			return TvI18n.text("현재 영상", "Current video");
		}
		String cleaned = value.replaceAll("[\\p{Cntrl}\\r\\n]", "").trim();
		return cleaned.length() > 160 ? cleaned.substring(0, 160) : cleaned;
	}

	/**
	 * Trims and lower-cases before the set check, so " Pause " is accepted as "pause".
	 */
	private static String normalizePlaybackAction(String value) {
		if (value == null) {
			return null;
		}
		String action = value.trim().toLowerCase(Locale.ROOT);
		return ALLOWED_PLAYBACK_ACTIONS.contains(action) ? action : null;
	}

	/**
	 * NaN and infinities are always rejected. Play, pause and seek positions must be between 0 and
	 * 1,209,600,000, fourteen days in milliseconds; speed must be 0.25 to 4.0; stop must be
	 * exactly 0.
	 */
	private static boolean validPlaybackActionValue(String action, double value) {
		if (!Double.isFinite(value)) {
			return false;
		}
		return switch (action) {
			case "play", "pause", "seek" -> value >= 0 && value <= TimeUnit.DAYS.toMillis(14);
			case "speed" -> value >= 0.25 && value <= 4.0;
			case "stop" -> value == 0;
			default -> false;
		};
	}

	/**
	 * Builds three styled parts: a prefix, the cleaned actor name and the detail sentence. Speed
	 * is printed with two decimals, so 1.5 gives "1.50x", and seek values are rounded before
	 * formatting as a time.
	 */
	private static class_2561 actionNoticeText(
		String actorName,
		String tvId,
		String action,
		double value
	) {
		String detail = switch (action) {
			case "play" -> TvI18n.text(
				"님이 TV " + tvId + " 재생을 시작했습니다.",
				" started playback on TV " + tvId + "."
			);
			case "pause" -> TvI18n.text(
				"님이 TV " + tvId + "를 일시정지했습니다.",
				" paused TV " + tvId + "."
			);
			case "stop" -> TvI18n.text(
				"님이 TV " + tvId + "를 정지했습니다.",
				" stopped TV " + tvId + "."
			);
			case "speed" -> TvI18n.text(
				"님이 TV " + tvId + " 배속을 "
					+ String.format(Locale.ROOT, "%.2fx", value) + "로 변경했습니다.",
				" changed TV " + tvId + " speed to "
					+ String.format(Locale.ROOT, "%.2fx", value) + "."
			);
			case "seek" -> TvI18n.text(
				"님이 TV " + tvId + " 재생 위치를 "
					+ TvControlScreen.formatTime(Math.round(value)) + "로 이동했습니다.",
				" moved TV " + tvId + " to "
					+ TvControlScreen.formatTime(Math.round(value)) + "."
			);
			default -> "";
		};
		return class_2561.method_43470("[SimpleTV] ").method_27692(class_124.field_1080)
			.method_10852(class_2561.method_43470(safePlayerName(actorName)).method_27692(class_124.field_1075))
			.method_10852(class_2561.method_43470(detail).method_27692(class_124.field_1054));
	}

	/**
	 * 1 to 32 letters, digits, underscores, dots or hyphens; entry ids below allow up to 64.
	 */
	private static boolean validTvId(String value) {
		return value != null && value.matches("[A-Za-z0-9_.-]{1,32}");
	}

	private static boolean validEntryId(String value) {
		return value != null && value.matches("[A-Za-z0-9_.-]{1,64}");
	}

	/**
	 * Lower-cases the TV id but not the entry id, so ("Lobby", "e1") gives "lobby\ne1"; voteSkip
	 * relies on that prefix to find other votes for the same TV.
	 */
	private static String voteKey(String tvId, String entryId) {
		return (tvId == null ? "" : tvId.toLowerCase(Locale.ROOT)) + "\n"
			+ (entryId == null ? "" : entryId);
	}

	/**
	 * The host counts itself plus peers on protocol 6 or later. A participant counts listed
	 * members on protocol 6 or later, with a minimum of 1. For example, 4 members of which 3 are
	 * social give required 2.
	 */
	private int currentRequiredVotes() {
		int members = role == Role.HOST && host != null
			? host.socialMemberCount()
			: Math.max(1, (int) roomMembers.stream()
				.filter(member -> member.protocol() >= SOCIAL_PROTOCOL).count());
		return majorityRequired(members);
	}

	/**
	 * Clamps to 1..100 and takes a strict majority: 1 gives 1, 2 gives 2, 3 gives 2 and 4 gives 3.
	 */
	static int majorityRequired(int roomMemberCount) {
		int members = Math.clamp(roomMemberCount, 1, MAX_ROOM_MEMBERS);
		return members / 2 + 1;
	}

	/**
	 * Records the status for display and forwards the voter and counts to the manager.
	 */
	private void updateSkipStatus(String tvId, String entryId, int votes, int required, String voterName) {
		skipVoteStatuses.put(tvId.toLowerCase(Locale.ROOT), new SkipStatus(entryId, votes, required));
		manager.receiveRoomSkipVote(voterName, votes, required);
	}

	private void clearSkipVote(String tvId, String entryId) {
		skipVoteStatuses.remove(tvId.toLowerCase(Locale.ROOT));
		localSkipVotes.remove(voteKey(tvId, entryId));
	}

	private void clearLocalSocialVotes() {
		skipVoteStatuses.clear();
		localSkipVotes.clear();
	}

	/**
	 * Besides votes, clears the action-notice throttle and the reaction cooldown, so a new room
	 * starts with no waiting.
	 */
	private void clearLocalSocialState() {
		clearLocalSocialVotes();
		localActionNoticeTimes.clear();
		lastLocalReactionAt = 0L;
	}

	/**
	 * Skips nulls and stops adding after 100 members. Ids are stripped to letters, digits,
	 * underscores and hyphens, so "a b!c" becomes "abc", and blank, over-64-character or duplicate
	 * ids are dropped. Only the first member flagged as host keeps the flag. Names are cleaned and
	 * protocols are clamped to 3..8.
	 */
	private static List<TvRoomMember> sanitizeMembers(List<TvRoomMember> values) {
		if (values == null || values.isEmpty()) {
			return List.of();
		}
		ArrayList<TvRoomMember> result = new ArrayList<>();
		HashSet<String> ids = new HashSet<>();
		boolean foundHost = false;
		for (TvRoomMember value : values) {
			if (value == null || result.size() >= MAX_ROOM_MEMBERS) {
				continue;
			}
			String id = value.id() == null ? "" : value.id().replaceAll("[^A-Za-z0-9_-]", "");
			if (id.isBlank() || id.length() > 64 || !ids.add(id)) {
				continue;
			}
			boolean memberHost = value.host() && !foundHost;
			foundHost |= memberHost;
			result.add(new TvRoomMember(
				id, safePlayerName(value.name()), memberHost,
				Math.clamp(value.protocol(), MIN_PROTOCOL, PROTOCOL)
			));
		}
		return List.copyOf(result);
	}

	/**
	 * 16 random bytes in URL-safe Base64 without padding give 22 characters, inside the 16–128
	 * token range Invite.parse accepts.
	 */
	private static String randomToken() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	/**
	 * Falls back to the exception class name when there is no message. Whitespace runs are
	 * collapsed, and long text is cut to 157 characters plus "...", 160 in total.
	 */
	private static String friendly(Throwable error) {
		String message = error.getMessage();
		if (message == null || message.isBlank()) {
			return error.getClass().getSimpleName();
		}
		message = message.replaceAll("\\s+", " ").trim();
		return message.length() > 160 ? message.substring(0, 157) + "..." : message;
	}

	/**
	 * Maps ports onto the 64,512-port range starting at 1024, wrapping at the top. For example,
	 * (38591, 1) gives 38592, and (65535, 1) gives (64511 + 1) mod 64512 = 0, so 1024.
	 */
	static int candidatePort(int preferredPort, int offset) {
		int first = Math.clamp(preferredPort, 1_024, 65_535) - 1_024;
		int range = 65_535 - 1_024 + 1;
		return 1_024 + Math.floorMod(first + offset, range);
	}

	/**
	 * Binds the first free port among 16 candidates, then port 0, which lets the system pick one.
	 * If that also fails, the first candidate's error is attached as suppressed to the error that
	 * is thrown.
	 */
	static ServerSocket openAvailableServer(int preferredPort) throws IOException {
		IOException firstFailure = null;
		for (int offset = 0; offset < AUTO_PORT_SCAN_LIMIT; offset++) {
			try {
				return bindServer(candidatePort(preferredPort, offset));
			} catch (IOException error) {
				if (firstFailure == null) {
					firstFailure = error;
				}
			}
		}
		try {
			return bindServer(0);
		} catch (IOException fallbackError) {
			if (firstFailure != null) {
				fallbackError.addSuppressed(firstFailure);
			}
			throw fallbackError;
		}
	}

	/**
	 * Address reuse is set before bind, and the socket is closed when bind fails so no handle
	 * leaks.
	 */
	private static ServerSocket bindServer(int port) throws IOException {
		ServerSocket server = new ServerSocket();
		try {
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(port));
			return server;
		} catch (IOException error) {
			try {
				server.close();
			} catch (IOException ignored) {
			}
			throw error;
		}
	}

	private static void closeSocket(Socket socket) {
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}

	/**
	 * JOINING lasts from beginJoin until a connection is installed; HOST also covers a relay that
	 * has delegated ownership.
	 */
	@Environment(EnvType.CLIENT)
	private enum Role {
		NONE,
		JOINING,
		PARTICIPANT,
		HOST
	}

	@Environment(EnvType.CLIENT)
	private enum ParticipantResult {
		FINISHED,
		RETRY_LEGACY
	}

	/**
	 * Shared skip progress for one TV, valid only for the entry it names.
	 */
	@Environment(EnvType.CLIENT)
	private record SkipStatus(String entryId, int votes, int required) {
	}

	@Environment(EnvType.CLIENT)
	private record Invite(String host, int port, String token) {
		/**
		 * Adds the scheme when it is missing (checked case-insensitively), so "host:38591/token"
		 * also parses. Input over 512 characters, user info, a query or fragment, a host that is
		 * missing or over 253 characters, a missing or out-of-range port, and tokens outside
		 * 16–128 URL-safe characters are all rejected. Every RuntimeException, including URI
		 * syntax errors, becomes one localized message with an example.
		 */
		static Invite parse(String value) {
			try {
				String text = value == null ? "" : value.trim();
				if (text.length() > 512) {
					throw new IllegalArgumentException();
				}
				if (!text.regionMatches(true, 0, "urltv://", 0, 8)) {
					text = "urltv://" + text;
				}
				URI uri = URI.create(text);
				String host = uri.getHost();
				int port = uri.getPort();
				String token = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/", "");
				if (!"urltv".equalsIgnoreCase(uri.getScheme()) || uri.getUserInfo() != null
					|| uri.getQuery() != null || uri.getFragment() != null || host == null
					|| host.isBlank() || host.length() > 253 || port < 1_024 || port > 65_535
					|| !token.matches("[A-Za-z0-9_-]{16,128}")) {
					throw new IllegalArgumentException();
				}
				return new Invite(host, port, token);
			} catch (RuntimeException error) {
				throw new IllegalArgumentException(TvI18n.text(
					"초대 주소 형식이 올바르지 않습니다. 예: urltv://주소:38591/초대토큰",
					"Invalid invite URL format. Example: urltv://address:38591/invite-token"
				));
			}
		}
	}

	/**
	 * A single flat shape for every message type; each type fills only its own fields, unset
	 * numbers read as 0, and Gson omits null fields when writing.
	 */
	@Environment(EnvType.CLIENT)
	private static final class Message {
		String type;
		int protocol;
		String token;
		String scope;
		String playerName;
		String playerUuid;
		String actorName;
		String reason;
		String invite;
		String emoji;
		String action;
		String tvId;
		String entryId;
		String memberId;
		String title;
		int port;
		int votes;
		int required;
		double actionValue;
		TvDefinition television;
		List<TvDefinition> televisions;
		List<TvRoomMember> members;
		boolean manualTransfer;
		boolean membersSupported;

		Message(String type) {
			this.type = type;
		}
	}

	/**
	 * One socket carrying UTF-8 JSON, one message per line, in both directions.
	 */
	@Environment(EnvType.CLIENT)
	private static final class Peer implements AutoCloseable {
		private final Socket socket;
		private final BufferedReader reader;
		private final BufferedWriter writer;

		Peer(Socket socket) throws IOException {
			this.socket = socket;
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream(),
				StandardCharsets.UTF_8));
			writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(),
				StandardCharsets.UTF_8));
		}

		/**
		 * Returns null at end of stream. A line whose JSON has no type becomes an IOException;
		 * malformed JSON makes Gson throw, which the callers' catch blocks also handle.
		 */
		Message read() throws IOException {
			String line = readBoundedLine();
			if (line == null) {
				return null;
			}
			Message message = GSON.fromJson(line, Message.class);
			if (message == null || message.type == null) {
				throw new IOException(TvI18n.text(
					"올바르지 않은 TV 방 메시지입니다.",
					"Invalid TV room message."
				));
			}
			return message;
		}

		/**
		 * Reads one character at a time so an oversized line fails at the cap instead of being
		 * buffered whole. Carriage returns are skipped, and a final line without a newline is
		 * still returned; null comes only at end of stream with nothing read.
		 */
		private String readBoundedLine() throws IOException {
			StringBuilder line = new StringBuilder();
			int value;
			while ((value = reader.read()) != -1 && value != '\n') {
				if (value == '\r') {
					continue;
				}
				if (line.length() >= MAX_MESSAGE_CHARS) {
					throw new IOException(TvI18n.text(
						"TV 방 메시지가 허용 크기를 초과했습니다.",
						"TV room message exceeds the allowed size."
					));
				}
				line.append((char) value);
			}
			return value == -1 && line.isEmpty() ? null : line.toString();
		}

		/**
		 * Synchronized so the client thread and reader threads never interleave lines. A write
		 * error or an oversized message closes the socket, and every later send returns without
		 * writing.
		 */
		synchronized void send(Message message) {
			if (socket.isClosed()) {
				return;
			}
			try {
				String json = GSON.toJson(message);
				if (json.length() > MAX_MESSAGE_CHARS) {
					throw new IOException(TvI18n.text(
						"TV 방 메시지가 허용 크기를 초과했습니다.",
						"TV room message exceeds the allowed size."
					));
				}
				writer.write(json);
				writer.newLine();
				writer.flush();
			} catch (IOException error) {
				close();
			}
		}

		/**
		 * Empty when the socket is not connected; the host uses it to build the migration invite
		 * from the successor's address.
		 */
		String remoteHost() {
			InetAddress address = socket.getInetAddress();
			return address == null ? "" : address.getHostAddress();
		}

		@Override
		public void close() {
			closeSocket(socket);
		}
	}

	/**
	 * The room server. The peers map defines membership and holds each name; the other maps, keyed
	 * by the same Peer, hold the protocol, a random member id and throttle times, and are cleared
	 * together when a peer leaves. delegatedHost, when set, is the member acting as host while
	 * this client keeps every connection. migrationSuccessor is the peer expected to answer a
	 * promote.
	 */
	@Environment(EnvType.CLIENT)
	private final class Host implements AutoCloseable {
		private final ServerSocket server;
		private final Map<Peer, String> peers = new ConcurrentHashMap<>();
		private final Map<Peer, Integer> peerProtocols = new ConcurrentHashMap<>();
		private final Map<Peer, String> peerIds = new ConcurrentHashMap<>();
		private final Map<Peer, Long> reactionTimes = new ConcurrentHashMap<>();
		private final Map<ActionNoticeKey, Long> actionNoticeTimes = new ConcurrentHashMap<>();
		private final Map<String, VoteBallot> skipBallots = new HashMap<>();
		/**
		 * Peers that failed or dropped during promotion are never chosen again by the automatic
		 * successor search of this server.
		 */
		private final Set<Peer> rejectedSuccessors = ConcurrentHashMap.newKeySet();
		private volatile boolean open = true;
		private volatile Peer migrationSuccessor;
		private volatile Peer delegatedHost;

		Host(int port) throws IOException {
			this(port, false);
		}

		Host(int port, boolean chooseAvailablePort) throws IOException {
			server = chooseAvailablePort
				? openAvailableServer(port)
				: bindServer(port);
		}

		int port() {
			return server.getLocalPort();
		}

		int peerCount() {
			return peers.size();
		}

		int compatibilityPeerCount() {
			return (int) peerProtocols.values().stream()
				.filter(protocol -> protocol < PROTOCOL)
				.count();
		}

		boolean isLocalHost() {
			return delegatedHost == null;
		}

		/**
		 * The local player always comes first with the id "host", flagged as host unless ownership
		 * was delegated. Peers follow, sorted by name ignoring case, with the per-connection
		 * random ids that kick and transfer requests use.
		 */
		List<TvRoomMember> memberSnapshot() {
			ArrayList<TvRoomMember> members = new ArrayList<>();
			String hostName = client.field_1724 == null
				? TvI18n.text("방장", "Host")
				: safePlayerName(client.field_1724.method_5477().getString());
			members.add(new TvRoomMember("host", hostName, delegatedHost == null, PROTOCOL));
			peers.entrySet().stream()
				.sorted(Map.Entry.comparingByValue(String.CASE_INSENSITIVE_ORDER))
				.forEach(entry -> members.add(new TvRoomMember(
				peerIds.getOrDefault(entry.getKey(), ""), entry.getValue(),
				entry.getKey() == delegatedHost,
				peerProtocols.getOrDefault(entry.getKey(), MIN_PROTOCOL)
			)));
			return List.copyOf(members);
		}

		/**
		 * Only peers on protocol 5 or later understand the member list.
		 */
		void broadcastMembers() {
			Message members = new Message("members");
			members.protocol = PROTOCOL;
			members.members = memberSnapshot();
			broadcastMinimumProtocol(members, 5);
		}

		int majorityRequired() {
			return TvRoomManager.majorityRequired(socialMemberCount());
		}

		/**
		 * For example, peers on protocols 8, 6 and 4 give 1 + 2 = 3 voters, because the protocol 4
		 * peer cannot vote.
		 */
		int socialMemberCount() {
			return 1 + (int) peerProtocols.values().stream()
				.filter(protocol -> protocol >= SOCIAL_PROTOCOL)
				.count();
		}

		/**
		 * Validates again, sends to every social peer including the sender, which shows the sender
		 * its own reaction, and then shows it locally.
		 */
		void broadcastReaction(String playerName, String tvId, String emoji) {
			String reactionTvId = manager.resolveRoomReactionTvId(tvId);
			if (reactionTvId == null) {
				return;
			}
			Message reaction = new Message("reaction");
			reaction.protocol = SOCIAL_PROTOCOL;
			reaction.actorName = safePlayerName(playerName);
			reaction.tvId = reactionTvId;
			reaction.emoji = normalizeReaction(emoji);
			broadcastMinimumProtocol(reaction, SOCIAL_PROTOCOL);
			manager.receiveRoomReaction(reaction.tvId, reaction.actorName, reaction.emoji);
		}

		/**
		 * A null origin means the local host. Remote origins are throttled per peer and action for
		 * 1.5 s regardless of TV. Notices for a TV the manager does not hold as shared are
		 * dropped.
		 */
		void acceptActionNotice(
			Peer origin,
			String playerName,
			String tvId,
			String action,
			double value
		) {
			String normalizedAction = normalizePlaybackAction(action);
			if (!validTvId(tvId) || normalizedAction == null
				|| !validPlaybackActionValue(normalizedAction, value)
				|| manager.find(tvId).filter(television -> television.shared).isEmpty()) {
				return;
			}
			if (origin != null) {
				ActionNoticeKey key = new ActionNoticeKey(origin, normalizedAction);
				long now = System.currentTimeMillis();
				Long previous = actionNoticeTimes.get(key);
				if (previous != null && now - previous < ACTION_NOTICE_COOLDOWN_MS) {
					return;
				}
				actionNoticeTimes.put(key, now);
			}
			String safeName = safePlayerName(playerName);
			Message broadcast = new Message("action_broadcast");
			broadcast.protocol = ACTION_NOTICE_PROTOCOL;
			broadcast.actorName = safeName;
			broadcast.tvId = tvId;
			broadcast.action = normalizedAction;
			broadcast.actionValue = value;
			// Seek notices go to every capable peer; other notices go only to the delegated host.
			if ("seek".equals(normalizedAction)) {
				broadcastMinimumProtocol(broadcast, ACTION_NOTICE_PROTOCOL);
				TvRoomManager.this.notify(actionNoticeText(safeName, tvId, normalizedAction, value));
			} else if (delegatedHost != null) {
				if (origin != delegatedHost
					&& peerProtocols.getOrDefault(delegatedHost, MIN_PROTOCOL) >= ACTION_NOTICE_PROTOCOL) {
					delegatedHost.send(broadcast);
				}
			} else if (origin != null) {
				TvRoomManager.this.notify(actionNoticeText(safeName, tvId, normalizedAction, value));
			}
		}

		/**
		 * Keeps one ballot per lower-cased TV id. A vote for a different entry starts a new ballot
		 * and clears the old shared status, and a repeat voter is ignored. Each counted vote is
		 * broadcast and mirrored locally. Once votes reach the majority, for example the second
		 * vote with 3 social members, skip_passed goes out, the ballot is dropped and the manager
		 * skips the entry.
		 */
		void castSkipVote(String voterId, String voterName, String tvId, String entryId) {
			if (!validTvId(tvId) || !validEntryId(entryId)
				|| !manager.canSkipEntry(tvId, entryId)) {
				return;
			}
			String normalizedTvId = tvId.toLowerCase(Locale.ROOT);
			VoteBallot ballot = skipBallots.get(normalizedTvId);
			if (ballot == null || !entryId.equals(ballot.entryId)) {
				ballot = new VoteBallot(entryId);
				skipBallots.put(normalizedTvId, ballot);
				skipVoteStatuses.remove(normalizedTvId);
			}
			if (!ballot.voters.add(voterId)) {
				return;
			}
			int votes = ballot.voters.size();
			int required = majorityRequired();
			Message status = new Message("skip_status");
			status.protocol = SOCIAL_PROTOCOL;
			status.tvId = tvId;
			status.entryId = entryId;
			status.actorName = safePlayerName(voterName);
			status.votes = votes;
			status.required = required;
			broadcastMinimumProtocol(status, SOCIAL_PROTOCOL);
			updateSkipStatus(tvId, entryId, votes, required, status.actorName);
			if (votes < required) {
				return;
			}
			String title = manager.skipEntryTitle(tvId, entryId);
			Message passed = new Message("skip_passed");
			passed.protocol = SOCIAL_PROTOCOL;
			passed.tvId = tvId;
			passed.entryId = entryId;
			passed.title = title;
			broadcastMinimumProtocol(passed, SOCIAL_PROTOCOL);
			skipBallots.remove(normalizedTvId);
			clearSkipVote(tvId, entryId);
			manager.receiveRoomSkipPassed(title);
			manager.skipQueueEntryFromVote(tvId, entryId);
		}

		/**
		 * Called whenever membership or delegation changes, since the majority depends on who is
		 * in the room.
		 */
		void clearSkipVotes() {
			skipBallots.clear();
			clearLocalSocialVotes();
			Message reset = new Message("skip_reset");
			reset.protocol = SOCIAL_PROTOCOL;
			broadcastMinimumProtocol(reset, SOCIAL_PROTOCOL);
		}

		/**
		 * The close message is sent before the socket closes; the peer's handle() thread then
		 * removes it and announces the departure.
		 */
		String kick(String memberId) {
			Peer target = peerById(memberId);
			if (target == null) {
				throw new IllegalArgumentException(TvI18n.text(
					"해당 참가자를 찾을 수 없습니다.",
					"Member not found."
				));
			}
			String name = peers.getOrDefault(target, TvI18n.text(
				"알 수 없는 참가자",
				"Unknown member"
			));
			Message kicked = new Message("close");
			kicked.reason = TvI18n.text(
				"방장이 공개 TV 방에서 추방했습니다.",
				"The host kicked you from the public TV room."
			);
			target.send(kicked);
			target.close();
			return name;
		}

		void start() {
			Thread thread = new Thread(this::acceptLoop, "url-tv-room-host");
			thread.setDaemon(true);
			thread.start();
		}

		void broadcast(Message message) {
			for (Peer peer : peers.keySet()) {
				peer.send(message);
			}
		}

		/**
		 * Peers with no recorded protocol are treated as MIN_PROTOCOL.
		 */
		void broadcastMinimumProtocol(Message message, int minimumProtocol) {
			for (Peer peer : peers.keySet()) {
				if (peerProtocols.getOrDefault(peer, MIN_PROTOCOL) >= minimumProtocol) {
					peer.send(message);
				}
			}
		}

		/**
		 * Used for migrate; peers below protocol 4 and the successor itself are skipped.
		 */
		void broadcastExcept(Peer excluded, Message message) {
			for (Peer peer : peers.keySet()) {
				if (peer != excluded && peerProtocols.getOrDefault(peer, MIN_PROTOCOL) >= 4) {
					peer.send(message);
				}
			}
		}

		/**
		 * Prefers the current delegated host if it is still connected, on protocol 4 or later and
		 * not rejected. Otherwise it picks the eligible peer with the highest protocol; with none,
		 * it returns false and nothing is sent.
		 */
		boolean beginMigration() {
			Peer preferred = delegatedHost;
			Peer successor = preferred != null && peers.containsKey(preferred)
				&& peerProtocols.getOrDefault(preferred, MIN_PROTOCOL) >= 4
				&& !rejectedSuccessors.contains(preferred)
				? preferred
				: peers.keySet().stream()
					.filter(peer -> peerProtocols.getOrDefault(peer, MIN_PROTOCOL) >= 4)
					.filter(peer -> !rejectedSuccessors.contains(peer))
					.max(Comparator.comparingInt(peer -> peerProtocols.getOrDefault(peer, MIN_PROTOCOL)))
					.orElse(null);
			if (successor == null) {
				return false;
			}
			startMigration(successor, false);
			return true;
		}

		/**
		 * The id "host" hands ownership back to this client by clearing the delegation. Other ids
		 * need a peer on protocol 7 or later. Choosing the current holder returns without changes.
		 * Otherwise votes reset and the member list is rebroadcast, which is how participants
		 * learn the new host.
		 */
		String delegateHost(String memberId) {
			final Peer successor;
			final String successorName;
			if ("host".equals(memberId)) {
				successor = null;
				successorName = client.field_1724 == null
					? TvI18n.text("이전 방장", "Previous host")
					: safePlayerName(client.field_1724.method_5477().getString());
			} else {
				successor = peerById(memberId);
				if (successor == null) {
					throw new IllegalArgumentException(TvI18n.text(
						"해당 참가자를 찾을 수 없습니다.",
						"Member not found."
					));
				}
				if (peerProtocols.getOrDefault(successor, MIN_PROTOCOL) < HOST_DELEGATION_PROTOCOL) {
					throw new IllegalStateException(TvI18n.text(
						"이 참가자는 연결 유지형 방장 이전을 지원하는 최신 SimpleTV가 필요합니다.",
						"This member needs the latest SimpleTV for connection-preserving host transfer."
					));
				}
				successorName = peers.getOrDefault(successor, TvI18n.text(
					"알 수 없는 참가자",
					"Unknown member"
				));
			}
			if (successor == delegatedHost) {
				return successorName;
			}
			delegatedHost = successor;
			clearSkipVotes();
			broadcastMembers();
			if (successor == null) {
				TvRoomManager.this.notify(class_2561.method_43470(TvI18n.text(
					"[SimpleTV] 방장 권한을 다시 넘겨받았습니다. 모든 연결은 유지됩니다.",
					"[SimpleTV] You are the host again. All connections remain active."
				)).method_27692(class_124.field_1060));
			} else {
				TvRoomManager.this.notify(class_2561.method_43470(TvI18n.text(
					"[SimpleTV] " + successorName
						+ "님에게 방장을 넘겼습니다. 일반 참가자로 방에 계속 남아 있습니다.",
					"[SimpleTV] Transferred host ownership to " + successorName
						+ ". You remain in the room as a member."
				)).method_27692(class_124.field_1060));
			}
			return successorName;
		}

		/**
		 * Requires the chosen peer to be on protocol 4 or later, the same floor that
		 * promotion_ready is held to.
		 */
		String beginMigration(String memberId) {
			Peer successor = peerById(memberId);
			if (successor == null) {
				throw new IllegalArgumentException(TvI18n.text(
					"해당 참가자를 찾을 수 없습니다.",
					"Member not found."
				));
			}
			if (peerProtocols.getOrDefault(successor, MIN_PROTOCOL) < MIN_PROTOCOL + 1) {
				throw new IllegalStateException(TvI18n.text(
					"이 참가자의 모드 버전은 방장 이전을 지원하지 않습니다.",
					"This member's mod version does not support room ownership transfer."
				));
			}
			startMigration(successor, true);
			return peers.getOrDefault(successor, TvI18n.text(
				"알 수 없는 참가자",
				"Unknown member"
			));
		}

		void cancelMigration() {
			migrationSuccessor = null;
		}

		/**
		 * The successor is told to bind the next port after this one, wrapped by candidatePort,
		 * and receives the full public TV snapshot to take over.
		 */
		private void startMigration(Peer successor, boolean manual) {
			migrationSuccessor = successor;
			Message promote = new Message("promote");
			promote.protocol = PROTOCOL;
			promote.port = candidatePort(port(), 1);
			promote.manualTransfer = manual;
			promote.televisions = manager.publicSnapshot();
			successor.send(promote);
		}

		/**
		 * Blank ids and "host" never match a peer; otherwise the first connection with that random
		 * id is returned.
		 */
		private Peer peerById(String memberId) {
			if (memberId == null || memberId.isBlank() || "host".equals(memberId)) {
				return null;
			}
			return peerIds.entrySet().stream()
				.filter(entry -> memberId.equals(entry.getValue()))
				.map(Map.Entry::getKey)
				.findFirst()
				.orElse(null);
		}

		void rejectSuccessor(Peer peer) {
			rejectedSuccessors.add(peer);
			if (migrationSuccessor == peer) {
				migrationSuccessor = null;
			}
		}

		/**
		 * Each accepted socket gets a 10-second read timeout for its hello and its own daemon
		 * thread. When 99 peers are connected, new sockets are closed without a reply. Errors
		 * raised after close() are not logged, because open is already false.
		 */
		private void acceptLoop() {
			while (open) {
				try {
					Socket socket = server.accept();
					socket.setTcpNoDelay(true);
					socket.setSoTimeout((int) TimeUnit.SECONDS.toMillis(10));
					if (peers.size() >= MAX_PEERS) {
						closeSocket(socket);
						continue;
					}
					Thread thread = new Thread(() -> handle(socket), "url-tv-room-peer");
					thread.setDaemon(true);
					thread.start();
				} catch (IOException error) {
					if (open) {
						LOGGER.warn("TV room accept failed", error);
					}
				}
			}
		}

		/**
		 * Validates the hello: type, protocol range, token, and scope per protocol. A failure gets
		 * an error reply and the finally block closes the socket without an announcement. An
		 * accepted peer is registered at once, and the client thread then sends it a snapshot,
		 * resets votes, rebroadcasts members and announces the join. The loop then serves
		 * requests, gating each type by protocol and, for host requests, by delegation.
		 */
		private void handle(Socket socket) {
			Peer peer = null;
			String playerName = TvI18n.text("알 수 없는 참가자", "Unknown member");
			try {
				peer = new Peer(socket);
				Message hello = peer.read();
				boolean scopeMatches = hello != null && (hello.protocol >= CONNECTION_SCOPE_PROTOCOL
					? roomScope.equals(hello.scope) : manager.currentScope().equals(hello.scope));
				if (hello == null || !"hello".equals(hello.type) || hello.protocol < MIN_PROTOCOL
					|| hello.protocol > PROTOCOL || !token.equals(hello.token) || !scopeMatches) {
					Message error = new Message("error");
					error.reason = TvI18n.text(
						"초대 토큰, 모드 버전 또는 Minecraft 서버 주소가 일치하지 않습니다.",
						"The invite token, mod version, or Minecraft server address does not match."
					);
					peer.send(error);
					return;
				}
				// The read timeout applies only to the hello; afterwards an idle member is never
				// disconnected for silence.
				socket.setSoTimeout(0);
				playerName = safePlayerName(hello.playerName);
				peers.put(peer, playerName);
				peerProtocols.put(peer, hello.protocol);
				peerIds.put(peer, randomToken());
				Peer joinedPeer = peer;
				final String joinedName = playerName;
				client.execute(() -> {
					if (role != Role.HOST || host != this || !peers.containsKey(joinedPeer)) {
						return;
					}
					clearSkipVotes();
					Message snapshot = new Message("snapshot");
					snapshot.protocol = PROTOCOL;
					snapshot.membersSupported = true;
					snapshot.televisions = manager.publicSnapshot();
					joinedPeer.send(snapshot);
					broadcastMembers();
					TvRoomManager.this.notify(class_2561.method_43470("[SimpleTV] " + TvI18n.text(
						joinedName + "님이 공개 TV 방에 참가했습니다.",
						joinedName + " joined the public TV room."
					)).method_27692(class_124.field_1060));
				});
				Message message;
				while ((message = peer.read()) != null) {
					// A delegated host's full snapshot is applied on the client thread and
					// rebroadcast only when the manager reports no conflict.
					if ("host_snapshot".equals(message.type) && joinedPeer == delegatedHost
						&& peerProtocols.getOrDefault(joinedPeer, MIN_PROTOCOL) >= HOST_DELEGATION_PROTOCOL) {
						List<TvDefinition> delegatedSnapshot = message.televisions == null
							? List.of() : message.televisions;
						client.execute(() -> {
							if (role == Role.HOST && host == this && joinedPeer == delegatedHost
								&& manager.applyPublicSnapshot(delegatedSnapshot) == null) {
								broadcastSnapshot();
							}
						});
						continue;
					}
					if ("update".equals(message.type) && message.television != null) {
						TvDefinition incoming = message.television;
						client.execute(() -> {
							if (role != Role.HOST || host != this || !peers.containsKey(joinedPeer)) {
								return;
							}
							// The manager is told whether this peer can carry shared speed, which
							// needs protocol 5.
							boolean peerSupportsSharedSpeed =
								peerProtocols.getOrDefault(joinedPeer, MIN_PROTOCOL) >= 5;
							if (manager.applyParticipantUpdate(incoming, joinedName, peerSupportsSharedSpeed)) {
								broadcastSnapshot();
							}
						});
					} else if ("reaction".equals(message.type)
						&& peerProtocols.getOrDefault(joinedPeer, MIN_PROTOCOL) >= SOCIAL_PROTOCOL) {
						// The cooldown is checked on this reader thread, so excess reactions are
						// dropped before reaching the client thread.
						String emoji = safeReaction(message.emoji);
						String requestedTvId = message.tvId;
						long now = System.currentTimeMillis();
						Long previous = reactionTimes.get(joinedPeer);
						if (emoji == null || (previous != null
							&& now - previous < REACTION_COOLDOWN_MS)) {
							continue;
						}
						reactionTimes.put(joinedPeer, now);
						client.execute(() -> {
							if (role == Role.HOST && host == this
								&& peers.containsKey(joinedPeer)) {
								broadcastReaction(joinedName, requestedTvId, emoji);
							}
						});
					} else if ("action_notice".equals(message.type)
						&& peerProtocols.getOrDefault(joinedPeer, MIN_PROTOCOL) >= ACTION_NOTICE_PROTOCOL) {
						String action = normalizePlaybackAction(message.action);
						String actionTvId = message.tvId;
						double actionValue = message.actionValue;
						if (!validTvId(actionTvId) || action == null
							|| !validPlaybackActionValue(action, actionValue)) {
							continue;
						}
						client.execute(() -> {
							if (role == Role.HOST && host == this && peers.containsKey(joinedPeer)) {
								acceptActionNotice(joinedPeer, joinedName, actionTvId, action, actionValue);
							}
						});
					} else if ("skip_vote".equals(message.type)
						&& peerProtocols.getOrDefault(joinedPeer, MIN_PROTOCOL) >= SOCIAL_PROTOCOL
						&& validTvId(message.tvId) && validEntryId(message.entryId)) {
						// The vote counts under the peer's random id, so reconnecting under a new
						// id lets a player vote again.
						String voterId = peerIds.getOrDefault(joinedPeer, "");
						String voteTvId = message.tvId;
						String voteEntryId = message.entryId;
						client.execute(() -> {
							if (role == Role.HOST && host == this && peers.containsKey(joinedPeer)
								&& !voterId.isBlank()) {
								castSkipVote(voterId, joinedName, voteTvId, voteEntryId);
							}
						});
					} else if ("host_kick".equals(message.type) && joinedPeer == delegatedHost
						&& peerProtocols.getOrDefault(joinedPeer, MIN_PROTOCOL) >= HOST_DELEGATION_PROTOCOL) {
						String requestedMemberId = message.memberId;
						client.execute(() -> {
							if (role == Role.HOST && host == this && joinedPeer == delegatedHost
								&& requestedMemberId != null && !"host".equals(requestedMemberId)) {
								try {
									kick(requestedMemberId);
								} catch (RuntimeException error) {
									LOGGER.debug("Delegated host kick failed: {}", friendly(error));
								}
							}
						});
					} else if ("host_transfer".equals(message.type) && joinedPeer == delegatedHost
						&& peerProtocols.getOrDefault(joinedPeer, MIN_PROTOCOL) >= HOST_DELEGATION_PROTOCOL) {
						String requestedMemberId = message.memberId;
						client.execute(() -> {
							if (role == Role.HOST && host == this && joinedPeer == delegatedHost
								&& requestedMemberId != null) {
								try {
									delegateHost(requestedMemberId);
								} catch (RuntimeException error) {
									LOGGER.debug("Delegated host transfer failed: {}", friendly(error));
								}
							}
						});
					} else if ("promotion_ready".equals(message.type)
						&& joinedPeer == migrationSuccessor
						&& message.protocol == peerProtocols.getOrDefault(joinedPeer, MIN_PROTOCOL)
						&& message.protocol >= 4
						&& message.port >= 1024 && message.port <= 65_535
						&& message.token != null && message.token.length() >= 16) {
						String successorAddress = joinedPeer.remoteHost();
						String migratedInvite = inviteAddress(successorAddress, message.port, message.token);
						Message migrate = new Message("migrate");
						migrate.protocol = PROTOCOL;
						migrate.invite = migratedInvite;
						broadcastExcept(joinedPeer, migrate);
						client.execute(() -> finishHostMigration(this, joinedName, migratedInvite));
						return;
					} else if ("promotion_failed".equals(message.type)
						&& joinedPeer == migrationSuccessor) {
						String reason = message.reason == null
							? TvI18n.text(
							"새 방을 열 수 없음", "Could not open a new room"
						) : message.reason;
						// The peer is excluded before the retry, so the automatic search moves on
						// to someone else.
						rejectSuccessor(joinedPeer);
						client.execute(() -> retryHostMigration(this, TvI18n.text(
							joinedName + "님이 새 방을 열지 못했습니다 (" + reason + ")",
							joinedName + " could not open a new room (" + reason + ")"
						)));
					} else if ("leave".equals(message.type)) {
						return;
					} else if ("ping".equals(message.type)) {
						peer.send(new Message("pong"));
					}
				}
			} catch (Exception error) {
				LOGGER.debug("TV room peer disconnected: {}", friendly(error));
			} finally {
				// Only registered peers are announced; rejected hellos leave wasParticipant false.
				// A departing delegated host hands ownership back unless it was the successor of a
				// migration in progress. A departing successor is rejected, and the migration is
				// retried or cancelled.
				boolean wasParticipant = false;
				Peer disconnectedPeer = peer;
				if (peer != null) {
					wasParticipant = peers.remove(peer) != null;
					peerProtocols.remove(peer);
					peerIds.remove(peer);
					reactionTimes.remove(peer);
					actionNoticeTimes.keySet().removeIf(key -> key.peer() == disconnectedPeer);
					peer.close();
				}
				final String departedName = playerName;
				final Peer departedPeer = peer;
				if (wasParticipant) {
					client.execute(() -> {
						if (role == Role.HOST && host == this) {
							if (delegatedHost == departedPeer
								&& (!migrationInProgress || migrationSuccessor != departedPeer)) {
								delegatedHost = null;
								TvRoomManager.this.notify(class_2561.method_43470(TvI18n.text(
									"[SimpleTV] 위임된 방장이 나가 이전 방장이 다시 방장을 맡습니다. 나머지 인원과 연결은 유지됩니다.",
									"[SimpleTV] The delegated host left, so the previous host is host again. All other members remain connected."
								)).method_27692(class_124.field_1054));
							}
							clearSkipVotes();
							TvRoomManager.this.notify(class_2561.method_43470("[SimpleTV] " + TvI18n.text(
								departedName + "님이 공개 TV 방에서 나갔습니다.",
								departedName + " left the public TV room."
							)).method_27692(class_124.field_1080));
							broadcastMembers();
							if (migrationInProgress && migrationSuccessor == departedPeer) {
								rejectSuccessor(departedPeer);
								retryHostMigration(this, TvI18n.text(
									departedName + "님의 연결이 끊어졌습니다.",
									"The connection to " + departedName + " was lost."
								));
							}
						}
					});
				}
			}
		}

		/**
		 * open is cleared first so the accept loop exits quietly once the server socket closes
		 * under it.
		 */
		@Override
		public void close() {
			open = false;
			delegatedHost = null;
			try {
				server.close();
			} catch (IOException ignored) {
			}
			for (Peer peer : peers.keySet()) {
				peer.close();
			}
			peers.clear();
			peerProtocols.clear();
			peerIds.clear();
			reactionTimes.clear();
			actionNoticeTimes.clear();
			skipBallots.clear();
		}
	}

	/**
	 * Equality uses the Peer object, which is compared by identity, together with the action, so
	 * each connection has its own cooldown per action.
	 */
	@Environment(EnvType.CLIENT)
	private record ActionNoticeKey(Peer peer, String action) {
	}

	/**
	 * Voters for one entry; the set drops repeat ids, so its size is the vote count.
	 */
	@Environment(EnvType.CLIENT)
	private static final class VoteBallot {
		private final String entryId;
		private final Set<String> voters = new HashSet<>();

		private VoteBallot(String entryId) {
			this.entryId = entryId;
		}
	}

	/**
	 * Brackets any address containing a colon unless it is already bracketed; unlike inviteFor it
	 * does not validate the result.
	 */
	private static String inviteAddress(String address, int port, String inviteToken) {
		String host = address == null ? "" : address.trim();
		if (host.indexOf(':') >= 0 && (!host.startsWith("[") || !host.endsWith("]"))) {
			host = "[" + host + "]";
		}
		return "urltv://" + host + ":" + port + "/" + inviteToken;
	}
}
