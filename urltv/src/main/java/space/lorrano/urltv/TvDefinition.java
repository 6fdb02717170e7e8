/*
 * Holds the client-side settings of one placed screen as public mutable fields: its position,
 * rotation, look and sound, its locked-view and pet offsets, and its playback and queue state. The
 * public constructor fills defaults from a center and a facing. normalize rejects an instance
 * whose scope, id, dimension, center or size is unusable, clamps or resets everything else into
 * range, and rebuilds the queue. It then keeps url, facing and rotation consistent with that
 * queue. Because any field can be written directly, values are only guaranteed in range right
 * after normalize returns true.
 */
package space.lorrano.urltv;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2350;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
public final class TvDefinition {
    public static final int MAX_VOLUME = 300;
    public static final int MIN_OPACITY_PERCENT = 0;
    public static final int MAX_OPACITY_PERCENT = 100;
    public static final int DEFAULT_VIDEO_QUALITY = 1080;
    public static final float MIN_PLAYBACK_SPEED = 0.25F;
    public static final float MAX_PLAYBACK_SPEED = 4.0F;

    public static final String PLAYING = "playing";
    public static final String PAUSED = "paused";
    public static final String STOPPED = "stopped";
    public static final String RENDER_NORMAL = "normal";
    public static final String RENDER_ABOVE_BLOCKS = "above_blocks";
    public static final String RENDER_ALWAYS = "always";

    public String scope;
    public String id;
    public String dimension;
    public double centerX;
    public double centerY;
    public double centerZ;
    public String facing;
    /**
     * Boxed so a missing value can stay null; yaw(), pitch() and roll() then fall back to a
     * default instead of failing.
     */
    public Float yaw;
    public Float pitch;
    public Float roll;
    public float width;
    public float height;
    /**
     * Null is allowed here and becomes 100 in normalize.
     */
    public Integer opacityPercent;
    public String url;
    public int volume;
    public int videoQuality;
    public float maxDistance;
    public boolean repeat;
    public boolean shared;
    public boolean viewLocked;
    public boolean petLocked;
    public boolean theaterMode;
    public boolean subtitlesEnabled;
    public String renderMode;
    public double viewOffsetRight;
    public double viewOffsetUp;
    public double viewOffsetForward;
    public float viewYawOffset;
    public float viewPitchOffset;
    public float viewRollOffset;
    public double petOffsetX;
    public double petOffsetY;
    public double petOffsetZ;
    public String playbackState;
    public long playbackPosition;
    public float playbackSpeed;
    /**
     * Ordered play list; queueIndex selects the current entry, and -1 means the queue is empty.
     */
    public List<TvQueueEntry> queue;
    public int queueIndex;

    /**
     * Copies the three coordinate fields of center so the instance holds only plain values, and
     * derives the starting yaw from facing; pitch and roll start level and playback starts stopped
     * with an empty queue.
     */
    public TvDefinition(String scope, String id, String dimension,
                        class_243 center, class_2350 facing, float width, float height) {
        this.scope = scope;
        this.id = id;
        this.dimension = dimension;
        centerX = center.field_1352;
        centerY = center.field_1351;
        centerZ = center.field_1350;
        this.facing = facing.method_15434();
        yaw = yawFor(facing);
        pitch = 0.0F;
        roll = 0.0F;
        this.width = width;
        this.height = height;
        opacityPercent = 100;
        url = "";
        volume = 80;
        videoQuality = DEFAULT_VIDEO_QUALITY;
        maxDistance = 32.0F;
        repeat = false;
        shared = false;
        viewLocked = false;
        petLocked = false;
        theaterMode = false;
        subtitlesEnabled = false;
        renderMode = RENDER_NORMAL;
        viewOffsetRight = 0.0D;
        viewOffsetUp = 0.0D;
        viewOffsetForward = 4.0D;
        viewYawOffset = 0.0F;
        viewPitchOffset = 0.0F;
        viewRollOffset = 0.0F;
        petOffsetX = 0.0D;
        petOffsetY = 0.0D;
        petOffsetZ = 0.0D;
        playbackState = STOPPED;
        playbackPosition = 0L;
        playbackSpeed = 1.0F;
        queue = new ArrayList<>();
        queueIndex = -1;
    }

    /**
     * Fields start at Java defaults (null, zero, false), so normalize rejects such an instance
     * until scope, id and dimension are filled in.
     */
    private TvDefinition() {
    }

    public class_243 center() {
        return new class_243(centerX, centerY, centerZ);
    }

    /**
     * Parses the stored facing name and falls back to field_11035 when the name does not resolve
     * or the direction fails the method_10179 check on its method_10166 result, so callers never
     * receive null.
     */
    public class_2350 facingDirection() {
        class_2350 direction = class_2350.method_10168(facing);
        return direction != null && direction.method_10166().method_10179()
                ? direction
                : class_2350.field_11035;
    }

    public float yaw() {
        return yaw == null ? yawFor(facingDirection()) : yaw;
    }

    public float pitch() {
        return pitch == null ? 0.0F : pitch;
    }

    public float roll() {
        return roll == null ? 0.0F : roll;
    }

    /**
     * Yaw and roll wrap into [-180, 180) while pitch is clamped, so 270 becomes -90 but a pitch of
     * 120 stops at 89.
     */
    public void setRotation(float yaw, float pitch, float roll) {
        this.yaw = wrapDegrees(yaw);
        this.pitch = Math.max(-89.0F, Math.min(89.0F, pitch));
        this.roll = wrapDegrees(roll);
    }

    /**
     * Returns false, leaving every field untouched, when identity or position is missing or not
     * finite; otherwise every other field is repaired in place and true is returned.
     */
    public boolean normalize() {
        if (scope == null || scope.isBlank() || id == null || id.isBlank()
                || dimension == null || dimension.isBlank() ||
                !Double.isFinite(centerX) || !Double.isFinite(centerY)
                || !Double.isFinite(centerZ) || !Float.isFinite(width)
                || !Float.isFinite(height)) {
            return false;
        }

        width = Math.clamp(width, 0.5F, 128.0F);
        height = Math.clamp(height, 0.5F, 72.0F);
        opacityPercent = opacityPercent == null ? 100
                : Math.clamp(opacityPercent, MIN_OPACITY_PERCENT, MAX_OPACITY_PERCENT);
        volume = Math.clamp(volume, 0, MAX_VOLUME);
        videoQuality = normalizeVideoQuality(videoQuality);
        // Non-finite values are first reset to a default and then clamped, so NaN becomes 32 and
        // 500 becomes 128.
        maxDistance = Math.clamp(Float.isFinite(maxDistance) ? maxDistance : 32.0F, 2.0F, 128.0F);
        viewOffsetRight = Math.clamp(Double.isFinite(viewOffsetRight) ? viewOffsetRight : 0.0D, -32.0D, 32.0D);
        viewOffsetUp = Math.clamp(Double.isFinite(viewOffsetUp) ? viewOffsetUp : 0.0D, -18.0D, 18.0D);
        // Values below 0.5 reset to 4 rather than clamping up, so 0.2 becomes 4.0, while 40 clamps
        // down to 32.
        viewOffsetForward = Math.clamp(Double.isFinite(viewOffsetForward) && viewOffsetForward >= 0.5D
                ? viewOffsetForward : 4.0D, 0.5D, 32.0D);
        viewYawOffset = wrapDegrees(Float.isFinite(viewYawOffset) ? viewYawOffset : 0.0F);
        viewPitchOffset = Math.clamp(Float.isFinite(viewPitchOffset) ? viewPitchOffset : 0.0F,
                -89.0F, 89.0F);
        viewRollOffset = wrapDegrees(Float.isFinite(viewRollOffset) ? viewRollOffset : 0.0F);
        petOffsetX = Math.clamp(Double.isFinite(petOffsetX) ? petOffsetX : 0.0D, -32.0D, 32.0D);
        petOffsetY = Math.clamp(Double.isFinite(petOffsetY) ? petOffsetY : 0.0D, -18.0D, 18.0D);
        petOffsetZ = Math.clamp(Double.isFinite(petOffsetZ) ? petOffsetZ : 0.0D, -32.0D, 32.0D);
        // Both locks cannot hold at once; the view lock wins.
        if (viewLocked && petLocked) {
            petLocked = false;
        }
        url = url == null ? "" : url;
        // Matching is case-insensitive and unknown or null names fall back to normal, so "ALWAYS"
        // becomes always and "foo" becomes normal.
        renderMode = switch (renderMode == null ? "" : renderMode.toLowerCase()) {
            case RENDER_ABOVE_BLOCKS -> RENDER_ABOVE_BLOCKS;
            case RENDER_ALWAYS -> RENDER_ALWAYS;
            default -> RENDER_NORMAL;
        };
        playbackState = switch (playbackState == null ? "" : playbackState.toLowerCase()) {
            case PLAYING -> PLAYING;
            case PAUSED -> PAUSED;
            default -> STOPPED;
        };
        playbackPosition = Math.max(0L, playbackPosition);
        // Zero, negative or non-finite speeds reset to 1 instead of clamping, so -2 becomes 1.0
        // while 8 clamps to 4.0.
        playbackSpeed = Float.isFinite(playbackSpeed) && playbackSpeed > 0.0F
                ? Math.clamp(playbackSpeed, MIN_PLAYBACK_SPEED, MAX_PLAYBACK_SPEED)
                : 1.0F;
        if (queue == null) {
            queue = new ArrayList<>();
        }
        List<TvQueueEntry> validQueue = new ArrayList<>();
        // normalize is called on every non-null entry even after the limit is reached, but only
        // the first 128 that pass are kept, in their original order.
        for (TvQueueEntry entry : queue) {
            if (entry != null && entry.normalize()
                    && validQueue.size() < 128) {
                validQueue.add(entry);
            }
        }
        queue = validQueue;
        // Older saves only stored a single url; turn it into a one-entry queue.
        if (queue.isEmpty() && !url.isBlank()) {
            // The id hashes the TV id together with the url as an unsigned number, so the same
            // screen and url give the same id on every load; the label is localized when normalize
            // runs.
            TvQueueEntry legacy = new TvQueueEntry(
                "legacy-" + Integer.toUnsignedString((id + "\n" + url).hashCode()),
                url,
                0,
                url,
                TvI18n.text("이전 버전", "Previous version"),
                0L,
                false);
            legacy.normalize();
            queue.add(legacy);
        }
        // An index below zero points at the first entry and one past the end points at the last,
        // so 5 with three entries becomes 2.
        queueIndex = queue.isEmpty() ? -1
                : Math.clamp(queueIndex < 0 ? 0 : queueIndex, 0, queue.size() - 1);
        // url follows the current entry only when that entry is not still resolving; otherwise the
        // previous url is kept.
        if (queueIndex >= 0 && !queue.get(queueIndex).resolving) {
            url = queue.get(queueIndex).url;
        }
        facing = facingDirection().method_15434();
        // Rewrites facing as its canonical name and stores the rotation through setRotation, so a
        // null yaw becomes the facing's yaw and stored angles end up wrapped and clamped.
        setRotation(yaw(), pitch(), roll());
        return true;
    }

    public static float yawFor(class_2350 direction) {
        // Any direction other than the four listed cases maps to 0.
        return switch (direction) {
            case field_11035 -> 0.0F;
            case field_11034 -> 90.0F;
            case field_11043 -> 180.0F;
            case field_11039 -> -90.0F;
            default -> 0.0F;
        };
    }

    /**
     * Only the listed resolutions survive; any other number, such as 900, becomes 1080.
     */
    public static int normalizeVideoQuality(int quality) {
        return switch (quality) {
            case 240, 360, 480, 720, 1080, 1440, 2160 -> quality;
            default -> DEFAULT_VIDEO_QUALITY;
        };
    }

    /**
     * The % keeps the sign of its input, so both sides are folded: 540 gives 180 and then -180,
     * and -270 gives -270 and then 90, so results lie in [-180, 180).
     */
    private static float wrapDegrees(float value) {
        float result = value % 360.0F;
        if (result >= 180.0F) {
            result -= 360.0F;
        }
        if (result < -180.0F) {
            result += 360.0F;
        }
        return result;
    }
}
