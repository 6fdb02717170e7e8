/*
 * Turns chat messages that carry an encoded TV invite into legacy room invites for the manager.
 * consume returns true when the message is an invite it has handled (its own, a repeat, or a
 * forwarded one) and false when it is not an invite or the claimed host does not match the sender.
 * The forwarding runs later on the client's executor.
 */
package space.lorrano.urltv;

import com.mojang.authlib.GameProfile;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
final class TvInviteReceiver {
    private final class_310 client;
    private final TvManager manager;
    private String lastInvite = "";
    private long lastInviteAt;

    TvInviteReceiver(class_310 client, TvManager manager) {
        this.client = client;
        this.manager = manager;
    }

    boolean consume(class_2561 message, GameProfile sender) {
        TvInviteCodec.Decoded decoded = TvInviteCodec.find(message.getString()).orElse(null);
        if (decoded == null) return false;
        String localName = client.field_1724 == null ? "" : client.field_1724.method_5477().getString();
        // The local player's own invite is reported as handled but is never forwarded.
        if (decoded.hostName().equalsIgnoreCase(localName)) return true;
        // The host name inside the invite must match the real sender's profile name, ignoring
        // case, so a relayed or forged invite is rejected.
        if (sender != null && !decoded.hostName().equalsIgnoreCase(sender.name())) return false;
        if (sender == null) return false;
        long now = System.currentTimeMillis();
        // The same invite within three seconds counts as handled but is not forwarded again.
        if (decoded.invite().equals(lastInvite) && now - lastInviteAt < 3000L) return true;
        lastInvite = decoded.invite();
        lastInviteAt = now;

        // Deferred onto the client executor, with the player and client state checked again at run
        // time in case they are gone by then.
        client.execute(() -> {
            if (client.field_1724 == null || client.method_1558() == null) return;
            String hostUuid = sender.id() == null ? "" : sender.id().toString();
            manager.receiveLegacyRoomInvite(decoded.hostName(), hostUuid, decoded.invite());
        });
        return true;
    }
}
