/*
 * Keeps the client's TvDefinition screens, loaded from TvStore, and runs a URL queue and a
 * WaterMedia MediaPlayer for each one, holding the player in a RuntimePlayer. Public methods
 * change a TvDefinition and then call changed, which saves a private screen or publishes a shared
 * one to the room, or personalChanged, which saves private screens only. A submitted URL enters
 * the queue as a placeholder, which MRL resolution or a yt-dlp playlist read later replaces;
 * loading then runs beginLoad, finishLoading and startPlayer. tick handles pending seeks and play
 * windows on every call, and every tenth call it runs updateRuntime for volume, auto-suspend,
 * stall checks and recovery. Asynchronous results come back through client.execute and first check
 * that their runtime or placeholder is still current.
 */
package space.lorrano.urltv;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_642;

import org.watermedia.api.player.MRL;
import org.watermedia.api.player.MediaPlayer;
import org.watermedia.api.player.PlayerAPI;
import org.watermedia.api.util.MediaQuality;
import org.watermedia.api.util.MediaType;
import org.watermedia.binaries.YtDlpBinary;

@Environment(EnvType.CLIENT)
public final class TvManager {
    /**
     * Farthest hit distance findLookedAt accepts. Its search bound starts one unit beyond this, at
     * 13.0, so that the first accepted hit within 12 always lowers it.
     */
    private static final double INTERACTION_DISTANCE = 12.0;
    /**
     * The square of a 192 radius, compared directly with the method_1025 value in updateRuntime.
     * Beyond it, a TV that is not the host's shared clock is paused as autoSuspended, and stall
     * checks stop.
     */
    private static final double AUTO_SUSPEND_DISTANCE_SQUARED = 192.0 * 192.0;
    /**
     * Number of recovery reloads one runtime chain may attempt before scheduleRecovery or
     * schedulePlaybackHealthRecovery gives up with an error. Each attempt also lowers quality by
     * one step through playbackQuality, and the count returns to 0 after RECOVERY_STABLE_MS of
     * clean playback.
     */
    private static final int MAX_RECOVERY_ATTEMPTS = 3;
    private static final long RECOVERY_STABLE_MS = 10_000L;
    /**
     * Stall thresholds used by checkPlaybackHealth. A picture that never arrived gets the 15 s
     * startup limit, and a picture lost after showing gets 5 s. Buffering gets 12 s. Frame
     * observations older than 2 s count as stale, and stale observations suspend the watch.
     */
    private static final long VIDEO_STARTUP_TIMEOUT_MS = 15_000L;
    private static final long VIDEO_LOSS_TIMEOUT_MS = 5_000L;
    private static final long BUFFERING_TIMEOUT_MS = 12_000L;
    private static final long VIDEO_OBSERVATION_FRESH_MS = 2_000L;
    /**
     * Queue cap for each TV. It also sets yt-dlp's --playlist-end, the number of playlist entries
     * parsed, and how many resolved sources may replace one placeholder.
     */
    private static final int MAX_QUEUE_SIZE = 128;
    /**
     * Cap on shared TVs per scope. create enforces it, and so does applyPublicSnapshot for
     * incoming snapshots.
     */
    private static final int MAX_PUBLIC_TVS = 32;
    /**
     * Byte limits for yt-dlp stdout and stderr in readProcessStream. Passing a limit fails that
     * reader, and readYouTubePlaylist then kills the process.
     */
    private static final int MAX_PLAYLIST_STDOUT_BYTES = 16 * 1024 * 1024;
    private static final int MAX_PLAYLIST_STDERR_BYTES = 512 * 1024;
    /**
     * Only its executable() path is used, to launch playlist reads.
     */
    private static final YtDlpBinary YT_DLP = new YtDlpBinary();
    /**
     * Matches a list parameter that follows ? or & and ends at &, # or the end of the string;
     * group 1 is the 3–128 character id. For example, ?v=abc123&list=PLxyz yields PLxyz, while a
     * 2-character list id does not match.
     */
    private static final Pattern YOUTUBE_LIST_PARAMETER =
        Pattern.compile("(?:[?&])list=([A-Za-z0-9_-]{3,128})(?:[&#]|$)");
    /**
     * Same shape for the v parameter, with a 3–64 character id; youtubeCurrentVideoUrl uses it to
     * pull the current video out of watch links.
     */
    private static final Pattern YOUTUBE_VIDEO_PARAMETER =
        Pattern.compile("(?:[?&])v=([A-Za-z0-9_-]{3,64})(?:[&#]|$)");

    private final class_310 client;
    /**
     * TVs of every scope live in this one list. Callers filter it by currentScope, and save writes
     * the whole list back.
     */
    private final List<TvDefinition> televisions;
    /**
     * Holds at most one RuntimePlayer per key(tv). Async callbacks compare their captured runtime
     * with the entry here by identity, so replacing or removing the entry is how a stale load or
     * status event gets ignored.
     */
    private final Map<String, RuntimePlayer> players = new HashMap<>();
    /**
     * Set only by shutdown. After that, release hands players to MediaRelease.now instead of
     * MediaRelease.later.
     */
    private boolean releasePlayersImmediately;
    /**
     * Remembered room positions and recent local edits for each shared TV id, consulted when
     * merging snapshots and participant updates.
     */
    private final TvRoomPositions roomPositions = new TvRoomPositions();
    /**
     * Host geometry for each shared TV, keyed by lower-case id and captured from every accepted
     * snapshot entry. A participant in theater mode gets this restored in place of its own
     * placement.
     */
    private final Map<String, HostScreenPlacement> roomHostPlacements = new HashMap<>();
    /**
     * Last queueEntryKey announced for each TV key. This shows the loading and now-playing chat
     * lines once per entry, even when beginLoad or startPlayer runs again during recovery.
     */
    private final Map<String, String> loadingNotices = new HashMap<>();
    private final Map<String, String> playingNotices = new HashMap<>();
    /**
     * Runs readYouTubePlaylist jobs. Its bounded queue rejects overflow, and
     * resolveYouTubePlaylist turns a rejection into a failed placeholder.
     */
    private final ThreadPoolExecutor playlistExecutor = createPlaylistExecutor();
    /**
     * A separate pool drains yt-dlp's stdout and stderr while the playlist thread waits on the
     * process, so both pipes are read at the same time.
     */
    private final ExecutorService playlistIoExecutor = Executors.newFixedThreadPool(4,
        Thread.ofPlatform().daemon().name("SimpleTV playlist I/O-", 0L).factory());
    /**
     * Concurrent set, because playlist threads add and remove processes while shutdown iterates it
     * to force-kill the ones still alive.
     */
    private final Set<Process> playlistProcesses = ConcurrentHashMap.newKeySet();
    /**
     * Recent reactions, trimmed to 12 on insert and pruned in tick. Callers receive the
     * unmodifiable view below, which shows later changes to this list.
     */
    private final ArrayList<TvReactionEffect> reactionEffects = new ArrayList<>();
    private final List<TvReactionEffect> reactionEffectsView =
        Collections.unmodifiableList(reactionEffects);
    private final TvRelayRoomManager room;
    private final TvClientSettings settings;
    private final RadioManager radio;
    private final TvRelayClient relay;
    /**
     * Both overlays are attached after construction and may be null; invites, reactions and votes
     * that arrive while an overlay is missing are dropped.
     */
    private TvInviteOverlay inviteOverlay;
    private TvSocialOverlay socialOverlay;
    /**
     * Gaze placement state: the TV being placed, its pose before placement so cancel can restore
     * it, and its distance along the look vector, which the wheel adjusts.
     */
    private TvDefinition gazePlacement;
    private PlacementSnapshot gazePlacementSnapshot;
    private double gazePlacementDistance = 4.0;
    /**
     * Counts tick calls; the per-TV updateRuntime pass runs when the count reaches 10, and the
     * count then resets.
     */
    private int audioTick;

    /**
     * Stored TVs and settings load first, then the room and radio managers, then the relay client,
     * which takes both. The relay is bound back into radio and room last, because they were built
     * before it existed.
     */
    public TvManager(class_310 client) {
        this.client = client;
        this.televisions = TvStore.load();
        this.settings = TvClientSettings.load();
        this.room = new TvRelayRoomManager(client, this);
        this.radio = new RadioManager(client, settings);
        this.relay = new TvRelayClient(client, this, settings, radio);
        this.radio.bindRelay(relay);
        this.room.bindRelay(relay);
    }

    RadioManager radio() {
        return radio;
    }

    void setInviteOverlay(TvInviteOverlay inviteOverlay) {
        this.inviteOverlay = inviteOverlay;
    }

    void setSocialOverlay(TvSocialOverlay socialOverlay) {
        this.socialOverlay = socialOverlay;
    }

    void receiveRoomInvite(String hostName, String hostUuid, String invite, long expiresAt) {
        if (inviteOverlay != null) {
            inviteOverlay.add(hostName, hostUuid, invite, expiresAt);
        }
    }

    void receiveLegacyRoomInvite(String hostName, String hostUuid, String invite) {
        if (inviteOverlay != null) {
            inviteOverlay.addLegacy(hostName, hostUuid, invite);
        }
    }

    /**
     * Join requests reach the overlay only while this client hosts the room; otherwise they are
     * dropped.
     */
    void receiveRoomJoinRequest(String roomId,
                                String applicantName,
                                String applicantUuid,
                                long expiresAt) {
        if (inviteOverlay != null && room.isHost()) {
            inviteOverlay.addJoinRequest(roomId, applicantName, applicantUuid, expiresAt);
        }
    }

    /**
     * A TV is visible if it is in the same scope and either in the current dimension or view- or
     * pet-locked. Locked TVs are re-posed around the viewer, so they show in any dimension.
     */
    public List<TvDefinition> currentTelevisions() {
        String scope = currentScope();
        String dimension = currentDimension();
        return televisions.stream()
            .filter(tv -> tv.scope.equals(scope) && (tv.viewLocked || tv.petLocked
                || tv.dimension.equals(dimension)))
            .toList();
    }

    public List<TvDefinition> currentScopeTelevisions() {
        String scope = currentScope();
        return televisions.stream().filter(tv -> tv.scope.equals(scope)).toList();
    }

    /**
     * Case-insensitive id lookup within the current scope only. It returns the first match, so ids
     * that differ only in case resolve to the same TV.
     */
    public Optional<TvDefinition> find(String id) {
        String scope = currentScope();
        return televisions.stream()
            .filter(tv -> tv.scope.equals(scope) && tv.id.equalsIgnoreCase(id))
            .findFirst();
    }

    public TvDefinition create(String id, float width, float height) {
        return create(id, width, height, false);
    }

    /**
     * The checks run in this order, and any failure throws before state changes: duplicate id,
     * world joined, host rights for a shared TV, fewer than 32 shared TVs, and the shared id
     * format. The new TV sits at placementCenter with its volume from defaultTvVolume, and changed
     * either saves it or publishes it.
     */
    public TvDefinition create(String id, float width, float height, boolean shared) {
        if (find(id).isPresent()) {
            throw new IllegalArgumentException(TvI18n.text(
                "이미 같은 ID의 TV가 있습니다: ",
                "A TV with this ID already exists: "
            ) + id);
        }
        if (client.field_1724 == null || client.field_1687 == null) {
            throw new IllegalStateException(TvI18n.text(
                "월드에 접속한 뒤 사용해 주세요.",
                "Join a world before using this command."
            ));
        }
        if (shared && !room.isHost()) {
            throw new IllegalStateException(TvI18n.text(
                "공개 TV는 방장만 만들 수 있습니다. 먼저 /tv room host 를 사용하세요.",
                "Only the room host can create a public TV. Use /tv room host first."
            ));
        }
        // Counts the shared TVs of this scope; with 32 present, a 33rd is refused.
        if (shared && televisions.stream()
                .filter(television -> television.shared
                    && television.scope.equals(currentScope()))
                .count() >= MAX_PUBLIC_TVS) {
            throw new IllegalStateException(TvI18n.text(
                "한 방에는 공개 TV를 최대 32개까지 만들 수 있습니다.",
                "A room can contain at most 32 public TVs."
            ));
        }
        // Shared ids go to other clients, so they must pass the same 1–32 character pattern that
        // sanitizeRoomTelevision requires of incoming TVs.
        if (shared && !id.matches("[A-Za-z0-9_.-]{1,32}")) {
            throw new IllegalArgumentException(TvI18n.text(
                "공개 TV ID는 영문, 숫자, _, -, .만 사용해 32자 이내로 지정하세요.",
                "Public TV IDs must be 1–32 characters using letters, numbers, _, -, or ."
            ));
        }
        class_243 center = placementCenter();
        class_2350 facing = client.field_1724.method_5735().method_10153();
        TvDefinition tv = new TvDefinition(currentScope(), id, currentDimension(), center, facing, width, height);
        tv.volume = defaultTvVolume();
        tv.shared = shared;
        televisions.add(tv);
        changed(tv);
        return tv;
    }

    /**
     * A view-locked TV goes back to 4 units straight ahead, with no rotation offsets. Any other TV
     * is recentred at placementCenter, turned to the facing derived from client.field_1724 with
     * zero pitch and roll, and given the current dimension. A pet-locked TV then recaptures its
     * offset, so it follows from the new spot.
     */
    public void move(TvDefinition tv) {
        if (client.field_1724 == null || client.field_1687 == null) {
            throw new IllegalStateException(TvI18n.text(
                "월드에 접속한 뒤 사용해 주세요.",
                "Join a world before using this command."
            ));
        }
        if (tv.viewLocked) {
            tv.viewOffsetRight = 0.0;
            tv.viewOffsetUp = 0.0;
            tv.viewOffsetForward = 4.0;
            tv.viewYawOffset = 0.0f;
            tv.viewPitchOffset = 0.0f;
            tv.viewRollOffset = 0.0f;
            applyViewLockedPose(tv, client.field_1724.method_33571(), client.field_1724.method_5828(1.0f));
            personalChanged(tv);
            return;
        }
        class_243 center = placementCenter();
        tv.centerX = center.field_1352;
        tv.centerY = center.field_1351;
        tv.centerZ = center.field_1350;
        class_2350 facing = client.field_1724.method_5735().method_10153();
        tv.facing = facing.method_15434();
        tv.setRotation(TvDefinition.yawFor(facing), 0.0f, 0.0f);
        tv.dimension = currentDimension();
        if (tv.petLocked) {
            capturePetOffset(tv, client.field_1724.method_33571());
        }
        personalChanged(tv);
    }

    /**
     * View-locked TVs change their clamped view offsets (right ±32, up ±18, forward 0.5–32) and
     * reapply the pose; for example, forward offset 4.0 with forward input 1.0 becomes 3.0. Other
     * TVs move in world space along the right, up and normal axes from TvTransform, and a
     * pet-locked one recaptures its offset afterwards.
     */
    public void translateLocal(TvDefinition tv, double right, double up, double forward) {
        if (tv.viewLocked) {
            // A larger forward offset is farther from the camera, so forward input shrinks it.
            tv.viewOffsetRight = Math.clamp(tv.viewOffsetRight + right, -32.0, 32.0);
            tv.viewOffsetUp = Math.clamp(tv.viewOffsetUp + up, -18.0, 18.0);
            tv.viewOffsetForward = Math.clamp(tv.viewOffsetForward - forward, 0.5, 32.0);
            if (client.field_1724 != null) {
                applyViewLockedPose(tv, client.field_1724.method_33571(),
                    client.field_1724.method_5828(1.0f));
            }
            personalChanged(tv);
            return;
        }
        TvTransform transform = TvTransform.of(tv);
        class_243 movement = transform.right().method_1021(right)
            .method_1019(transform.up().method_1021(up))
            .method_1019(transform.normal().method_1021(forward));
        tv.centerX += movement.field_1352;
        tv.centerY += movement.field_1351;
        tv.centerZ += movement.field_1350;
        if (tv.petLocked && client.field_1724 != null) {
            capturePetOffset(tv, client.field_1724.method_33571());
        }
        personalChanged(tv);
    }

    /**
     * Adds the deltas and leaves the clamping to setSize; for example, width 127.5 plus 1.0 ends
     * at 128.0.
     */
    public void resize(TvDefinition tv, float widthDelta, float heightDelta) {
        setSize(tv, tv.width + widthDelta, tv.height + heightDelta);
    }

    /**
     * Width is clamped to 0.5–128 and height to 0.5–72. Size is a personal setting:
     * personalChanged saves a private TV and does not publish a shared one.
     */
    public void setSize(TvDefinition tv, float width, float height) {
        tv.width = Math.clamp(width, 0.5f, 128.0f);
        tv.height = Math.clamp(height, 0.5f, 72.0f);
        personalChanged(tv);
    }

    /**
     * A null stored value means fully opaque (100). The result is clamped to TvDefinition's
     * opacity range.
     */
    public int opacityPercent(TvDefinition tv) {
        return Math.clamp(tv.opacityPercent == null ? 100L : tv.opacityPercent,
            TvDefinition.MIN_OPACITY_PERCENT, TvDefinition.MAX_OPACITY_PERCENT);
    }

    /**
     * Unlike size, opacity goes through changed, so on a shared TV it is published as room state;
     * copySharedRoomState copies opacityPercent.
     */
    public void setOpacityPercent(TvDefinition tv, int opacityPercent) {
        tv.opacityPercent = Math.clamp(opacityPercent, TvDefinition.MIN_OPACITY_PERCENT, TvDefinition.MAX_OPACITY_PERCENT);
        changed(tv);
    }

    /**
     * On a view-locked TV only the view offsets change: yaw and roll wrap into [-180, 180), and
     * pitch is clamped to ±89. On other TVs the deltas are added to the current yaw, pitch and
     * roll through setRotation.
     */
    public void rotate(TvDefinition tv, float yawDelta, float pitchDelta, float rollDelta) {
        if (tv.viewLocked) {
            tv.viewYawOffset = wrapDegrees(tv.viewYawOffset + yawDelta);
            tv.viewPitchOffset = Math.clamp(tv.viewPitchOffset + pitchDelta, -89.0f, 89.0f);
            tv.viewRollOffset = wrapDegrees(tv.viewRollOffset + rollDelta);
            if (client.field_1724 != null) {
                applyViewLockedPose(tv, client.field_1724.method_33571(),
                    client.field_1724.method_5828(1.0f));
            }
            personalChanged(tv);
            return;
        }
        tv.setRotation(tv.yaw() + yawDelta, tv.pitch() + pitchDelta, tv.roll() + rollDelta);
        personalChanged(tv);
    }

    /**
     * Absolute counterpart of rotate, with the same view-lock branch and limits; for example, yaw
     * 270 is stored as -90.
     */
    public void setRotation(TvDefinition tv, float yaw, float pitch, float roll) {
        if (tv.viewLocked) {
            tv.viewYawOffset = wrapDegrees(yaw);
            tv.viewPitchOffset = Math.clamp(pitch, -89.0f, 89.0f);
            tv.viewRollOffset = wrapDegrees(roll);
            if (client.field_1724 != null) {
                applyViewLockedPose(tv, client.field_1724.method_33571(),
                    client.field_1724.method_5828(1.0f));
            }
            personalChanged(tv);
            return;
        }
        tv.setRotation(yaw, pitch, roll);
        personalChanged(tv);
    }

    /**
     * Clears the view rotation offsets on a view-locked TV. Otherwise the yaw returns to the one
     * for facingDirection, with zero pitch and roll.
     */
    public void resetRotation(TvDefinition tv) {
        if (tv.viewLocked) {
            tv.viewYawOffset = 0.0f;
            tv.viewPitchOffset = 0.0f;
            tv.viewRollOffset = 0.0f;
            if (client.field_1724 != null) {
                applyViewLockedPose(tv, client.field_1724.method_33571(),
                    client.field_1724.method_5828(1.0f));
            }
        } else {
            tv.setRotation(TvDefinition.yawFor(tv.facingDirection()), 0.0f, 0.0f);
        }
        personalChanged(tv);
    }

    /**
     * A free TV turns toward the eye point: yaw is atan2 of the x and z differences, and pitch is
     * the negated elevation angle. A viewer 3 above and 3 away horizontally gives pitch -45; a
     * viewer straight along +z gives yaw 0. A view-locked TV only clears its rotation offsets and
     * reapplies its pose.
     */
    public void facePlayer(TvDefinition tv) {
        if (client.field_1724 == null) {
            throw new IllegalStateException(TvI18n.text(
                "플레이어가 월드에 없습니다.",
                "The player is not in a world."
            ));
        }
        if (tv.viewLocked) {
            tv.viewYawOffset = 0.0f;
            tv.viewPitchOffset = 0.0f;
            tv.viewRollOffset = 0.0f;
            applyViewLockedPose(tv, client.field_1724.method_33571(),
                client.field_1724.method_5828(1.0f));
            personalChanged(tv);
            return;
        }
        class_243 towardPlayer = client.field_1724.method_33571().method_1020(tv.center());
        double horizontal = Math.sqrt(
            towardPlayer.field_1352 * towardPlayer.field_1352
                + towardPlayer.field_1350 * towardPlayer.field_1350
        );
        float yaw = (float) Math.toDegrees(Math.atan2(towardPlayer.field_1352, towardPlayer.field_1350));
        float pitch = (float) -Math.toDegrees(Math.atan2(towardPlayer.field_1351, horizontal));
        tv.setRotation(yaw, pitch, 0.0f);
        personalChanged(tv);
    }

    /**
     * Tests the look ray against the plane of every visible screen and keeps the nearest hit
     * within 12. When client.field_1765 is present and its method_17783 value is not field_1333,
     * the distance to its method_17784 point plus 0.05 lowers the bound, so a screen beyond that
     * point is not chosen.
     */
    public Optional<TvDefinition> findLookedAt() {
        if (client.field_1724 == null || client.field_1687 == null) {
            return Optional.empty();
        }
        class_243 origin = client.field_1724.method_33571();
        class_243 direction = client.field_1724.method_5828(1.0f).method_1029();
        TvDefinition nearest = null;
        double nearestDistance = INTERACTION_DISTANCE + 1.0;
        if (client.field_1765 != null && client.field_1765.method_17783() != class_239.class_240.field_1333) {
            nearestDistance = Math.min(nearestDistance, origin.method_1022(client.field_1765.method_17784()) + 0.05);
        }
        for (TvDefinition tv : currentTelevisions()) {
            TvTransform transform = TvTransform.of(tv);
            // A denominator near zero means the ray runs along the screen plane; skipping it
            // avoids dividing by almost nothing.
            double denominator = direction.method_1026(transform.normal());
            if (Math.abs(denominator) < 0.000001) {
                continue;
            }
            double distance = tv.center().method_1020(origin).method_1026(transform.normal()) / denominator;
            // Drops hits behind the origin, hits past 12, and hits no nearer than the best so far.
            if (distance <= 0.0 || distance > INTERACTION_DISTANCE || distance >= nearestDistance) {
                continue;
            }
            class_243 hit = origin.method_1019(direction.method_1021(distance)).method_1020(tv.center());
            // The hit must lie inside the screen rectangle plus a 0.16 margin on each side; a
            // screen 4 wide accepts right components up to 2.16.
            if (Math.abs(hit.method_1026(transform.right())) <= tv.width * 0.5 + 0.16
                    && Math.abs(hit.method_1026(transform.up())) <= tv.height * 0.5 + 0.16) {
                nearest = tv;
                nearestDistance = distance;
            }
        }
        return Optional.ofNullable(nearest);
    }

    /**
     * Only enqueues. Playback starts once the entry is the first in the queue and resolves, or
     * later when selected.
     */
    public void setUrlAndPlay(TvDefinition tv, String url) {
        enqueueUrl(tv, url);
    }

    /**
     * Parses an optional time range with TimedMediaSpec and validates the URL, applying the
     * stricter public check for shared TVs. It then rejects a full queue or a duplicate
     * MediaIdentity key, adds a placeholder entry, and starts resolving it asynchronously.
     */
    public void enqueueUrl(TvDefinition tv, String url) {
        TimedMediaSpec timed = TimedMediaSpec.parse(url);
        // A public TV's queue takes the check every member's sanitizeRoomTelevision applies.
        if (tv.shared) {
            validatePublicMediaUrl(timed.url());
        } else {
            validateUrl(timed.url());
        }
        if (tv.queue.size() >= MAX_QUEUE_SIZE) {
            throw new IllegalStateException(TvI18n.text(
                "대기열은 TV당 최대 128개까지 등록할 수 있습니다.",
                "Each TV queue can contain at most 128 items."
            ));
        }
        String submittedUrl = timed.url();
        // The single-video URL is taken before normalization, so a failed playlist read can fall
        // back to it. For a bare /playlist link it is blank, and a failure removes the entry
        // instead.
        String singleVideoFallback = youtubeCurrentVideoUrl(submittedUrl);
        String cleanedUrl = normalizePlaylistUrl(submittedUrl);
        // Duplicates are compared on the normalized URL, so a watch link that also carries a list
        // parameter collides with the same plain watch link.
        String submittedIdentity = MediaIdentity.key(cleanedUrl);
        if (tv.queue.stream().anyMatch(entry ->
            MediaIdentity.key(entry.url).equals(submittedIdentity))) {
            throw new IllegalStateException(TvI18n.text(
                "이미 대기열에 등록된 영상입니다.",
                "This video is already in the queue."
            ));
        }
        String submitter = client.field_1724 == null
            ? TvI18n.text("알 수 없음", "Unknown")
            : client.field_1724.method_5477().getString();
        TvQueueEntry placeholder = new TvQueueEntry(cleanedUrl, submitter);
        placeholder.startOffset = timed.startOffsetMs();
        placeholder.playDuration = timed.playDurationMs();
        // For the first entry, the TV is set to playing with a blank url and any old player is
        // released. The resolution callback's activateCurrent starts playback once sources are
        // known.
        boolean first = tv.queue.isEmpty();
        tv.queue.add(placeholder);
        if (first) {
            tv.queueIndex = 0;
            tv.url = "";
            tv.playbackPosition = placeholder.startOffset;
            tv.playbackState = "playing";
            release(tv);
        }
        // Saved or published before resolution starts, so the placeholder is visible while it
        // loads.
        changed(tv);
        if (isYouTubePlaylist(cleanedUrl)) {
            resolveYouTubePlaylist(tv, placeholder, singleVideoFallback);
        } else {
            resolveQueueEntry(tv, placeholder);
        }
    }

    /**
     * Starts or resumes the current entry. While the entry is still resolving, only the wanted
     * state is recorded and reported; the resolution callback then starts it.
     */
    public void play(TvDefinition tv) {
        TvQueueEntry entry = currentEntry(tv);
        if (entry == null) {
            throw new IllegalStateException(TvI18n.text(
                "먼저 /tv url " + tv.id + " <URL> 로 영상을 대기열에 등록해 주세요.",
                "Add a video to the queue first with /tv url " + tv.id + " <URL>."
            ));
        }
        if (entry.resolving) {
            tv.playbackState = "playing";
            changed(tv);
            room.reportPlaybackAction(tv, "play", tv.playbackPosition);
            return;
        }
        tv.url = entry.url;
        tv.playbackState = "playing";
        RuntimePlayer runtime = players.get(key(tv));
        // A stopped or ended player restarts from the entry's startOffset; otherwise playback
        // resumes at the player's own time. The position is never below startOffset: with no
        // runtime, playbackTime returns 0, so an entry with startOffset 30000 begins at 30000.
        boolean restartTerminal = runtime != null && runtime.player != null
            && (runtime.player.stopped() || runtime.player.ended());
        long resumeAt = restartTerminal ? entry.startOffset : playbackTime(tv);
        tv.playbackPosition = Math.max(entry.startOffset, resumeAt);
        // The existing player is reused only for the same entry (matching stableKey) and only
        // without a player error. Anything else goes through beginLoad for a fresh player.
        if (runtime != null && runtime.player != null
                && !runtime.player.error()
                && entry.stableKey().equals(runtime.queueEntryKey)) {
            runtime.desiredPlaying = true;
            runtime.autoSuspended = false;
            armPlaybackHealth(runtime);
            if (runtime.player.stopped() || runtime.player.ended()) {
                runtime.endedHandled = false;
                queueSeek(runtime, tv.playbackPosition);
                startPlayerSafely(tv, runtime, false);
            } else if (runtime.player.paused()) {
                runtime.player.resume();
            }
            changed(tv);
            room.reportPlaybackAction(tv, "play", tv.playbackPosition);
            return;
        }
        beginLoad(tv, tv.playbackPosition, 0, false);
        changed(tv);
        room.reportPlaybackAction(tv, "play", tv.playbackPosition);
    }

    /**
     * Throws when no player exists. The paused position is read from the player, so the room
     * receives the actual playhead.
     */
    public void pause(TvDefinition tv) {
        RuntimePlayer runtime = requirePlayer(tv);
        tv.playbackPosition = Math.max(0L, runtime.player.time());
        tv.playbackState = "paused";
        runtime.desiredPlaying = false;
        runtime.autoSuspended = false;
        runtime.player.pause();
        changed(tv);
        room.reportPlaybackAction(tv, "pause", tv.playbackPosition);
    }

    /**
     * Rewinds the stored position to the entry start. A runtime still loading, with no player yet,
     * is released entirely, while an existing player is stopped but kept so play can restart it.
     * The room receives the stop with position 0.0.
     */
    public void stop(TvDefinition tv) {
        RuntimePlayer runtime = players.get(key(tv));
        tv.playbackPosition = entryStart(tv);
        tv.playbackState = "stopped";
        if (runtime != null) {
            runtime.desiredPlaying = false;
            runtime.autoSuspended = false;
            runtime.lastKnownTime = tv.playbackPosition;
            clearPendingSeek(runtime);
            if (runtime.player == null) {
                release(tv);
            } else {
                runtime.player.stop();
            }
        }
        changed(tv);
        room.reportPlaybackAction(tv, "stop", 0.0);
    }

    /**
     * Seeking needs a seekable, non-live player with a positive duration; seek applies the same
     * test and throws when it fails.
     */
    public boolean canSeek(TvDefinition tv) {
        RuntimePlayer runtime = players.get(key(tv));
        return runtime != null && runtime.player != null
            && runtime.player.canSeek()
            && !runtime.player.live()
            && runtime.player.duration() > 0L;
    }

    public void seek(TvDefinition tv, long position) {
        RuntimePlayer runtime = requirePlayer(tv);
        if (!runtime.player.canSeek() || runtime.player.live()
                || runtime.player.duration() <= 0L) {
            throw new IllegalStateException(TvI18n.text(
                "이 영상은 재생 시간 이동을 지원하지 않습니다.",
                "This video does not support seeking."
            ));
        }
        // Clamps the target to the entry's window. With startOffset 10000, playDuration 60000 and
        // a media duration of 300000, the range is 10000–70000, so a request for 90000 becomes
        // 70000.
        TvQueueEntry entry = currentEntry(tv);
        long minimum = entry == null ? 0L : entry.startOffset;
        long maximum = entryEnd(entry, runtime.player.duration());
        long target = Math.clamp(position, minimum, maximum);
        tv.playbackPosition = target;
        runtime.lastKnownTime = target;
        // Queues the seek and tries it at once; if the player is not ready yet, tick retries it
        // through processPendingSeek.
        queueSeek(runtime, target);
        processPendingSeek(runtime);
        changed(tv);
        room.reportPlaybackAction(tv, "seek", target);
    }

    /**
     * Volume is personal, and the new gain is pushed to the player at once instead of waiting for
     * the tenth tick.
     */
    public void setVolume(TvDefinition tv, int volume) {
        tv.volume = Math.max(0, Math.min(TvDefinition.MAX_VOLUME, volume));
        personalChanged(tv);
        updateVolume(tv, players.get(key(tv)));
    }

    public int videoQuality(TvDefinition tv) {
        return TvDefinition.normalizeVideoQuality(tv.videoQuality);
    }

    public boolean theaterMode(TvDefinition tv) {
        return tv.theaterMode;
    }

    /**
     * Does nothing when the value is unchanged. When a participant enables theater mode on a
     * shared TV, the host's stored placement replaces its pose. An active gaze placement on that
     * TV is dropped without restoring its snapshot, because the host geometry takes over.
     */
    public void setTheaterMode(TvDefinition tv, boolean enabled) {
        if (tv.theaterMode == enabled) {
            return;
        }
        tv.theaterMode = enabled;
        if (enabled && tv.shared && !room.isHost()) {
            HostScreenPlacement placement = roomHostPlacements.get(tv.id.toLowerCase(Locale.ROOT));
            if (placement != null) {
                if (gazePlacement == tv) {
                    gazePlacement = null;
                    gazePlacementSnapshot = null;
                }
                placement.restore(tv);
            }
        }
        personalChanged(tv);
    }

    public boolean subtitlesEnabled(TvDefinition tv) {
        return tv.subtitlesEnabled;
    }

    /**
     * Disabling increments subtitleGeneration, so a load still in flight is discarded by the
     * loadSubtitles callback. Enabling loads subtitles for the runtime's current source once an
     * MRL exists.
     */
    public void setSubtitlesEnabled(TvDefinition tv, boolean enabled) {
        if (tv.subtitlesEnabled == enabled) {
            return;
        }
        tv.subtitlesEnabled = enabled;
        personalChanged(tv);
        RuntimePlayer runtime = players.get(key(tv));
        if (runtime == null) {
            return;
        }
        if (!enabled) {
            runtime.subtitleGeneration++;
            runtime.subtitleLoading = false;
            runtime.subtitleTrack = TvSubtitles.Track.EMPTY;
        } else if (runtime.mrl != null) {
            loadSubtitles(tv, runtime, runtime.mrl.source(runtime.sourceIndex));
        }
    }

    /**
     * True when the looked-at TV is visible (opacity above 0), in theater mode, has a current
     * entry and is not stopped. The overload below also requires a matching render mode.
     */
    public boolean theaterModeActive() {
        TvDefinition television = findLookedAt().orElse(null);
        return television != null && opacityPercent(television) > 0 && television.theaterMode
            && currentEntry(television) != null
            && !"stopped".equals(television.playbackState);
    }

    public boolean theaterModeActive(String renderMode) {
        TvDefinition television = findLookedAt().orElse(null);
        return television != null && renderMode.equals(renderMode(television))
            && opacityPercent(television) > 0 && television.theaterMode
            && currentEntry(television) != null
            && !"stopped".equals(television.playbackState);
    }

    public String lookedAtSubtitleText() {
        return subtitleText(findLookedAt().orElse(null));
    }

    /**
     * Looks up subtitles at the later of lastKnownTime and the player's time, so the text follows
     * whichever is further along.
     */
    public String subtitleText(TvDefinition television) {
        if (television == null || !television.subtitlesEnabled) {
            return "";
        }
        RuntimePlayer runtime = players.get(key(television));
        return runtime == null || runtime.player == null
            ? ""
            : runtime.subtitleTrack.textAt(Math.max(runtime.lastKnownTime,
                runtime.player.time()));
    }

    /**
     * Accepts forms such as "1080p" or " 720 ": the text is trimmed, lower-cased and stripped of p
     * before parsing. Anything non-numeric, including null or blank input, throws the quality
     * error.
     */
    public void setVideoQuality(TvDefinition tv, String quality) {
        String cleaned = quality == null ? "" : quality.trim().toLowerCase(Locale.ROOT)
            .replace("p", "");
        try {
            setVideoQuality(tv, Integer.parseInt(cleaned));
        } catch (NumberFormatException error) {
            throw qualityError();
        }
    }

    /**
     * The value must already be one of the listed heights, meaning normalizeVideoQuality returns
     * it unchanged. Setting the current value returns early, without a reload.
     */
    public void setVideoQuality(TvDefinition tv, int quality) {
        int normalized = TvDefinition.normalizeVideoQuality(quality);
        if (normalized != quality) {
            throw qualityError();
        }
        if (tv.videoQuality == normalized) {
            return;
        }
        // Resume from the player's own playhead when there is one, since the stored
        // playback position may lag behind it.
        RuntimePlayer runtime = players.get(key(tv));
        long resumeAt = runtime != null && runtime.player != null
            ? Math.max(runtime.lastKnownTime, Math.max(0L, runtime.player.time()))
            : Math.max(0L, tv.playbackPosition);
        // Reloads only when a runtime exists, there is a current entry and the TV is not stopped.
        // beginLoad with forceRefresh asks the MRL to reload and builds a new player, and
        // startPlayer applies the new quality.
        boolean reload = runtime != null && currentEntry(tv) != null
            && !"stopped".equals(tv.playbackState);
        tv.videoQuality = normalized;
        personalChanged(tv);
        if (reload) {
            beginLoad(tv, resumeAt, 0, true);
        }
    }

    private static IllegalArgumentException qualityError() {
        return new IllegalArgumentException(TvI18n.text(
            "화질은 2160, 1440, 1080, 720, 480, 360, 240 중 하나여야 합니다.",
            "Quality must be one of 2160, 1440, 1080, 720, 480, 360, or 240."
        ));
    }

    /**
     * Steps down through the heights and wraps from 240 back to 2160; the default branch also
     * sends any unlisted value to 2160.
     */
    public void cycleVideoQuality(TvDefinition tv) {
        int next = switch (videoQuality(tv)) {
            case 2160 -> 1440;
            case 1440 -> 1080;
            case 1080 -> 720;
            case 720 -> 480;
            case 480 -> 360;
            case 360 -> 240;
            default -> 2160;
        };
        setVideoQuality(tv, next);
    }

    /**
     * Checks the range and, on a shared TV, that the room supports speed sync. Once the runtime
     * knows whether the source is live, the speed is applied now: live sources refuse it, and the
     * position is re-anchored at the player's time. Before that, only tv.playbackSpeed is stored,
     * and applyPlaybackSpeed applies it from updateRuntime once the player can play.
     */
    public void setPlaybackSpeed(TvDefinition tv, float speed) {
        if (!Float.isFinite(speed) || speed < TvDefinition.MIN_PLAYBACK_SPEED || speed > TvDefinition.MAX_PLAYBACK_SPEED) {
            throw new IllegalArgumentException(TvI18n.text(
                "배속은 0.25x~4.00x 사이여야 합니다.",
                "Playback speed must be between 0.25x and 4.00x."
            ));
        }
        if (tv.shared && !room.supportsPlaybackSpeed()) {
            throw new IllegalStateException(TvI18n.text(
                "이 공개 방의 방장 버전은 배속 동기화를 지원하지 않습니다.",
                "This public room host version does not support playback-speed sync."
            ));
        }
        RuntimePlayer runtime = players.get(key(tv));
        if (runtime != null && runtime.player != null && refreshPlaybackNature(runtime)) {
            if (runtime.liveSource) {
                throw new IllegalStateException(TvI18n.text(
                    "라이브 영상은 재생 중에 1.00x로 고정됩니다. 다음 일반 영상에서는 다시 배속을 사용할 수 있습니다.",
                    "Live streams are fixed at 1.00x. Playback speed is available again on"
                        + " the next regular video."
                ));
            }
            // The anchor is read before the change, so the stored and room positions match the
            // playhead at the moment the speed switched.
            long speedAnchor = Math.max(0L, runtime.player.time());
            if (!runtime.player.speed(speed)) {
                throw new IllegalStateException(TvI18n.text(
                    "현재 미디어 엔진은 배속을 지원하지 않습니다.",
                    "The current media engine does not support speed changes."
                ));
            }
            tv.playbackPosition = speedAnchor;
            runtime.lastKnownTime = speedAnchor;
            runtime.appliedPlaybackSpeed = speed;
            runtime.rejectedPlaybackSpeed = Float.NaN;
            runtime.liveSpeedForced = false;
            runtime.speedUnsupportedNotified = false;
            armPlaybackHealth(runtime);
        }
        tv.playbackSpeed = speed;
        changed(tv);
        room.reportPlaybackAction(tv, "speed", speed);
    }

    /**
     * Audible distance is clamped to 2–128 and applied to the player right away.
     */
    public void setDistance(TvDefinition tv, float distance) {
        tv.maxDistance = Math.max(2.0f, Math.min(128.0f, distance));
        personalChanged(tv);
        updateVolume(tv, players.get(key(tv)));
    }

    /**
     * The player's own repeat stays off, because advanceQueue handles repeat by wrapping the queue
     * index.
     */
    public void setRepeat(TvDefinition tv, boolean repeat) {
        tv.repeat = repeat;
        changed(tv);
        RuntimePlayer runtime = players.get(key(tv));
        if (runtime != null && runtime.player != null) {
            runtime.player.repeat(false);
        }
    }

    public List<TvQueueEntry> queueEntries(TvDefinition tv) {
        return List.copyOf(tv.queue);
    }

    public int currentQueueIndex(TvDefinition tv) {
        return tv.queueIndex;
    }

    public String currentTitle(TvDefinition tv) {
        TvQueueEntry entry = currentEntry(tv);
        return entry == null
            ? TvI18n.text("(대기열 비어 있음)", "(queue empty)")
            : entry.displayTitle();
    }

    public String currentSubmitter(TvDefinition tv) {
        TvQueueEntry entry = currentEntry(tv);
        return entry == null ? "-" : entry.submittedBy;
    }

    /**
     * Jumps to an entry that has finished resolving and loads it from its startOffset.
     * Out-of-range indexes, non-hosts on shared TVs and resolving entries are refused, in that
     * order.
     */
    public void playQueueIndex(TvDefinition tv, int index) {
        if (index < 0 || index >= tv.queue.size()) {
            throw new IllegalArgumentException(TvI18n.text(
                "대기열 번호가 올바르지 않습니다.",
                "Invalid queue item number."
            ));
        }
        requireDirectQueueControl(tv);
        TvQueueEntry entry = tv.queue.get(index);
        if (entry.resolving) {
            throw new IllegalStateException(TvI18n.text(
                "아직 플레이리스트 또는 영상 정보를 불러오는 중입니다.",
                "Playlist or video information is still loading."
            ));
        }
        tv.queueIndex = index;
        tv.url = entry.url;
        tv.playbackPosition = entry.startOffset;
        tv.playbackState = "playing";
        beginLoad(tv, entry.startOffset, 0, false);
        changed(tv);
    }

    /**
     * On a shared TV, a participant whose room supports social features casts a skip vote and gets
     * false. Without that support, requireDirectQueueControl throws for non-hosts.
     */
    public boolean next(TvDefinition tv) {
        if (tv.shared && room.isParticipant()) {
            if (room.supportsSocialFeatures()) {
                voteSkip(tv);
                return false;
            }
            requireDirectQueueControl(tv);
        }
        // Without repeat, advancing past the last entry still consumes it while advanceQueue
        // returns false; consumableCurrent keeps that case from reporting that there is no next
        // video. With a single-entry queue and no repeat, the entry is removed and next returns
        // true.
        boolean consumableCurrent = !tv.repeat && currentEntry(tv) != null;
        if (!advanceQueue(tv, false) && !consumableCurrent) {
            throw new IllegalStateException(TvI18n.text(
                "다음 영상이 없습니다.",
                "There is no next video."
            ));
        }
        return true;
    }

    /**
     * Unavailable at index 0 or on an empty queue, and host-only on shared TVs.
     */
    public void previous(TvDefinition tv) {
        if (tv.queue.isEmpty() || tv.queueIndex <= 0) {
            throw new IllegalStateException(TvI18n.text(
                "이전 영상이 없습니다.",
                "There is no previous video."
            ));
        }
        requireDirectQueueControl(tv);
        playQueueIndex(tv, tv.queueIndex - 1);
    }

    /**
     * Index bookkeeping after a removal: removing an earlier entry shifts the current index down
     * by one. Removing the current entry selects the one that took its place, or the new last
     * entry, and restarts it unless the TV was stopped. An emptied queue is reset.
     */
    public void removeQueueEntry(TvDefinition tv, int index) {
        if (index < 0 || index >= tv.queue.size()) {
            throw new IllegalArgumentException(TvI18n.text(
                "대기열 번호가 올바르지 않습니다.",
                "Invalid queue item number."
            ));
        }
        requireDirectQueueControl(tv);
        boolean current = index == tv.queueIndex;
        tv.queue.remove(index);
        if (tv.queue.isEmpty()) {
            resetEmptyQueue(tv);
        } else if (index < tv.queueIndex) {
            tv.queueIndex--;
        } else if (current) {
            tv.queueIndex = Math.min(index, tv.queue.size() - 1);
            activateCurrent(tv, !"stopped".equals(tv.playbackState));
        }
        changed(tv);
    }

    /**
     * Moves one step up or down, by the sign of direction. The current index follows the entry it
     * pointed at: with [A, B, C] and B current, moving A down gives [B, A, C], and the index
     * becomes 0.
     */
    public void moveQueueEntry(TvDefinition tv, int index, int direction) {
        if (index < 0 || index >= tv.queue.size()) {
            throw new IllegalArgumentException(TvI18n.text(
                "대기열 번호가 올바르지 않습니다.",
                "Invalid queue item number."
            ));
        }
        int target = index + Integer.signum(direction);
        if (target < 0 || target >= tv.queue.size()) {
            throw new IllegalStateException(direction < 0
                ? TvI18n.text("이미 대기열의 맨 위입니다.", "This item is already at the top of the queue.")
                : TvI18n.text("이미 대기열의 맨 아래입니다.", "This item is already at the bottom of the queue."));
        }
        TvQueueEntry moving = tv.queue.remove(index);
        tv.queue.add(target, moving);
        if (tv.queueIndex == index) {
            tv.queueIndex = target;
        } else if (index < tv.queueIndex && target >= tv.queueIndex) {
            tv.queueIndex--;
        } else if (index > tv.queueIndex && target <= tv.queueIndex) {
            tv.queueIndex++;
        }
        changed(tv);
    }

    /**
     * Clearing an already empty queue needs no host rights; a non-empty shared queue does.
     */
    public void clearQueue(TvDefinition tv) {
        if (!tv.queue.isEmpty()) {
            requireDirectQueueControl(tv);
        }
        tv.queue.clear();
        resetEmptyQueue(tv);
        changed(tv);
    }

    public boolean canDirectQueueControl(TvDefinition tv) {
        return !tv.shared || room.isHost();
    }

    /**
     * When a participant removes a shared TV, it leaves the room instead, since participants
     * cannot delete shared screens. The host releases the player, drops the TV and tells the room
     * to remove it, while the room stays open. A private TV is dropped and the store saved. A gaze
     * placement on the removed TV ends without restoring its snapshot.
     */
    public void remove(TvDefinition tv) {
        loadingNotices.remove(key(tv));
        playingNotices.remove(key(tv));
        if (tv.shared) {
            if (!room.isHost()) {
                room.leaveFromPublicTvRemoval();
                return;
            }
            if (gazePlacement == tv) {
                gazePlacement = null;
                gazePlacementSnapshot = null;
            }
            release(tv);
            televisions.remove(tv);
            room.removePublicTv(tv.id);
            notify(class_2561.method_43470(TvI18n.text(
                    "[SimpleTV] 공개 TV만 제거했습니다. 방은 계속 유지됩니다: ",
                    "[SimpleTV] Removed only the public TV. The room remains open: "
                )).method_27692(class_124.field_1054)
                .method_10852(class_2561.method_43470(tv.id)
                    .method_27692(class_124.field_1075)));
            return;
        }
        if (gazePlacement == tv) {
            gazePlacement = null;
            gazePlacementSnapshot = null;
        }
        release(tv);
        televisions.remove(tv);
        save();
    }

    public boolean viewLocked(TvDefinition tv) {
        return tv.viewLocked;
    }

    public boolean petLocked(TvDefinition tv) {
        return tv.petLocked;
    }

    /**
     * A null mode counts as normal. Any stored value other than normal or above_blocks is labelled
     * as always on top.
     */
    public String renderMode(TvDefinition tv) {
        return tv.renderMode == null ? "normal" : tv.renderMode;
    }

    public String renderModeLabel(TvDefinition tv) {
        return switch (renderMode(tv)) {
            case "normal" -> TvI18n.text("일반 블록처럼", "Like a normal block");
            case "above_blocks" -> TvI18n.text(
                "블록 위·플레이어 아래",
                "Above blocks, below players"
            );
            default -> TvI18n.text("항상 위", "Always on top");
        };
    }

    /**
     * Accepts aliases case-insensitively, with - treated as _, so above-blocks, above and
     * players_above all store above_blocks. A null mode becomes the empty string and is rejected.
     */
    public void setRenderMode(TvDefinition tv, String mode) {
        String normalized = switch (mode == null ? "" : mode.toLowerCase(Locale.ROOT)
            .replace('-', '_')) {
            case "normal", "block" -> "normal";
            case "above_blocks", "above", "players_above" ->
                "above_blocks";
            case "always", "top", "always_on_top" -> "always";
            default -> throw new IllegalArgumentException(TvI18n.text(
                "렌더 모드는 normal, above-blocks, always 중 하나여야 합니다.",
                "Render mode must be normal, above-blocks, or always."
            ));
        };
        tv.renderMode = normalized;
        personalChanged(tv);
    }

    /**
     * Cycles normal, above_blocks, always, and back to normal.
     */
    public void cycleRenderMode(TvDefinition tv) {
        setRenderMode(tv, switch (renderMode(tv)) {
            case "normal" -> "above_blocks";
            case "above_blocks" -> "always";
            default -> "normal";
        });
    }

    /**
     * Locking keeps the TV where it already sits relative to the view, so it does not jump: its
     * offset from the eye is measured along look and the view basis. An offset outside forward
     * 0.5–32, right ±32 or up ±18 falls back to 4 straight ahead. A pet lock is frozen to its
     * current pose and dropped first. Unlocking freezes the current view pose and dimension in
     * world space.
     */
    public void setViewLocked(TvDefinition tv, boolean locked) {
        if (client.field_1724 == null || client.field_1687 == null) {
            throw new IllegalStateException(TvI18n.text(
                "월드에 접속한 뒤 사용해 주세요.",
                "Join a world before using this command."
            ));
        }
        class_243 eye = client.field_1724.method_33571();
        class_243 look = client.field_1724.method_5828(1.0f).method_1029();
        if (locked && !tv.viewLocked) {
            if (tv.petLocked) {
                applyPetLockedPose(tv, eye, currentDimension());
                tv.petLocked = false;
            }
            ViewBasis basis = viewBasis(look);
            class_243 offset = tv.center().method_1020(eye);
            double forward = offset.method_1026(look);
            double right = offset.method_1026(basis.right());
            double up = offset.method_1026(basis.up());
            if (forward < 0.5 || forward > 32.0
                || Math.abs(right) > 32.0 || Math.abs(up) > 18.0) {
                forward = 4.0;
                right = 0.0;
                up = 0.0;
            }
            tv.viewOffsetRight = right;
            tv.viewOffsetUp = up;
            tv.viewOffsetForward = forward;
            tv.viewYawOffset = 0.0f;
            tv.viewPitchOffset = 0.0f;
            tv.viewRollOffset = 0.0f;
            tv.viewLocked = true;
            applyViewLockedPose(tv, eye, look);
        } else if (!locked && tv.viewLocked) {
            applyViewLockedPose(tv, eye, look);
            tv.viewLocked = false;
            tv.dimension = currentDimension();
        }
        personalChanged(tv);
    }

    /**
     * Locking keeps the current offset from the anchor if it fits within ±32, ±18, ±32 and the TV
     * is in this dimension. Otherwise the TV moves 4 units ahead along look, facing back along it.
     * A view lock is frozen to its world pose first. Unlocking leaves the TV where the pet pose
     * last put it.
     */
    public void setPetLocked(TvDefinition tv, boolean locked) {
        if (client.field_1724 == null || client.field_1687 == null) {
            throw new IllegalStateException(TvI18n.text(
                "월드에 접속한 뒤 사용해 주세요.",
                "Join a world before using this command."
            ));
        }
        class_243 anchor = client.field_1724.method_33571();
        if (locked && !tv.petLocked) {
            if (tv.viewLocked) {
                applyViewLockedPose(tv, anchor, client.field_1724.method_5828(1.0f).method_1029());
                tv.viewLocked = false;
            }
            class_243 offset = tv.center().method_1020(anchor);
            if (!validPetOffset(offset) || !tv.dimension.equals(currentDimension())) {
                class_243 look = client.field_1724.method_5828(1.0f).method_1029();
                class_243 center = anchor.method_1019(look.method_1021(4.0));
                tv.centerX = center.field_1352;
                tv.centerY = center.field_1351;
                tv.centerZ = center.field_1350;
                faceToward(tv, look.method_1021(-1.0), 0.0f, 0.0f, 0.0f);
            }
            capturePetOffset(tv, anchor);
            tv.petLocked = true;
            applyPetLockedPose(tv, anchor, currentDimension());
        } else if (!locked && tv.petLocked) {
            applyPetLockedPose(tv, anchor, currentDimension());
            tv.petLocked = false;
            tv.dimension = currentDimension();
        }
        personalChanged(tv);
    }

    /**
     * Starts moving a TV with the gaze, rolling back a placement already running on another TV.
     * The starting distance is the TV's current distance along look if it lies between 0.75 and
     * 24, otherwise 4. The snapshot taken here is what cancelGazePlacement restores.
     */
    public void startGazePlacement(TvDefinition tv) {
        if (client.field_1724 == null || client.field_1687 == null) {
            throw new IllegalStateException(TvI18n.text(
                "월드에 접속한 뒤 사용해 주세요.",
                "Join a world before using this command."
            ));
        }
        if (gazePlacement != null && gazePlacement != tv && gazePlacementSnapshot != null) {
            gazePlacementSnapshot.restore(gazePlacement);
        }
        class_243 eye = client.field_1724.method_33571();
        class_243 look = client.field_1724.method_5828(1.0f).method_1029();
        double forward = tv.center().method_1020(eye).method_1026(look);
        gazePlacementDistance = forward >= 0.75 && forward <= 24.0 ? forward : 4.0;
        gazePlacement = tv;
        gazePlacementSnapshot = PlacementSnapshot.capture(tv);
        if (tv.viewLocked) {
            tv.viewOffsetRight = 0.0;
            tv.viewOffsetUp = 0.0;
            tv.viewOffsetForward = gazePlacementDistance;
            tv.viewYawOffset = 0.0f;
            tv.viewPitchOffset = 0.0f;
            tv.viewRollOffset = 0.0f;
        }
        updateGazePlacement(tv, eye, look);
        notify(class_2561.method_43470(TvI18n.text(
                "[SimpleTV] 위치 조정 모드: 조준점으로 이동 · 휠로 거리 조절 · 우클릭 확정 · Esc 취소",
                "[SimpleTV] Placement mode: aim to move · wheel for distance · right-click to confirm · Esc to cancel"
            ))
            .method_27692(class_124.field_1075));
    }

    public boolean gazePlacementActive() {
        return gazePlacement != null;
    }

    public double gazePlacementDistance() {
        return gazePlacementDistance;
    }

    /**
     * Each wheel unit changes the distance by 0.5 within 0.75–24; for example, 4.0 with a delta of
     * 2 becomes 5.0. Returns false when no placement is active or the delta is zero.
     */
    public boolean adjustGazePlacementDistance(double wheelDelta) {
        if (gazePlacement == null || wheelDelta == 0.0) {
            return false;
        }
        gazePlacementDistance = Math.clamp(
            gazePlacementDistance + wheelDelta * 0.5,
            0.75,
            24.0
        );
        if (client.field_1724 != null) {
            updateGazePlacement(
                gazePlacement,
                client.field_1724.method_33571(),
                client.field_1724.method_5828(1.0f).method_1029()
            );
        }
        return true;
    }

    /**
     * Restores the snapshot and saves a private TV; returns false when nothing was being placed.
     */
    public boolean cancelGazePlacement() {
        TvDefinition television = gazePlacement;
        if (television == null) {
            return false;
        }
        if (gazePlacementSnapshot != null) {
            gazePlacementSnapshot.restore(television);
        }
        gazePlacement = null;
        gazePlacementSnapshot = null;
        personalChanged(television);
        notify(class_2561.method_43470(TvI18n.text(
                "[SimpleTV] 위치 조정을 취소하고 이전 위치로 되돌렸습니다.",
                "[SimpleTV] Placement cancelled and the previous position was restored."
            ))
            .method_27692(class_124.field_1054));
        return true;
    }

    /**
     * Keeps the pose that prepareForRender and the wheel produced, clears the placement state, and
     * saves a private TV.
     */
    public Optional<TvDefinition> finishGazePlacement() {
        TvDefinition television = gazePlacement;
        if (television == null) {
            return Optional.empty();
        }
        gazePlacement = null;
        gazePlacementSnapshot = null;
        personalChanged(television);
        notify(class_2561.method_43470(TvI18n.text(
                "[SimpleTV] 시선 위치에 TV를 배치했습니다: ",
                "[SimpleTV] Placed the TV at your gaze position: "
            ))
            .method_27692(class_124.field_1060)
            .method_10852(class_2561.method_43470(television.id)
                .method_27692(class_124.field_1075)));
        return Optional.of(television);
    }

    /**
     * Updates poses every frame for the current scope, in this order of precedence: a
     * participant's shared TV in theater mode takes the host placement, the TV under gaze
     * placement follows the camera look, view-locked TVs follow the camera, and pet-locked TVs
     * follow playerAnchor. playerAnchor is the method_5836 result for the current tick progress
     * when client.field_1724 exists, otherwise the camera position.
     */
    public void prepareForRender(class_243 cameraPosition, float cameraYaw, float cameraPitch) {
        class_243 look = class_243.method_1030(cameraPitch, cameraYaw).method_1029();
        class_243 playerAnchor = cameraPosition;
        if (client.field_1724 != null) {
            float tickProgress = client.method_61966().method_60637(true);
            playerAnchor = client.field_1724.method_5836(tickProgress);
        }
        String scope = currentScope();
        for (TvDefinition television : televisions) {
            if (!television.scope.equals(scope)) {
                continue;
            }
            if (television.shared && television.theaterMode && !room.isHost()) {
                HostScreenPlacement placement = roomHostPlacements.get(
                    television.id.toLowerCase(Locale.ROOT));
                if (placement != null) {
                    placement.restore(television);
                    continue;
                }
            }
            if (television == gazePlacement) {
                updateGazePlacement(television, cameraPosition, look);
            } else if (television.viewLocked) {
                applyViewLockedPose(television, cameraPosition, look);
            } else if (television.petLocked) {
                applyPetLockedPose(television, playerAnchor, currentDimension());
            }
        }
    }

    /**
     * Resolves the placeholder through the MRL and, back on the client executor, replaces it with
     * one entry per source. The placeholder is looked up again by id, because the queue may have
     * been edited while resolution ran; if it is gone, the result is dropped.
     */
    private void resolveQueueEntry(TvDefinition tv, TvQueueEntry placeholder) {
        MRL mrl = SimpleTvMedia.mrl(placeholder.url);
        mrl.subscribe(resolved -> client.execute(() -> {
            int placeholderIndex = indexOfQueueEntry(tv, placeholder.id);
            if (placeholderIndex < 0) {
                return;
            }
            if (!resolved.status().loaded() || resolved.sources().isEmpty()) {
                removeFailedQueueEntry(tv, placeholderIndex,
                    friendlyError(resolved.exception(), resolved.status().name()));
                return;
            }
            // Room left once the placeholder itself is removed: with 10 queued entries, 128 - 9 =
            // 119 sources fit.
            int available = MAX_QUEUE_SIZE - (tv.queue.size() - 1);
            int count = Math.min(available, resolved.sources().size());
            ArrayList<TvQueueEntry> expanded = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                MRL.Source source = resolved.source(index);
                String title = source != null && source.metadata() != null
                    ? source.metadata().title() : null;
                long duration = source != null && source.metadata() != null
                    ? Math.max(0L, source.metadata().durationMs()) : 0L;
                // Sources without a title get numbered names when there are several, or the URL
                // itself when there is one.
                if (title == null || title.isBlank()) {
                    title = count > 1
                        ? TvI18n.text("플레이리스트 영상 ", "Playlist video ") + (index + 1)
                        : placeholder.url;
                }
                // The new entries get ids placeholder.id-0, -1, and so on, each keeping the
                // placeholder URL with its own source index; only the first inherits the time
                // range.
                TvQueueEntry entry = new TvQueueEntry(placeholder.id + "-" + index,
                    placeholder.url, index, title, placeholder.submittedBy, duration, false);
                if (index == 0) {
                    entry.startOffset = placeholder.startOffset;
                    entry.playDuration = placeholder.playDuration;
                }
                entry.normalize();
                expanded.add(entry);
            }
            expanded = new ArrayList<>(filterResolvedEntries(
                tv, placeholderIndex, placeholder, expanded));
            if (expanded.isEmpty()) {
                removeDuplicatePlaceholder(tv, placeholderIndex);
                return;
            }
            boolean wasCurrent = tv.queueIndex == placeholderIndex;
            tv.queue.remove(placeholderIndex);
            tv.queue.addAll(placeholderIndex, expanded);
            // Putting n entries in place of one shifts a later current index by n - 1: with the
            // placeholder at 2, current index 5 and three entries, the index becomes 7. If the
            // placeholder was current, the first new entry is activated, and it plays only if the
            // TV was already playing.
            if (tv.queueIndex > placeholderIndex) {
                tv.queueIndex += expanded.size() - 1;
            } else if (wasCurrent) {
                tv.queueIndex = placeholderIndex;
                activateCurrent(tv, "playing".equals(tv.playbackState));
            }
            changed(tv);
            notify(class_2561.method_43470(TvI18n.text("[SimpleTV] 대기열에 ", "[SimpleTV] Added "))
                .method_27692(class_124.field_1060)
                .method_10852(class_2561.method_43470(expanded.size() + TvI18n.text("개", ""))
                    .method_27692(class_124.field_1075))
                .method_10852(class_2561.method_43470(TvI18n.text(
                    " 영상을 등록했습니다: ", " video(s) to the queue: ") + tv.id)));
        }));
    }

    /**
     * Runs the yt-dlp read on playlistExecutor and hands its result to the client executor. On
     * failure, if the link named a current video, the placeholder is rewritten to that single
     * video and resolved as an ordinary entry; otherwise it is removed with the error. If the
     * executor is full it rejects the task, and the placeholder is removed at once on the calling
     * thread.
     */
    private void resolveYouTubePlaylist(TvDefinition tv,
                                        TvQueueEntry placeholder,
                                        String singleVideoFallback) {
        try {
            CompletableFuture.runAsync(() -> {
                try {
                    List<TvQueueEntry> entries = readYouTubePlaylist(placeholder);
                    client.execute(() ->
                        installResolvedQueueEntries(tv, placeholder, entries));
                } catch (Exception error) {
                    client.execute(() -> {
                        int placeholderIndex = indexOfQueueEntry(tv, placeholder.id);
                        if (placeholderIndex < 0) {
                            return;
                        }
                        // The fallback is blank for a bare playlist link, so isHttpUrl separates
                        // links that named a video from those that did not.
                        if (MediaUrlPolicy.isHttpUrl(singleVideoFallback)) {
                            placeholder.url = singleVideoFallback;
                            placeholder.title = TvI18n.text(
                                "불러오는 중…", "Loading…");
                            placeholder.sourceIndex = -1;
                            placeholder.duration = 0L;
                            placeholder.resolving = true;
                            changed(tv);
                            notify(class_2561.method_43470(TvI18n.text(
                                    "[SimpleTV] 재생목록을 확인할 수 없어 현재 영상 1개만 추가합니다: ",
                                    "[SimpleTV] The playlist could not be confirmed, so only the current video will be added: "
                                ) + tv.id)
                                .method_27692(class_124.field_1054));
                            resolveQueueEntry(tv, placeholder);
                        } else {
                            removeFailedQueueEntry(tv, placeholderIndex,
                                friendlyError(error, TvI18n.text(
                                    "플레이리스트 분석 실패",
                                    "Playlist resolution failed"
                                )));
                        }
                    });
                }
            }, playlistExecutor);
        } catch (RejectedExecutionException overloaded) {
            int index = indexOfQueueEntry(tv, placeholder.id);
            if (index >= 0) {
                removeFailedQueueEntry(tv, index, TvI18n.text(
                    "재생목록 분석 작업이 이미 너무 많이 실행 중입니다. 잠시 후 다시 시도해 주세요.",
                    "Too many playlist resolutions are already running. Try again shortly."));
            }
        }
    }

    /**
     * Starts yt-dlp for a flat single-JSON dump of up to 128 playlist items, ignoring user config
     * and warnings. Both pipes are drained on the I/O pool while this thread waits, and the
     * entries are parsed into queue entries.
     */
    private List<TvQueueEntry> readYouTubePlaylist(TvQueueEntry placeholder) throws Exception {
        Process process = new ProcessBuilder(
            YT_DLP.executable().toString(),
            "--dump-single-json",
            "--flat-playlist",
            "--ignore-config",
            "--no-warnings",
            "--playlist-end", Integer.toString(MAX_QUEUE_SIZE),
            placeholder.url
        ).start();
        playlistProcesses.add(process);
        CompletableFuture<String> stdout =
            readProcessStream(process.getInputStream(), MAX_PLAYLIST_STDOUT_BYTES, "stdout");
        CompletableFuture<String> stderr =
            readProcessStream(process.getErrorStream(), MAX_PLAYLIST_STDERR_BYTES, "stderr");
        boolean finished;
        try {
            // Check the readers while waiting: once one gives up on oversized output, the process
            // could block on a full pipe, so it is killed instead of waiting out the deadline.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(120L);
            // Each 250 ms slice checks for exit. join on a failed reader rethrows its
            // CompletionException, a RuntimeException, which the catch below answers with a forced
            // kill.
            do {
                finished = process.waitFor(250L, TimeUnit.MILLISECONDS);
                if (stdout.isCompletedExceptionally()) {
                    stdout.join();
                }
                if (stderr.isCompletedExceptionally()) {
                    stderr.join();
                }
            } while (!finished && System.nanoTime() < deadline);
        } catch (InterruptedException interrupted) {
            process.destroyForcibly();
            playlistProcesses.remove(process);
            throw interrupted;
        } catch (RuntimeException readerFailure) {
            process.destroyForcibly();
            playlistProcesses.remove(process);
            throw readerFailure;
        }
        // Past the 120 s deadline the process is killed, and a TimeoutException is reported.
        if (!finished) {
            process.destroyForcibly();
            playlistProcesses.remove(process);
            throw new TimeoutException(TvI18n.text(
                "YouTube 플레이리스트 분석 시간이 120초를 초과했습니다.",
                "YouTube playlist resolution exceeded 120 seconds."
            ));
        }
        playlistProcesses.remove(process);
        // The readers get up to 5 s more after exit. A non-zero exit reports stderr, or the exit
        // code when stderr is blank.
        String json = stdout.get(5L, TimeUnit.SECONDS);
        String errors = stderr.get(5L, TimeUnit.SECONDS);
        if (process.exitValue() != 0) {
            throw new IOException(errors.isBlank()
                ? TvI18n.text("yt-dlp 종료 코드 ", "yt-dlp exit code ") + process.exitValue()
                : errors);
        }
        // A root without an entries array yields no items, which ends in the no-playable-videos
        // error.
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonArray items = root.has("entries") && root.get("entries").isJsonArray()
            ? root.getAsJsonArray("entries") : new JsonArray();
        ArrayList<TvQueueEntry> result = new ArrayList<>();
        for (JsonElement item : items) {
            if (!item.isJsonObject() || result.size() >= MAX_QUEUE_SIZE) {
                continue;
            }
            JsonObject entryJson = item.getAsJsonObject();
            String videoId = jsonString(entryJson, "id");
            // The URL is taken from webpage_url, then url, then a watch URL built from the id.
            // Entries whose id fails the 3–64 character pattern are skipped.
            String videoUrl = jsonString(entryJson, "webpage_url");
            if (!MediaUrlPolicy.isHttpUrl(videoUrl)) {
                String flatUrl = jsonString(entryJson, "url");
                videoUrl = MediaUrlPolicy.isHttpUrl(flatUrl) ? flatUrl
                    : "https://www.youtube.com/watch?v=" + videoId;
            }
            if (!videoId.matches("[A-Za-z0-9_-]{3,64}") || !MediaUrlPolicy.isHttpUrl(videoUrl)) {
                continue;
            }
            String title = jsonString(entryJson, "title");
            if (title.isBlank()) {
                title = TvI18n.text("YouTube 영상 ", "YouTube video ") + (result.size() + 1);
            }
            // yt-dlp reports durations in seconds: 212.5 becomes 212500 ms, negative values clamp
            // to 0, and non-numeric values leave 0.
            long duration = 0L;
            if (entryJson.has("duration") && entryJson.get("duration").isJsonPrimitive()
                    && entryJson.getAsJsonPrimitive("duration").isNumber()) {
                duration = Math.max(0L,
                    Math.round(entryJson.get("duration").getAsDouble() * 1000.0));
            }
            // Ids count accepted entries only, so skipped items leave no gaps. The first accepted
            // entry inherits the placeholder's time range, and entries that fail normalize are not
            // added.
            TvQueueEntry entry = new TvQueueEntry(placeholder.id + "-" + result.size(),
                videoUrl, 0, title, placeholder.submittedBy, duration, false);
            if (result.isEmpty()) {
                entry.startOffset = placeholder.startOffset;
                entry.playDuration = placeholder.playDuration;
            }
            if (entry.normalize()) {
                result.add(entry);
            }
        }
        if (result.isEmpty()) {
            throw new IOException(TvI18n.text(
                "플레이리스트에서 등록 가능한 영상을 찾지 못했습니다.",
                "No playable videos were found in the playlist."
            ));
        }
        return result;
    }

    /**
     * Client-executor half of a playlist read. It repeats resolveQueueEntry's splice on the
     * placeholder, which is looked up again by id and ignored if it has already been removed.
     */
    private void installResolvedQueueEntries(TvDefinition tv,
                                             TvQueueEntry placeholder,
                                             List<TvQueueEntry> resolvedEntries) {
        int placeholderIndex = indexOfQueueEntry(tv, placeholder.id);
        if (placeholderIndex < 0) {
            return;
        }
        // Recompute capacity now: the queue may have changed while yt-dlp was running.
        int available = MAX_QUEUE_SIZE - (tv.queue.size() - 1);
        List<TvQueueEntry> expanded = new ArrayList<>(
            resolvedEntries.subList(0, Math.min(available, resolvedEntries.size()))
        );
        expanded = filterResolvedEntries(tv, placeholderIndex, placeholder, expanded);
        if (expanded.isEmpty()) {
            removeDuplicatePlaceholder(tv, placeholderIndex);
            return;
        }
        boolean wasCurrent = tv.queueIndex == placeholderIndex;
        tv.queue.remove(placeholderIndex);
        tv.queue.addAll(placeholderIndex, expanded);
        if (tv.queueIndex > placeholderIndex) {
            tv.queueIndex += expanded.size() - 1;
        } else if (wasCurrent) {
            tv.queueIndex = placeholderIndex;
            activateCurrent(tv, "playing".equals(tv.playbackState));
        }
        changed(tv);
        notify(class_2561.method_43470(TvI18n.text(
                "[SimpleTV] YouTube 플레이리스트 ",
                "[SimpleTV] Added "
            )).method_27692(class_124.field_1060)
            .method_10852(class_2561.method_43470(expanded.size() + TvI18n.text("개", ""))
                .method_27692(class_124.field_1075))
            .method_10852(class_2561.method_43470(TvI18n.text(
                " 영상을 대기열에 등록했습니다: ",
                " YouTube playlist video(s) to the queue: "
            ) + tv.id)));
    }

    /**
     * Drops candidates whose MediaIdentity.queueKey matches another queued entry or an earlier
     * candidate; the placeholder is left out of the comparison because it is being replaced. If
     * the first candidate was dropped, the first survivor takes over the placeholder's start
     * offset and play duration, so the submitted time range is kept.
     */
    private List<TvQueueEntry> filterResolvedEntries(TvDefinition tv,
                                                     int placeholderIndex,
                                                     TvQueueEntry placeholder,
                                                     List<TvQueueEntry> candidates) {
        Set<String> identities = new HashSet<>();
        for (int index = 0; index < tv.queue.size(); index++) {
            if (index != placeholderIndex) {
                identities.add(MediaIdentity.queueKey(tv.queue.get(index)));
            }
        }
        ArrayList<TvQueueEntry> unique = new ArrayList<>(candidates.size());
        for (TvQueueEntry entry : candidates) {
            if (entry != null && identities.add(MediaIdentity.queueKey(entry))) {
                unique.add(entry);
            }
        }
        if (!unique.isEmpty() && !candidates.isEmpty() && unique.get(0) != candidates.get(0)) {
            unique.get(0).startOffset = placeholder.startOffset;
            unique.get(0).playDuration = placeholder.playDuration;
        }
        return unique;
    }

    /**
     * Used when every resolved entry was a duplicate. It removes the placeholder with the usual
     * index bookkeeping and tells the user. An emptied queue here gets index 0 and a stopped
     * state.
     */
    private void removeDuplicatePlaceholder(TvDefinition tv, int placeholderIndex) {
        boolean wasCurrent = tv.queueIndex == placeholderIndex;
        tv.queue.remove(placeholderIndex);
        if (tv.queue.isEmpty()) {
            tv.queueIndex = 0;
            tv.url = "";
            tv.playbackState = "stopped";
            release(tv);
        } else if (wasCurrent) {
            tv.queueIndex = Math.min(placeholderIndex, tv.queue.size() - 1);
            activateCurrent(tv, "playing".equals(tv.playbackState));
        } else if (tv.queueIndex > placeholderIndex) {
            tv.queueIndex--;
        }
        changed(tv);
        notify(class_2561.method_43470(TvI18n.text(
                "[SimpleTV] 이미 대기열에 있는 영상은 중복 등록하지 않았습니다.",
                "[SimpleTV] Videos already in the queue were not added again."
            )).method_27692(class_124.field_1054));
    }

    /**
     * Two threads, six waiting slots and AbortPolicy, so a ninth concurrent request throws
     * RejectedExecutionException. Core threads may time out, so idle daemon threads end after 30
     * s.
     */
    private static ThreadPoolExecutor createPlaylistExecutor() {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
            2,
            2,
            30L,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(6),
            Thread.ofPlatform().daemon().name("SimpleTV playlist-", 0L).factory(),
            new ThreadPoolExecutor.AbortPolicy()
        );
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * Reads the stream into memory in 8 KB chunks on the I/O pool and fails once the running total
     * passes maximumBytes; try-with-resources closes the stream in both cases. The result is
     * decoded as UTF-8 and trimmed, and an IOException reaches the future as a
     * CompletionException.
     */
    private CompletableFuture<String> readProcessStream(InputStream stream,
                                                        int maximumBytes,
                                                        String streamName) {
        // Streams are drained on the fixed I/O pool so the thread count stays bounded.
        return CompletableFuture.supplyAsync(() -> {
            try (InputStream ownedStream = stream) {
                ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(maximumBytes, 8192));
                byte[] buffer = new byte[8192];
                int total = 0;
                int read;
                while ((read = stream.read(buffer)) >= 0) {
                    if (read == 0) {
                        continue;
                    }
                    total += read;
                    if (total > maximumBytes) {
                        throw new IOException("yt-dlp " + streamName
                            + " exceeded " + maximumBytes + " bytes");
                    }
                    output.write(buffer, 0, read);
                }
                return output.toString(StandardCharsets.UTF_8).trim();
            } catch (IOException error) {
                throw new CompletionException(error);
            }
        }, playlistIoExecutor);
    }

    /**
     * A missing key, JSON null, an array or an object gives an empty string; primitives, numbers
     * included, come back as trimmed text.
     */
    private static String jsonString(JsonObject object, String key) {
        if (!object.has(key) || object.get(key).isJsonNull()
                || !object.get(key).isJsonPrimitive()) {
            return "";
        }
        return object.get(key).getAsString().trim();
    }

    /**
     * Same index bookkeeping as removeQueueEntry, except that a replacement current entry resumes
     * only if the TV was playing. The reason is shown in chat.
     */
    private void removeFailedQueueEntry(TvDefinition tv, int index, String reason) {
        boolean wasCurrent = index == tv.queueIndex;
        tv.queue.remove(index);
        if (tv.queue.isEmpty()) {
            resetEmptyQueue(tv);
        } else if (index < tv.queueIndex) {
            tv.queueIndex--;
        } else if (wasCurrent) {
            tv.queueIndex = Math.min(index, tv.queue.size() - 1);
            activateCurrent(tv, "playing".equals(tv.playbackState));
        }
        changed(tv);
        notify(class_2561.method_43470(
                TvI18n.text("[SimpleTV] 대기열 URL 분석 실패: ",
                    "[SimpleTV] Queue URL resolution failed: ") + reason)
            .method_27692(class_124.field_1061));
    }

    /**
     * Linear search by entry id; -1 when the id is absent.
     */
    private int indexOfQueueEntry(TvDefinition tv, String entryId) {
        for (int index = 0; index < tv.queue.size(); index++) {
            if (Objects.equals(entryId, tv.queue.get(index).id)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * With repeat, the index wraps and nothing is removed: in a 3-entry queue, index 2 moves to 0.
     * Without repeat, the played entry is consumed; if nothing follows it, the player is released
     * and false is returned. automatic suppresses the chat line for end-of-media and vote skips.
     */
    private boolean advanceQueue(TvDefinition tv, boolean automatic) {
        if (tv.queue.isEmpty()) {
            resetEmptyQueue(tv);
            changed(tv);
            return false;
        }
        int nextIndex;
        if (tv.repeat) {
            nextIndex = tv.queueIndex + 1;
            if (nextIndex >= tv.queue.size()) {
                nextIndex = 0;
            }
        } else {
            if (!consumePlayedQueueEntry(tv)) {
                release(tv);
                changed(tv);
                return false;
            }
            nextIndex = tv.queueIndex;
        }
        tv.queueIndex = nextIndex;
        TvQueueEntry entry = currentEntry(tv);
        tv.playbackPosition = entry == null ? 0L : entry.startOffset;
        tv.playbackState = "playing";
        if (entry == null || entry.resolving) {
            tv.url = "";
            release(tv);
        } else {
            tv.url = entry.url;
            beginLoad(tv, entry.startOffset, 0, false);
        }
        changed(tv);
        if (!automatic) {
            notify(class_2561.method_43470(TvI18n.text(
                    "[SimpleTV] 다음 영상으로 이동했습니다: ",
                    "[SimpleTV] Moved to the next video: "
                ) + currentTitle(tv))
                .method_27692(class_124.field_1075));
        }
        return true;
    }

    /**
     * Removes the current entry after it has been played. Returns true when a following entry
     * takes its place; otherwise the queue is left stopped on the last remaining entry, if any.
     */
    static boolean consumePlayedQueueEntry(TvDefinition tv) {
        // A missing queue, an empty queue or an out-of-range index resets to the empty, stopped
        // state.
        if (tv.queue == null || tv.queue.isEmpty()
                || tv.queueIndex < 0 || tv.queueIndex >= tv.queue.size()) {
            tv.queueIndex = -1;
            tv.url = "";
            tv.playbackState = "stopped";
            tv.playbackPosition = 0L;
            return false;
        }
        int consumedIndex = tv.queueIndex;
        boolean hasFollowingEntry = consumedIndex + 1 < tv.queue.size();
        tv.queue.remove(consumedIndex);
        tv.playbackPosition = 0L;
        if (tv.queue.isEmpty()) {
            tv.queueIndex = -1;
            tv.url = "";
            tv.playbackState = "stopped";
            return false;
        }
        // Removing the last entry: with [A, B, C] and C current, the queue becomes [A, B] with
        // index 1 (B) and stopped, and url stays blank if B is still resolving.
        if (!hasFollowingEntry) {
            tv.queueIndex = Math.min(consumedIndex, tv.queue.size() - 1);
            TvQueueEntry remaining = tv.queue.get(tv.queueIndex);
            tv.url = remaining.resolving ? "" : remaining.url;
            tv.playbackPosition = remaining.startOffset;
            tv.playbackState = "stopped";
            return false;
        }
        // The following entry has slid into consumedIndex, so the index stays put: [A, B, C] at
        // index 0 becomes [B, C] at index 0.
        tv.queueIndex = consumedIndex;
        return true;
    }

    /**
     * Releases the old player first, then points the TV at the current entry. A resolving entry
     * only records the state, and beginLoad runs only when play is requested.
     */
    private void activateCurrent(TvDefinition tv, boolean play) {
        TvQueueEntry entry = currentEntry(tv);
        release(tv);
        if (entry == null) {
            resetEmptyQueue(tv);
            return;
        }
        tv.playbackPosition = entry.startOffset;
        if (entry.resolving) {
            tv.url = "";
            tv.playbackState = play ? "playing" : "stopped";
            return;
        }
        tv.url = entry.url;
        tv.playbackState = play ? "playing" : "stopped";
        if (play) {
            beginLoad(tv, entry.startOffset, 0, false);
        }
    }

    /**
     * The empty state uses queueIndex -1, which currentEntry treats as no entry.
     */
    private void resetEmptyQueue(TvDefinition tv) {
        release(tv);
        tv.queueIndex = -1;
        tv.url = "";
        tv.playbackState = "stopped";
        tv.playbackPosition = 0L;
    }

    private void requireDirectQueueControl(TvDefinition tv) {
        if (tv.shared && !room.isHost()) {
            throw new IllegalStateException(TvI18n.text(
                "공개 TV의 영상 삭제·선택 재생·강제 변경은 방장만 할 수 있습니다.",
                "Only the room host can delete, select-play, or directly change public TV videos."
            ));
        }
    }

    /**
     * Null for a null queue or an out-of-range index, which covers the -1 empty marker.
     */
    private TvQueueEntry currentEntry(TvDefinition tv) {
        return tv.queue != null && tv.queueIndex >= 0 && tv.queueIndex < tv.queue.size()
            ? tv.queue.get(tv.queueIndex)
            : null;
    }

    private long entryStart(TvDefinition tv) {
        TvQueueEntry entry = currentEntry(tv);
        return entry == null ? 0L : Math.max(0L, entry.startOffset);
    }

    /**
     * Upper bound of an entry's window. It is the media duration when no play duration is set;
     * otherwise it is startOffset + playDuration, capped at the duration when that is known. The
     * sum saturates at Long.MAX_VALUE instead of overflowing. Example: start 10000, play 30000 and
     * duration 25000 give 25000.
     */
    private static long entryEnd(TvQueueEntry entry, long mediaDuration) {
        long maximum = Math.max(0L, mediaDuration);
        if (entry == null || entry.playDuration <= 0L) {
            return maximum;
        }
        long requestedEnd = entry.startOffset > Long.MAX_VALUE - entry.playDuration
            ? Long.MAX_VALUE : entry.startOffset + entry.playDuration;
        return maximum > 0L ? Math.min(maximum, requestedEnd) : requestedEnd;
    }

    /**
     * Pending relay joins are cancelled before hosting, joining by address, leaving or destroying,
     * so a join still queued in the relay is dropped before the room changes.
     */
    public String hostRoom(int port) {
        relay.cancelPendingRoomJoins();
        return room.host(port);
    }

    public String hostRoom() {
        relay.cancelPendingRoomJoins();
        return room.hostAutomatically();
    }

    /**
     * Room codes are handed to the relay's join path; any other invite first cancels pending relay
     * joins and then joins directly.
     */
    public void joinRoom(String invite) {
        if (TvRelayClient.isRoomCode(invite)) {
            room.joinRelay(invite);
            return;
        }
        relay.cancelPendingRoomJoins();
        room.join(invite);
    }

    void joinResolvedRoom(String invite) {
        room.join(invite);
    }

    void publishRoomCode(String invite) {
        relay.publishRoomCode(invite);
    }

    void clearRoomCode() {
        relay.clearRoomCode();
    }

    public void leaveRoom() {
        relay.cancelPendingRoomJoins();
        room.leave();
    }

    public void destroyRoom() {
        relay.cancelPendingRoomJoins();
        room.destroy();
    }

    public String roomStatus() {
        return room.status();
    }

    public String roomInvite(String address) {
        return room.rememberInviteFor(address);
    }

    public String inviteRoomPlayer(String playerName) {
        return relay.invitePlayer(playerName, room.relayInvite());
    }

    /**
     * Prefers the relay room code and copies it with client.field_1774.method_1455; without a
     * code, the room manager's own invite copy is used.
     */
    public String copyRoomInvite() {
        String code = relay.roomCode();
        if (!code.isBlank()) {
            client.field_1774.method_1455(code);
            return code;
        }
        return room.copyInvite();
    }

    public boolean isRoomHost() {
        return room.isHost();
    }

    public boolean isRoomParticipant() {
        return room.isParticipant();
    }

    public boolean inRoom() {
        return room.inRoom();
    }

    public boolean supportsRoomMembers() {
        return room.supportsMemberList();
    }

    public boolean supportsRoomSocial() {
        return room.supportsSocialFeatures();
    }

    /**
     * Reactions are tied to a shared TV id; a null or private TV throws.
     */
    public void sendRoomReaction(TvDefinition television, String emoji) {
        if (television == null || !television.shared) {
            throw new IllegalStateException(TvI18n.text(
                "공개 TV에서만 반응을 보낼 수 있습니다.",
                "Reactions can only be sent from a public TV."
            ));
        }
        room.sendReaction(television.id, emoji);
    }

    /**
     * Only the current entry of a shared TV can be voted on, and only after it has resolved and
     * canSkipEntry allows it.
     */
    public void voteSkip(TvDefinition tv) {
        TvQueueEntry entry = currentEntry(tv);
        if (!tv.shared || entry == null || entry.resolving || !canSkipEntry(tv.id, entry.id)) {
            throw new IllegalStateException(TvI18n.text(
                "현재 영상에서 스킵할 다음 항목이 없습니다.",
                "There is no skippable current video."
            ));
        }
        room.voteSkip(tv.id, entry.id);
    }

    public boolean canVoteSkip(TvDefinition tv) {
        TvQueueEntry entry = currentEntry(tv);
        return tv.shared && entry != null && !entry.resolving
            && room.supportsSocialFeatures()
            && canSkipEntry(tv.id, entry.id);
    }

    public TvSkipVoteStatus skipVoteStatus(TvDefinition tv) {
        TvQueueEntry entry = currentEntry(tv);
        return entry == null
            ? TvSkipVoteStatus.EMPTY
            : room.skipVoteStatus(tv.id, entry.id);
    }

    /**
     * A reaction that resolves to no shared TV goes to the social overlay. Otherwise an effect is
     * queued for that TV, and the oldest effects are evicted so no more than 12 remain. The seed
     * hashes the TV, player, emoji and time, so repeated reactions get different seeds.
     */
    void receiveRoomReaction(String tvId, String playerName, String emoji) {
        String resolvedTvId = resolveRoomReactionTvId(tvId);
        if (resolvedTvId == null) {
            if (socialOverlay != null) {
                socialOverlay.showReaction(playerName, emoji);
            }
            return;
        }
        long now = System.currentTimeMillis();
        while (reactionEffects.size() >= 12) {
            reactionEffects.removeFirst();
        }
        long seed = Objects.hash(resolvedTvId, playerName, emoji, now);
        reactionEffects.add(new TvReactionEffect(
            resolvedTvId,
            playerName,
            emoji,
            now,
            seed
        ));
    }

    /**
     * A blank id resolves only when exactly one shared TV is visible; otherwise the id must name a
     * shared TV in this scope. Returns the stored spelling of the id, or null.
     */
    String resolveRoomReactionTvId(String requestedTvId) {
        if (requestedTvId == null || requestedTvId.isBlank()) {
            List<TvDefinition> shared = currentTelevisions().stream()
                .filter(television -> television.shared)
                .toList();
            return shared.size() == 1 ? shared.getFirst().id : null;
        }
        TvDefinition requested = find(requestedTvId)
            .filter(television -> television.shared)
            .orElse(null);
        return requested == null ? null : requested.id;
    }

    List<TvReactionEffect> reactionEffects() {
        return reactionEffectsView;
    }

    void receiveRoomSkipVote(String playerName, int votes, int required) {
        if (socialOverlay != null) {
            socialOverlay.showVote(playerName, votes, required);
        }
    }

    void receiveRoomSkipPassed(String title) {
        if (socialOverlay != null) {
            socialOverlay.showSkipPassed(title);
        }
    }

    /**
     * True when entryId is still the current entry of that shared TV and skipping would change it;
     * a repeating queue with one entry cannot be skipped.
     */
    boolean canSkipEntry(String tvId, String entryId) {
        TvDefinition television = find(tvId)
            .filter(tv -> tv.shared)
            .orElse(null);
        TvQueueEntry entry = television == null ? null : currentEntry(television);
        return entry != null && Objects.equals(entry.id, entryId)
            && (!television.repeat || television.queue.size() > 1);
    }

    String skipEntryTitle(String tvId, String entryId) {
        TvDefinition television = find(tvId)
            .filter(tv -> tv.shared)
            .orElse(null);
        TvQueueEntry entry = television == null ? null : currentEntry(television);
        return entry != null && Objects.equals(entry.id, entryId)
            ? entry.displayTitle()
            : TvI18n.text("현재 영상", "Current video");
    }

    /**
     * Advances only if the voted entry is still current, so a vote that arrives after the entry
     * changed does nothing.
     */
    void skipQueueEntryFromVote(String tvId, String entryId) {
        TvDefinition television = find(tvId)
            .filter(tv -> tv.shared)
            .orElse(null);
        TvQueueEntry entry = television == null ? null : currentEntry(television);
        if (entry != null && Objects.equals(entry.id, entryId)) {
            advanceQueue(television, true);
        }
    }

    public List<TvRoomMember> roomMembers() {
        return room.members();
    }

    public String kickRoomMember(String memberId) {
        return room.kickMember(memberId);
    }

    public String transferRoomHost(String memberId) {
        return room.transferHost(memberId);
    }

    public boolean roomInviteOnly() {
        return room.inviteOnly();
    }

    public boolean canChangeRoomInviteOnly() {
        return room.canChangeInviteOnly();
    }

    public void setRoomInviteOnly(boolean enabled) {
        room.setInviteOnly(enabled);
    }

    public void refreshRoomDirectory() {
        room.refreshDirectory();
    }

    public List<TvRelayRoomInfo> roomDirectory() {
        return room.directory();
    }

    public long roomDirectoryRevision() {
        return room.directoryRevision();
    }

    public boolean roomDirectoryLoading() {
        return room.directoryLoading();
    }

    public String roomDirectoryError() {
        return room.directoryError();
    }

    public void requestRoomJoin(String roomId) {
        room.requestJoin(roomId);
    }

    public void respondRoomJoinRequest(String roomId, String applicantUuid, boolean accepted) {
        room.respondJoinRequest(roomId, applicantUuid, accepted);
    }

    public String relayStatus() {
        return relay.status();
    }

    public String relayUrl() {
        return settings.relayUrl();
    }

    public void setRelayUrl(String url) {
        settings.setRelayUrl(url);
        relay.reconnect();
    }

    public void reconnectRelay() {
        relay.reconnect();
    }

    public boolean distanceAttenuationEnabled() {
        return settings.distanceAttenuation();
    }

    /**
     * Applies the new setting to every player at once, instead of waiting for the next tenth tick.
     */
    public void setDistanceAttenuationEnabled(boolean enabled) {
        settings.setDistanceAttenuation(enabled);
        for (TvDefinition television : televisions) {
            updateRuntime(television, players.get(key(television)));
        }
    }

    public boolean lookAtTvFSkipEnabled() {
        return settings.lookAtTvFSkip();
    }

    public void setLookAtTvFSkipEnabled(boolean enabled) {
        settings.setLookAtTvFSkip(enabled);
    }

    public boolean muteWhenUnfocusedEnabled() {
        return settings.muteWhenUnfocused();
    }

    public void setMuteWhenUnfocusedEnabled(boolean enabled) {
        settings.setMuteWhenUnfocused(enabled);
    }

    public boolean hideCrosshairOverTvEnabled() {
        return settings.hideCrosshairOverTv();
    }

    public void setHideCrosshairOverTvEnabled(boolean enabled) {
        settings.setHideCrosshairOverTv(enabled);
    }

    public boolean serverAudioEnabled() {
        return settings.serverAudioEnabled();
    }

    public void setServerAudioEnabled(boolean enabled) {
        settings.setServerAudioEnabled(enabled);
    }

    /**
     * Queue state comes before player state. The order is: resolving, then empty or stopped
     * without a runtime, then a recorded error, then loading until a player exists, then the
     * player's own status.
     */
    public String status(TvDefinition tv) {
        TvQueueEntry entry = currentEntry(tv);
        if (entry != null && entry.resolving) {
            return TvI18n.text("대기열 분석 중", "Resolving queue item");
        }
        RuntimePlayer runtime = players.get(key(tv));
        if (runtime == null) {
            return entry == null
                ? TvI18n.text("대기열 비어 있음", "Queue empty")
                : TvI18n.text("정지됨", "Stopped");
        }
        if (runtime.error != null) {
            return TvI18n.text("오류: ", "Error: ") + runtime.error;
        }
        if (runtime.player == null) {
            return TvI18n.text("불러오는 중", "Loading");
        }
        return switch (runtime.player.status()) {
            case WAITING -> TvI18n.text("대기 중", "Waiting");
            case LOADING -> TvI18n.text("불러오는 중", "Loading");
            case BUFFERING -> TvI18n.text("버퍼링 중", "Buffering");
            case PLAYING -> TvI18n.text("재생 중", "Playing");
            case PAUSED -> TvI18n.text("일시정지", "Paused");
            case STOPPED -> TvI18n.text("정지됨", "Stopped");
            case ENDED -> TvI18n.text("재생 종료", "Ended");
            case ERROR -> TvI18n.text("재생 오류", "Playback error");
        };
    }

    public long texture(TvDefinition tv) {
        RuntimePlayer runtime = players.get(key(tv));
        return runtime == null || runtime.player == null ? 0L : runtime.player.texture();
    }

    public int videoWidth(TvDefinition tv) {
        RuntimePlayer runtime = players.get(key(tv));
        return runtime == null || runtime.player == null ? 0 : runtime.player.width();
    }

    public int videoHeight(TvDefinition tv) {
        RuntimePlayer runtime = players.get(key(tv));
        return runtime == null || runtime.player == null ? 0 : runtime.player.height();
    }

    /**
     * These accessors report 0 when no player exists, and negative player times show as 0.
     */
    public long playbackTime(TvDefinition tv) {
        RuntimePlayer runtime = players.get(key(tv));
        return runtime == null || runtime.player == null
            ? 0L
            : Math.max(0L, runtime.player.time());
    }

    public long playbackDuration(TvDefinition tv) {
        RuntimePlayer runtime = players.get(key(tv));
        return runtime == null || runtime.player == null
            ? 0L
            : Math.max(0L, runtime.player.duration());
    }

    /**
     * Relay, room and radio tick first, so their state is current for the TVs. Reaction effects
     * expire by time, or when their TV is no longer a shared TV here. Each TV then gets its
     * pending-seek and play-window checks, and the full updateRuntime pass runs on every tenth
     * call.
     */
    public void tick() {
        relay.tick();
        room.tick();
        radio.tick();
        long now = System.currentTimeMillis();
        reactionEffects.removeIf(effect -> effect.expired(now)
            || find(effect.tvId).filter(television -> television.shared).isEmpty());
        boolean updateAudio = ++audioTick >= 10;
        if (updateAudio) {
            audioTick = 0;
        }
        for (TvDefinition tv : televisions) {
            RuntimePlayer runtime = players.get(key(tv));
            processPendingSeek(runtime);
            checkPlaybackLimit(tv, runtime);
            if (updateAudio) {
                updateRuntime(tv, runtime);
            }
        }
    }

    /**
     * Normal teardown, without the immediate room close and media wait that shutdown uses.
     */
    public void releaseAll() {
        releaseAll(false);
    }

    /**
     * Kills the playlist processes, stops both executors, switches release to immediate mode,
     * tears everything down, and then waits for MediaRelease work still pending.
     */
    public void shutdown() {
        for (Process process : playlistProcesses) {
            if (process.isAlive()) {
                process.destroyForcibly();
            }
        }
        playlistProcesses.clear();
        playlistExecutor.shutdownNow();
        playlistIoExecutor.shutdownNow();
        releasePlayersImmediately = true;
        releaseAll(true);
        MediaRelease.awaitPending();
    }

    /**
     * Puts a TV under gaze placement back where it was, clears the overlays and reactions, and
     * closes the room, radio and relay. players is emptied before the copies are released, so
     * later callbacks find no runtime and return.
     */
    private void releaseAll(boolean immediateRoomCleanup) {
        if (gazePlacement != null && gazePlacementSnapshot != null) {
            gazePlacementSnapshot.restore(gazePlacement);
        }
        gazePlacement = null;
        gazePlacementSnapshot = null;
        if (inviteOverlay != null) {
            inviteOverlay.clear();
        }
        if (socialOverlay != null) {
            socialOverlay.clear();
        }
        reactionEffects.clear();
        if (immediateRoomCleanup) {
            room.closeImmediately();
        } else {
            room.close();
        }
        radio.close();
        relay.disconnect();
        ArrayList<RuntimePlayer> copy = new ArrayList<>(players.values());
        players.clear();
        loadingNotices.clear();
        playingNotices.clear();
        for (RuntimePlayer runtime : copy) {
            release(runtime);
        }
    }

    /**
     * Scope strings partition the TV list: the lower-cased field_3761 of method_1558 when present,
     * otherwise the singleplayer method_150 value, otherwise local.
     */
    public String currentScope() {
        class_642 serverInfo = client.method_1558();
        if (serverInfo != null && serverInfo.field_3761 != null) {
            return "server:" + serverInfo.field_3761.toLowerCase(Locale.ROOT);
        }
        if (client.method_1576() != null) {
            return "singleplayer:" + client.method_1576().method_27728().method_150();
        }
        return "local";
    }

    /**
     * Room scope comes from the connection's remote address when there is one, with currentScope
     * as the fallback.
     */
    String currentRoomScope() {
        SocketAddress remote = null;
        if (client.method_1562() != null) {
            remote = client.method_1562().method_48296().method_10755();
        }
        return roomScopeFor(remote, currentScope());
    }

    /**
     * Hashes host:port with SHA-256 and returns server-connection: followed by 64 lowercase hex
     * digits. A resolved address contributes its IP text and an unresolved one its lower-cased
     * host string; any other address type hashes the fallback instead. A failure in getInstance is
     * rethrown unchecked.
     */
    static String roomScopeFor(SocketAddress remote, String fallback) {
        String endpoint = fallback;
        if (remote instanceof InetSocketAddress internet) {
            String host = internet.getAddress() == null
                ? internet.getHostString().toLowerCase(Locale.ROOT)
                : internet.getAddress().getHostAddress();
            endpoint = host + ":" + internet.getPort();
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(endpoint.getBytes(StandardCharsets.UTF_8));
            return "server-connection:" + HexFormat.of().formatHex(digest);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Shared TVs of this scope, ready to publish. As a side effect, each gets its live room
     * position written into playbackPosition and remembered.
     */
    List<TvDefinition> publicSnapshot() {
        List<TvDefinition> shared = televisions.stream()
            .filter(tv -> tv.shared && tv.scope.equals(currentScope()))
            .toList();
        for (TvDefinition television : shared) {
            // Publish the live room position rather than the last stored one.
            television.playbackPosition = currentRoomPosition(television);
            roomPositions.remember(television.id, television.playbackPosition);
        }
        return shared;
    }

    /**
     * Refreshes the stored positions of shared TVs in every scope from their players.
     */
    void refreshSharedPlaybackPositions() {
        for (TvDefinition television : televisions) {
            if (television.shared) {
                television.playbackPosition = currentRoomPosition(television);
            }
        }
    }

    /**
     * A queued seek target wins over the player's time, because the player has not reached it yet.
     * Without a runtime or a player, the stored position is kept.
     */
    private long currentRoomPosition(TvDefinition television) {
        RuntimePlayer runtime = players.get(key(television));
        if (runtime == null) {
            return television.playbackPosition;
        }
        if (runtime.pendingSeek >= 0L) {
            return runtime.pendingSeek;
        }
        return runtime.player == null
            ? television.playbackPosition
            : Math.max(0L, runtime.player.time());
    }

    /**
     * Merges a room snapshot in two passes. The first pass validates every TV and rejects the
     * whole snapshot on any error or duplicate id before anything changes; a TV whose id matches a
     * private TV is skipped. Shared TVs missing from the snapshot are then removed, and the rest
     * are added or updated.
     */
    String applyPublicSnapshot(List<TvDefinition> snapshot) {
        if (snapshot.size() > MAX_PUBLIC_TVS) {
            return TvI18n.text(
                "공개 TV가 32개를 초과했습니다.",
                "There are more than 32 public TVs."
            );
        }
        ArrayList<TvDefinition> sanitized = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        Set<String> visibleIds = new HashSet<>();
        for (TvDefinition incoming : snapshot) {
            String error = sanitizeRoomTelevision(incoming);
            if (error != null) {
                return error;
            }
            String normalizedId = incoming.id.toLowerCase(Locale.ROOT);
            if (!ids.add(normalizedId)) {
                return TvI18n.text("중복된 공개 TV ID가 있습니다: ",
                    "Duplicate public TV ID: ") + incoming.id;
            }
            // The private TV keeps its id, so the shared one is hidden on this client and its host
            // placement forgotten.
            boolean privateConflict = televisions.stream().anyMatch(tv ->
                !tv.shared && tv.scope.equals(currentScope())
                    && tv.id.equalsIgnoreCase(incoming.id));
            if (privateConflict) {
                roomHostPlacements.remove(normalizedId);
                continue;
            }
            // Host placement is captured from each accepted TV before merging, so theater mode can
            // restore it later.
            visibleIds.add(normalizedId);
            sanitized.add(incoming);
            roomHostPlacements.put(normalizedId, HostScreenPlacement.capture(incoming));
        }
        ArrayList<TvDefinition> removed = new ArrayList<>();
        for (TvDefinition television : televisions) {
            if (television.shared && !visibleIds.contains(
                    television.id.toLowerCase(Locale.ROOT))) {
                removed.add(television);
            }
        }
        for (TvDefinition television : removed) {
            if (gazePlacement == television) {
                gazePlacement = null;
                gazePlacementSnapshot = null;
            }
            release(television);
            televisions.remove(television);
            roomHostPlacements.remove(television.id.toLowerCase(Locale.ROOT));
            roomPositions.forget(television.id);
        }
        long now = System.currentTimeMillis();
        boolean participant = !room.isHost();
        for (TvDefinition incoming : sanitized) {
            roomPositions.remember(incoming.id, incoming.playbackPosition);
            String normalizedId = incoming.id.toLowerCase(Locale.ROOT);
            TvDefinition existing = televisions.stream()
                .filter(tv -> tv.shared && tv.id.equalsIgnoreCase(incoming.id))
                .findFirst()
                .orElse(null);
            // A participant with a recent local edit, according to roomPositions, keeps its own
            // version of that TV for now.
            if (existing != null && participant
                    && roomPositions.keepsLocalChange(existing.id, now)) {
                // Keep this participant's pending local change.
                continue;
            }
            // A shared TV seen for the first time starts with this client's defaults instead of
            // the sender's lock, theater, subtitle, render, quality and volume values.
            if (existing == null) {
                incoming.viewLocked = false;
                incoming.petLocked = false;
                incoming.theaterMode = false;
                incoming.subtitlesEnabled = false;
                incoming.renderMode = "normal";
                incoming.videoQuality = TvDefinition.DEFAULT_VIDEO_QUALITY;
                incoming.volume = defaultTvVolume();
                televisions.add(incoming);
                synchronizeRoomPlayback(incoming, null);
            } else {
                // The previous entry key lets synchronizeRoomPlayback tell a new video from the
                // same one.
                String previousEntry = playbackKey(existing);
                copySharedRoomState(existing, incoming);
                if (existing.theaterMode && !room.isHost()) {
                    HostScreenPlacement placement =
                        roomHostPlacements.get(normalizedId);
                    if (placement != null) {
                        placement.restore(existing);
                    }
                }
                synchronizeRoomPlayback(existing, previousEntry);
            }
        }
        return null;
    }

    /**
     * Applies one participant's edit to an existing shared TV; an invalid or unknown TV returns
     * false. The current speed is kept when the sender lacks speed support, and submitters come
     * from the existing queue. The position comes from roomPositions, which is told whether the
     * entry changed and what the current room position is.
     */
    boolean applyParticipantUpdate(TvDefinition incoming,
                                   String participantName,
                                   boolean supportsPlaybackSpeed) {
        String error = sanitizeRoomTelevision(incoming);
        if (error != null) {
            return false;
        }
        TvDefinition existing = televisions.stream()
            .filter(tv -> tv.shared && tv.id.equalsIgnoreCase(incoming.id))
            .findFirst()
            .orElse(null);
        if (existing == null) {
            return false;
        }
        if (!supportsPlaybackSpeed) {
            // An update without speed support keeps the current speed.
            incoming.playbackSpeed = existing.playbackSpeed;
        }
        bindQueueSubmitters(existing, incoming, participantName);
        String previousEntry = playbackKey(existing);
        incoming.playbackPosition = roomPositions.positionForParticipantUpdate(
            existing.id,
            Objects.equals(previousEntry, playbackKey(incoming)),
            incoming.playbackPosition,
            currentRoomPosition(existing)
        );
        copySharedRoomState(existing, incoming);
        synchronizeRoomPlayback(existing, previousEntry);
        return true;
    }

    /**
     * Drops the shared TVs of every scope and forgets host placements and positions. If any TV was
     * removed while one of the TV screens is open, that screen is closed.
     */
    void clearPublicTelevisions() {
        ArrayList<TvDefinition> shared = televisions.stream()
            .filter(tv -> tv.shared)
            .collect(Collectors.toCollection(ArrayList::new));
        for (TvDefinition television : shared) {
            if (gazePlacement == television) {
                gazePlacement = null;
                gazePlacementSnapshot = null;
            }
            release(television);
            televisions.remove(television);
        }
        roomHostPlacements.clear();
        roomPositions.clear();
        if (!shared.isEmpty()
                && (client.field_1755 instanceof TvControlScreen
                    || client.field_1755 instanceof TvQueueScreen
                    || client.field_1755 instanceof TvRoomPlayersScreen
                    || client.field_1755 instanceof TvSocialScreen)) {
            client.method_1507(null);
        }
    }

    /**
     * Returns an error message, or null when the TV is acceptable. Besides checking the id,
     * dimension, URLs and queue, it rewrites the TV: scope becomes the current one, shared is
     * forced on, and playbackPosition is clamped to 0–14 days. Every queue URL must pass the
     * public check and be unique by queue key.
     */
    private String sanitizeRoomTelevision(TvDefinition television) {
        if (television == null || television.id == null
                || !television.id.matches("[A-Za-z0-9_.-]{1,32}")) {
            return TvI18n.text("올바르지 않은 공개 TV ID입니다.",
                "Invalid public TV ID.");
        }
        if (television.dimension == null || television.dimension.isBlank()
                || television.dimension.length() > 128) {
            return TvI18n.text("올바르지 않은 차원 정보입니다: ",
                "Invalid dimension information: ") + television.id;
        }
        if (television.url != null && television.url.length() > 2048) {
            return TvI18n.text("URL이 너무 깁니다: ", "URL is too long: ") + television.id;
        }
        if (television.url != null && !television.url.isBlank()) {
            try {
                validatePublicMediaUrl(television.url);
            } catch (RuntimeException error) {
                return TvI18n.text("허용되지 않은 URL입니다: ", "URL is not allowed: ")
                    + television.id;
            }
        }
        television.scope = currentScope();
        television.shared = true;
        television.playbackPosition = Math.min(Math.max(0L, television.playbackPosition),
            TimeUnit.DAYS.toMillis(14L));
        if (!television.normalize()) {
            return TvI18n.text("올바르지 않은 공개 TV 정보입니다: ",
                "Invalid public TV data: ") + television.id;
        }
        if (television.queue.size() > MAX_QUEUE_SIZE) {
            return TvI18n.text("공개 TV 대기열이 128개를 초과했습니다: ",
                "Public TV queue exceeds 128 items: ") + television.id;
        }
        Set<String> queueIdentities = new HashSet<>();
        for (TvQueueEntry entry : television.queue) {
            try {
                validatePublicMediaUrl(entry.url);
            } catch (RuntimeException error) {
                return TvI18n.text("대기열에 허용되지 않은 URL이 있습니다: ",
                    "The queue contains a URL that is not allowed: ") + television.id;
            }
            if (!queueIdentities.add(MediaIdentity.queueKey(entry))) {
                return TvI18n.text("공개 TV 대기열에 중복 영상이 있습니다: ",
                    "The public TV queue contains a duplicate video: ") + television.id;
            }
        }
        return null;
    }

    /**
     * Copies only the room-shared fields; placement, locks, theater, subtitles, quality and volume
     * stay per client. Queue entries go through TvQueueEntry::copy into a new list, and a null
     * queue becomes an empty one.
     */
    static void copySharedRoomState(TvDefinition target, TvDefinition source) {
        target.url = source.url;
        target.opacityPercent = source.opacityPercent;
        target.repeat = source.repeat;
        target.playbackState = source.playbackState;
        target.playbackPosition = source.playbackPosition;
        target.playbackSpeed = source.playbackSpeed;
        target.queue = source.queue == null ? new ArrayList<>()
            : source.queue.stream().map(TvQueueEntry::copy).collect(Collectors.toCollection(ArrayList::new));
        target.queueIndex = source.queueIndex;
        target.shared = true;
    }

    /**
     * Builds a TV that carries the shared room state of source, with fixed geometry values instead
     * of any local placement.
     */
    static TvDefinition participantRoomUpdate(TvDefinition source) {
        TvDefinition update = new TvDefinition(
            source.scope,
            source.id,
            "minecraft:overworld",
            class_243.field_1353,
            class_2350.field_11035,
            1.0f,
            1.0f
        );
        copySharedRoomState(update, source);
        return update;
    }

    /**
     * Entries already on the TV keep their recorded submitter, matched by id. New entries are
     * credited to the participant, or to Unknown when the name is blank.
     */
    private static void bindQueueSubmitters(TvDefinition existing,
                                             TvDefinition incoming,
                                             String participantName) {
        Map<String, String> knownSubmitters = new HashMap<>();
        for (TvQueueEntry entry : existing.queue) {
            knownSubmitters.put(entry.id, entry.submittedBy);
        }
        String safeParticipant = participantName == null || participantName.isBlank()
            ? TvI18n.text("알 수 없음", "Unknown")
            : participantName;
        for (TvQueueEntry entry : incoming.queue) {
            entry.submittedBy = knownSubmitters.getOrDefault(entry.id, safeParticipant);
            entry.normalize();
        }
    }

    /**
     * An empty string when there is no current entry, so two TVs without an entry compare equal.
     */
    private String playbackKey(TvDefinition television) {
        TvQueueEntry entry = currentEntry(television);
        return entry == null ? "" : entry.stableKey();
    }

    /**
     * Brings the local player in line with the room state. With no playable entry, the player is
     * released. A changed entry or a missing runtime reloads from the room position unless the TV
     * is stopped. Otherwise the runtime follows the playing, paused or stopped state, and drift
     * over 2.5 s queues a seek: a player at 61000 with the room at 65000 seeks to 65000.
     */
    private void synchronizeRoomPlayback(TvDefinition television, String previousEntry) {
        TvQueueEntry entry = currentEntry(television);
        if (entry == null || entry.resolving || television.url == null
                || television.url.isBlank()) {
            release(television);
            return;
        }
        // A null previousEntry means this client has not seen the TV before, which counts as a
        // changed entry.
        boolean entryChanged = previousEntry == null
            || !Objects.equals(previousEntry, entry.stableKey());
        RuntimePlayer runtime = players.get(key(television));
        boolean runtimeEntryChanged = runtime != null
            && !Objects.equals(runtime.queueEntryKey, entry.stableKey());
        if (entryChanged || runtime == null || runtimeEntryChanged) {
            if (!"stopped".equals(television.playbackState)) {
                beginLoad(television, television.playbackPosition, 0, false);
            }
            return;
        }
        runtime.desiredPlaying = "playing".equals(television.playbackState);
        // No player yet: a stopped TV releases the runtime, and wanted playback with a recorded
        // error gets a recovery attempt.
        if (runtime.player == null) {
            if ("stopped".equals(television.playbackState)) {
                release(television);
            } else if (runtime.desiredPlaying && runtime.error != null) {
                scheduleRecovery(television, runtime);
            }
            return;
        }
        if (runtime.player.error()) {
            scheduleRecovery(television, runtime);
            return;
        }
        // Room sync keeps the player's own repeat off and matches the speed without chat notices.
        runtime.player.repeat(false);
        applyPlaybackSpeed(television, runtime, false);
        long difference = Math.abs(Math.max(0L, runtime.player.time()) - television.playbackPosition);
        if (difference > 2_500L) {
            queueSeek(runtime, television.playbackPosition);
        }
        switch (television.playbackState) {
            case "playing" -> {
                runtime.desiredPlaying = true;
                // An ended player with no pending seek stays ended.
                if (!runtime.player.ended() || runtime.pendingSeek >= 0L) {
                    // A running player resumes unless its pause came from auto-suspend; a stopped
                    // player, or an ended one with a seek to apply, is started again.
                    if (!runtime.player.stopped() && !runtime.player.ended()) {
                        if (runtime.player.paused() && !runtime.autoSuspended) {
                            runtime.player.resume();
                        }
                    } else {
                        runtime.endedHandled = false;
                        startPlayerSafely(television, runtime, false);
                    }
                }
            }
            // A stopped, error-free player is started in paused form at the position; a playing
            // one is paused.
            case "paused" -> {
                runtime.desiredPlaying = false;
                runtime.autoSuspended = false;
                if (runtime.player.stopped() && runtime.error == null) {
                    startPlayerSafely(television, runtime, true);
                } else if (runtime.player.playing()) {
                    runtime.player.pause();
                }
            }
            // Stopped, and any other state, drops the pending seek and stops the player.
            default -> {
                runtime.desiredPlaying = false;
                clearPendingSeek(runtime);
                if (!runtime.player.stopped()) {
                    runtime.player.stop();
                }
            }
        }
    }

    /**
     * Replaces the TV's runtime with a new one and starts resolving the entry. The seek to
     * max(startOffset, resumeAt) is queued before a player exists, and processPendingSeek applies
     * it once the player can play. The runtime goes into players before subscribing, so
     * finishLoading's identity check accepts it. forceRefresh asks for a reload unless the MRL is
     * already fetching.
     */
    private void beginLoad(TvDefinition tv, long resumeAt, int recoveryAttempt, boolean forceRefresh) {
        TvQueueEntry entry = currentEntry(tv);
        if (entry == null || entry.resolving) {
            release(tv);
            return;
        }
        release(tv);
        RuntimePlayer runtime = new RuntimePlayer();
        runtime.desiredPlaying = "playing".equals(tv.playbackState);
        // Never resume before the entry's start offset.
        long boundedResume = Math.max(entry.startOffset, resumeAt);
        queueSeek(runtime, boundedResume);
        runtime.lastKnownTime = Math.max(0L, boundedResume);
        runtime.recoveryAttempts = recoveryAttempt;
        runtime.queueEntryKey = entry.stableKey();
        runtime.sourceIndex = Math.max(0, entry.sourceIndex);
        players.put(key(tv), runtime);
        tv.url = entry.url;
        MRL mrl = SimpleTvMedia.mrl(entry.url);
        runtime.mrl = mrl;
        if (forceRefresh && mrl.status() != MRL.Status.FETCHING) {
            mrl.reload();
        }
        mrl.subscribe(resolved -> client.execute(() -> finishLoading(tv, runtime, resolved)));
        String tvKey = key(tv);
        // put returns the previous key, so the loading line appears only when the entry differs
        // from the last one announced for this TV.
        if (!Objects.equals(loadingNotices.put(tvKey, runtime.queueEntryKey), runtime.queueEntryKey)) {
            notify(class_2561.method_43470(TvI18n.text("[SimpleTV] 영상을 불러오는 중: ",
                    "[SimpleTV] Loading video: "))
                .method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(entry.displayTitle())
                    .method_27692(class_124.field_1075)));
        }
    }

    /**
     * Ignores results for a runtime or MRL that has since been replaced. A failed load records the
     * error and schedules recovery, while an ffmpeg problem records its error and stops without
     * recovery. When SimpleTvHlsBridge returns a different MRL, playback waits for it and falls
     * back to the original source if it fails to load.
     */
    private void finishLoading(TvDefinition tv, RuntimePlayer runtime, MRL mrl) {
        if (players.get(key(tv)) != runtime || runtime.mrl != mrl) {
            return;
        }
        if (!mrl.status().loaded()) {
            Throwable exception = mrl.exception();
            runtime.error = friendlyError(exception, mrl.status().name());
            notify(class_2561.method_43470(TvI18n.text("[SimpleTV] 불러오기 실패: ",
                    "[SimpleTV] Load failed: ") + runtime.error)
                .method_27692(class_124.field_1061));
            scheduleRecovery(tv, runtime);
            return;
        }
        String ffmpegProblem = SimpleTvMedia.ffmpegProblem();
        if (ffmpegProblem != null) {
            runtime.error = ffmpegProblem;
            notify(class_2561.method_43470("[SimpleTV] " + runtime.error)
                .method_27692(class_124.field_1061));
            return;
        }
        MRL bridged = SimpleTvHlsBridge.combined(mrl, runtime.sourceIndex);
        if (bridged != mrl) {
            bridged.subscribe(ready -> client.execute(() -> {
                if (players.get(key(tv)) != runtime || runtime.mrl != mrl) {
                    return;
                }
                if (ready.status().loaded()) {
                    startPlayer(tv, runtime, mrl, ready, 0);
                } else {
                    startPlayer(tv, runtime, mrl, mrl, runtime.sourceIndex);
                }
            }));
            return;
        }
        startPlayer(tv, runtime, mrl, mrl, runtime.sourceIndex);
    }

    /**
     * Creates and configures the player, then starts it playing or paused to match the wanted
     * state. Creation failures go through recovery. The playback MRL may be the bridged one at
     * index 0, while mrl stays the source for the type and subtitle lookups.
     */
    private void startPlayer(TvDefinition tv, RuntimePlayer runtime, MRL mrl, MRL playback, int playbackIndex) {
        MediaPlayer player;
        try {
            player = PlayerAPI.player(playback, playbackIndex,
                () -> PlayerAPI.glEngine(Thread.currentThread(), client), PlayerAPI::jsEngine);
        } catch (RuntimeException error) {
            recordPlayerFailure(tv, runtime, error, TvI18n.text(
                "영상 플레이어를 만들지 못했습니다.",
                "Could not create the video player."
            ));
            return;
        }
        if (player == null) {
            runtime.error = TvI18n.text(
                "영상 플레이어를 만들지 못했습니다.",
                "Could not create the video player."
            );
            notify(class_2561.method_43470("[SimpleTV] " + runtime.error)
                .method_27692(class_124.field_1061));
            scheduleRecovery(tv, runtime);
            return;
        }
        runtime.player = player;
        try {
            runtime.error = null;
            // A picture is expected when the player reports video and the source is not
            // audio-only; otherwise the frame watch does not run.
            runtime.expectsVisual = player.video()
                && mrl.source(runtime.sourceIndex).type() != MediaType.AUDIO;
            runtime.visualEverReady = false;
            armPlaybackHealth(runtime);
            if (tv.subtitlesEnabled) {
                loadSubtitles(tv, runtime, mrl.source(runtime.sourceIndex));
            }
            // Quality drops one step per recovery attempt, and the output is scaled to the
            // matching width: 720 gives 1280×720.
            MediaQuality quality = playbackQuality(tv.videoQuality, runtime.recoveryAttempts);
            player.quality(quality);
            // Also cap the output size to the selected quality.
            player.scale(qualityMaxWidth(quality.height()), quality.height());
            player.repeat(false);
            // Every new player starts at 1.0x; applyPlaybackSpeed moves it to the TV's speed
            // later.
            player.speed(1.0f);
            runtime.appliedPlaybackSpeed = 1.0f;
            // Status events are handed to client.execute: ERROR schedules recovery, and ENDED runs
            // the end-of-entry handling.
            player.onStatus((statusPlayer, previous, current) -> {
                if (current == MediaPlayer.Status.ERROR) {
                    client.execute(() -> scheduleRecovery(tv, runtime));
                } else if (current == MediaPlayer.Status.ENDED) {
                    client.execute(() -> handlePlaybackEnded(tv, runtime));
                }
            });
            // Gain is applied right after creation instead of waiting for the next volume pass.
            updateVolume(tv, runtime);
        } catch (RuntimeException error) {
            recordPlayerFailure(tv, runtime, error, TvI18n.text(
                "영상 플레이어를 초기화하지 못했습니다.",
                "Could not initialize the video player."
            ));
            return;
        }
        if (runtime.desiredPlaying) {
            if (!startPlayerSafely(tv, runtime, false)) {
                return;
            }
        } else if ("paused".equals(tv.playbackState)) {
            if (!startPlayerSafely(tv, runtime, true)) {
                return;
            }
        }
        // The now-playing message appears once per entry key for each TV, and only while the
        // runtime's entry is still current.
        TvQueueEntry entry = currentEntry(tv);
        if (entry != null && Objects.equals(entry.stableKey(), runtime.queueEntryKey)
                && !Objects.equals(playingNotices.put(key(tv), runtime.queueEntryKey), runtime.queueEntryKey)) {
            class_2561 nowPlaying = class_2561.method_43470("▶ " + entry.displayTitle())
                .method_27692(class_124.field_1075)
                .method_10852(class_2561.method_43470(TvI18n.text("  • 등록: ", "  • Added by: ")
                        + entry.submittedBy)
                    .method_27692(class_124.field_1080));
            if (client.field_1705 != null) {
                client.field_1705.method_1758(nowPlaying, false);
            }
            notify(class_2561.method_43470(TvI18n.text("[SimpleTV] 재생 시작: ",
                    "[SimpleTV] Now playing: "))
                .method_27692(class_124.field_1060)
                .method_10852(nowPlaying));
        }
    }

    /**
     * Each load takes a new generation number. The callback applies its track only if the runtime
     * is still current and no newer load or disable has happened, and a failed load leaves an
     * empty track.
     */
    private void loadSubtitles(TvDefinition tv,
                               RuntimePlayer runtime,
                               MRL.Source source) {
        int generation = ++runtime.subtitleGeneration;
        runtime.subtitleLoading = true;
        runtime.subtitleTrack = TvSubtitles.Track.EMPTY;
        TvSubtitles.load(source).whenComplete((track, error) -> client.execute(() -> {
            if (players.get(key(tv)) != runtime
                    || runtime.subtitleGeneration != generation) {
                return;
            }
            runtime.subtitleLoading = false;
            runtime.subtitleTrack = error == null && track != null
                ? track : TvSubtitles.Track.EMPTY;
        }));
    }

    /**
     * endedHandled makes this run once per runtime, whether it is reached from the ENDED status or
     * from updateRuntime.
     */
    private void handlePlaybackEnded(TvDefinition tv, RuntimePlayer runtime) {
        if (players.get(key(tv)) != runtime || runtime.endedHandled) {
            return;
        }
        TvQueueEntry entry = currentEntry(tv);
        if (entry == null || !Objects.equals(entry.stableKey(), runtime.queueEntryKey)) {
            return;
        }
        runtime.endedHandled = true;
        if (tv.shared && !room.isHost()) {
            // Only the host advances a public queue.
            return;
        }
        advanceQueue(tv, true);
    }

    /**
     * Ends an entry at the end of its play window: start 10000 with play 30000 stops at 40000,
     * even if the media runs longer. Entries without a play duration are left to end with the
     * player.
     */
    private void checkPlaybackLimit(TvDefinition tv, RuntimePlayer runtime) {
        if (runtime == null || runtime.player == null || runtime.endedHandled
                || !runtime.player.playing()) {
            return;
        }
        TvQueueEntry entry = currentEntry(tv);
        if (entry == null || entry.playDuration <= 0L
                || !Objects.equals(entry.stableKey(), runtime.queueEntryKey)) {
            return;
        }
        long end = entryEnd(entry, runtime.player.duration());
        if (end > 0L && runtime.player.time() >= end) {
            runtime.endedHandled = true;
            if (tv.shared && !room.isHost()) {
                return;
            }
            advanceQueue(tv, true);
        }
    }

    /**
     * Retries a queued seek until the player reports a time near the target, then clears it. With
     * target 60000, a time of 60400 (within 500) or 61200 (up to 1500 past) counts as done, and
     * 59000 does not. Attempts wait until the player can play and repeat at most once a second.
     */
    private void processPendingSeek(RuntimePlayer runtime) {
        if (runtime == null || runtime.player == null || runtime.pendingSeek < 0L) {
            return;
        }
        MediaPlayer player = runtime.player;
        long current = Math.max(0L, player.time());
        long difference = Math.abs(current - runtime.pendingSeek);
        if (runtime.seekRequested
                && (difference <= 500L
                || current >= runtime.pendingSeek && current - runtime.pendingSeek <= 1_500L)) {
            clearPendingSeek(runtime);
            return;
        }
        long now = System.currentTimeMillis();
        if (!player.canPlay()) {
            return;
        }
        if (player.live() || !player.canSeek()) {
            // A live or unseekable source cannot honour the offset, so drop it.
            clearPendingSeek(runtime);
            return;
        }
        if (now < runtime.nextSeekAttemptAt) {
            return;
        }
        runtime.nextSeekAttemptAt = now + 1_000L;
        if (player.seek(runtime.pendingSeek)) {
            runtime.seekRequested = true;
            armPlaybackHealth(runtime);
        }
    }

    /**
     * TvRelayFlowControl.queueSeek merges the old seek state with the new target; the fields are
     * written back only when it reports a change.
     */
    private static void queueSeek(RuntimePlayer runtime, long target) {
        if (runtime == null) {
            return;
        }
        var update = TvRelayFlowControl.queueSeek(runtime.pendingSeek,
            runtime.nextSeekAttemptAt, runtime.seekRequested, target);
        if (!update.changed()) {
            return;
        }
        runtime.pendingSeek = update.target();
        runtime.seekRequested = update.requested();
        runtime.nextSeekAttemptAt = update.nextAttemptAt();
    }

    /**
     * -1 marks no pending seek everywhere in this class.
     */
    private static void clearPendingSeek(RuntimePlayer runtime) {
        runtime.pendingSeek = -1L;
        runtime.seekRequested = false;
        runtime.nextSeekAttemptAt = 0L;
    }

    private RuntimePlayer requirePlayer(TvDefinition tv) {
        RuntimePlayer runtime = players.get(key(tv));
        if (runtime == null || runtime.player == null) {
            throw new IllegalStateException(TvI18n.text(
                "현재 재생 중인 플레이어가 없습니다: ",
                "No active media player for: "
            ) + tv.id);
        }
        return runtime;
    }

    /**
     * Moves the player to the TV's speed, or to 1.0x for live sources. A speed the player refused
     * is not retried until the target changes. On refusal the player drops to 1.0x, and with
     * notifyFailure set the user is told once per runtime. Returns whether the target speed is in
     * effect.
     */
    private boolean applyPlaybackSpeed(TvDefinition tv,
                                       RuntimePlayer runtime,
                                       boolean notifyFailure) {
        if (runtime == null || runtime.player == null) {
            return false;
        }
        MediaPlayer player = runtime.player;
        if (!refreshPlaybackNature(runtime)) {
            return false;
        }
        boolean live = runtime.liveSource;
        float target = live ? 1.0f : tv.playbackSpeed;
        if (!live && Float.compare(runtime.rejectedPlaybackSpeed, target) == 0) {
            return false;
        }
        if (Float.compare(runtime.appliedPlaybackSpeed, target) == 0
                && runtime.liveSpeedForced == live) {
            return true;
        }
        if (player.speed(target)) {
            runtime.appliedPlaybackSpeed = target;
            runtime.rejectedPlaybackSpeed = Float.NaN;
            runtime.liveSpeedForced = live;
            if (!live) {
                runtime.speedUnsupportedNotified = false;
            }
            // Restart the stall watch after a speed change.
            armPlaybackHealth(runtime);
            return true;
        }
        player.speed(1.0f);
        runtime.appliedPlaybackSpeed = 1.0f;
        runtime.rejectedPlaybackSpeed = target;
        runtime.liveSpeedForced = live;
        if (notifyFailure && !runtime.speedUnsupportedNotified) {
            runtime.speedUnsupportedNotified = true;
            notify(class_2561.method_43470(TvI18n.text(
                    "[SimpleTV] 현재 영상은 배속을 지원하지 않아 이 영상만 1.00x로 재생합니다.",
                    "[SimpleTV] This video does not support speed changes, so only this"
                        + " video will play at 1.00x."
                ))
                .method_27692(class_124.field_1054));
        }
        return false;
    }

    /**
     * Records once whether the source is live, as soon as the player can play. Until then it
     * reports unknown, and speed changes wait.
     */
    private static boolean refreshPlaybackNature(RuntimePlayer runtime) {
        if (runtime == null || runtime.player == null) {
            return false;
        }
        if (runtime.player.canPlay()) {
            runtime.playbackNatureKnown = true;
            runtime.liveSource = runtime.player.live();
        }
        return runtime.playbackNatureKnown;
    }

    /**
     * Periodic upkeep for one TV: speed, last known time, auto-suspend by distance, enforcing the
     * paused or stopped state, error recovery, stall checks, the stable-playback reset and end
     * handling, then volume and finally a recovery reload that has come due.
     */
    private void updateRuntime(TvDefinition tv, RuntimePlayer runtime) {
        if (runtime == null) {
            return;
        }
        MediaPlayer player = runtime.player;
        if (player != null) {
            if (player.live()) {
                // A live stream has no timeline to seek within.
                clearPendingSeek(runtime);
            }
            applyPlaybackSpeed(tv, runtime, true);
            if (tv.shared) {
                runtime.desiredPlaying = "playing".equals(tv.playbackState);
            }
            long currentTime = Math.max(0L, player.time());
            if (!player.error() && !player.stopped()) {
                runtime.lastKnownTime = currentTime;
            }
            // nearby drives auto-suspend and ignores distance when attenuation is off.
            // healthNearby always uses the 192 radius, so stall checks stop for far TVs either
            // way.
            boolean sameWorld = client.field_1724 != null && tv.scope.equals(currentScope()) && (
                tv.viewLocked || tv.petLocked || tv.dimension.equals(currentDimension()));
            boolean nearby = sameWorld && (!settings.distanceAttenuation()
                || client.field_1724.method_73189().method_1025(tv.center()) <= AUTO_SUSPEND_DISTANCE_SQUARED);
            boolean healthNearby = sameWorld
                && client.field_1724.method_73189().method_1025(tv.center())
                    <= AUTO_SUSPEND_DISTANCE_SQUARED;
            // The host's shared TV keeps playing at any distance, because currentRoomPosition
            // reads the room position from its player.
            boolean roomClock = tv.shared && room.isHost();
            if (!nearby && !roomClock && player.playing()) {
                player.pause();
                runtime.autoSuspended = true;
            } else if ((nearby || roomClock) && runtime.autoSuspended
                    && runtime.desiredPlaying && player.paused()) {
                player.resume();
                runtime.autoSuspended = false;
            }
            // The stored state is enforced only when no seek is pending, so a seek in progress is
            // not cut short by a pause or stop.
            if (runtime.pendingSeek < 0L) {
                if ("paused".equals(tv.playbackState) && player.playing()) {
                    runtime.autoSuspended = false;
                    player.pause();
                } else if ("stopped".equals(tv.playbackState)
                        && !player.stopped()) {
                    runtime.autoSuspended = false;
                    player.stop();
                }
            }
            if (player.error()) {
                scheduleRecovery(tv, runtime);
            }
            checkPlaybackHealth(tv, runtime, player, healthNearby);
            resetRecoveryAfterStablePlayback(runtime, player);
            if (player.ended() && !runtime.endedHandled) {
                handlePlaybackEnded(tv, runtime);
            }
        }
        updateVolume(tv, runtime);
        // A due recovery reloads from the last known time, with the next attempt number and a
        // forced MRL refresh.
        if (runtime.recoverAt > 0L && System.currentTimeMillis() >= runtime.recoverAt) {
            long resumeAt = runtime.lastKnownTime;
            int nextAttempt = runtime.recoveryAttempts + 1;
            runtime.recoverAt = -1L;
            beginLoad(tv, resumeAt, nextAttempt, true);
        }
    }

    /**
     * Records a frame observation reported by the caller. A valid texture marks the picture ready
     * and clears the missing-frame timer; an invalid one starts the timer if playback is wanted
     * and not auto-suspended.
     */
    void observeVideoFrame(TvDefinition tv, boolean validTexture) {
        RuntimePlayer runtime = players.get(key(tv));
        if (runtime == null || runtime.player == null || !runtime.expectsVisual) {
            return;
        }
        long now = System.currentTimeMillis();
        runtime.visualObservationAt = now;
        if (validTexture) {
            runtime.visualEverReady = true;
            runtime.visualMissingSince = -1L;
        } else if (runtime.desiredPlaying && !runtime.autoSuspended
                && runtime.visualMissingSince < 0L) {
            runtime.visualMissingSince = now;
        }
    }

    /**
     * Runs only while a picture is expected and playback is wanted, not auto-suspended, near,
     * visible and active, with an observation no older than 2 s; otherwise the timers reset.
     * Buffering for 12 s schedules recovery, and so does a missing frame for 15 s before the first
     * picture or 5 s after one.
     */
    private void checkPlaybackHealth(TvDefinition tv, RuntimePlayer runtime,
                                     MediaPlayer player, boolean healthNearby) {
        long now = System.currentTimeMillis();
        boolean shouldWatch = runtime.expectsVisual
            && runtime.desiredPlaying
            && !runtime.autoSuspended
            && healthNearby
            && opacityPercent(tv) > 0
            && !player.error() && !player.stopped() && !player.ended();
        if (!shouldWatch || runtime.visualObservationAt < 0L
                || now - runtime.visualObservationAt > VIDEO_OBSERVATION_FRESH_MS) {
            runtime.visualMissingSince = -1L;
            runtime.bufferingSince = -1L;
            return;
        }
        if (player.buffering()) {
            if (runtime.bufferingSince < 0L) {
                runtime.bufferingSince = now;
            } else if (now - runtime.bufferingSince >= BUFFERING_TIMEOUT_MS) {
                schedulePlaybackHealthRecovery(tv, runtime, TvI18n.text(
                    "영상 버퍼링이 오래 지속되었습니다.",
                    "Video buffering lasted too long."));
                return;
            }
        } else {
            runtime.bufferingSince = -1L;
        }
        if (runtime.visualMissingSince >= 0L) {
            long timeout = runtime.visualEverReady
                ? VIDEO_LOSS_TIMEOUT_MS : VIDEO_STARTUP_TIMEOUT_MS;
            if (now - runtime.visualMissingSince >= timeout) {
                schedulePlaybackHealthRecovery(tv, runtime, TvI18n.text(
                    "소리는 재생되지만 영상 프레임을 받지 못했습니다.",
                    "Audio is playing, but no video frame was received."));
            }
        }
    }

    /**
     * Like scheduleRecovery, but with a 500 ms delay and its own message. It does nothing for a
     * runtime that is superseded, not wanted, or already scheduled.
     */
    private void schedulePlaybackHealthRecovery(TvDefinition tv, RuntimePlayer runtime,
                                                String reason) {
        if (players.get(key(tv)) != runtime || !runtime.desiredPlaying
                || runtime.recoverAt > 0L) {
            return;
        }
        if (runtime.recoveryAttempts >= MAX_RECOVERY_ATTEMPTS) {
            runtime.error = TvI18n.text(
                "영상 자동 복구에 3회 실패했습니다. 재생 버튼을 눌러 다시 시도해 주세요.",
                "Automatic video recovery failed three times. Press Play to try again.");
            return;
        }
        MediaQuality nextQuality =
            playbackQuality(tv.videoQuality, runtime.recoveryAttempts + 1);
        runtime.error = reason;
        runtime.recoverAt = System.currentTimeMillis() + 500L;
        notify(class_2561.method_43470("[SimpleTV] " + tv.id + TvI18n.text(
                " 영상 재생이 멈춰 새 주소와 ",
                " video playback stalled; reconnecting with a fresh URL at "
            )
            + nextQuality.height() + "p" + TvI18n.text(
                " 품질로 복구합니다.", ".")).method_27692(class_124.field_1054));
    }

    /**
     * Clears the health and stable-playback timers, so the watch starts over from fresh
     * observations.
     */
    private static void armPlaybackHealth(RuntimePlayer runtime) {
        runtime.visualObservationAt = -1L;
        runtime.visualMissingSince = -1L;
        runtime.bufferingSince = -1L;
        runtime.recoveryStableSince = -1L;
    }

    /**
     * Starts the player, playing or paused, through WaterMediaCompat. Success clears the error. A
     * refusal or an exception records an error and, if playback is wanted, schedules recovery.
     */
    private boolean startPlayerSafely(TvDefinition tv, RuntimePlayer runtime, boolean paused) {
        if (runtime == null || runtime.player == null) {
            return false;
        }
        boolean started;
        try {
            started = paused
                ? WaterMediaCompat.startPaused(runtime.player)
                : WaterMediaCompat.start(runtime.player);
        } catch (RuntimeException error) {
            runtime.error = friendlyError(error, TvI18n.text(
                "WaterMedia 플레이어를 시작하지 못했습니다.",
                "Could not start the WaterMedia player."
            ));
            started = false;
        }
        if (started) {
            runtime.error = null;
            return true;
        }
        if (runtime.error == null) {
            runtime.error = TvI18n.text(
                "WaterMedia가 플레이어 시작을 거부했습니다.",
                "WaterMedia refused to start the player."
            );
        }
        if (runtime.desiredPlaying) {
            scheduleRecovery(tv, runtime);
        }
        return false;
    }

    /**
     * After 10 s of continuous clean playback, with a fresh frame when a picture is expected, the
     * recovery counter returns to 0, so a later fault starts again at the requested quality.
     */
    private static void resetRecoveryAfterStablePlayback(RuntimePlayer runtime,
                                                         MediaPlayer player) {
        long now = System.currentTimeMillis();
        boolean visualReady = !runtime.expectsVisual
            || runtime.visualEverReady
                && runtime.visualObservationAt >= 0L
                && now - runtime.visualObservationAt <= VIDEO_OBSERVATION_FRESH_MS;
        if (runtime.recoveryAttempts <= 0 || player.error() || player.buffering()
                || !player.playing() || !visualReady) {
            runtime.recoveryStableSince = -1L;
            return;
        }
        if (runtime.recoveryStableSince < 0L) {
            runtime.recoveryStableSince = now;
        } else if (now - runtime.recoveryStableSince >= RECOVERY_STABLE_MS) {
            runtime.recoveryAttempts = 0;
            runtime.recoveryStableSince = -1L;
        }
    }

    /**
     * Schedules a reload 2 s out and names the next lower quality. Runtimes that are stale, not
     * wanted, or already scheduled are ignored. After 3 attempts the error stays until the user
     * presses Play.
     */
    private void scheduleRecovery(TvDefinition tv, RuntimePlayer runtime) {
        if (players.get(key(tv)) != runtime || !runtime.desiredPlaying
                || runtime.recoverAt > 0L) {
            return;
        }
        if (runtime.recoveryAttempts >= MAX_RECOVERY_ATTEMPTS) {
            runtime.error = TvI18n.text(
                "자동 복구에 3회 실패했습니다. 재생 버튼을 눌러 다시 시도해 주세요.",
                "Automatic recovery failed three times. Press Play to try again.");
            return;
        }
        MediaQuality nextQuality = playbackQuality(tv.videoQuality, runtime.recoveryAttempts + 1);
        runtime.error = TvI18n.text("재생 주소를 새로 받고 ",
            "Refreshing the media URL and reconnecting at ")
            + nextQuality.height() + TvI18n.text("p 품질로 다시 연결할 예정입니다.", "p.");
        runtime.recoverAt = System.currentTimeMillis() + 2_000L;
        notify(class_2561.method_43470("[SimpleTV] " + tv.id + TvI18n.text(
                " 재생 주소가 거부되어 새 주소와 ",
                " media URL was rejected; reconnecting with a fresh URL at "
            )
            + nextQuality.height() + "p"
            + TvI18n.text(" 품질로 다시 연결합니다.", "."))
            .method_27692(class_124.field_1054));
    }

    /**
     * Maps the requested height plus the attempt count to a quality step, stopping at 240.
     * Example: 1080 with attempt 2 moves two steps to 480 (LOWISH). A height not in the table ends
     * the search at the last index, 240.
     */
    static MediaQuality playbackQuality(int requestedQuality, int recoveryAttempt) {
        int[] qualities = {2160, 1440, 1080, 720, 480, 360, 240};
        int normalized = TvDefinition.normalizeVideoQuality(requestedQuality);
        int start = 0;
        while (start < qualities.length - 1 && qualities[start] != normalized) {
            start++;
        }
        int selected = qualities[Math.min(
            qualities.length - 1,
            start + Math.max(0, recoveryAttempt)
        )];
        return switch (selected) {
            case 2160 -> MediaQuality.HIGHEST;
            case 1440 -> MediaQuality.HIGHER;
            case 1080 -> MediaQuality.HIGH;
            case 720 -> MediaQuality.MEDIUM;
            case 480 -> MediaQuality.LOWISH;
            case 360 -> MediaQuality.LOW;
            default -> MediaQuality.LOWER;
        };
    }

    /**
     * Width for each listed height: 480 gives 854, and unlisted heights give 426.
     */
    static int qualityMaxWidth(int height) {
        return switch (height) {
            case 2160 -> 3840;
            case 1440 -> 2560;
            case 1080 -> 1920;
            case 720 -> 1280;
            case 480 -> 854;
            case 360 -> 640;
            default -> 426;
        };
    }

    /**
     * Mutes when the unfocused-mute setting is on and client.method_1569() is false, or when the
     * TV is in another scope or dimension. With attenuation on, gain stays full within min(2,
     * maxDistance) and then falls linearly to 0 at maxDistance: with maxDistance 16 and distance 9
     * the factor is 1 - 7/14 = 0.5, so volume 80 plays at gain 0.4.
     */
    private void updateVolume(TvDefinition tv, RuntimePlayer runtime) {
        if (runtime == null || runtime.player == null || client.field_1724 == null) {
            return;
        }
        if (settings.muteWhenUnfocused() && !client.method_1569()
                || !tv.scope.equals(currentScope())
                || !tv.dimension.equals(currentDimension())) {
            setRuntimeGain(runtime, 0.0f);
            return;
        }
        double attenuation = 1.0;
        if (settings.distanceAttenuation()) {
            double distance = client.field_1724.method_73189().method_1022(tv.center());
            double fullVolumeRadius = Math.min(2.0, tv.maxDistance);
            attenuation = distance <= fullVolumeRadius
                ? 1.0
                : 1.0 - (distance - fullVolumeRadius)
                    / Math.max(1.0, tv.maxDistance - fullVolumeRadius);
            attenuation = Math.max(0.0, Math.min(1.0, attenuation));
        }
        float effectiveGain = (float) ((tv.volume / 100.0) * attenuation);
        setRuntimeGain(runtime, effectiveGain);
    }

    /**
     * Skips the call when the gain moved by 0.001 or less. NaN marks a new runtime, which forces
     * the first write.
     */
    private static void setRuntimeGain(RuntimePlayer runtime, float gain) {
        if (Float.isNaN(runtime.appliedGain)
                || Math.abs(runtime.appliedGain - gain) > 0.001f) {
            AudioGainBridge.setGain(runtime.player, gain);
            runtime.appliedGain = gain;
        }
    }

    /**
     * 4 units along the raw method_5828 look vector from the eye.
     */
    private class_243 placementCenter() {
        class_243 eye = client.field_1724.method_33571();
        class_243 look = client.field_1724.method_5828(1.0f);
        return eye.method_1019(look.method_1021(4.0));
    }

    /**
     * A view-locked TV is centred on the look axis at the placement distance. A free TV moves
     * there in world space, faces back along the look and takes the current dimension; a
     * pet-locked one also records its new offset.
     */
    private void updateGazePlacement(TvDefinition television, class_243 eye, class_243 look) {
        if (television.viewLocked) {
            television.viewOffsetRight = 0.0;
            television.viewOffsetUp = 0.0;
            television.viewOffsetForward = gazePlacementDistance;
            applyViewLockedPose(television, eye, look);
            return;
        }
        class_243 center = eye.method_1019(look.method_1021(gazePlacementDistance));
        television.centerX = center.field_1352;
        television.centerY = center.field_1351;
        television.centerZ = center.field_1350;
        television.dimension = currentDimension();
        faceToward(television, look.method_1021(-1.0), 0.0f, 0.0f, 0.0f);
        if (television.petLocked && client.field_1724 != null) {
            capturePetOffset(television, client.field_1724.method_33571());
        }
    }

    /**
     * Places the TV from the eye by its forward, right and up offsets in the view basis, then
     * faces it along -look with the rotation offsets added.
     */
    private void applyViewLockedPose(TvDefinition television,
                                     class_243 eye,
                                     class_243 look) {
        ViewBasis basis = viewBasis(look);
        class_243 center = eye.method_1019(look.method_1021(television.viewOffsetForward))
            .method_1019(basis.right().method_1021(television.viewOffsetRight))
            .method_1019(basis.up().method_1021(television.viewOffsetUp));
        television.centerX = center.field_1352;
        television.centerY = center.field_1351;
        television.centerZ = center.field_1350;
        television.dimension = currentDimension();
        faceToward(
            television,
            look.method_1021(-1.0),
            television.viewYawOffset,
            television.viewPitchOffset,
            television.viewRollOffset
        );
    }

    /**
     * The pet pose is a fixed world-space offset from the anchor, so the TV moves with the anchor
     * without turning.
     */
    static void applyPetLockedPose(TvDefinition television,
                                   class_243 playerAnchor,
                                   String dimension) {
        television.centerX = playerAnchor.field_1352 + television.petOffsetX;
        television.centerY = playerAnchor.field_1351 + television.petOffsetY;
        television.centerZ = playerAnchor.field_1350 + television.petOffsetZ;
        television.dimension = dimension;
    }

    /**
     * Offsets are clamped to ±32, ±18 and ±32, the same box that validPetOffset accepts.
     */
    private static void capturePetOffset(TvDefinition television, class_243 playerAnchor) {
        class_243 offset = television.center().method_1020(playerAnchor);
        television.petOffsetX = Math.clamp(offset.field_1352, -32.0, 32.0);
        television.petOffsetY = Math.clamp(offset.field_1351, -18.0, 18.0);
        television.petOffsetZ = Math.clamp(offset.field_1350, -32.0, 32.0);
    }

    private static boolean validPetOffset(class_243 offset) {
        return Double.isFinite(offset.field_1352)
            && Double.isFinite(offset.field_1351)
            && Double.isFinite(offset.field_1350)
            && Math.abs(offset.field_1352) <= 32.0
            && Math.abs(offset.field_1351) <= 18.0
            && Math.abs(offset.field_1350) <= 32.0;
    }

    /**
     * Builds right and up from a world-up vector and look. When the method_1027 value of right is
     * under 1e-8, right falls back to (1, 0, 0).
     */
    private static ViewBasis viewBasis(class_243 look) {
        class_243 worldUp = new class_243(0.0, 1.0, 0.0);
        class_243 right = worldUp.method_1036(look);
        if (right.method_1027() < 0.00000001) {
            right = new class_243(1.0, 0.0, 0.0);
        } else {
            right = right.method_1029();
        }
        class_243 up = look.method_1036(right).method_1029();
        return new ViewBasis(right, up);
    }

    /**
     * Yaw is atan2(x, z) of the normal and pitch the negated elevation; normal (1, 0, 0) gives yaw
     * 90 and pitch 0.
     */
    private static void faceToward(TvDefinition television, class_243 normal,
                                   float yawOffset, float pitchOffset,
                                   float rollOffset) {
        double horizontal = Math.sqrt(normal.field_1352 * normal.field_1352
            + normal.field_1350 * normal.field_1350);
        float yaw = (float) Math.toDegrees(Math.atan2(normal.field_1352, normal.field_1350));
        float pitch = (float) -Math.toDegrees(Math.atan2(normal.field_1351, horizontal));
        television.setRotation(yaw + yawOffset, pitch + pitchOffset, rollOffset);
    }

    /**
     * Wraps into [-180, 180): 270 becomes -90, -190 becomes 170, and 540 becomes -180.
     */
    private static float wrapDegrees(float value) {
        float wrapped = value % 360.0f;
        if (wrapped >= 180.0f) {
            wrapped -= 360.0f;
        }
        if (wrapped < -180.0f) {
            wrapped += 360.0f;
        }
        return wrapped;
    }

    /**
     * unknown when client.field_1687 is null.
     */
    private String currentDimension() {
        return client.field_1687 == null
            ? "unknown"
            : client.field_1687.method_27983().method_29177().toString();
    }

    /**
     * New TVs start at the client option value for class_3419.field_15250, scaled to a percentage,
     * rounded and clamped to 0–100.
     */
    private int defaultTvVolume() {
        return Math.clamp(
            Math.round(client.field_1690.method_71978(class_3419.field_15250) * 100.0f),
            0,
            100
        );
    }

    /**
     * Keys combine the scope with the lower-cased id, matching find's case-insensitive lookup.
     */
    private String key(TvDefinition tv) {
        return tv.scope + "\n" + tv.id.toLowerCase(Locale.ROOT);
    }

    /**
     * The runtime leaves players first, so callbacks still holding it fail their identity check.
     */
    private void release(TvDefinition tv) {
        RuntimePlayer runtime = players.remove(key(tv));
        release(runtime);
    }

    /**
     * Marks the runtime unwanted and cancels any scheduled recovery, then hands the player to
     * MediaRelease, immediately only after shutdown set the flag.
     */
    private void release(RuntimePlayer runtime) {
        if (runtime == null) {
            return;
        }
        runtime.desiredPlaying = false;
        runtime.recoverAt = -1L;
        if (runtime.player != null) {
            if (releasePlayersImmediately) {
                MediaRelease.now(runtime.player, "TV");
            } else {
                MediaRelease.later(runtime.player, "TV");
            }
            runtime.player = null;
        }
    }

    private void save() {
        TvStore.save(televisions);
    }

    /**
     * Shared TVs are published to the room, and a participant's edit is marked as local so that
     * snapshots arriving soon after do not overwrite it. Private TVs are saved.
     */
    private void changed(TvDefinition television) {
        if (television.shared) {
            if (!room.isHost()) {
                roomPositions.markLocalChange(television.id, System.currentTimeMillis());
            }
            room.publish(television);
        } else {
            save();
        }
    }

    /**
     * Personal settings never reach the room; only private TVs are saved.
     */
    private void personalChanged(TvDefinition television) {
        if (!television.shared) {
            save();
        }
    }

    private void notify(class_2561 text) {
        if (client.field_1724 != null) {
            client.field_1724.method_7353(text, false);
        }
    }

    /**
     * Rejects text that URI.create cannot parse and anything MediaUrlPolicy does not accept as an
     * http or https URL.
     */
    private static void validateUrl(String value) {
        try {
            URI.create(value.trim());
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException(TvI18n.text("올바른 URL이 아닙니다.",
                "This is not a valid URL."));
        }
        if (!MediaUrlPolicy.isHttpUrl(value)) {
            throw new IllegalArgumentException(TvI18n.text(
                "http:// 또는 https:// URL만 사용할 수 있습니다.",
                "Only http:// or https:// URLs are supported."));
        }
    }

    /**
     * Adds MediaUrlPolicy's public-address check, which shared TVs require.
     */
    private static void validatePublicMediaUrl(String value) {
        validateUrl(value);
        if (!MediaUrlPolicy.isPublicHttpUrl(value)) {
            throw new IllegalArgumentException(TvI18n.text(
                "공개 TV에서는 로컬·사설 네트워크 주소를 사용할 수 없습니다.",
                "Public TVs cannot use local or private-network addresses."));
        }
    }

    /**
     * For YouTube links carrying a list parameter, prefers the current video's URL and otherwise
     * returns the canonical playlist URL. Other URLs are returned unchanged.
     */
    private static String normalizePlaylistUrl(String value) {
        try {
            URI uri = URI.create(value);
            String host = uri.getHost();
            if (host == null) {
                return value;
            }
            String normalizedHost = host.toLowerCase(Locale.ROOT);
            if (!normalizedHost.equals("youtube.com")
                    && !normalizedHost.endsWith(".youtube.com")
                    && !normalizedHost.equals("youtu.be")
                    && !normalizedHost.endsWith(".youtu.be")) {
                return value;
            }
            // Only YouTube hosts with a list parameter are rewritten: watch?v=abc123&list=PLxyz
            // becomes the plain watch URL for abc123, and a list without a current video becomes
            // the canonical playlist URL.
            Matcher matcher = YOUTUBE_LIST_PARAMETER.matcher(value);
            if (!matcher.find()) {
                return value;
            }
            String listId = matcher.group(1);
            String currentVideo = youtubeCurrentVideoUrl(value);
            if (!currentVideo.isBlank()) {
                return currentVideo;
            }
            return "https://www.youtube.com/playlist?list=" + listId;
        } catch (IllegalArgumentException ignored) {
            return value;
        }
    }

    /**
     * Returns a plain watch URL for the video a link points at, or an empty string. It uses the
     * first path segment on youtu.be, the v parameter, or a /shorts/, /live/ or /embed/ path id.
     */
    private static String youtubeCurrentVideoUrl(String value) {
        try {
            URI uri = URI.create(value);
            String host = uri.getHost();
            if (host == null) {
                return "";
            }
            String normalizedHost = host.toLowerCase(Locale.ROOT);
            if (normalizedHost.equals("youtu.be") || normalizedHost.endsWith(".youtu.be")) {
                String path = uri.getPath();
                String id = path == null ? "" : path.replaceFirst("^/+", "").split("/", 2)[0];
                return id.matches("[A-Za-z0-9_-]{3,64}")
                    ? "https://www.youtube.com/watch?v=" + id : "";
            }
            if (!normalizedHost.equals("youtube.com")
                    && !normalizedHost.endsWith(".youtube.com")) {
                return "";
            }
            Matcher videoMatcher = YOUTUBE_VIDEO_PARAMETER.matcher(value);
            if (videoMatcher.find()) {
                return "https://www.youtube.com/watch?v=" + videoMatcher.group(1);
            }
            String path = uri.getPath() == null ? "" : uri.getPath();
            Matcher pathMatcher = Pattern
                .compile("^/(?:shorts|live|embed)/([A-Za-z0-9_-]{3,64})(?:/|$)")
                .matcher(path);
            return pathMatcher.find()
                ? "https://www.youtube.com/watch?v=" + pathMatcher.group(1) : "";
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }

    /**
     * Only /playlist paths on youtube.com hosts with a list parameter go through yt-dlp; watch
     * links carrying a list were already reduced to the single video by normalizePlaylistUrl.
     */
    private static boolean isYouTubePlaylist(String value) {
        try {
            URI uri = URI.create(value);
            String host = uri.getHost();
            return host != null
                && (host.equalsIgnoreCase("youtube.com")
                    || host.toLowerCase(Locale.ROOT).endsWith(".youtube.com"))
                && "/playlist".equalsIgnoreCase(uri.getPath())
                && YOUTUBE_LIST_PARAMETER.matcher(value).find();
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * The message from WaterMediaCompat.shortError for the error, or the fallback.
     */
    private static String friendlyError(Throwable error, String fallback) {
        return WaterMediaCompat.shortError(error, fallback);
    }

    /**
     * Records and announces a player failure, then schedules recovery, which skips runtimes that
     * are stale or not wanted.
     */
    private void recordPlayerFailure(
        TvDefinition television,
        RuntimePlayer runtime,
        Throwable error,
        String fallback
    ) {
        String detail = friendlyError(error, fallback);
        runtime.error = detail;
        notify(class_2561.method_43470("[SimpleTV] " + detail)
            .method_27692(class_124.field_1061));
        scheduleRecovery(television, runtime);
    }

    /**
     * Playback state for one TV. Timestamps and seek targets use -1 for unset, speed and gain use
     * NaN for never applied, and subtitleGeneration lets newer subtitle loads supersede older
     * ones.
     */
    @Environment(EnvType.CLIENT)
    private static final class RuntimePlayer {
        MRL mrl;
        MediaPlayer player;
        String queueEntryKey;
        String error;
        boolean desiredPlaying;
        boolean autoSuspended;
        boolean endedHandled;
        long lastKnownTime;
        /**
         * Seek target still to be reached; processPendingSeek resets it to -1 once the player
         * lands near it.
         */
        long pendingSeek = -1L;
        long nextSeekAttemptAt;
        /**
         * Wall-clock time of a scheduled recovery reload, -1 when none; while it is positive,
         * further scheduling is refused.
         */
        long recoverAt = -1L;
        boolean seekRequested;
        int recoveryAttempts;
        int sourceIndex;
        float appliedGain = Float.NaN;
        float appliedPlaybackSpeed = Float.NaN;
        float rejectedPlaybackSpeed = Float.NaN;
        boolean liveSpeedForced;
        boolean speedUnsupportedNotified;
        boolean playbackNatureKnown;
        boolean liveSource;
        boolean expectsVisual;
        boolean visualEverReady;
        long visualObservationAt = -1L;
        long visualMissingSince = -1L;
        long bufferingSince = -1L;
        long recoveryStableSince = -1L;
        boolean subtitleLoading;
        int subtitleGeneration;
        TvSubtitles.Track subtitleTrack = TvSubtitles.Track.EMPTY;
    }

    /**
     * The host's placement of a shared TV. Restoring it also clears the view and pet locks, since
     * the host geometry replaces them.
     */
    @Environment(EnvType.CLIENT)
    private record HostScreenPlacement(String dimension, double centerX, double centerY,
                                       double centerZ, String facing, Float yaw,
                                       Float pitch, Float roll, float width, float height) {
        static HostScreenPlacement capture(TvDefinition television) {
            return new HostScreenPlacement(television.dimension, television.centerX,
                television.centerY, television.centerZ, television.facing, television.yaw,
                television.pitch, television.roll, television.width, television.height);
        }

        void restore(TvDefinition television) {
            television.dimension = dimension;
            television.centerX = centerX;
            television.centerY = centerY;
            television.centerZ = centerZ;
            television.facing = facing;
            television.yaw = yaw;
            television.pitch = pitch;
            television.roll = roll;
            television.width = width;
            television.height = height;
            television.viewLocked = false;
            television.petLocked = false;
        }
    }

    /**
     * The full pose, including lock flags and offsets, captured when gaze placement starts so that
     * cancelling, or a placement started on another TV, can put it back.
     */
    @Environment(EnvType.CLIENT)
    private record PlacementSnapshot(String dimension, double centerX, double centerY,
                                     double centerZ, String facing, Float yaw, Float pitch,
                                     Float roll,
                                     boolean viewLocked, boolean petLocked,
                                     double viewOffsetRight,
                                     double viewOffsetUp, double viewOffsetForward,
                                     float viewYawOffset, float viewPitchOffset,
                                     float viewRollOffset, double petOffsetX,
                                     double petOffsetY, double petOffsetZ) {
        static PlacementSnapshot capture(TvDefinition television) {
            return new PlacementSnapshot(television.dimension, television.centerX, television.centerY,
                television.centerZ, television.facing, television.yaw, television.pitch, television.roll,
                television.viewLocked, television.petLocked, television.viewOffsetRight,
                television.viewOffsetUp, television.viewOffsetForward, television.viewYawOffset,
                television.viewPitchOffset, television.viewRollOffset, television.petOffsetX,
                television.petOffsetY, television.petOffsetZ);
        }

        void restore(TvDefinition television) {
            television.dimension = dimension;
            television.centerX = centerX;
            television.centerY = centerY;
            television.centerZ = centerZ;
            television.facing = facing;
            television.yaw = yaw;
            television.pitch = pitch;
            television.roll = roll;
            television.viewLocked = viewLocked;
            television.petLocked = petLocked;
            television.viewOffsetRight = viewOffsetRight;
            television.viewOffsetUp = viewOffsetUp;
            television.viewOffsetForward = viewOffsetForward;
            television.viewYawOffset = viewYawOffset;
            television.viewPitchOffset = viewPitchOffset;
            television.viewRollOffset = viewRollOffset;
            television.petOffsetX = petOffsetX;
            television.petOffsetY = petOffsetY;
            television.petOffsetZ = petOffsetZ;
        }
    }

    /**
     * Right and up axes for a look direction, used for view-locked offsets.
     */
    @Environment(EnvType.CLIENT)
    private record ViewBasis(class_243 right, class_243 up) {}
}
