// Stand-in for Minecraft's PacketCodec (intermediary class_9139): encodes a value into a buffer and back.
package net.minecraft;

public interface class_9139<B, V> {
    /** decode(buf). */
    V decode(B buffer);

    /** encode(buf, value). */
    void encode(B buffer, V value);

    /** PacketCodec.of(ValueFirstEncoder, PacketDecoder). */
    static <B, V> class_9139<B, V> method_56438(class_9142<B, V> encoder, class_9141<B, V> decoder) {
        return new class_9139<>() {
            @Override
            public V decode(B buffer) {
                return decoder.decode(buffer);
            }

            @Override
            public void encode(B buffer, V value) {
                encoder.encode(value, buffer);
            }
        };
    }
}
