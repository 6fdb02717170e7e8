package space.lorrano.urltv;

import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class RelayClock {
    /**
     * 14 days is 1,209,600,000 ms, the longest track any queue accepts.
     */
    private static final long MAX_ELAPSED_MS = TimeUnit.DAYS.toMillis(14L);

    private RelayClock() {
    }

    /**
     * The relay's radio start time on this machine's clock. A startedAt of 0 or less means nothing
     * plays and gives 0. When the relay sends how long the track has played, the start is that
     * long before now, so a relay clock that runs fast or slow does not move playback. Without it,
     * the relay's own start time is used, never later than now.
     */
    static long localStartedAt(long startedAt, Long elapsedMs, long now) {
        if (startedAt <= 0L) {
            return 0L;
        }
        if (elapsedMs != null) {
            return now - Math.clamp(elapsedMs, 0L, MAX_ELAPSED_MS);
        }
        return Math.min(startedAt, now);
    }
}
