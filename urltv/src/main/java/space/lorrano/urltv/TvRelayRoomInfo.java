/*
 * Immutable summary of one relay TV room as listed in the room browser.
 */
package space.lorrano.urltv;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
record TvRelayRoomInfo(
        String id,
        String hostName,
        int memberCount,
        String status,
        boolean joinable,
        long retryAfterMs,
        boolean inviteOnly
) {
    /**
     * Defaults to status "active", joinable, no retry delay and not invite-only.
     */
    TvRelayRoomInfo(String id, String hostName, int memberCount) {
        this(id, hostName, memberCount, "active", true, 0L, false);
    }

    boolean hostReconnecting() {
        return "host_reconnecting".equals(status);
    }

    boolean canJoin() {
        return joinable;
    }
}
