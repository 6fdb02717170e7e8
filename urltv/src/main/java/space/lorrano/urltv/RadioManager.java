/*
 * Keeps the client's side of a shared radio channel in step with a relay and plays its current
 * track through WaterMedia. Commands such as join, add, voteSkip and remove check their input and
 * send requests through the relay, which bindRelay must supply first; the queue changes only when
 * onState reports the channel's state. onState swaps in the new queue, current track, start time
 * and vote counts, then starts a load or queues a seek. Loading runs in stages: the MRL resolves,
 * an audio-only MRL may resolve next, and then the player is created, each stage posted back
 * through client.execute and checked against loadedTrackKey. tick retries loads with backoff,
 * finishes seeks, enforces play-duration limits and reports when a track ends.
 */
package space.lorrano.urltv;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_408;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.watermedia.api.player.MRL;
import org.watermedia.api.player.MediaPlayer;
import org.watermedia.api.player.PlayerAPI;
import org.watermedia.api.util.MediaQuality;
import org.watermedia.api.util.MediaType;

final class RadioManager {
    /**
     * Used both to check /radio join input and to reject relay state for malformed channel names.
     */
    private static final String CHANNEL_PATTERN = "[\\p{L}\\p{N}_.-]{1,32}";
    /**
     * After this many failures in a row for the same playback key, scheduleLoadRetry stops
     * retrying until a different track is loaded or the player is released.
     */
    private static final int MAX_LOAD_ATTEMPTS = 6;
    /**
     * A player must report playing without error for this long, checked from tick, before the
     * failure count and backoff are cleared.
     */
    private static final long STABLE_PLAYBACK_RESET_MS = 10_000L;
    private static final Logger LOGGER = LoggerFactory.getLogger("SimpleTV/Radio");

    private final class_310 client;
    private final TvClientSettings settings;

    private TvRelayClient relay;
    /**
     * Channel the user asked for; joinedChannel is set only once onState confirms the channel, and
     * channel() prefers the confirmed one.
     */
    private String desiredChannel = "";
    private String joinedChannel = "";
    /**
     * Holds copies of the normalized tracks from the last relay state that differed from it.
     */
    private final ArrayList<RadioTrack> queue = new ArrayList<>();
    /**
     * Immutable view handed out by tracks(); it is rebuilt only when the queue changes, so a
     * caller's list stays fixed.
     */
    private List<RadioTrack> queueSnapshot = List.of();
    private String currentTrackId = "";
    private long startedAt;
    private RadioTrack cachedCurrentTrack;
    private int memberCount;
    private int skipVotes;
    private int skipRequired;
    /**
     * Track id this client voted to skip; it is cleared in onState when the current track id
     * changes, so a new track can be voted on again.
     */
    private String locallyVotedTrackId = "";

    private MRL mrl;
    private MediaPlayer player;
    /**
     * playbackKey of the track that the current load or player belongs to; async callbacks compare
     * against it and drop stale results.
     */
    private String loadedTrackKey = "";
    private boolean loadPending;
    private int loadFailures;
    private long nextLoadAttemptAt;
    /**
     * Time when stable playback was first seen, or -1 when it is not being timed.
     */
    private long stablePlaybackSince = -1L;
    /**
     * Target position in ms, or -1 when no seek is waiting; seekRequested records whether
     * player.seek accepted it.
     */
    private long pendingSeek = -1L;
    private long nextSeekAttemptAt;
    private boolean seekRequested;
    private boolean endedReported;
    private int audioTick;
    /**
     * NaN makes the next updateVolume push a gain even when the volume setting has not changed.
     */
    private float appliedGain = Float.NaN;
    private boolean pendingQueueScreen;

    RadioManager(final class_310 client, final TvClientSettings settings) {
        this.client = client;
        this.settings = settings;
    }

    void bindRelay(final TvRelayClient relay) {
        this.relay = relay;
    }

    void join(final String requestedChannel) {
        // A null channel becomes empty, which fails the 1-to-32 character pattern and throws.
        final String channel = requestedChannel == null ? "" : requestedChannel.trim();
        if (!channel.matches(CHANNEL_PATTERN)) {
            throw new IllegalArgumentException(TvI18n.text(
                    "채널 이름은 글자, 숫자, _, -, . 조합의 1~32자여야 합니다.",
                    "Channel names must be 1-32 letters, numbers, _, -, or ."));
        }
        // The request goes out before desiredChannel is set, so a missing relay throws and leaves
        // the old channel in place.
        this.requireRelay().joinRadioChannel(channel);
        this.desiredChannel = channel;
    }

    void leave() {
        // Fails only when neither a requested nor a confirmed channel exists; a join still waiting
        // for state can be left.
        if (this.desiredChannel.isBlank() && this.joinedChannel.isBlank()) {
            throw new IllegalStateException(TvI18n.text(
                    "참가 중인 라디오 채널이 없습니다.", "You are not in a radio channel."));
        }
        if (this.relay != null) this.relay.leaveRadioChannel();
        this.desiredChannel = "";
        this.joinedChannel = "";
        // All channel state is cleared at once, so currentTrack() becomes null and tick makes no
        // further load attempts.
        this.queue.clear();
        this.queueSnapshot = List.of();
        this.currentTrackId = "";
        this.cachedCurrentTrack = null;
        this.memberCount = 0;
        this.skipVotes = 0;
        this.skipRequired = 0;
        this.locallyVotedTrackId = "";
        this.startedAt = 0L;
        this.releasePlayer();
    }

    void add(final String value) {
        if (this.desiredChannel.isBlank()) {
            throw new IllegalStateException(TvI18n.text(
                    "먼저 /radio join <채널>로 참가하세요.",
                    "Join a channel first with /radio join <channel>."));
        }
        final TimedMediaSpec timed = TimedMediaSpec.parse(value);
        final String url = validateUrl(timed.url());
        final String identity = MediaIdentity.key(url);
        // Duplicates are found by MediaIdentity key rather than raw URL, and only against the
        // queue this client last received.
        if (this.queue.stream().anyMatch(track -> MediaIdentity.key(track.url).equals(identity))) {
            throw new IllegalStateException(TvI18n.text(
                    "이미 라디오 대기열에 등록된 곡입니다.", "This track is already in the radio queue."));
        }
        // Nothing is added locally; the track shows up once the relay sends a state that contains
        // it.
        this.requireRelay().addRadioTrack(url, timed.startOffsetMs(), timed.playDurationMs());
    }

    void voteSkip() {
        final RadioTrack current = this.currentTrack();
        if (current == null) {
            throw new IllegalStateException(TvI18n.text(
                    "재생 중인 곡이 없습니다.", "No track is playing."));
        }
        // Votes are tracked per track id, so a second vote on the same track is refused before any
        // request is sent.
        if (Objects.equals(this.locallyVotedTrackId, current.id)) {
            throw new IllegalStateException(TvI18n.text(
                    "이미 이 곡에 스킵 투표했습니다.", "You already voted to skip this track."));
        }
        this.requireRelay().voteRadioSkip(current.id);
        // Recorded only after the request call returns, so a failed send leaves the vote
        // available.
        this.locallyVotedTrackId = current.id;
    }

    void remove(final RadioTrack track) {
        if (track == null || !this.canRemove(track)) {
            throw new IllegalStateException(TvI18n.text(
                    "자신이 등록한 곡만 삭제할 수 있습니다.",
                    "You can only remove tracks that you added."));
        }
        this.requireRelay().removeRadioTrack(track.id);
    }

    boolean canRemove(final RadioTrack track) {
        // Removal is allowed only when the track's addedByUuid is non-blank and equals
        // field_1724.method_5845(), ignoring case; it is false whenever field_1724 is null.
        return track != null && this.client.field_1724 != null && !track.addedByUuid.isBlank()
                && track.addedByUuid.equalsIgnoreCase(this.client.field_1724.method_5845());
    }

    void openQueueScreen() {
        if (!this.joined()) {
            throw new IllegalStateException(TvI18n.text(
                    "먼저 라디오 채널에 참가하세요.", "Join a radio channel first."));
        }
        // Opened from tick() once the chat screen that ran /radio queue has closed.
        this.pendingQueueScreen = true;
    }

    void setVolume(final int volume) {
        // The setting is saved first so that updateVolume reads the new value; updateVolume
        // returns at once when no player exists.
        this.settings.setRadioVolume(volume);
        this.updateVolume();
    }

    int volume() {
        return this.settings.radioVolume();
    }

    String channel() {
        // While a join waits for its first state, the requested channel is reported, so joined()
        // is already true.
        return this.joinedChannel.isBlank() ? this.desiredChannel : this.joinedChannel;
    }

    boolean joined() {
        return !this.channel().isBlank();
    }

    List<RadioTrack> tracks() {
        return this.queueSnapshot;
    }

    String currentTrackId() {
        return this.currentTrackId;
    }

    int memberCount() {
        return this.memberCount;
    }

    int skipVotes() {
        return this.skipVotes;
    }

    int skipRequired() {
        return this.skipRequired;
    }

    boolean votedToSkip() {
        // False when nothing is playing, even if locallyVotedTrackId is also empty.
        return !this.currentTrackId.isBlank() && this.currentTrackId.equals(this.locallyVotedTrackId);
    }

    void tick() {
        // While field_1755 is a class_408 the request stays pending; the screen that replaces it
        // becomes the queue screen's parent.
        if (this.pendingQueueScreen && !(this.client.field_1755 instanceof class_408)) {
            this.pendingQueueScreen = false;
            this.client.method_1507(new RadioQueueScreen(this, this.client.field_1755));
        }
        final RadioTrack active = this.currentTrack();
        // A new load starts only when none is in flight, a track is current and the backoff time
        // has passed; after six failures nextLoadAttemptAt is Long.MAX_VALUE, so this never fires.
        if (this.player == null && active != null && !this.loadPending
                && System.currentTimeMillis() >= this.nextLoadAttemptAt) {
            this.load(active, this.expectedPosition(active));
        }
        this.processPendingSeek();
        this.resetLoadFailuresAfterStablePlayback();
        // Seeking and failure resets run every tick, but the limit, volume and end checks run on
        // every fifth tick only.
        if (++this.audioTick < 5) return;
        this.audioTick = 0;
        this.checkPlaybackLimit();
        if (this.player == null) return;
        this.updateVolume();
        // endedReported makes the end report once per load, even though the ENDED status callback
        // can also report it.
        if (this.player.ended() && !this.endedReported) {
            this.endedReported = true;
            if (this.relay != null && !this.currentTrackId.isBlank()) {
                this.relay.radioTrackEnded(this.currentTrackId);
            }
        }
    }

    void onRelayReady() {
        // desiredChannel survives onRelayDisconnected, so the channel is joined again once the
        // relay is ready.
        if (!this.desiredChannel.isBlank() && this.relay != null) {
            this.relay.joinRadioChannel(this.desiredChannel);
        }
    }

    void onRelayDisconnected() {
        // Unlike leave and close, desiredChannel is kept, so the channel can be rejoined on
        // reconnect.
        this.joinedChannel = "";
        this.queue.clear();
        this.queueSnapshot = List.of();
        this.currentTrackId = "";
        this.cachedCurrentTrack = null;
        this.memberCount = 0;
        this.skipVotes = 0;
        this.skipRequired = 0;
        this.locallyVotedTrackId = "";
        this.startedAt = 0L;
        this.releasePlayer();
    }

    void onState(final String channel, final List<RadioTrack> incoming, final String incomingTrackId,
                 final long incomingStartedAt, final int incomingMemberCount, final int incomingSkipVotes,
                 final int incomingSkipRequired) {
        // State for another channel is ignored while a join is requested; the name is compared
        // ignoring case, and the relay's spelling is then kept.
        if (channel == null || !channel.matches(CHANNEL_PATTERN)
                || (!this.desiredChannel.isBlank() && !channel.equalsIgnoreCase(this.desiredChannel))) return;

        this.joinedChannel = channel;
        this.desiredChannel = channel;

        final ArrayList<RadioTrack> normalized = new ArrayList<>();
        final Set<String> identities = new HashSet<>();
        if (incoming != null) {
            for (final RadioTrack track : incoming) {
                // Nulls and tracks whose normalize() returns false are skipped, at most 64 are
                // kept, and a later track with the same media identity as an earlier one is
                // dropped.
                if (track == null || !track.normalize() || normalized.size() >= 64) continue;
                if (identities.add(MediaIdentity.key(track.url))) normalized.add(track);
            }
        }
        // Tracks are copied only when something differs, so an unchanged state keeps the same
        // snapshot object.
        if (!sameQueue(this.queue, normalized)) {
            this.queue.clear();
            for (final RadioTrack track : normalized) this.queue.add(track.copy());
            this.queueSnapshot = List.copyOf(this.queue);
        }

        final String previousTrackId = this.currentTrackId;
        this.currentTrackId = incomingTrackId == null ? "" : incomingTrackId;
        // Negative or missing start times become 0, which expectedPosition treats as no elapsed
        // time.
        this.startedAt = Math.max(0L, incomingStartedAt);
        this.memberCount = Math.max(0, incomingMemberCount);
        this.skipVotes = Math.max(0, incomingSkipVotes);
        this.skipRequired = Math.max(0, incomingSkipRequired);
        // A new current track clears the local vote; a repeat of the same track id keeps it.
        if (!Objects.equals(previousTrackId, this.currentTrackId)) this.locallyVotedTrackId = "";
        // The current track is looked up in the normalized queue, so an id that is absent from it
        // counts as nothing playing and releases the player.
        this.cachedCurrentTrack = this.queue.stream()
                .filter(queued -> Objects.equals(queued.id, this.currentTrackId))
                .findFirst()
                .orElse(null);

        final RadioTrack current = this.currentTrack();
        if (current == null) {
            this.releasePlayer();
            return;
        }

        final long expectedPosition = this.expectedPosition(current);
        final String expectedTrackKey = playbackKey(current);
        // A different id, URL, start offset or play duration means a full reload at the position
        // the relay expects.
        if (!Objects.equals(this.loadedTrackKey, expectedTrackKey)) {
            this.load(current, expectedPosition);
            return;
        }

        // Same track: only drift above 4 s is corrected; for example, a player at 60 000 ms
        // against an expected 65 000 ms queues a seek.
        if (this.player != null && Math.abs(this.player.time() - expectedPosition) > 4000L) {
            this.queueSeek(expectedPosition);
        }
    }

    void close() {
        // A leave is sent only when a channel was requested or joined; local state is cleared in
        // both cases.
        if (this.relay != null && (!this.desiredChannel.isBlank() || !this.joinedChannel.isBlank())) {
            this.relay.leaveRadioChannel();
        }
        this.desiredChannel = "";
        this.joinedChannel = "";
        this.queue.clear();
        this.queueSnapshot = List.of();
        this.currentTrackId = "";
        this.cachedCurrentTrack = null;
        this.memberCount = 0;
        this.skipVotes = 0;
        this.skipRequired = 0;
        this.locallyVotedTrackId = "";
        this.startedAt = 0L;
        this.releasePlayer();
    }

    private void load(final RadioTrack track, final long resumeAt) {
        final String trackKey = playbackKey(track);
        // Retrying the same key keeps the failure count and backoff; a different key starts again
        // from zero.
        final boolean sameTarget = Objects.equals(this.loadedTrackKey, trackKey);
        this.discardPlayer();
        if (!sameTarget) {
            this.loadFailures = 0;
            this.nextLoadAttemptAt = 0L;
        }
        this.loadedTrackKey = trackKey;
        // loadPending stops tick from starting a second load while this one resolves.
        this.loadPending = true;
        // The seek is queued before the player exists; processPendingSeek does nothing until a
        // player is set.
        this.queueSeek(resumeAt);
        this.endedReported = false;
        this.mrl = SimpleTvMedia.mrl(track.url);
        final MRL target = this.mrl;
        // On a retry, a regenerable MRL is told to reload, so a failed resolution is not reused as
        // is.
        if (this.loadFailures > 0 && target.status().regenerable()) target.reload();
        // The result is posted through client.execute, so finishLoad runs there rather than on the
        // thread that resolved the MRL.
        target.subscribe(resolved -> this.client.execute(() ->
                this.finishLoad(track.id, trackKey, resolved)));
    }

    private void finishLoad(final String trackId, final String trackKey, final MRL resolved) {
        // Drops results from an earlier load: either the playback key changed or a newer MRL
        // replaced this one.
        if (!Objects.equals(this.loadedTrackKey, trackKey) || this.mrl != resolved) return;
        final String ffmpegProblem = SimpleTvMedia.ffmpegProblem();
        // Both a failed resolution and an ffmpeg problem go through the same backoff, and the
        // message shown tells them apart.
        if (!resolved.status().loaded() || ffmpegProblem != null) {
            this.scheduleLoadRetry();
            this.notify(ffmpegProblem == null
                            ? TvI18n.text("[SimpleTV 라디오] 노래를 불러오지 못했습니다.", "[SimpleTV Radio] Could not load the track.")
                            : TvI18n.text("[SimpleTV 라디오] ", "[SimpleTV Radio] ") + ffmpegProblem,
                    class_124.field_1061);
            return;
        }
        // Use the first audio source, falling back to source 0.
        int audioSource = 0;
        for (int i = 0; i < resolved.sources().size(); i++) {
            if (resolved.sources().get(i).type() == MediaType.AUDIO) {
                audioSource = i;
                break;
            }
        }
        // When audioOnly returns a different MRL, it must resolve too, and its stream is then
        // played as source 0.
        final MRL audioOnly = SimpleTvAudioPlatform.audioOnly(resolved, audioSource);
        if (audioOnly != resolved) {
            this.mrl = audioOnly;
            audioOnly.subscribe(audio -> this.client.execute(() ->
                    this.finishAudioLoad(trackId, trackKey, audio, 0)));
            return;
        }
        this.finishAudioLoad(trackId, trackKey, resolved, audioSource);
    }

    private void finishAudioLoad(final String trackId, final String trackKey, final MRL resolved, final int audioSource) {
        if (!Objects.equals(this.loadedTrackKey, trackKey) || this.mrl != resolved) return;
        final String ffmpegProblem = SimpleTvMedia.ffmpegProblem();
        if (!resolved.status().loaded() || ffmpegProblem != null) {
            this.scheduleLoadRetry();
            this.notify(ffmpegProblem == null
                            ? TvI18n.text("[SimpleTV 라디오] 오디오 소스를 불러오지 못했습니다.", "[SimpleTV Radio] Could not load the audio source.")
                            : TvI18n.text("[SimpleTV 라디오] ", "[SimpleTV Radio] ") + ffmpegProblem,
                    class_124.field_1061);
            return;
        }

        final MediaPlayer created;
        try {
            // Exceptions from player creation are logged and retried without a chat message, while
            // a null player also notifies the user.
            created = PlayerAPI.player(resolved, audioSource, () -> null, PlayerAPI::jsEngine);
        } catch (final RuntimeException error) {
            LOGGER.warn("Could not create radio player for track {}: {}", trackId,
                    WaterMediaCompat.shortError(error, "unknown media error"));
            this.scheduleLoadRetry();
            return;
        }
        if (created == null) {
            this.scheduleLoadRetry();
            this.notify(TvI18n.text("[SimpleTV 라디오] 오디오 플레이어를 만들지 못했습니다.",
                    "[SimpleTV Radio] Could not create the audio player."), class_124.field_1061);
            return;
        }
        this.player = created;
        try {
            this.player.quality(MediaQuality.LOWEST);
            // Quality is set to lowest and the scale kept small; only the audio of this player is
            // used.
            this.player.scale(426, 240);
            this.player.repeat(false);
            // Status callbacks post their work through client.execute and act only if this player
            // and key are still current, so an old player's late ERROR or ENDED is ignored.
            this.player.onStatus((statusPlayer, previous, status) -> {
                if (status == MediaPlayer.Status.ERROR) {
                    this.client.execute(() -> {
                        if (this.player == created && Objects.equals(this.loadedTrackKey, trackKey)) {
                            this.scheduleLoadRetry();
                        }
                    });
                } else if (status == MediaPlayer.Status.ENDED) {
                    this.client.execute(() -> {
                        if (this.player == created && !this.endedReported
                                && Objects.equals(this.loadedTrackKey, trackKey)) {
                            this.endedReported = true;
                            this.requireRelay().radioTrackEnded(trackId);
                        }
                    });
                }
            });
            this.updateVolume();
            if (!WaterMediaCompat.start(this.player)) {
                throw new IllegalStateException("WaterMedia refused to start the radio player");
            }
        } catch (final RuntimeException error) {
            LOGGER.warn("Could not start radio track {}: {}", trackId,
                    WaterMediaCompat.shortError(error, "unknown media error"));
            this.scheduleLoadRetry();
            return;
        }
        // Set only after a successful start; every failure path above clears loadPending through
        // scheduleLoadRetry instead.
        this.loadPending = false;
        final RadioTrack current = this.currentTrack();
        // The current track may have changed while the media resolved; the player is kept, but no
        // seek or metadata is sent.
        if (current == null || !Objects.equals(current.id, trackId)) return;

        // The position is taken again now, because resolving took time; for example, 3 s spent
        // loading moves the target 3 s forward.
        this.queueSeek(this.expectedPosition(current));
        this.processPendingSeek();

        final MRL.Source source = resolved.sources().isEmpty() ? null
                : resolved.sources().get(Math.clamp(audioSource, 0, resolved.sources().size() - 1));
        // A title from media metadata is preferred; a missing or blank one falls back to the
        // track's displayTitle.
        String title = source == null || source.metadata() == null ? current.displayTitle() : source.metadata().title();
        final long duration = source == null || source.metadata() == null
                ? 0L : Math.max(0L, source.metadata().durationMs());
        if (title == null || title.isBlank()) title = current.displayTitle();
        // The resolved title and duration, with 0 when unknown, go to the relay for this track id.
        this.requireRelay().updateRadioMetadata(trackId, title, duration);

        final class_2561 nowPlaying = class_2561.method_43470("♫ " + title).method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(TvI18n.text("  · 추가: ", "  · Added by: ") + current.addedBy)
                        .method_27692(class_124.field_1080));
        if (this.client.field_1724 != null) {
            this.client.field_1724.method_7353(
                    class_2561.method_43470(TvI18n.text("[SimpleTV 라디오] 재생 중: ", "[SimpleTV Radio] Now playing: "))
                            .method_27692(class_124.field_1060).method_10852(nowPlaying), false);
        }
    }

    private RadioTrack currentTrack() {
        return this.cachedCurrentTrack;
    }

    private void updateVolume() {
        if (this.player == null) return;
        // Gain is 0 while muteWhenUnfocused is set and method_1569() is false; otherwise volume 75
        // gives 0.75.
        final float gain = this.settings.muteWhenUnfocused() && !this.client.method_1569()
                ? 0.0F
                : this.settings.radioVolume() / 100.0F;
        // Changes of 0.001 or less are not pushed, so the gain is set only when it really moves.
        if (Float.isNaN(this.appliedGain) || Math.abs(this.appliedGain - gain) > 0.001F) {
            AudioGainBridge.setGain(this.player, gain);
            this.appliedGain = gain;
        }
    }

    /**
     * Compares the two lists in order, field by field, so a reordered queue also counts as
     * changed.
     */
    private static boolean sameQueue(final List<RadioTrack> left, final List<RadioTrack> right) {
        if (left.size() != right.size()) return false;
        for (int index = 0; index < left.size(); index++) {
            final RadioTrack leftTrack = left.get(index);
            final RadioTrack rightTrack = right.get(index);
            if (!Objects.equals(leftTrack.id, rightTrack.id) || !Objects.equals(leftTrack.url, rightTrack.url)
                    || !Objects.equals(leftTrack.title, rightTrack.title)
                    || !Objects.equals(leftTrack.addedBy, rightTrack.addedBy)
                    || !Objects.equals(leftTrack.addedByUuid, rightTrack.addedByUuid)
                    || leftTrack.duration != rightTrack.duration
                    || leftTrack.startOffset != rightTrack.startOffset
                    || leftTrack.playDuration != rightTrack.playDuration) return false;
        }
        return true;
    }

    private void processPendingSeek() {
        if (this.player == null || this.pendingSeek < 0L) return;
        final long current = Math.max(0L, this.player.time());
        final long difference = Math.abs(current - this.pendingSeek);
        // A seek counts as done only after it was accepted and the clock has reached the target.
        if (this.seekRequested && (difference <= 500L
                || current >= this.pendingSeek && current - this.pendingSeek <= 1_500L)) {
            this.clearPendingSeek();
            return;
        }
        // Seeks are retried at most once a second, and only once the player reports canPlay.
        final long now = System.currentTimeMillis();
        if (!this.player.canPlay()) return;
        // Live or unseekable media drops the seek instead of retrying; a seek refused by
        // player.seek is retried after 1 s.
        if (!this.player.live() && this.player.canSeek()) {
            if (now < this.nextSeekAttemptAt) return;
            this.nextSeekAttemptAt = now + 1_000L;
            if (this.player.seek(this.pendingSeek)) this.seekRequested = true;
            return;
        }
        this.clearPendingSeek();
    }

    private void checkPlaybackLimit() {
        final RadioTrack current = this.currentTrack();
        // Applies only to tracks with a play duration, and only while the player is playing and no
        // end was reported.
        if (this.player == null || current == null || this.endedReported
                || current.playDuration <= 0L || !this.player.playing()) return;
        final long requestedEnd = safeAdd(current.startOffset, current.playDuration);
        // The end is capped by the track duration; with offset 30 000 ms, play duration 60 000 ms
        // and duration 80 000 ms, the end is 80 000 ms.
        final long end = current.duration > 0L ? Math.min(current.duration, requestedEnd) : requestedEnd;
        if (end > 0L && this.player.time() >= end) {
            this.endedReported = true;
            this.requireRelay().radioTrackEnded(current.id);
        }
    }

    private void queueSeek(final long target) {
        // A target of 0 or less needs no seek, since a fresh player starts at the beginning.
        if (target <= 0L) {
            this.clearPendingSeek();
            return;
        }
        this.pendingSeek = target;
        this.seekRequested = false;
        this.nextSeekAttemptAt = 0L;
    }

    private void clearPendingSeek() {
        this.pendingSeek = -1L;
        this.seekRequested = false;
        this.nextSeekAttemptAt = 0L;
    }

    private static long safeAdd(final long left, final long right) {
        // Adds the two values but returns Long.MAX_VALUE when the sum would overflow; it assumes
        // right is not negative.
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    private long expectedPosition(final RadioTrack track) {
        final long now = System.currentTimeMillis();
        // A start time in the future, or one not set, counts as no time elapsed.
        final long elapsed = this.startedAt > 0L && this.startedAt <= now ? now - this.startedAt : 0L;
        // Start offset plus elapsed time, clamped to the track's playable range.
        final long position = safeAdd(track.startOffset, elapsed);
        long maximum = track.duration > 0L ? track.duration : Long.MAX_VALUE;
        if (track.playDuration > 0L) {
            maximum = Math.min(maximum, safeAdd(track.startOffset, track.playDuration));
        }
        // With offset 5 000 ms, 12 s elapsed, duration 180 000 ms and play duration 10 000 ms, the
        // position is 17 000 ms, clamped to 15 000 ms.
        return Math.max(track.startOffset, Math.min(position, maximum));
    }

    private static String playbackKey(final RadioTrack track) {
        // Covers every field that changes what is played or where it stops, so onState and load
        // use it to tell when a reload is needed.
        return track.id + "\n" + track.url + "\n" + track.startOffset + "\n" + track.playDuration;
    }

    private void scheduleLoadRetry() {
        this.discardPlayer();
        this.loadPending = false;
        // The count never passes the maximum, so repeated failures at the limit keep the wait at
        // Long.MAX_VALUE.
        this.loadFailures = Math.min(MAX_LOAD_ATTEMPTS, this.loadFailures + 1);
        if (this.loadFailures >= MAX_LOAD_ATTEMPTS) {
            // Stop retrying until a different track is loaded or the player is released.
            this.nextLoadAttemptAt = Long.MAX_VALUE;
            return;
        }
        // Backoff doubles from 1 s: failures 1 to 5 wait 1, 2, 4, 8 and 16 s, and the sixth stops
        // retrying.
        final long delay = Math.min(30_000L, 1_000L << Math.min(5, this.loadFailures - 1));
        this.nextLoadAttemptAt = System.currentTimeMillis() + delay;
    }

    private void resetLoadFailuresAfterStablePlayback() {
        // The timer restarts whenever there are no failures to clear or the player is missing, in
        // error or not playing.
        if (this.loadFailures <= 0 || this.player == null || this.player.error() || !this.player.playing()) {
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

    private void discardPlayer() {
        final MediaPlayer old = this.player;
        this.player = null;
        // Clearing the player also resets the stable timer, gain, MRL, pending seek and end flag,
        // so a new player starts clean.
        this.stablePlaybackSince = -1L;
        this.appliedGain = Float.NaN;
        this.mrl = null;
        this.clearPendingSeek();
        this.endedReported = false;
        // The old player, possibly null, is passed to MediaRelease.later instead of being released
        // here.
        MediaRelease.later(old, "radio");
    }

    private void releasePlayer() {
        this.discardPlayer();
        // Unlike discardPlayer, this also forgets the key and backoff, so the next load starts
        // with no failures.
        this.loadedTrackKey = "";
        this.loadPending = false;
        this.loadFailures = 0;
        this.nextLoadAttemptAt = 0L;
    }

    private TvRelayClient requireRelay() {
        if (this.relay == null) throw new IllegalStateException("Radio relay is not initialized");
        return this.relay;
    }

    private static String validateUrl(final String value) {
        final String cleaned = value == null ? "" : value.trim();
        // Input must pass MediaUrlPolicy.isHttpUrl and must not carry user info in the URI.
        if (!MediaUrlPolicy.isHttpUrl(cleaned) || URI.create(cleaned).getUserInfo() != null) {
            throw new IllegalArgumentException(TvI18n.text(
                    "올바른 http(s) 노래 URL을 입력하세요.", "Enter a valid http(s) track URL."));
        }
        // A second check refuses URLs that MediaUrlPolicy does not count as public, with its own
        // message.
        if (!MediaUrlPolicy.isPublicHttpUrl(cleaned)) {
            throw new IllegalArgumentException(TvI18n.text(
                    "라디오 채널에는 로컬·사설 네트워크 주소를 사용할 수 없습니다.",
                    "Radio channels cannot use local or private-network addresses."));
        }
        return cleaned;
    }

    private void notify(final String message, final class_124 formatting) {
        // Messages are dropped when field_1724 is null.
        if (this.client.field_1724 != null) this.client.field_1724.method_7353(class_2561.method_43470(message).method_27692(formatting), false);
    }
}
