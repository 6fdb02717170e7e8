/*
 * Keeps one WebSocket connection per Minecraft server to a relay service and carries player
 * invites, six-letter room codes, shared radio and relayed TV-room traffic over it as Gson-encoded
 * JSON messages. tick drives the lifecycle: it hashes the current server address into a key,
 * connects with that key in the URL, pings a ready socket and refreshes the published room code.
 * onOpen sends a register message, and a "ready" reply moves the state to READY. Outbound calls
 * pass through sendIfReady or sendReady into a per-connection send queue that starts each
 * WebSocket operation only after the previous one finishes. Inbound text is reassembled by
 * RelayListener, dispatched in receive and handed to RadioManager, TvRelayRoomManager and
 * TvManager on the client thread through executeSafely. A generation counter, bumped by connect
 * and disconnectInternal, lets listeners, queued sends and posted callbacks notice that their
 * connection was replaced and drop their work.
 */
package space.lorrano.urltv;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fields are written from the tick caller, WebSocket listener threads and future completion
 * callbacks, so most are volatile. The send queue is guarded separately by sendQueueLock.
 */
@Environment(EnvType.CLIENT)
final class TvRelayClient implements AutoCloseable {
	private static final Logger LOGGER = LoggerFactory.getLogger("SimpleTV Relay");
    private static final int PROTOCOL = 1;
	/**
	 * 512 * 1024 = 524,288 characters. receive applies the cap to whole messages, and onText
	 * applies it to the running total of fragments.
	 */
	private static final int MAX_MESSAGE_CHARS = 512 * 1024;
	private static final int TV_ROOM_PROTOCOL = 1;
	/**
	 * Local per-target throttle on invites, keyed by the target's lower-cased UUID. It is separate
	 * from any cooldown the relay reports as "invite_cooldown".
	 */
	private static final long INVITE_COOLDOWN_MS = 60_000L;
	/**
	 * Six ASCII letters in either case. Codes arriving from the relay in handleRoomCodeReady and
	 * handleTvRoomState must also be upper case.
	 */
	private static final String ROOM_CODE_PATTERN = "[A-Za-z]{6}";
    private static final String MOD_VERSION = UrlTvClient.VERSION;
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	/**
	 * Shared by all connections; the WebSocket builder in connect sets the same 8-second connect
	 * timeout again for the handshake.
	 */
	private static final HttpClient HTTP = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(8))
			.build();
	/**
	 * 21,600,000 ms is six hours, the age after which tick re-sends room_code_create for a
	 * still-published invite.
	 */
	private static final long ROOM_CODE_REFRESH_INTERVAL_MS = 21_600_000L;
	/**
	 * Cap on sends that are queued or in flight on one connection; enqueueSend rejects the 129th
	 * instead of growing the chain.
	 */
	private static final int MAX_PENDING_SENDS = 128;
	/**
	 * How long closeGracefully waits for earlier sends plus the close frame before it aborts the
	 * socket.
	 */
	private static final long GRACEFUL_CLOSE_TIMEOUT_MS = 1_500L;

	private final class_310 client;
	private final TvManager manager;
	private final TvClientSettings settings;
	private final RadioManager radio;
    /**
     * Null until bindRoom is called, so every callback reads it into a local and checks for null
     * before use.
     */
    private volatile TvRelayRoomManager room;
    private final TvRelayFlowControl flowControl = new TvRelayFlowControl();

	/**
	 * Invites sent but not yet answered, keyed by requestId, so invite_result or error replies can
	 * find the target name and release its cooldown.
	 */
	private final Map<String, PendingInvite> pendingInvites = new ConcurrentHashMap<>();
	/**
	 * Lower-cased target UUID to send time in epoch ms. Entries older than INVITE_COOLDOWN_MS are
	 * pruned lazily in invitePlayer.
	 */
	private final Map<String, Long> inviteCooldowns = new ConcurrentHashMap<>();
	/**
	 * requestId to upper-cased code for room-code lookups. joinLegacyRoomCode clears it first, so
	 * only the newest lookup's reply is acted on.
	 */
	private final Map<String, String> pendingCodeJoins = new ConcurrentHashMap<>();
	private volatile WebSocket socket;
	private volatile State state = State.DISCONNECTED;
	private volatile String detail = TvI18n.text("마인크래프트 서버 접속 대기", "Waiting for a Minecraft server");
	private volatile String serverKey = "";
	/**
	 * Identifies the current connection attempt. Callbacks capture it and do nothing if it has
	 * moved on.
	 */
	private volatile long generation;
	/**
	 * Epoch ms before which tick will not try to connect; set by the backoff in fail and closed,
	 * reset to 0 on server change or reconnect.
	 */
	private volatile long reconnectAt;
	private volatile long lastPingAt;
	/**
	 * Consecutive failures since the last "ready"; it feeds the backoff shift and is reset by
	 * "ready", reconnect, disconnect and server changes.
	 */
	private volatile int retryCount;
	/**
	 * Room protocol the relay announced in "ready"; reset to 0 on every disconnect path, so
	 * isTvRoomReady is false until the next "ready".
	 */
	private volatile int serverTvRoomProtocol;
	/**
	 * Invite URL the user asked to publish as a room code. While non-blank, roomCode belongs to it
	 * and room-leave paths keep it.
	 */
	private volatile String pendingRoomInvite = "";
	/**
	 * requestId of the outstanding room_code_create; handleRoomCodeReady ignores replies for any
	 * other id.
	 */
	private volatile String pendingRoomCodeRequestId = "";
	private volatile String roomCode = "";
	private volatile long lastRoomCodeRefreshAt;
	private volatile long lastCallbackErrorAt;
	/**
	 * Not volatile: only read and written inside the client-thread task posted by executeSafely.
	 */
	private int suppressedCallbackErrors;
	/**
	 * Counts tick calls; tick resets it after every 20th call, so its body runs at most once per
	 * 20 calls.
	 */
	private int tickCounter;

    private final Object sendQueueLock = new Object();
    /**
     * Starts as a closed queue that rejects sends; register installs a live queue for each new
     * socket.
     */
    private SendQueue sendQueue = SendQueue.closed();

	TvRelayClient(class_310 client, TvManager manager, TvClientSettings settings, RadioManager radio) {
		this.client = client;
		this.manager = manager;
		this.settings = settings;
		this.radio = radio;
	}

	/**
	 * Lets the room manager be created after this client; until then room callbacks are silently
	 * skipped.
	 */
	void bindRoom(TvRelayRoomManager room) {
		this.room = room;
	}

    /**
     * Unlike sendReady, this also fails when the relay is connected but did not announce the
     * expected room protocol.
     */
    void requireTvRoomReady() {
        if (!isTvRoomReady()) {
            throw new IllegalStateException(TvI18n.text("중계 TV 방 서버에 연결되지 않았습니다: ", "Not connected to the relayed TV room service: ") + detail);
        }
	}

    boolean isTvRoomReady() {
        // The room protocol check matters because a relay that sends "ready" without
        // tvRoomProtocol leaves this at 0, which differs from TV_ROOM_PROTOCOL.
        return state == State.READY && socket != null && serverTvRoomProtocol == TV_ROOM_PROTOCOL;
	}

    /**
     * The returned requestId is what the room manager later matches against tv_room_state or error
     * replies. sendReady throws if the message could not be queued.
     */
    String createTvRoom(List<TvDefinition> televisions) {
        Message message = new Message("tv_room_create");
		message.protocol = TV_ROOM_PROTOCOL;
		message.tvRoomProtocol = TV_ROOM_PROTOCOL;
		message.requestId = requestId();
		message.televisions = televisions;
		sendReady(message);
		return message.requestId;
	}

	String joinTvRoom(String code) {
		Message message = new Message("tv_room_join");
		message.protocol = TV_ROOM_PROTOCOL;
		message.tvRoomProtocol = TV_ROOM_PROTOCOL;
		message.requestId = requestId();
		message.code = code;
		sendReady(message);
		return message.requestId;
	}

	void leaveTvRoom() {
        sendIfReady(new Message("tv_room_leave"));
		// A published invite keeps its code after leaving, because the code maps to that invite
		// rather than to the relayed room.
		if (pendingRoomInvite.isBlank()) roomCode = "";
    }

	/**
	 * No requestId is attached, so any error reply for this message is routed by its "tv_room_"
	 * code alone.
	 */
	void destroyTvRoom() {
		Message message = new Message("tv_room_destroy");
		sendReady(message);
	}

    boolean sendTvRoomSnapshotIfReady(List<TvDefinition> televisions) {
        // Returns false without sending when not room-ready or when flowControl is still backing
        // off the "tv_snapshot" key after a rate limit, so callers can try again later.
        if (!isTvRoomReady() || !flowControl.allows("tv_snapshot", System.currentTimeMillis())) return false;
		Message message = new Message("tv_room_snapshot");
		message.televisions = televisions;
		return sendIfReady(message);
	}

    boolean sendTvRoomUpdateIfReady(TvDefinition television) {
        if (!isTvRoomReady() || !flowControl.allows("tv_update", System.currentTimeMillis())) return false;
		Message message = new Message("tv_room_update");
		message.television = television;
		return sendIfReady(message);
	}

	/**
	 * Throws when disconnected, unlike the flow-controlled snapshot, update and action senders,
	 * which return false.
	 */
	void sendTvRoomReaction(String tvId, String emoji) {
		Message message = new Message("tv_room_reaction");
		message.tvId = tvId;
		message.emoji = emoji;
		sendReady(message);
	}

    /**
     * Gated on its own "tv_action" flow-control key, so a rate limit on snapshots does not block
     * actions.
     */
    boolean sendTvRoomAction(String tvId, String action, double value) {
        if (!isTvRoomReady() || !flowControl.allows("tv_action", System.currentTimeMillis())) return false;
        Message message = new Message("tv_room_action");
		message.tvId = tvId;
		message.action = action;
		message.actionValue = value;
        return sendIfReady(message);
	}

	void voteTvRoomSkip(String tvId, String entryId) {
		Message message = new Message("tv_room_skip_vote");
		message.tvId = tvId;
		message.entryId = entryId;
		sendReady(message);
	}

	void kickTvRoomMember(String memberId) {
		Message message = new Message("tv_room_kick");
		message.memberId = memberId;
		sendReady(message);
	}

	void transferTvRoomHost(String memberId) {
		Message message = new Message("tv_room_transfer");
		message.memberId = memberId;
		sendReady(message);
	}

	String setTvRoomInviteOnly(boolean enabled) {
		Message message = new Message("tv_room_settings");
		message.requestId = requestId();
		message.inviteOnly = enabled;
		sendReady(message);
		return message.requestId;
	}

	String requestTvRoomList() {
		Message message = new Message("tv_room_list");
		message.requestId = requestId();
		sendReady(message);
		return message.requestId;
	}

	String requestTvRoomJoin(String roomId) {
		Message message = new Message("tv_room_join_request");
		message.requestId = requestId();
		message.code = roomId;
		sendReady(message);
		return message.requestId;
	}

	void respondTvRoomJoin(String roomId, String applicantUuid, boolean accepted) {
		Message message = new Message("tv_room_join_response");
		message.code = roomId;
		message.targetUuid = applicantUuid;
		message.accepted = accepted;
		sendReady(message);
	}

	/**
	 * Radio messages carry PROTOCOL, while room messages either carry TV_ROOM_PROTOCOL or omit the
	 * field, which Gson writes as 0.
	 */
	void joinRadioChannel(String channel) {
		Message message = new Message("radio_join");
		message.protocol = PROTOCOL;
		message.channel = channel;
		sendReady(message);
	}

	void leaveRadioChannel() {
		Message message = new Message("radio_leave");
		message.protocol = PROTOCOL;
        // Uses sendIfReady so leaving a channel while disconnected is a silent no-op instead of an
        // exception.
        sendIfReady(message);
	}

	void addRadioTrack(String url, long startOffset, long playDuration) {
		Message message = new Message("radio_add");
		message.protocol = PROTOCOL;
		message.url = url;
		message.startOffset = startOffset;
		message.playDuration = playDuration;
		sendReady(message);
	}

    void updateRadioMetadata(String trackId, String title, long duration) {
        Message message = new Message("radio_metadata");
		message.protocol = PROTOCOL;
		message.trackId = trackId;
		message.title = title;
		message.duration = duration;
        // Metadata and track-end reports are best-effort: they return quietly if the relay is
        // down.
        sendIfReady(message);
	}

    void radioTrackEnded(String trackId) {
        Message message = new Message("radio_track_ended");
		message.protocol = PROTOCOL;
		message.trackId = trackId;
        sendIfReady(message);
	}

	void voteRadioSkip(String trackId) {
		Message message = new Message("radio_skip_vote");
		message.protocol = PROTOCOL;
		message.trackId = trackId;
		sendReady(message);
	}

	void removeRadioTrack(String trackId) {
		Message message = new Message("radio_remove");
		message.protocol = PROTOCOL;
		message.trackId = trackId;
		sendReady(message);
	}

	/**
	 * sendIfReady also returns false for a full queue or a serialization failure, so the thrown
	 * message may include a detail such as "Connected" even though the socket is up.
	 */
	private void sendReady(Message message) {
		if (!sendIfReady(message)) throw new IllegalStateException(TvI18n.text("중계 서버에 연결되지 않았습니다: ", "Not connected to the relay: ") + detail);
	}

	private boolean sendIfReady(Message message) {
        // The socket and generation are read before the state check, so the queued lambda targets
        // the connection that was current at this moment.
        WebSocket active = socket;
		long targetGeneration = generation;
        if (state != State.READY || active == null) return false;
        String payload;
        try {
            payload = GSON.toJson(message);
        } catch (RuntimeException ignored) {
			return false;
		}
		// On a transport error the failure callback tears down this connection, but only if it is
		// still the current one.
		return enqueueSend(active, targetGeneration, () -> active.sendText(payload, true),
                error -> transportFailed(active, targetGeneration, error));
	}

    /**
     * The payload is a fixed three-byte marker; tick calls this about every 25 seconds to keep the
     * connection alive.
     */
    private boolean sendPingIfReady() {
        WebSocket active = socket;
		long targetGeneration = generation;
        if (state != State.READY || active == null) return false;
        return enqueueSend(active, targetGeneration,
                () -> active.sendPing(ByteBuffer.wrap(new byte[] {'U', 'T', 'V'})),
                error -> transportFailed(active, targetGeneration, error));
	}

	// Sends are chained so only one WebSocket operation is outstanding at a time.
	private boolean enqueueSend(WebSocket active, long targetGeneration,
			Supplier<CompletableFuture<WebSocket>> operation, Consumer<Throwable> onFailure) {
		synchronized (sendQueueLock) {
			SendQueue queue = sendQueue;
			// Rejects when the queue was retired or replaced, belongs to another socket or
			// generation, or already holds MAX_PENDING_SENDS operations.
			if (!queue.accepting || queue.socket != active || queue.generation != targetGeneration || queue.pending >= MAX_PENDING_SENDS)
				return false;
			queue.pending++;
			// Each operation is composed on the previous tail, so it starts only when the earlier
			// send's future completes.
			CompletableFuture<Void> operationFuture = queue.tail.thenCompose(ignored -> {
				// A queue that was retired or replaced while this send waited makes it complete as
				// a success without touching the socket, so onFailure is not called for it.
				if (!isCurrentSendQueue(queue)) return CompletableFuture.completedFuture(null);
				try {
					CompletableFuture<WebSocket> sending = operation.get();
					if (sending == null)
						return CompletableFuture.failedFuture(new IllegalStateException("WebSocket send returned no completion future"));
					return sending.thenApply(value -> null);
				} catch (RuntimeException error) {
					return CompletableFuture.failedFuture(error);
				}
			});
			// The pending counter is decremented asynchronously after completion, outside the
			// chain's execution thread, and re-locks because enqueueSend reads it under the same
			// lock.
			CompletableFuture<Void> next = operationFuture.whenCompleteAsync((ignored, error) -> {
				synchronized (sendQueueLock) {
					queue.pending = Math.max(0, queue.pending - 1);
				}
				// A failure propagates through the chain: every later link on this queue completes
				// exceptionally without running its operation and calls its own onFailure, which
				// transportFailed then ignores once the socket is gone.
				if (error != null) {
					try {
						onFailure.accept(error);
					} catch (RuntimeException callbackError) {
						LOGGER.debug("Relay send failure callback failed", callbackError);
					}
				}
			});
			// The new tail is the completion-and-cleanup stage, so the next send waits for the
			// pending decrement as well as the socket operation.
			queue.tail = next;
			return true;
		}
	}

	/**
	 * Compares against the live fields under the lock, so a queued send skips itself once
	 * disconnectInternal, fail or closed has replaced the socket or bumped the generation.
	 */
	private boolean isCurrentSendQueue(SendQueue queue) {
		synchronized (sendQueueLock) {
			return queue.accepting && sendQueue == queue && socket == queue.socket && generation == queue.generation;
		}
	}

	/**
	 * Stops the previous queue before swapping, so sends aimed at it are rejected or skipped
	 * instead of interleaving with the new socket.
	 */
	private void installSendQueue(WebSocket active, long targetGeneration) {
		synchronized (sendQueueLock) {
			sendQueue.accepting = false;
			sendQueue = new SendQueue(active, targetGeneration);
		}
	}

	/**
	 * Returns the retired queue's tail so closeGracefully can wait for the operation in flight. If
	 * a newer queue is installed, it is left alone and an already completed future is returned.
	 */
	private CompletableFuture<Void> retireSendQueue(WebSocket active, long targetGeneration) {
		synchronized (sendQueueLock) {
			SendQueue queue = sendQueue;
			if (queue.socket != active || queue.generation != targetGeneration) return CompletableFuture.completedFuture(null);
			queue.accepting = false;
			sendQueue = SendQueue.closed();
			return queue.tail;
		}
	}

	/**
	 * Earlier send errors are swallowed with handle so the close frame is still attempted. A
	 * failed sendClose or no completion within GRACEFUL_CLOSE_TIMEOUT_MS falls through to abort.
	 */
	private void closeGracefully(WebSocket active, CompletableFuture<Void> previousSends) {
		previousSends.handle((ignored, error) -> null)
				.thenCompose(ignored -> {
					try {
						return active.sendClose(WebSocket.NORMAL_CLOSURE, "client disconnect").thenApply(value -> null);
					} catch (RuntimeException error) {
						return CompletableFuture.failedFuture(error);
					}
				})
				.orTimeout(GRACEFUL_CLOSE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
				.exceptionally(error -> {
					try {
						active.abort();
					} catch (RuntimeException ignored) {
					}
					return null;
				});
	}

    /**
     * Synchronized so two failing sends cannot both pass the check. The check itself ignores
     * reports for an older generation, a replaced socket or an already disconnected client.
     */
    private synchronized void transportFailed(WebSocket failedSocket, long targetGeneration, Throwable error) {
        if (generation != targetGeneration || socket != failedSocket || state == State.DISCONNECTED) return;
        fail(targetGeneration, error);
    }

	void tick() {
		if (++tickCounter < 20) return;
		tickCounter = 0;
		// While not on a server, disconnectInternal runs every cycle, but its early-return guard
		// stops repeated teardown once state and detail already match.
		if (client.field_1724 == null || client.field_1687 == null || client.method_1558() == null || client.method_1562() == null) {
			disconnectInternal(TvI18n.text("마인크래프트 서버 접속 대기", "Waiting for a Minecraft server"));
			return;
		}
		final String currentKey;
		try {
			// If the key cannot be computed, only the status detail changes and the existing
			// connection is left as is.
			currentKey = currentServerKey();
		} catch (RuntimeException error) {
			detail = TvI18n.text("서버 식별 실패: ", "Server identification failed: ") + friendly(error);
			return;
		}
		// A new key tears down the old connection. On the first key after startup or reconnect
		// serverKey is blank, so changedServer is false and backoffs and room state are kept.
		if (!currentKey.equals(serverKey)) {
			boolean changedServer = !serverKey.isBlank();
			disconnectInternal(TvI18n.text("새 서버 중계 연결 준비", "Preparing relay connection for the new server"));
			serverKey = currentKey;
			if (changedServer) {
				flowControl.clearBackoffs();
				TvRelayRoomManager activeRoom = room;
				if (activeRoom != null) activeRoom.onRelayServerChanged();
			}
			// Clearing retry state lets the new server connect on this same call instead of
			// waiting out the old backoff.
			retryCount = 0;
			reconnectAt = 0L;
		}
		long now = System.currentTimeMillis();
		// Reconnection happens here only once the backoff deadline has passed, e.g. reconnectAt =
		// now + 4000 waits for at least four more cycles.
		if ((state == State.DISCONNECTED || state == State.DISABLED) && now >= reconnectAt) {
			connect(currentKey);
        } else if (state == State.READY && socket != null && now - lastPingAt >= 25_000L) {
            if (sendPingIfReady()) lastPingAt = now;
		}
		// Keeps a published code alive: once six hours have passed since the last successful
		// create, the invite is registered again.
		if (state == State.READY && socket != null && !pendingRoomInvite.isBlank() && now - lastRoomCodeRefreshAt >= ROOM_CODE_REFRESH_INTERVAL_MS) {
			sendRoomCodeCreate();
		}
	}

	/**
	 * Trims before matching, so " AbCdEf " counts as a room code, while null or "ABC12D" does not.
	 */
	static boolean isRoomCode(String value) {
		return value != null && value.trim().matches(ROOM_CODE_PATTERN);
	}

	void publishRoomCode(String invite) {
		if (invite == null || !invite.startsWith("urltv://") || invite.length() > 256)
			throw new IllegalArgumentException(TvI18n.text("중계서버에 등록할 방 주소가 올바르지 않습니다.", "Invalid room address for relay registration."));
		// Re-publishing the same invite keeps the current code and refresh time, so it does not
		// trigger a new code notification.
		boolean sameRoom = invite.equals(pendingRoomInvite);
		pendingRoomInvite = invite;
		if (!sameRoom) {
			roomCode = "";
			pendingRoomCodeRequestId = "";
			lastRoomCodeRefreshAt = 0L;
		}
		// When offline, the invite is only stored; the "ready" handler sends room_code_create once
		// connected.
		if (state == State.READY && socket != null) sendRoomCodeCreate();
	}

	void clearRoomCode() {
		// Local state is cleared even when the clear message cannot be sent.
		pendingRoomInvite = "";
		pendingRoomCodeRequestId = "";
		roomCode = "";
		lastRoomCodeRefreshAt = 0L;
		Message clear = new Message("room_code_clear");
		clear.protocol = PROTOCOL;
		sendIfReady(clear);
	}

	String roomCode() {
		return roomCode;
	}

	void forgetTvRoomCode(String code) {
		// Comparison ignores case and is skipped while an invite is published, since the code then
		// belongs to it.
		if (pendingRoomInvite.isBlank() && code != null && code.equalsIgnoreCase(roomCode)) roomCode = "";
	}

	void joinLegacyRoomCode(String value) {
		if (state != State.READY || socket == null)
			throw new IllegalStateException(TvI18n.text("초대 중계 서버에 연결되지 않았습니다: ", "Not connected to the invite relay: ") + detail);
		// Input is normalized first, so " abcdef " becomes "ABCDEF" before validation and sending.
		String code = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
		if (!code.matches(ROOM_CODE_PATTERN))
			throw new IllegalArgumentException(TvI18n.text("참가 코드는 영문 6자리여야 합니다.", "Room code must contain six letters."));
		String requestId = java.util.UUID.randomUUID().toString().replace("-", "");
		// Only one code lookup is tracked: a newer request discards replies to older ones.
		pendingCodeJoins.clear();
		Message lookup = new Message("room_code_join");
		lookup.protocol = PROTOCOL;
		lookup.requestId = requestId;
		lookup.code = code;
		// Registered before sending so a fast reply finds the entry, and removed again if the send
		// is refused.
		pendingCodeJoins.put(requestId, code);
		if (!sendIfReady(lookup)) {
			pendingCodeJoins.remove(requestId);
			throw new IllegalStateException(TvI18n.text("참가 코드 요청을 중계 서버에 보내지 못했습니다.", "Could not send the room-code request to the relay."));
		}
	}

	void cancelPendingRoomJoins() {
		pendingCodeJoins.clear();
	}

	/**
	 * Reads the volatile invite once so a concurrent clearRoomCode cannot swap it mid-build.
	 */
	private void sendRoomCodeCreate() {
		String invite = pendingRoomInvite;
		if (invite.isBlank()) return;
		Message create = new Message("room_code_create");
		create.protocol = PROTOCOL;
		create.requestId = requestId();
		create.invite = invite;
		// Recorded before sending so a reply that arrives before sendIfReady returns still
		// matches.
		pendingRoomCodeRequestId = create.requestId;
		if (sendIfReady(create)) {
			lastRoomCodeRefreshAt = System.currentTimeMillis();
		} else if (create.requestId.equals(pendingRoomCodeRequestId)) {
			pendingRoomCodeRequestId = "";
		}
	}

	/**
	 * Returns the target's name as listed on the server, which can differ in case from
	 * requestedName. The result arrives later through invite_result or error.
	 */
	String invitePlayer(String requestedName, String invite) {
		if (state != State.READY || socket == null)
			throw new IllegalStateException(TvI18n.text("초대 중계 서버에 연결되지 않았습니다: ", "Not connected to the invite relay: ") + detail);
		if (requestedName == null || !requestedName.matches("[A-Za-z0-9_]{1,16}"))
			throw new IllegalArgumentException(TvI18n.text("올바른 플레이어 닉네임을 입력해 주세요.", "Enter a valid player name."));
		if (client.method_1562() == null || client.field_1724 == null)
			throw new IllegalStateException(TvI18n.text("멀티플레이 서버 연결을 찾지 못했습니다.", "Could not find a multiplayer server connection."));
		if (invite == null || !(invite.startsWith("urltv://") || isRoomCode(invite))) throw new IllegalArgumentException(TvI18n.text("올바른 TV 방 초대가 준비되지 않았습니다.", "A valid TV room invitation is not ready."));
		// Lookup is case-insensitive among the entries returned by method_1562().method_2880();
		// the first match wins.
		var target = client.method_1562().method_2880().stream()
				.filter(entry -> entry.method_2966().name().equalsIgnoreCase(requestedName))
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException(TvI18n.text("현재 서버에서 플레이어를 찾을 수 없습니다: ", "Player not found on the current server: ") + requestedName));
		String targetName = target.method_2966().name();
		String targetUuid = target.method_2966().id().toString();
		// Compares the target's UUID text with method_5845() of field_1724, ignoring case.
		if (targetUuid.equalsIgnoreCase(client.field_1724.method_5845()))
			throw new IllegalArgumentException(TvI18n.text("자기 자신에게는 초대할 수 없습니다.", "You cannot invite yourself."));

		long now = System.currentTimeMillis();
		// Expired cooldowns are pruned first so the lookup below only sees active ones.
		inviteCooldowns.entrySet().removeIf(entry -> now - entry.getValue() >= INVITE_COOLDOWN_MS);
		String cooldownKey = targetUuid.toLowerCase(Locale.ROOT);
		Long previousInviteAt = inviteCooldowns.get(cooldownKey);
		if (previousInviteAt != null) {
			// Rounds the remaining time up: sent at 0 and now 45,500 gives (60,000 − 45,500 + 999)
			// / 1000 = 15 seconds; at 59,999 it gives 1.
			long remainingSeconds = Math.max(1L, (previousInviteAt + INVITE_COOLDOWN_MS - now + 999L) / 1000L);
			throw new IllegalStateException(TvI18n.format("%s님은 %d초 후에 다시 초대할 수 있습니다.", "You can invite %s again in %d seconds.", targetName, remainingSeconds));
		}

		String requestId = java.util.UUID.randomUUID().toString().replace("-", "");
		Message message = new Message("invite");
		message.protocol = PROTOCOL;
		message.requestId = requestId;
		message.targetName = targetName;
		message.targetUuid = targetUuid;
		message.invite = invite;
		PendingInvite pending = new PendingInvite(targetName, cooldownKey, now);
		// The cooldown starts before sending; each failure path below releases it through
		// releaseCooldown.
		inviteCooldowns.put(cooldownKey, now);
		pendingInvites.put(requestId, pending);
        // The socket may have been cleared since the READY check at the top, so it is read again
        // here.
        WebSocket active = socket;
        if (active == null) {
			pendingInvites.remove(requestId);
			releaseCooldown(pending);
			throw new IllegalStateException(TvI18n.text("초대 중계 연결이 방금 종료되었습니다.", "The invite relay connection just closed."));
		}
        long targetGeneration = generation;
		String payload = GSON.toJson(message);
		// On a transport failure the invite is forgotten, its cooldown released, the connection
		// failed and the user told on the client thread.
		boolean queued = enqueueSend(active, targetGeneration, () -> active.sendText(payload, true), sendError -> {
				if (sendError == null) return;
				PendingInvite failedInvite = pendingInvites.remove(requestId);
                releaseCooldown(failedInvite);
				transportFailed(active, targetGeneration, sendError);
				executeSafely(() -> notify(class_2561.method_43470("[SimpleTV] " + TvI18n.text(targetName + "님 초대 전송 실패: ", "Failed to send invite to " + targetName + ": ") + friendly(sendError))
						.method_27692(class_124.field_1061)));
            });
        // A refused enqueue means nothing was sent, so the invite and cooldown are rolled back
        // before throwing.
        if (!queued) {
			RuntimeException error = new IllegalStateException("Relay send queue is full or no longer current");
			PendingInvite failed = pendingInvites.remove(requestId);
			releaseCooldown(failed);
			throw new IllegalStateException(TvI18n.text("초대 전송 중 중계 연결이 끊어졌습니다.", "The relay connection closed while sending the invite."), error);
		}
		return targetName;
	}

	String status() {
		// The switch covers every State constant, so no default branch is needed.
		return switch (state) {
			case DISABLED -> TvI18n.text("꺼짐 | ", "Disabled | ") + settings.relayUrl();
			case DISCONNECTED -> TvI18n.text("연결 안 됨 | ", "Disconnected | ") + detail + " | " + settings.relayUrl();
			case CONNECTING -> TvI18n.text("연결 중 | ", "Connecting | ") + settings.relayUrl();
			case REGISTERING -> TvI18n.text("사용자 등록 중 | ", "Registering user | ") + settings.relayUrl();
			case READY -> TvI18n.text("연결됨 | 닉네임 초대 사용 가능 | ", "Connected | Player-name invites available | ") + settings.relayUrl();
		};
	}

	/**
	 * Blanking serverKey makes the next tick see a new key and reset backoff, so the connection is
	 * rebuilt on that call.
	 */
	void reconnect() {
		serverKey = "";
		retryCount = 0;
		reconnectAt = 0L;
		disconnectInternal(TvI18n.text("다시 연결 준비", "Preparing to reconnect"));
	}

	/**
	 * Unlike reconnect, this also forgets the published invite, code, pending lookups and
	 * rate-limit backoffs.
	 */
	void disconnect() {
		disconnectInternal(TvI18n.text("마인크래프트 서버 접속 대기", "Waiting for a Minecraft server"));
		pendingRoomInvite = "";
		roomCode = "";
		pendingCodeJoins.clear();
		flowControl.clearBackoffs();
		serverKey = "";
		retryCount = 0;
        reconnectAt = 0L;
	}

	@Override
	public void close() {
		disconnect();
	}

	private void connect(String targetServerKey) {
		// Returns without changing state, so with no player tick retries on each later cycle.
		if (targetServerKey == null || targetServerKey.isBlank()) return;
		if (client.field_1724 == null) return;
		String playerName = client.field_1724.method_5477().getString();
		String playerUuid = client.field_1724.method_5845();
		// The pre-incremented generation invalidates callbacks from any earlier attempt before the
		// new socket exists.
		long targetGeneration = ++generation;
		state = State.CONNECTING;
		detail = TvI18n.text("Cloudflare 중계에 연결 중", "Connecting to Cloudflare relay");
		final URI endpoint;
		try {
			// Each server gets its own path under the configured relay URL, using the 64-character
			// hex key.
			endpoint = URI.create(settings.relayUrl() + "/" + targetServerKey);
		} catch (RuntimeException error) {
			fail(targetGeneration, error);
			return;
		}
		HTTP.newWebSocketBuilder()
				.connectTimeout(Duration.ofSeconds(8))
				.buildAsync(endpoint, new RelayListener(targetGeneration, playerName, playerUuid))
				.whenComplete((connected, connectError) -> {
            // Only handshake failures are handled here; a successful open continues in
            // RelayListener.onOpen.
            if (connectError != null) fail(targetGeneration, connectError);
				});
	}

	private void register(WebSocket webSocket, long targetGeneration, String playerName, String playerUuid) {
		// A disconnect or newer attempt happened while this handshake ran, so the late socket is
		// discarded.
		if (generation != targetGeneration) {
			webSocket.abort();
			return;
		}
		socket = webSocket;
		state = State.REGISTERING;
		// The queue must exist before the register message is enqueued, because enqueueSend only
		// accepts sends for the installed socket and generation.
		installSendQueue(webSocket, targetGeneration);
		detail = TvI18n.text("닉네임과 서버 채널 등록 중", "Registering player and server channel");
		Message register = new Message("register");
		register.protocol = PROTOCOL;
		register.name = playerName;
		register.uuid = playerUuid;
		register.modVersion = MOD_VERSION;
		register.tvRoomProtocol = TV_ROOM_PROTOCOL;
		String payload = GSON.toJson(register);
		// A refused registration fails the connection at once, so it gets the normal backoff
		// instead of sitting in REGISTERING.
		if (!enqueueSend(webSocket, targetGeneration, () -> webSocket.sendText(payload, true),
				error -> transportFailed(webSocket, targetGeneration, error))) {
			transportFailed(webSocket, targetGeneration, new IllegalStateException("Could not enqueue relay registration"));
		}
	}

	private void receive(long targetGeneration, String json) {
		// Stale or oversized text is dropped without closing the socket.
		if (generation != targetGeneration || json.length() > MAX_MESSAGE_CHARS) return;
		final Message message;
		try {
            message = GSON.fromJson(json, Message.class);
        } catch (RuntimeException ignored) {
            return;
        }
		// Malformed JSON and messages without a type are ignored; an unknown type falls to the
		// empty default.
		if (message == null || message.type == null) return;
		switch (message.type) {
			case "ready" -> {
				// A protocol mismatch aborts the socket; state is not changed here.
				if (message.protocol != PROTOCOL) {
					detail = TvI18n.text("중계 프로토콜 버전 불일치", "Relay protocol version mismatch");
                    WebSocket active = socket;
					if (active != null) active.abort();
					return;
				}
				// READY is set before the follow-up sends below, because sendIfReady refuses to
				// send in any other state.
				state = State.READY;
				serverTvRoomProtocol = message.tvRoomProtocol;
				detail = TvI18n.text("연결됨", "Connected");
				// A successful handshake resets the backoff, so the next failure waits 1 second
				// again.
				retryCount = 0;
				lastPingAt = System.currentTimeMillis();
				if (!pendingRoomInvite.isBlank()) sendRoomCodeCreate();
				radio.onRelayReady();
				TvRelayRoomManager activeRoom = room;
				if (activeRoom != null) executeSafely(targetGeneration, activeRoom::onRelayReady);
			}
			case "invite_result" -> handleInviteResult(message);
			case "invite" -> handleIncomingInvite(message);
			case "room_code_ready" -> handleRoomCodeReady(message);
			case "room_code_result" -> handleRoomCodeResult(message);
			case "radio_state" -> {
				// Computed on the receiving thread, so the current time is taken when the message
				// arrives, not when the client thread gets to the posted task.
				long startedAt = RelayClock.localStartedAt(message.startedAt, message.elapsedMs, System.currentTimeMillis());
				executeSafely(() -> radio.onState(message.channel, message.queue, message.currentTrackId, startedAt,
						message.memberCount, message.skipVotes, message.skipRequired));
			}
			case "tv_room_state" -> handleTvRoomState(targetGeneration, message);
			case "tv_room_member_update" -> executeSafely(targetGeneration,
					() -> {
						TvRelayRoomManager activeRoom = room;
						if (activeRoom != null) activeRoom.onMemberUpdate(message.actorName, message.television);
					});
			case "tv_room_reaction" -> executeSafely(targetGeneration,
					() -> {
						TvRelayRoomManager activeRoom = room;
						if (activeRoom != null) activeRoom.onReaction(message.actorName, message.tvId, message.emoji);
					});
			case "tv_room_action" -> executeSafely(targetGeneration,
					() -> {
						TvRelayRoomManager activeRoom = room;
						if (activeRoom != null) activeRoom.onAction(message.actorName, message.tvId, message.action, message.actionValue);
					});
			case "tv_room_skip_status" -> executeSafely(targetGeneration,
					() -> {
						TvRelayRoomManager activeRoom = room;
						if (activeRoom != null) activeRoom.onSkipStatus(message.actorName, message.tvId, message.entryId, message.votes, message.required);
					});
			case "tv_room_skip_passed" -> executeSafely(targetGeneration,
					() -> {
						TvRelayRoomManager activeRoom = room;
						if (activeRoom != null) activeRoom.onSkipPassed(message.tvId, message.entryId);
					});
			case "tv_room_kicked" -> executeSafely(targetGeneration,
					() -> {
						TvRelayRoomManager activeRoom = room;
						if (activeRoom != null) activeRoom.onKicked(message.code);
					});
			case "tv_room_destroyed" -> executeSafely(targetGeneration,
					() -> {
						TvRelayRoomManager activeRoom = room;
						if (activeRoom != null) activeRoom.onDestroyed(message.code);
					});
			case "tv_room_list" -> executeSafely(targetGeneration,
					() -> {
						TvRelayRoomManager activeRoom = room;
						if (activeRoom != null) activeRoom.onRoomList(message.rooms == null ? List.of() : message.rooms, message.requestId);
					});
			case "tv_room_join_request" -> executeSafely(targetGeneration,
					() -> manager.receiveRoomJoinRequest(message.code, message.applicantName, message.applicantUuid, message.expiresAt));
			case "tv_room_join_request_result" -> executeSafely(targetGeneration,
					() -> {
						TvRelayRoomManager activeRoom = room;
						if (activeRoom != null) activeRoom.onJoinRequestResult(message.status, message.code, message.requestId);
					});
			// Like leaveTvRoom, a code tied to a published invite survives the room leave.
			case "tv_room_left" -> {
				if (pendingRoomInvite.isBlank()) roomCode = "";
			}
			case "error" -> handleRelayError(targetGeneration, message);
			default -> {}
		}
	}

	private void handleInviteResult(Message message) {
		// Removing the entry makes a duplicate reply a no-op.
		PendingInvite pending = pendingInvites.remove(message.requestId);
		if (pending == null) return;
		String targetName = pending.targetName;
		// Any status other than "sent" frees the local cooldown so the user can retry at once.
		if (!"sent".equals(message.status)) releaseCooldown(pending);
		executeSafely(() -> {
			if ("sent".equals(message.status)) {
				notify(class_2561.method_43470("[SimpleTV] " + TvI18n.text(targetName + "님에게 방 초대를 보냈습니다.", "Sent a room invite to " + targetName + "."))
						.method_27692(class_124.field_1060));
			} else {
				notify(class_2561.method_43470("[SimpleTV] " + TvI18n.text(targetName + "님에게 방 초대를 보낼 수 없습니다. SimpleTV 설치와 연결 상태를 확인하세요.", "Could not invite " + targetName + ". Check their SimpleTV installation and connection."))
						.method_27692(class_124.field_1054));
			}
		});
	}

	private void handleIncomingInvite(Message message) {
		if (message.protocol != PROTOCOL || message.fromName == null || !message.fromName.matches("[A-Za-z0-9_]{1,16}")
				|| message.fromUuid == null || !message.fromUuid.matches("(?i)[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
				|| message.invite == null || !(message.invite.startsWith("urltv://") || isRoomCode(message.invite)) || message.invite.length() > 256
				|| message.expiresAt < System.currentTimeMillis() || message.expiresAt > System.currentTimeMillis() + 120_000L) return;
		executeSafely(() -> {
			if (client.field_1724 == null || client.method_1558() == null || client.method_1562() == null) return;
			// Only accept invites from a player who is actually on the current server.
			boolean senderPresent = client.method_1562().method_2880().stream()
					.anyMatch(entry -> entry.method_2966().id().toString().equalsIgnoreCase(message.fromUuid)
							&& entry.method_2966().name().equalsIgnoreCase(message.fromName));
			if (!senderPresent) return;
			manager.receiveRoomInvite(message.fromName, message.fromUuid, message.invite, message.expiresAt);
		});
	}

	private void handleRoomCodeReady(Message message) {
		// Accepts only the reply to the newest create for a still-published invite, carrying a
		// six-letter upper-case code.
		if (pendingRoomInvite.isBlank() || message.requestId == null || !message.requestId.equals(pendingRoomCodeRequestId)
				|| message.code == null || !message.code.matches("[A-Z]{6}")) return;
		pendingRoomCodeRequestId = "";
		String code = message.code;
		boolean changed = !code.equals(roomCode);
		roomCode = code;
		lastRoomCodeRefreshAt = System.currentTimeMillis();
		// The refresh time advances either way, but the chat message with the clickable code is
		// shown only when the code changed.
		if (!changed) return;
		executeSafely(() -> {
			if (client.field_1724 == null) return;
			class_2561 clickableCode = class_2561.method_43470(code)
					.method_27694(style -> style.method_10977(class_124.field_1075)
							.method_30938(true)
							.method_10958(new class_2558.class_10606(code))
							.method_10949(new class_2568.class_10613(class_2561.method_43470(TvI18n.text("클릭해서 참가 코드 복사", "Click to copy the room code")))));
			notify(class_2561.method_43470(TvI18n.text("[SimpleTV] 6자리 참가 코드: ", "[SimpleTV] Six-letter room code: ")).method_27692(class_124.field_1060)
					.method_10852(clickableCode)
					.method_10852(class_2561.method_43470(TvI18n.text(" (클릭해서 복사)", " (click to copy)")).method_27692(class_124.field_1080)));
		});
	}

	private void handleRoomCodeResult(Message message) {
		// Removing the entry means a second reply for the same request is ignored.
		String code = pendingCodeJoins.remove(message.requestId);
		if (code == null) return;
		if (!"found".equals(message.status) || message.invite == null || !message.invite.startsWith("urltv://") || message.invite.length() > 256) {
			executeSafely(() -> notify(class_2561.method_43470(TvI18n.text("[SimpleTV] 참가 코드를 찾을 수 없거나 만료되었습니다: ", "[SimpleTV] Room code was not found or has expired: ") + code)
					.method_27692(class_124.field_1061)));
			return;
		}
		String invite = message.invite;
		executeSafely(() -> {
			try {
				manager.joinResolvedRoom(invite);
				notify(class_2561.method_43470(TvI18n.text("[SimpleTV] 참가 코드로 공개 TV 방에 연결합니다: ", "[SimpleTV] Connecting to the public TV room using code: ") + code)
						.method_27692(class_124.field_1060));
			} catch (RuntimeException error) {
				notify(class_2561.method_43470(TvI18n.text("[SimpleTV] 참가 코드 연결 실패: ", "[SimpleTV] Room-code connection failed: ") + friendly(error))
						.method_27692(class_124.field_1061));
			}
		});
	}

	private void handleTvRoomState(long targetGeneration, Message message) {
		// Incomplete states are dropped before reaching the room manager: the code must be six
		// upper-case letters and host, televisions and members present.
		if (message.protocol != PROTOCOL || message.code == null || !message.code.matches("[A-Z]{6}")
				|| message.hostUuid == null || message.televisions == null || message.members == null) return;
		executeSafely(targetGeneration, () -> {
			TvRelayRoomManager activeRoom = room;
			// roomCode and settings are applied only when the room manager accepted the state.
			if (activeRoom != null && activeRoom.onRoomState(message.code, message.hostUuid, message.revision, message.televisions, message.members,
					message.requestId, message.status)) {
				roomCode = message.code;
				activeRoom.onRoomSettings(Boolean.TRUE.equals(message.inviteOnly), message.status);
			}
		});
	}

	private void handleRelayError(long targetGeneration, Message message) {
		TvRelayRoomManager currentRoom = room;
		String rateLimitKey = TvRelayFlowControl.normalizeKey(message.rateLimitKey);
		// A rate limit on one of the three TV traffic keys; e.g. code "rate_limited" with key
		// "tv_update" backs off only updates and skips chat.
		boolean tvTrafficRateLimit = "rate_limited".equals(message.code)
				&& ("tv_snapshot".equals(rateLimitKey) || "tv_update".equals(rateLimitKey) || "tv_action".equals(rateLimitKey));
		// A rate limit with no requestId and an unknown key is treated as global and applied under
		// the empty key.
		boolean unscopedRateLimit = "rate_limited".equals(message.code)
				&& (message.requestId == null || message.requestId.isBlank()) && !tvTrafficRateLimit;
		// Everything else, including a rate limit tied to a requestId with a non-TV key, is
		// handled as a request error.
		if (!tvTrafficRateLimit && !unscopedRateLimit) {
			boolean ownedRoomRequest = currentRoom != null && currentRoom.ownsRoomRequest(message.requestId);
			// Room errors go to the room manager: any code with a "tv_room_" prefix, or any error
			// whose requestId the room manager claims.
			if (message.code != null && (message.code.startsWith("tv_room_") || ownedRoomRequest)) {
				executeSafely(targetGeneration, () -> {
					TvRelayRoomManager activeRoom = room;
					if (activeRoom != null) activeRoom.onRoomError(message.code, message.reason, message.requestId, message.retryAfterMs);
				});
				return;
			}
			// A failed request may be an invite, a room-code create or a code lookup; each
			// matching record is cleared so it does not linger.
			PendingInvite pending = message.requestId == null ? null : pendingInvites.remove(message.requestId);
			releaseCooldown(pending);
			if (message.requestId != null && message.requestId.equals(pendingRoomCodeRequestId)) pendingRoomCodeRequestId = "";
			String targetName = pending == null ? null : pending.targetName;
			String joinCode = message.requestId == null ? null : pendingCodeJoins.remove(message.requestId);
			boolean radioError = message.code != null && message.code.startsWith("radio_");
			String prefix = radioError ? TvI18n.text("라디오 중계 오류", "Radio relay error")
					: joinCode != null ? TvI18n.text("참가 코드 확인 실패", "Room-code lookup failed")
					: targetName == null ? TvI18n.text("방 초대 오류", "Room invitation error")
					: TvI18n.text(targetName + "님 초대 실패", "Invite to " + targetName + " failed");
			String reason;
			if ("invite_cooldown".equals(message.code) && targetName != null) {
				// Rounds up to whole seconds: 2,500 ms gives 3 and 0 gives the minimum of 1.
				long seconds = Math.max(1L, (message.retryAfterMs + 999L) / 1000L);
				reason = TvI18n.format("%s님은 %d초 후에 다시 초대할 수 있습니다.", "You can invite %s again in %d seconds.", targetName, seconds);
			} else if ("invite_only_host".equals(message.code)) {
				reason = TvI18n.text("초대한 사람만 들어올 수 있는 방이라 방장만 초대할 수 있습니다.", "This room is invite-only, so only the host can invite players.");
			} else {
				reason = message.reason != null && !message.reason.isBlank() ? message.reason
						: message.code == null ? TvI18n.text("알 수 없는 오류", "Unknown error") : message.code;
			}
			executeSafely(() -> notify(class_2561.method_43470("[SimpleTV] " + prefix + ": " + reason).method_27692(class_124.field_1061)));
			return;
		}
        // Rate-limit path: the backoff is recorded before the room manager is told, so its sends
        // are already blocked when it reacts.
        long now = System.currentTimeMillis();
        String appliedKey = unscopedRateLimit ? "" : rateLimitKey;
        flowControl.applyBackoff(appliedKey, message.retryAfterMs, now);
        executeSafely(targetGeneration, () -> {
            TvRelayRoomManager activeRoom = room;
            if (activeRoom != null) activeRoom.onRelayRateLimited(appliedKey, message.retryAfterMs);
        });
        // TV traffic limits are surfaced only through onRelayRateLimited, without a chat message.
        if (tvTrafficRateLimit) return;
        if (flowControl.shouldNotifyGenericRateLimit(now, message.retryAfterMs)) {
            executeSafely(targetGeneration, () -> notify(class_2561.method_43470(TvI18n.text("[SimpleTV] 중계 요청이 너무 많아 잠시 TV 동기화를 쉽니다.",
                    "[SimpleTV] Too many relay requests were sent; TV sync is pausing briefly.")).method_27692(class_124.field_1054)));
        }
    }

    private void fail(long targetGeneration, Throwable error) {
        // The guard makes repeated reports for one failure a no-op once teardown has run.
        if (generation != targetGeneration || (state == State.DISCONNECTED && socket == null)) return;
        WebSocket failedSocket = socket;
        socket = null;
        // Retiring the queue makes sends still waiting in it skip themselves instead of writing to
        // the aborted socket.
        retireSendQueue(failedSocket, targetGeneration);
        if (failedSocket != null) {
            try { failedSocket.abort(); } catch (RuntimeException ignored) {}
        }
		serverTvRoomProtocol = 0;
		pendingRoomCodeRequestId = "";
		// Outstanding invites lose their cooldowns because their replies can no longer arrive on a
		// new socket.
		clearPendingInvites();
		pendingCodeJoins.clear();
        radio.onRelayDisconnected();
		TvRelayRoomManager activeRoom = room;
		if (activeRoom != null) executeSafely(activeRoom::onRelayDisconnected);
        state = State.DISCONNECTED;
        detail = friendly(error);
        // Exponential backoff capped at 10 seconds.
        long delay = Math.min(10_000L, 1_000L << Math.min(4, retryCount++));
        // retryCount 0 to 3 gives 1, 2, 4 and 8 seconds; from 4 on, 16 seconds is capped to 10.
        reconnectAt = System.currentTimeMillis() + delay;
    }

    private void closed(long targetGeneration, int statusCode, String reason) {
        // Same teardown as fail, but the socket is not aborted because the peer already closed it.
        if (generation != targetGeneration || (state == State.DISCONNECTED && socket == null)) return;
        WebSocket closedSocket = socket;
        socket = null;
        retireSendQueue(closedSocket, targetGeneration);
		serverTvRoomProtocol = 0;
		pendingRoomCodeRequestId = "";
		clearPendingInvites();
		pendingCodeJoins.clear();
        radio.onRelayDisconnected();
		TvRelayRoomManager activeRoom = room;
		if (activeRoom != null) executeSafely(activeRoom::onRelayDisconnected);
        state = State.DISCONNECTED;
        // Falls back to the status code when the relay closed without a reason.
        detail = reason == null || reason.isBlank() ? TvI18n.text("중계 연결 종료(", "Relay connection closed (") + statusCode + ")" : reason;
        long delay = Math.min(10_000L, 1_000L << Math.min(4, retryCount++));
        reconnectAt = System.currentTimeMillis() + delay;
    }

    private void disconnectInternal(String reason) {
        // Avoids bumping the generation and re-notifying radio and room managers when nothing has
        // changed since the last identical call.
        if (state == State.DISCONNECTED && socket == null && reason.equals(detail)) return;
		long closingGeneration = generation;
        // Bumping the generation first makes listeners and queued callbacks of the old socket
        // ignore anything that still arrives.
        generation++;
        WebSocket oldSocket = socket;
        socket = null;
		CompletableFuture<Void> previousSends = retireSendQueue(oldSocket, closingGeneration);
		serverTvRoomProtocol = 0;
		pendingRoomCodeRequestId = "";
		// The old socket gets a close frame after its in-flight send, instead of an abort that
		// could cut a message.
		if (oldSocket != null) closeGracefully(oldSocket, previousSends);
		clearPendingInvites();
		pendingCodeJoins.clear();
        radio.onRelayDisconnected();
		TvRelayRoomManager activeRoom = room;
		if (activeRoom != null) executeSafely(activeRoom::onRelayDisconnected);
        state = State.DISCONNECTED;
        detail = reason;
    }

	private String currentServerKey() {
		// Resolved addresses key by IP text and port, unresolved ones by lower-cased host name and
		// port; other address types use manager.currentScope().
		SocketAddress remote = client.method_1562().method_48296().method_10755();
		String scope;
		if (remote instanceof InetSocketAddress internet) {
			String host = internet.getAddress() == null
					? internet.getHostString().toLowerCase(Locale.ROOT)
					: internet.getAddress().getHostAddress();
			scope = host + ":" + internet.getPort();
		} else {
			scope = manager.currentScope();
		}
        try {
            // SHA-256 yields 32 bytes, written as 64 lower-case hex characters, so the raw address
            // never appears in the relay URL.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(scope.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private void notify(class_2561 message) {
        // Messages are dropped when field_1724 is null.
        if (client.field_1724 != null) client.field_1724.method_7353(message, false);
    }

	private void executeSafely(Runnable action) {
		// Captures the generation at call time, so a task queued before a disconnect is skipped
		// even if it runs afterwards.
		executeSafely(generation, action);
	}

	// Runs on the client thread and drops the callback if the connection has been replaced meanwhile.
	private void executeSafely(long targetGeneration, Runnable action) {
		client.execute(() -> {
			// Checked on the client thread, so callbacks posted before a reconnect are skipped.
			if (generation != targetGeneration) return;
			try {
				action.run();
			} catch (RuntimeException error) {
				long now = System.currentTimeMillis();
				// Logs at most one callback error per 5 seconds and counts the rest, reporting the
				// count with the next logged error.
				if (now - lastCallbackErrorAt >= 5_000L) {
					int suppressed = suppressedCallbackErrors;
					suppressedCallbackErrors = 0;
					lastCallbackErrorAt = now;
					LOGGER.warn("Ignored invalid relay callback{}", suppressed == 0 ? "" : " (" + suppressed + " similar errors suppressed)", error);
				} else {
					suppressedCallbackErrors++;
				}
			}
		});
	}

    private static String friendly(Throwable error) {
        // Walks to the deepest cause, so a CompletionException from the send chain shows the
        // underlying I/O message; the self-cause check prevents looping.
        Throwable current = error;
        while (current.getCause() != null && current.getCause() != current) current = current.getCause();
        String message = current.getMessage();
        if (message == null || message.isBlank()) return current.getClass().getSimpleName();
        message = message.replaceAll("\\s+", " ").trim();
        // Whitespace is collapsed and messages over 160 characters are cut to 157 plus "...",
        // exactly 160.
        return message.length() > 160 ? message.substring(0, 157) + "..." : message;
    }

    private static String requestId() {
        // A random UUID without hyphens: 32 hex characters.
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

	private void releaseCooldown(PendingInvite pending) {
		// The two-argument remove deletes the cooldown only if it still holds this invite's send
		// time, so a newer invite's cooldown survives.
		if (pending != null) inviteCooldowns.remove(pending.cooldownKey, pending.sentAt);
	}

	private void clearPendingInvites() {
		// Releases every outstanding invite's cooldown before forgetting the invites.
		for (PendingInvite pending : pendingInvites.values()) releaseCooldown(pending);
		pendingInvites.clear();
	}

	/**
	 * Per-connection send chain. All fields except socket and generation are read and written
	 * under sendQueueLock.
	 */
	@Environment(EnvType.CLIENT)
	private static final class SendQueue {
		final WebSocket socket;
		final long generation;
		/**
		 * The last stage of the chain; new sends are composed onto it, and retireSendQueue hands
		 * it to closeGracefully.
		 */
		CompletableFuture<Void> tail = CompletableFuture.completedFuture(null);
		/**
		 * Operations queued or running, bounded by MAX_PENDING_SENDS.
		 */
		int pending;
		boolean accepting;

		private SendQueue(WebSocket socket, long generation) {
			this.socket = socket;
			this.generation = generation;
			// A queue without a socket is born closed, which is what closed() relies on.
			this.accepting = socket != null;
		}

		/**
		 * Generation −1 never equals a real generation, which starts at 0 and only increases.
		 */
		static SendQueue closed() {
			return new SendQueue(null, -1L);
		}
	}

	/**
	 * sentAt doubles as the cooldown value, letting releaseCooldown remove only its own entry.
	 */
	@Environment(EnvType.CLIENT)
	private record PendingInvite(String targetName, String cooldownKey, long sentAt) {}

	/**
	 * Lifecycle: connect sets CONNECTING, onOpen and register set REGISTERING, the "ready" reply
	 * sets READY, and every teardown path returns to DISCONNECTED.
	 */
	@Environment(EnvType.CLIENT)
	private enum State {
        DISABLED,
        DISCONNECTED,
        CONNECTING,
        REGISTERING,
        READY
    }

	/**
	 * One flat shape for all messages in both directions. Gson omits null object fields, while
	 * primitive fields such as protocol are written even when 0.
	 */
	@Environment(EnvType.CLIENT)
	private static final class Message {
        String type;
        int protocol;
        String name;
        String uuid;
        String targetName;
		String targetUuid;
		String fromName;
		String fromUuid;
		String invite;
		String requestId;
		String status;
		String code;
		String reason;
        String modVersion;
        String latestVersion;
        String updateUrl;
        String rateLimitKey;
		int tvRoomProtocol;
        long expiresAt;
        long retryAfterMs;
        String channel;
        String url;
        String title;
        String trackId;
        String currentTrackId;
        long duration;
        long startOffset;
        long playDuration;
        long startedAt;
        /**
         * Boxed so a message without elapsedMs stays null.
         */
        Long elapsedMs;
        int memberCount;
        int skipVotes;
        int skipRequired;
		int votes;
		int required;
		double actionValue;
        long revision;
        String hostUuid;
        String actorName;
        String actorUuid;
        String applicantName;
        String applicantUuid;
        String tvId;
		String entryId;
		String emoji;
		String action;
        String memberId;
		boolean accepted;
		/**
		 * Boxed so a missing value stays null; handleTvRoomState treats null as false.
		 */
		Boolean inviteOnly;
        TvDefinition television;
        List<TvDefinition> televisions;
        List<TvRoomMember> members;
        List<TvRelayRoomInfo> rooms;
        List<RadioTrack> queue;

        Message(String type) {
            this.type = type;
        }
    }

	/**
	 * One listener per connection attempt; it carries that attempt's generation so its events stop
	 * mattering once the client moves on.
	 */
	@Environment(EnvType.CLIENT)
	private final class RelayListener implements WebSocket.Listener {
		private final long targetGeneration;
		private final String playerName;
		private final String playerUuid;
		/**
		 * Holds fragments of the current text message until the final part arrives.
		 */
		private final StringBuilder textBuffer = new StringBuilder();

		private RelayListener(long targetGeneration, String playerName, String playerUuid) {
			this.targetGeneration = targetGeneration;
			this.playerName = playerName;
			this.playerUuid = playerUuid;
		}

		@Override
		public void onOpen(WebSocket webSocket) {
			TvRelayClient.this.register(webSocket, targetGeneration, playerName, playerUuid);
			// The JDK WebSocket delivers messages only on demand, so each request(1) here and in
			// onText allows exactly one more message.
			webSocket.request(1L);
		}

		@Override
		public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
			// Fragments are accumulated until the final part, with the same size cap as whole messages.
			if (textBuffer.length() + data.length() > MAX_MESSAGE_CHARS) {
				// Aborting stops delivery; the oversized message is never dispatched.
				webSocket.abort();
				return CompletableFuture.completedFuture(null);
			}
			textBuffer.append(data);
			if (last) {
				String message = textBuffer.toString();
				// Reset before dispatch so the next message starts from an empty buffer.
				textBuffer.setLength(0);
				TvRelayClient.this.receive(targetGeneration, message);
			}
			// Requested after dispatch, so the next message is delivered only after receive
			// returns.
			webSocket.request(1L);
			return CompletableFuture.completedFuture(null);
		}

		@Override
		public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
			// The teardown in closed ignores this if the generation already moved on.
			TvRelayClient.this.closed(targetGeneration, statusCode, reason);
			return CompletableFuture.completedFuture(null);
		}

		@Override
		public void onError(WebSocket webSocket, Throwable error) {
			// Also reached after abort from a protocol mismatch or oversized text; fail applies
			// backoff if this is still the current generation.
			TvRelayClient.this.fail(targetGeneration, error);
		}
	}

}
