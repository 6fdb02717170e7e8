// Stand-in for Minecraft's PacketByteBuf (intermediary class_2540): a growable byte buffer with a
// read position (the game's is a netty ByteBuf).
package net.minecraft;

import java.util.Arrays;

public class class_2540 {
    private byte[] bytes;
    private int readerIndex;
    private int writerIndex;

    public class_2540(byte[] contents) {
        this.bytes = contents.clone();
        this.writerIndex = contents.length;
    }

    /** writeBytes(byte[]). */
    public class_2540 method_52983(byte[] source) {
        if (writerIndex + source.length > bytes.length) bytes = Arrays.copyOf(bytes, Math.max(16, (writerIndex + source.length) * 2));
        System.arraycopy(source, 0, bytes, writerIndex, source.length);
        writerIndex += source.length;
        return this;
    }

    /** readBytes(byte[]): fills the array, failing when fewer bytes remain. */
    public class_2540 method_52979(byte[] target) {
        if (target.length > readableBytes()) throw new IndexOutOfBoundsException("Not enough readable bytes");
        System.arraycopy(bytes, readerIndex, target, 0, target.length);
        readerIndex += target.length;
        return this;
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    /** The written bytes (what goes over the wire). */
    public byte[] written() {
        return Arrays.copyOf(bytes, writerIndex);
    }
}
