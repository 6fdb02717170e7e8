/*
 * Decides when relay messages may be sent: snapshots at most every 2 s and only while marked
 * dirty, participant updates at most every 500 ms, plus per-key retry-after backoffs. A block
 * stored under tv_all stops every key. Callers check snapshotDue, participantUpdateDue or allows
 * before sending, then report with snapshotSent or participantUpdateSent. The generic rate-limit
 * notice is throttled separately, to one per 30 s or longer. queueSeek is a pure helper that keeps
 * no state.
 */
package space.lorrano.urltv;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class TvRelayFlowControl {
    static final String TV_ALL = "tv_all";
    static final String TV_SNAPSHOT = "tv_snapshot";
    static final String TV_UPDATE = "tv_update";
    static final String TV_ACTION = "tv_action";
    static final long SNAPSHOT_INTERVAL_MS = 2_000L;
    static final long PARTICIPANT_UPDATE_INTERVAL_MS = 500L;
    static final long GENERIC_NOTICE_INTERVAL_MS = 30_000L;

    private static final long DEFAULT_BACKOFF_MS = 30_000L;
    private static final long MIN_BACKOFF_MS = 1_000L;
    private static final long MAX_BACKOFF_MS = 5 * 60_000L;

    private final Map<String, Long> blockedUntil = new ConcurrentHashMap<>();

    /**
     * Long.MIN_VALUE means "never sent"; the due checks test it first because now - Long.MIN_VALUE
     * would overflow.
     */
    private volatile long lastSnapshotSentAt = Long.MIN_VALUE;
    private volatile long lastParticipantUpdateSentAt = Long.MIN_VALUE;
    private volatile boolean snapshotDirty = true;
    private long nextGenericNoticeAt;

    void markSnapshotDirty() {
        snapshotDirty = true;
    }

    boolean snapshotDirty() {
        return snapshotDirty;
    }

    boolean snapshotDue(long now) {
        final long previous = lastSnapshotSentAt;
        return previous == Long.MIN_VALUE || now - previous >= SNAPSHOT_INTERVAL_MS;
    }

    void snapshotSent(long now) {
        lastSnapshotSentAt = now;
        snapshotDirty = false;
    }

    void resetSnapshotSchedule() {
        lastSnapshotSentAt = Long.MIN_VALUE;
        snapshotDirty = true;
    }

    boolean participantUpdateDue(long now) {
        final long previous = lastParticipantUpdateSentAt;
        return previous == Long.MIN_VALUE || now - previous >= PARTICIPANT_UPDATE_INTERVAL_MS;
    }

    void participantUpdateSent(long now) {
        lastParticipantUpdateSentAt = now;
    }

    void resetParticipantUpdateSchedule() {
        lastParticipantUpdateSentAt = Long.MIN_VALUE;
    }

    /**
     * Examples: retryAfterMs 200 becomes 1000, 600000 becomes 300000, and 0 or a negative value
     * gives 30000. A blank or over-long key falls back to tv_all. merge with max keeps the later
     * deadline, so a shorter retry never shortens an existing block.
     */
    void applyBackoff(String rawKey, long retryAfterMs, long now) {
        String key = normalizeKey(rawKey);
        if (key.isBlank()) {
            key = TV_ALL;
        }
        final long delay = retryAfterMs > 0
                ? Math.clamp(retryAfterMs, MIN_BACKOFF_MS, MAX_BACKOFF_MS)
                : DEFAULT_BACKOFF_MS;
        // Saturates at Long.MAX_VALUE instead of wrapping into a past deadline.
        final long until = now > Long.MAX_VALUE - delay ? Long.MAX_VALUE : now + delay;
        blockedUntil.merge(key, until, Math::max);
    }

    boolean allows(String rawKey, long now) {
        final String key = normalizeKey(rawKey);
        // A blank key is checked only against tv_all.
        return !blocked(TV_ALL, now) && (key.isBlank() || !blocked(key, now));
    }

    void clearBackoffs() {
        blockedUntil.clear();
        nextGenericNoticeAt = 0;
    }

    synchronized boolean shouldNotifyGenericRateLimit(long now, long retryAfterMs) {
        // Both reads and writes of nextGenericNoticeAt here happen under the object's lock.
        if (now < nextGenericNoticeAt) {
            return false;
        }
        // The gap is never below 30 s: retryAfterMs 0 clamps to 1000 and yields 30000, while
        // 120000 yields 120000.
        final long delay = Math.max(
                GENERIC_NOTICE_INTERVAL_MS, Math.clamp(retryAfterMs, MIN_BACKOFF_MS, MAX_BACKOFF_MS)
        );
        nextGenericNoticeAt = now > Long.MAX_VALUE - delay ? Long.MAX_VALUE : now + delay;
        return true;
    }

    /**
     * Trims, lower-cases and maps aliases, so "Snapshot" becomes tv_snapshot. Other keys over 64
     * characters become "", which applyBackoff treats as tv_all and allows checks only against
     * tv_all.
     */
    static String normalizeKey(String rawKey) {
        if (rawKey == null) {
            return "";
        }
        final String key = rawKey.trim().toLowerCase(Locale.ROOT);
        return switch (key) {
            case "tv_room_snapshot", "snapshot" -> TV_SNAPSHOT;
            case "tv_room_update", "update" -> TV_UPDATE;
            case "tv_room_action", "action" -> TV_ACTION;
            default -> key.length() <= 64 ? key : "";
        };
    }

    /**
     * Negative targets become 0. Asking again for the pending target keeps the old retry state
     * with changed false; a new target resets nextAttemptAt to 0 and requested to false and
     * reports changed true.
     */
    static SeekUpdate queueSeek(long pendingTarget, long nextAttemptAt, boolean requested, long target) {
        final long normalized = Math.max(0, target);
        if (pendingTarget == normalized) {
            return new SeekUpdate(pendingTarget, nextAttemptAt, requested, false);
        }
        return new SeekUpdate(normalized, 0, false, true);
    }

    private boolean blocked(String key, long now) {
        final Long until = blockedUntil.get(key);
        if (until == null) {
            return false;
        }
        if (now >= until) {
            // The two-argument remove drops the entry only if it still holds this deadline, so a
            // later deadline merged in meanwhile survives.
            blockedUntil.remove(key, until);
            return false;
        }
        return true;
    }

    record SeekUpdate(
            long target, long nextAttemptAt, boolean requested, boolean changed
    ) {
    }
}
