// Stand-in for Fabric API's ClientPlayNetworking. There is no server process: a payload sent to the
// server is encoded with its registered codec and printed as "[to server] <id> <UTF-8 body>"; the
// console's "payload <id> <text>" decodes a body from the server and hands it to the receiver on
// the client thread. A channel can be sent on while connected to a multiplayer server that takes
// it (the stand-in server takes every channel registered for the client-to-server direction).
package net.fabricmc.fabric.api.client.networking.v1;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id,
                                                                         PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(id.comp_2242(), handler) == null;
    }

    public static boolean canSend(class_8710.class_9154<?> id) {
        class_310 client = class_310.method_1551();
        return client != null && client.method_1562() != null && client.method_1558() != null
                && PayloadTypeRegistry.playC2S().codec(id.comp_2242()) != null;
    }

    public static void send(class_8710 payload) {
        class_2960 id = payload.method_56479().comp_2242();
        if (!canSend(payload.method_56479())) throw new IllegalStateException("Cannot send " + id + " to this server");
        class_9139<? super class_9129, class_8710> codec = PayloadTypeRegistry.playC2S().codec(id);
        class_9129 buffer = new class_9129(new byte[0]);
        codec.encode(buffer, payload);
        class_310.method_1551().output("[to server] " + id + " " + new String(buffer.written(), StandardCharsets.UTF_8));
    }

    /** A payload from the server: decoded with the server-to-client codec, then handed to its receiver. */
    @SuppressWarnings("unchecked")
    public static void receive(class_2960 id, byte[] body) {
        class_9139<? super class_9129, class_8710> codec = PayloadTypeRegistry.playS2C().codec(id);
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(id);
        if (codec == null || handler == null) throw new IllegalArgumentException("No receiver for " + id);
        class_8710 payload = codec.decode(new class_9129(body));
        class_310 client = class_310.method_1551();
        handler.receive(payload, new Context() {
            @Override
            public class_310 client() {
                return client;
            }

            @Override
            public class_746 player() {
                return client.field_1724;
            }

            @Override
            public PacketSender responseSender() {
                return ClientPlayNetworking::send;
            }
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();

        class_746 player();

        PacketSender responseSender();
    }
}
