/*
 * Carries a single JSON string as the whole packet body, in raw UTF-8 with no length prefix, under
 * one ID used in both directions. Encoding and decoding both reject bodies over 32,767 bytes.
 */
package space.lorrano.urltv;

import java.nio.charset.StandardCharsets;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * JSON packet for SimpleRadio server audio, carried as raw UTF-8 bytes.
 */
@Environment(EnvType.CLIENT)
record ServerAudioPayload(String json) implements class_8710 {
    static final int MAX_BYTES = 32_767;
    static final class_8710.class_9154<ServerAudioPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("url_tv", "server_audio"));
    /**
     * With no length prefix, the decoder treats every remaining readable byte as the JSON text.
     */
    static final class_9139<class_9129, ServerAudioPayload> CODEC =
            class_9139.method_56438((value, buffer) -> {
                    final byte[] bytes = value.json.getBytes(StandardCharsets.UTF_8);
                    if (bytes.length > MAX_BYTES)
                        throw new IllegalArgumentException(
                                "SimpleTV server audio payload is too large");
                    buffer.method_52983(bytes);
                },
                buffer -> {
                    // The size is checked before allocating, so an oversized packet never gets its
                    // array.
                    final int length = buffer.readableBytes();
                    if (length > MAX_BYTES)
                        throw new IllegalArgumentException(
                                "SimpleTV server audio payload is too large");
                    final byte[] bytes = new byte[length];
                    buffer.method_52979(bytes);
                    return new ServerAudioPayload(new String(bytes,
                            StandardCharsets.UTF_8));
                });

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
