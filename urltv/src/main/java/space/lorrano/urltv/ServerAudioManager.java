/*
 * Plays server-directed audio on the client: server JSON messages set the current track and the
 * desired pause, elapsed and volume state, and each tick loads, seeks, pauses and checks limits
 * against that state. Loading is asynchronous. loadCurrent resolves an MRL, finishLoad picks an
 * audio source and may resolve again, and finishAudioLoad creates and starts the player. Each
 * callback is moved onto the client thread with execute and dropped if the track key or MRL has
 * changed since. Failed loads back off up to six attempts, and the client reports hello, disabled,
 * metadata and ended messages back on the same channel.
 */
package space.lorrano.urltv;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.URI;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.watermedia.api.player.MRL;
import org.watermedia.api.player.MediaPlayer;
import org.watermedia.api.player.PlayerAPI;
import org.watermedia.api.util.MediaQuality;
import org.watermedia.api.util.MediaType;

/**
 * Client playback for SimpleRadio server audio.
 *
 * <p>The server owns the queue, playback offset, and play-duration limit.
 * This class only loads the received URL locally, follows the server's
 * desired timestamp, and reports when the client's local playback of a
 * track is complete.</p>
 */
@Environment(EnvType.CLIENT)
final class ServerAudioManager {
    /**
     * HTML escaping is off, so characters such as < or & in titles are written literally in
     * outgoing JSON.
     */
    private static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .create();
    private static final Logger LOGGER = LoggerFactory.getLogger("SimpleTV/SimpleRadio");
    /**
     * Once reached, nextLoadAttemptAt becomes Long.MAX_VALUE and tick stops retrying until a
     * different track key or a release resets the counter.
     */
    private static final int MAX_LOAD_ATTEMPTS = 6;
    /**
     * The player must keep playing without error for this long before the failure counter is
     * cleared.
     */
    private static final long STABLE_PLAYBACK_RESET_MS = 10_000L;
    /**
     * For a state message about the already loaded track, a seek happens only when the player's
     * time drifts from the computed position by more than this.
     */
    private static final long RESYNC_TOLERANCE_MS = 1_500L;

    private final class_310 client;
    private final TvManager manager;

    /**
     * The last accepted track; null means nothing should play and tick will not load.
     */
    private ServerTrack current;
    private long startedAt;
    /**
     * A percentage clamped to 0..300 by handle and multiplied with the local radio volume in
     * updateVolume.
     */
    private int serverVolume = 100;
    private MRL mrl;
    private MediaPlayer player;
    /**
     * Identifies the id, url, offset and duration the player was built for, and is compared
     * against incoming tracks to decide between reload and resync.
     */
    private String loadedTrackKey = "";
    /**
     * True from loadCurrent until the player starts or a retry is scheduled, so tick does not
     * start a second load meanwhile.
     */
    private boolean loadPending;
    private int loadFailures;
    private long nextLoadAttemptAt;
    /**
     * -1 means no stable-playback window is open.
     */
    private long stablePlaybackSince = -1L;
    /**
     * Absolute media time in ms still to be reached, or -1 when no seek is pending.
     */
    private long pendingSeek = -1L;
    private long nextSeekAttemptAt;
    /**
     * Set once the player accepted the seek, after which processPendingSeek waits for arrival
     * instead of reissuing it.
     */
    private boolean seekRequested;
    private boolean desiredPaused;
    /**
     * Server-reported elapsed ms as of stateReceivedAt; currentPosition adds wall-clock time since
     * then while unpaused.
     */
    private long pausedElapsed;
    private long stateReceivedAt;
    private boolean endedReported;
    private boolean helloSent;
    private int tickCounter;
    /**
     * NaN makes the first updateVolume after a new player always push its gain.
     */
    private float appliedGain = Float.NaN;

    ServerAudioManager(final class_310 client, final TvManager manager) {
        this.client = client;
        this.manager = manager;
    }

    /**
     * The same ID and codec are registered for both directions, and every received payload is
     * passed to handle.
     */
    void registerNetworking() {
        PayloadTypeRegistry.playS2C().register(ServerAudioPayload.ID, ServerAudioPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ServerAudioPayload.ID, ServerAudioPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(ServerAudioPayload.ID,
                (payload, context) -> this.handle(payload.json()));
    }

    void tick() {
        final boolean enabled = this.manager.serverAudioEnabled();
        // Messages are sent only when method_1562 returns non-null and the payload type can be
        // sent, the same check send repeats.
        final boolean canCommunicate = this.client.method_1562() != null
                && ClientPlayNetworking.canSend(ServerAudioPayload.ID);
        if (!enabled) {
            // "disabled" is sent only if "hello" was sent earlier, so a server that was never
            // greeted is not told about a toggle-off.
            if (this.helloSent && canCommunicate) {
                this.send(new Outgoing("disabled", UrlTvClient.VERSION, null, null, 0L));
            }
            this.helloSent = false;
            this.current = null;
            this.releasePlayer();
            return;
        }

        // helloSent is cleared by disabling and by disconnect, so re-enabling or reconnecting
        // greets the server again.
        if (!this.helloSent && canCommunicate) {
            this.send(new Outgoing("hello", UrlTvClient.VERSION, null, null, 0L));
            this.helloSent = true;
        }

        // Retries a load once the backoff time has passed; after the last allowed failure that
        // time is Long.MAX_VALUE, so this never fires.
        if (this.current != null
                && !this.loadPending
                && this.player == null
                && System.currentTimeMillis() >= this.nextLoadAttemptAt) {
            this.loadCurrent();
        }

        if (this.player == null) return;
        this.resetLoadFailuresAfterStablePlayback();
        // The seek runs before the pause step because applyPauseState does nothing while a seek is
        // still pending.
        this.processPendingSeek();
        this.applyPauseState();
        this.checkPlaybackLimit();
        // The rest runs on every fifth call: calls one to four return here, and the fifth resets
        // the counter to 0.
        if (++this.tickCounter < 5) return;
        this.tickCounter = 0;
        this.updateVolume();
        // Polls for the end as a backup to the ENDED status callback; endedReported limits it to
        // one report per loaded player.
        if (this.player.ended() && !this.endedReported && this.current != null) {
            this.endedReported = true;
            this.send(new Outgoing("ended", UrlTvClient.VERSION, this.current.id, null, 0L));
        }
    }

    /**
     * Clears server state and the player; helloSent is reset so the next connection sends hello
     * again.
     */
    void onDisconnected() {
        this.helloSent = false;
        this.current = null;
        this.startedAt = 0L;
        this.desiredPaused = false;
        this.pausedElapsed = 0L;
        this.stateReceivedAt = 0L;
        this.releasePlayer();
    }

    void close() {
        this.onDisconnected();
    }

    private void handle(final String json) {
        if (json == null || json.length() > ServerAudioPayload.MAX_BYTES) return;
        final Incoming message;
        try {
            message = GSON.fromJson(json, Incoming.class);
        } catch (RuntimeException ignored) {
            return;
        }
        if (message == null || message.type == null) return;
        if ("stop".equals(message.type)) {
            this.current = null;
            this.startedAt = 0L;
            this.desiredPaused = false;
            this.pausedElapsed = 0L;
            this.stateReceivedAt = 0L;
            this.releasePlayer();
            return;
        }
        // Any other type, a missing track, or a track failing normalize is ignored; normalize also
        // clamps the track's fields in place.
        if (!"state".equals(message.type) || message.track == null
                || !message.track.normalize()) {
            return;
        }
        // When server audio is disabled locally, a state message still drops the current track.
        if (!this.manager.serverAudioEnabled()) {
            this.current = null;
            this.releasePlayer();
            return;
        }
        this.current = message.track;
        this.startedAt = Math.max(0L, message.startedAt);
        this.desiredPaused = message.paused;
        this.pausedElapsed = Math.max(0L, message.elapsed);
        this.stateReceivedAt = System.currentTimeMillis();
        // Gson leaves an absent volume field at 0, which mutes the track.
        this.serverVolume = Math.clamp(message.volume, 0, 300);
        LOGGER.debug("Received track {}: start={}ms, segment={}ms, elapsed={}ms, paused={}", this.current.id,
                this.current.startOffset, this.current.playDuration, this.pausedElapsed, this.desiredPaused);
        // A matching key means the existing player can be kept and only position and pause state
        // are resynced; otherwise the track is reloaded.
        if (!Objects.equals(this.loadedTrackKey, playbackKey(this.current))) {
            this.loadCurrent();
        } else if (this.player != null) {
            final long targetPosition = this.currentPosition();
            // Reseeks when a seek is already pending, to refresh its target, or on drift: a player
            // at 40,000 ms with a target of 42,000 ms is 2,000 ms off, above 1,500, so it seeks.
            if (this.pendingSeek >= 0L
                    || Math.abs(Math.max(0L, this.player.time()) - targetPosition) > RESYNC_TOLERANCE_MS) {
                this.queueSeek(targetPosition);
            }
            if (this.desiredPaused && this.player.playing()) {
                this.player.pause();
            } else if (!this.desiredPaused && this.player.paused()) {
                this.player.resume();
            }
        }
    }

    private void loadCurrent() {
        final ServerTrack track = this.current;
        if (track == null) return;
        final String trackKey = playbackKey(track);
        final boolean sameTarget = Objects.equals(this.loadedTrackKey, trackKey);
        // The old player is discarded in every case; backoff is reset only for a new key, so
        // retries of the same track keep counting failures.
        this.discardPlayer();
        if (!sameTarget) {
            this.loadFailures = 0;
            this.nextLoadAttemptAt = 0L;
        }
        this.loadedTrackKey = trackKey;
        this.loadPending = true;
        // The seek target is queued before a player exists so the start lands at the server's
        // offset once processPendingSeek runs.
        this.queueSeek(this.currentPosition());
        this.endedReported = false;
        this.mrl = SimpleTvMedia.mrl(track.url);
        final MRL target = this.mrl;
        // On a retry a regenerable MRL is forced to reload instead of reusing its failed result.
        if (this.loadFailures > 0 && target.status().regenerable()) {
            target.reload();
        }
        // The callback is moved onto the client thread and captures the track id and key so
        // finishLoad can detect a stale result.
        target.subscribe(resolved -> this.client.execute(
                () -> this.finishLoad(track.id, trackKey, resolved)));
    }

    private void finishLoad(final String trackId, final String trackKey, final MRL resolved) {
        // Drops the result if the track changed, audio was disabled, or a newer MRL replaced this
        // one.
        if (this.current == null || !this.manager.serverAudioEnabled()
                || !Objects.equals(this.current.id, trackId)
                || !Objects.equals(this.loadedTrackKey, trackKey)
                || this.mrl != resolved) return;
        final String ffmpegError = SimpleTvMedia.ffmpegProblem();
        // A failed resolution or an ffmpeg problem schedules a retry and shows a chat message in
        // the field_1061 style.
        if (!resolved.status().loaded() || ffmpegError != null) {
            this.scheduleLoadRetry();
            this.notify(ffmpegError != null
                    ? "[SimpleRadio] " + ffmpegError
                    : TvI18n.text("[SimpleRadio] 노래를 불러오지 못했습니다.",
                    "[SimpleRadio] Could not load the track."), class_124.field_1061);
            return;
        }
        // Takes the first AUDIO source, keeping index 0 when none is marked as audio.
        int sourceIndex = 0;
        for (int index = 0; index < resolved.sources().size(); index++) {
            if (resolved.sources().get(index).type() == MediaType.AUDIO) {
                sourceIndex = index;
                break;
            }
        }
        final MRL audioOnly = SimpleTvAudioPlatform.audioOnly(resolved, sourceIndex);
        // An identical object needs no further resolution; a different one is resolved first, and
        // its follow-up load uses source index 0.
        if (audioOnly != resolved) {
            this.mrl = audioOnly;
            audioOnly.subscribe(audio -> this.client.execute(
                    () -> this.finishAudioLoad(trackId, trackKey, audio, 0)));
            return;
        }
        this.finishAudioLoad(trackId, trackKey, resolved, sourceIndex);
    }

    private void finishAudioLoad(final String trackId, final String trackKey,
                                 final MRL resolved, final int sourceIndex) {
        // The same staleness guard as finishLoad, since a second asynchronous resolution may have
        // run in between.
        if (this.current == null || !this.manager.serverAudioEnabled()
                || !Objects.equals(this.current.id, trackId)
                || !Objects.equals(this.loadedTrackKey, trackKey)
                || this.mrl != resolved) return;
        final String ffmpegError = SimpleTvMedia.ffmpegProblem();
        if (!resolved.status().loaded() || ffmpegError != null) {
            this.scheduleLoadRetry();
            this.notify(ffmpegError != null
                    ? "[SimpleRadio] " + ffmpegError
                    : TvI18n.text("[SimpleRadio] 오디오 소스를 불러오지 못했습니다.",
                    "[SimpleRadio] Could not load the audio source."), class_124.field_1061);
            return;
        }

        final MediaPlayer created;
        try {
            // Creation exceptions and a null result both go to the retry path.
            created = PlayerAPI.player(resolved, sourceIndex,
                    () -> null,
                    PlayerAPI::jsEngine);
        } catch (RuntimeException error) {
            LOGGER.warn("Could not create server-audio player for track {}: {}", trackId,
                    WaterMediaCompat.shortError(error, "unknown media error"));
            this.scheduleLoadRetry();
            return;
        }
        if (created == null) {
            this.scheduleLoadRetry();
            return;
        }
        this.player = created;
        try {
            // The video size is set small because only the audio is played.
            this.player.quality(MediaQuality.LOWEST);
            this.player.scale(426, 240);
            // The server owns queue semantics. WaterMedia's own repeat would
            // make playDuration impossible to enforce.
            this.player.repeat(false);
            // Status callbacks are moved onto the client thread, and the player == created check
            // ignores callbacks from a player already discarded.
            this.player.onStatus((statusPlayer, oldStatus, newStatus) -> {
                if (newStatus == MediaPlayer.Status.ERROR) {
                    this.client.execute(() -> {
                        if (this.player == created && this.current != null
                                && Objects.equals(this.loadedTrackKey, trackKey))
                            this.scheduleLoadRetry();
                    });
                } else if (newStatus == MediaPlayer.Status.ENDED) {
                    this.client.execute(() -> {
                        if (this.player == created && this.manager.serverAudioEnabled()
                                && !this.endedReported && this.current != null
                                && Objects.equals(this.loadedTrackKey, trackKey)) {
                            this.endedReported = true;
                            this.send(new Outgoing("ended", UrlTvClient.VERSION,
                                    trackId, null, 0L));
                        }
                    });
                }
            });
            // Gain is applied before starting so the first audio plays at the right level.
            this.updateVolume();
            // Start first, then seek to the desired absolute offset below.
            final boolean started = this.desiredPaused
                    ? WaterMediaCompat.startPaused(this.player)
                    : WaterMediaCompat.start(this.player);
            // A refused start is turned into an exception so it shares the logging and retry path
            // below.
            if (!started) throw new IllegalStateException(
                    "WaterMedia refused to start the server-audio player");
        } catch (RuntimeException error) {
            LOGGER.warn("Could not start server-audio track {}: {}", trackId,
                    WaterMediaCompat.shortError(error, "unknown media error"));
            this.scheduleLoadRetry();
            return;
        }
        // The seek target is recomputed because wall-clock time passed during the asynchronous
        // load.
        this.loadPending = false;
        this.queueSeek(this.currentPosition());
        this.processPendingSeek();
        // Report only after WaterMedia actually started this resolved source.
        final MRL.Source selected = resolved.sources().isEmpty() ? null
                : resolved.sources().get(Math.clamp(sourceIndex, 0,
                resolved.sources().size() - 1));
        final String discoveredTitle = selected != null && selected.metadata() != null
                ? selected.metadata().title() : this.current.title;
        final long discoveredDuration = selected != null && selected.metadata() != null
                ? Math.max(0L, selected.metadata().durationMs()) : 0L;
        final String title = discoveredTitle == null || discoveredTitle.isBlank()
                ? this.current.title : discoveredTitle;
        // Metadata goes out only while audio is still enabled and the same track key is loaded.
        if (this.manager.serverAudioEnabled()
                && Objects.equals(this.loadedTrackKey, trackKey))
            this.send(new Outgoing("metadata", UrlTvClient.VERSION,
                    trackId, title, discoveredDuration));
    }

    /**
     * Gain is server volume times local radio volume, both as percentages: 150 and 80 give 1.5 ×
     * 0.8 = 1.2. It is zero when disabled or when unfocused with the mute option on, and is pushed
     * only when it moves by more than 0.001.
     */
    private void updateVolume() {
        if (this.player == null) return;
        final boolean muted = !this.manager.serverAudioEnabled()
                || (this.manager.muteWhenUnfocusedEnabled() && !this.client.method_1569());
        final float gain = muted ? 0F
                : (this.serverVolume / 100F)
                * this.manager.radio().volume() / 100F;
        if (Float.isNaN(this.appliedGain)
                || Math.abs(this.appliedGain - gain) > 0.001F) {
            AudioGainBridge.setGain(this.player, gain);
            this.appliedGain = gain;
        }
    }

    /**
     * With startOffset 30,000 and playDuration 60,000, the track is reported ended once media time
     * reaches 90,000; a playDuration of 0 means no limit.
     */
    private void checkPlaybackLimit() {
        if (this.player == null || this.current == null || this.endedReported
                || this.current.playDuration <= 0L) return;
        if (!this.player.playing()) return;
        final long playbackEnd = safeAdd(this.current.startOffset,
                this.current.playDuration);
        // Measured by media time, so a stalled player does not use up the limit.
        if (this.player.time() < playbackEnd) return;
        this.endedReported = true;
        this.send(new Outgoing("ended", UrlTvClient.VERSION, this.current.id, null, 0L));
    }

    /**
     * A seek counts as done within 500 ms of the target or up to 1,500 ms past it: a target of
     * 10,000 and a time of 11,200 completes it. Until the player accepts a seek, it is retried at
     * most once per second.
     */
    private void processPendingSeek() {
        if (this.player == null || this.pendingSeek < 0L) return;
        final long now = System.currentTimeMillis();
        final long time = Math.max(0L, this.player.time());
        final long delta = Math.abs(time - this.pendingSeek);
        if (this.seekRequested && (delta <= 500L
                || time >= this.pendingSeek
                && time - this.pendingSeek <= 1_500L)) {
            this.clearPendingSeek();
            return;
        }
        // Waits until the player can play; a live or unseekable stream then drops the seek.
        if (!this.player.canPlay()) return;
        // A live or unseekable stream cannot be positioned.
        if (this.player.live() || !this.player.canSeek()) {
            this.clearPendingSeek();
            return;
        }
        if (now < this.nextSeekAttemptAt) return;
        this.nextSeekAttemptAt = now + 1_000L;
        // A rejected seek leaves seekRequested false, so it is tried again after the one-second
        // gap.
        if (this.player.seek(this.pendingSeek)) this.seekRequested = true;
    }

    private void applyPauseState() {
        // Pause and resume are held back while a seek is pending.
        if (this.player == null || this.pendingSeek >= 0L) return;
        if (this.desiredPaused && this.player.playing()) {
            this.player.pause();
        } else if (!this.desiredPaused && this.player.paused()) {
            this.player.resume();
        }
    }

    /**
     * Position is startOffset plus elapsed, where elapsed grows with wall-clock time since the
     * state arrived unless paused. The result is kept between startOffset and the smaller of
     * duration and startOffset + playDuration. With offset 20,000, elapsed 5,000, 3,000 ms since
     * receipt and playDuration 6,000, absolute is 28,000, capped to 26,000.
     */
    private long currentPosition() {
        if (this.current == null) return 0L;
        long elapsed = Math.max(0L, this.pausedElapsed);
        if (!this.desiredPaused && this.stateReceivedAt > 0L) {
            elapsed = safeAdd(elapsed,
                    Math.max(0L, System.currentTimeMillis() - this.stateReceivedAt));
        }
        long absolute = safeAdd(this.current.startOffset, elapsed);
        final long natural = this.current.duration > 0L
                ? this.current.duration : Long.MAX_VALUE;
        long maximum = natural;
        if (this.current.playDuration > 0L) {
            final long playbackEnd = safeAdd(this.current.startOffset,
                    this.current.playDuration);
            maximum = Math.min(maximum, playbackEnd);
        }
        return Math.max(this.current.startOffset, Math.min(absolute, maximum));
    }

    private void queueSeek(final long target) {
        // A target of 0 or less is the start of the media, so nothing needs seeking.
        if (target <= 0L) {
            this.clearPendingSeek();
            return;
        }
        this.pendingSeek = target;
        this.seekRequested = false;
        // Clearing the attempt time lets the new target be tried on the next call.
        this.nextSeekAttemptAt = 0L;
    }

    private void clearPendingSeek() {
        this.pendingSeek = -1L;
        this.seekRequested = false;
        this.nextSeekAttemptAt = 0L;
    }

    /**
     * Every caller passes a non-negative right operand, so only upward overflow needs handling;
     * the result saturates at Long.MAX_VALUE.
     */
    private static long safeAdd(final long left, final long right) {
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    /**
     * Covers only the fields that change what is played, so a new title or duration does not force
     * a reload.
     */
    private static String playbackKey(final ServerTrack track) {
        return track.id + '\n' + track.url + '\n' + track.startOffset + '\n'
                + track.playDuration;
    }

    /**
     * Failures 1 to 5 wait 1, 2, 4, 8 and 16 seconds; the sixth stops retries altogether.
     */
    private void scheduleLoadRetry() {
        this.discardPlayer();
        this.loadPending = false;
        this.loadFailures = Math.min(MAX_LOAD_ATTEMPTS, this.loadFailures + 1);
        if (this.loadFailures >= MAX_LOAD_ATTEMPTS) {
            this.nextLoadAttemptAt = Long.MAX_VALUE;
            return;
        }
        final long delay = Math.min(30_000L,
                1_000L << Math.min(5, this.loadFailures - 1));
        this.nextLoadAttemptAt = System.currentTimeMillis() + delay;
    }

    /**
     * Clears the failure count after 10 seconds of continuous error-free playback, and any
     * interruption restarts the window.
     */
    private void resetLoadFailuresAfterStablePlayback() {
        if (this.loadFailures <= 0 || this.player == null
                || this.player.error() || !this.player.playing()) {
            this.stablePlaybackSince = -1L;
            return;
        }
        final long now = System.currentTimeMillis();
        if (this.stablePlaybackSince < 0L) {
            this.stablePlaybackSince = now;
        } else if (now - this.stablePlaybackSince >= STABLE_PLAYBACK_RESET_MS) {
            this.loadFailures = 0;
            this.nextLoadAttemptAt = 0L;
            this.stablePlaybackSince = -1L;
        }
    }

    /**
     * Clears per-player state but keeps loadedTrackKey and the failure counters, which
     * releasePlayer resets as well.
     */
    private void discardPlayer() {
        final MediaPlayer old = this.player;
        this.player = null;
        this.stablePlaybackSince = -1L;
        this.appliedGain = Float.NaN;
        this.mrl = null;
        this.clearPendingSeek();
        this.endedReported = false;
        MediaRelease.later(old, "server-audio");
    }

    /**
     * Drops the message silently when it cannot be sent.
     */
    private void send(final Outgoing message) {
        if (this.client.method_1562() == null
                || !ClientPlayNetworking.canSend(ServerAudioPayload.ID)) return;
        ClientPlayNetworking.send(new ServerAudioPayload(GSON.toJson(message)));
    }

    private void releasePlayer() {
        this.discardPlayer();
        this.loadedTrackKey = "";
        this.loadPending = false;
        this.loadFailures = 0;
        this.nextLoadAttemptAt = 0L;
    }

    private void notify(final String message, final class_124 color) {
        // Does nothing when field_1724 is null.
        if (this.client.field_1724 == null) return;
        this.client.field_1724.method_7353(class_2561.method_43470(message).method_27692(color), false);
    }

    /**
     * Gson omits null fields by default, so hello and disabled carry only type, version and
     * duration.
     */
    @Environment(EnvType.CLIENT)
    private record Outgoing(String type, String version, String trackId, String title,
                            long duration) {
    }

    @Environment(EnvType.CLIENT)
    private static final class Incoming {
        String type;
        ServerTrack track;
        long startedAt;
        boolean paused;
        long elapsed;
        int volume;
    }

    @Environment(EnvType.CLIENT)
    private static final class ServerTrack {
        String id;
        String url;
        String title;
        String addedBy;
        long duration;
        long startOffset;
        long playDuration;

        /**
         * Accepts an id of 8 to 64 letters, digits, underscores or dashes, and an absolute http or
         * https URL with a host of up to 2,048 characters. It then fills blank titles and addedBy
         * values and clamps the three times to 0..1,209,600,000 ms.
         */
        boolean normalize() {
            if (this.id == null || !this.id.matches("[A-Za-z0-9_-]{8,64}")
                    || this.url == null || this.url.isBlank() || this.url.length() > 2_048) {
                return false;
            }
            try {
                final URI uri = URI.create(this.url);
                final String scheme = uri.getScheme();
                if (uri.getHost() == null || (!"http".equalsIgnoreCase(scheme)
                        && !"https".equalsIgnoreCase(scheme))) {
                    return false;
                }
            } catch (IllegalArgumentException ignored) {
                return false;
            }
            this.title = clean(this.title, this.url, 160);
            this.addedBy = clean(this.addedBy, TvI18n.text("서버", "Server"), 32);
            this.duration = Math.clamp(this.duration, 0L, 1_209_600_000L);
            this.startOffset = Math.clamp(this.startOffset, 0L, 1_209_600_000L);
            this.playDuration = Math.clamp(this.playDuration, 0L, 1_209_600_000L);
            return true;
        }

        /**
         * Strips control characters, trims, falls back when blank, and truncates to the maximum
         * number of characters.
         */
        private static String clean(final String value, final String fallback,
                                    final int maximum) {
            String result = value == null ? ""
                    : value.replaceAll("[\\p{Cntrl}\\r\\n]", "").trim();
            if (result.isBlank()) result = fallback;
            return result.length() > maximum ? result.substring(0, maximum) : result;
        }
    }
}
