package space.lorrano.urltv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RelayClockTest {
    private static final long NOW = 1_700_000_000_000L;
    private static final long FOURTEEN_DAYS = 14L * 24L * 60L * 60L * 1000L;

    @Test
    void elapsedTimeCountsBackFromThisClock() {
        // The relay's clock runs an hour ahead; only the elapsed time is used.
        assertEquals(NOW - 50_000L, RelayClock.localStartedAt(NOW + 3_600_000L, 50_000L, NOW));
        assertEquals(NOW, RelayClock.localStartedAt(NOW, -5L, NOW));
        assertEquals(NOW - FOURTEEN_DAYS, RelayClock.localStartedAt(NOW, Long.MAX_VALUE, NOW));
    }

    @Test
    void withoutElapsedTheStartIsNeverInTheFuture() {
        assertEquals(NOW - 9_000L, RelayClock.localStartedAt(NOW - 9_000L, null, NOW));
        assertEquals(NOW, RelayClock.localStartedAt(NOW + 9_000L, null, NOW));
        assertEquals(0L, RelayClock.localStartedAt(0L, null, NOW));
        assertEquals(0L, RelayClock.localStartedAt(0L, 1_000L, NOW));
    }
}
