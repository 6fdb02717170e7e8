/*
 * Keeps, per TV id with case ignored, a bounded history of playback positions seen in room state
 * and the time of the last local change. Callers use these to tell echoed room positions from new
 * ones and to hold local edits briefly. Instance methods lock the object; the static checks are
 * pure.
 */
package space.lorrano.urltv;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

// TV별로 방 상태에서 받은 최근 재생 위치와 로컬 변경 시각을 기억합니다.
final class TvRoomPositions {
    static final int REMEMBERED_PER_TV = 32;
    static final long LOCAL_CHANGE_GUARD_MS = 2000L;
    static final long RESEND_AFTER_RECONNECT_MS = 2000L;

    private final Map<String, ArrayDeque<Long>> byTv = new HashMap<>();
    private final Map<String, Long> localChanges = new HashMap<>();

    synchronized void remember(String tvId, long position) {
        if (tvId == null) {
            return;
        }
        ArrayDeque<Long> recent = byTv.computeIfAbsent(normalize(tvId), ignored -> new ArrayDeque<>());
        // Only back-to-back repeats are skipped: 5000 then 5000 stores one entry, but 5000, 6000,
        // 5000 stores three.
        if (!recent.isEmpty() && recent.peekLast() == position) {
            return;
        }
        recent.addLast(position);
        // Drops the oldest entries once more than 32 are held.
        while (recent.size() > REMEMBERED_PER_TV) {
            recent.removeFirst();
        }
    }

    // 최근 방 상태에서 받은 위치 중 하나인지 확인합니다.
    synchronized boolean fromRoomState(String tvId, long position) {
        ArrayDeque<Long> recent = tvId == null ? null : byTv.get(normalize(tvId));
        return recent != null && recent.contains(position);
    }

    long positionForParticipantUpdate(String tvId, boolean sameEntry, long incoming, long hostCurrent) {
        // Swaps an echoed position for the host's own. For example, incoming 5000 found in history
        // with hostCurrent 7300 returns 7300.
        return sameEntry && fromRoomState(tvId, incoming) ? hostCurrent : incoming;
    }

    synchronized void markLocalChange(String tvId, long now) {
        if (tvId != null) {
            localChanges.put(normalize(tvId), now);
        }
    }

    synchronized boolean keepsLocalChange(String tvId, long now) {
        Long changedAt = tvId == null ? null : localChanges.get(normalize(tvId));
        // Marked at 10000, now 11999 keeps the change, 12000 does not, and a clock earlier than
        // the mark returns false.
        return changedAt != null && now >= changedAt && now - changedAt < LOCAL_CHANGE_GUARD_MS;
    }

    // 보낸 지 짧은 시간 안일 때만 재연결 뒤 다시 보냅니다.
    static boolean resendsAfterReconnect(long sentAt, long now) {
        // Unlike the local guard, this 2000 ms bound is inclusive, and a negative sentAt never
        // resends.
        return sentAt >= 0L && now >= sentAt && now - sentAt <= RESEND_AFTER_RECONNECT_MS;
    }

    synchronized void forget(String tvId) {
        if (tvId != null) {
            byTv.remove(normalize(tvId));
            localChanges.remove(normalize(tvId));
        }
    }

    synchronized void clear() {
        byTv.clear();
        localChanges.clear();
    }

    // 방장이었거나 방을 만드는 중에 새 방장이 자기 자신이면 자기 스냅샷이 되돌아온 것으로 봅니다.
    static boolean isOwnSnapshotEcho(boolean wasHost, boolean creating, String newHostUuid, String localUuid) {
        return (wasHost || creating) && newHostUuid != null && localUuid != null
                && !localUuid.isBlank() && newHostUuid.equalsIgnoreCase(localUuid);
    }

    private static String normalize(String tvId) {
        // Locale.ROOT keeps case folding independent of the device locale.
        return tvId.toLowerCase(Locale.ROOT);
    }
}
