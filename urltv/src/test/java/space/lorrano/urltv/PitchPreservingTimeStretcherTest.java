package space.lorrano.urltv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/** The stretcher that the speed hook runs the TV's audio through. */
class PitchPreservingTimeStretcherTest {
    @Test
    void unsigned8BitAudioIsStretchedAsIts16BitTwin() {
        // The same two-tone wave as PCM8 and as PCM16 (each 8-bit step is 256 in 16 bits).
        int frames = 44_100;
        byte[] pcm8 = new byte[frames];
        byte[] pcm16 = new byte[frames * 2];
        for (int frame = 0; frame < frames; frame++) {
            int value = (int) Math.round(60 * Math.sin(frame * 2 * Math.PI * 220 / 44_100)
                    + 40 * Math.sin(frame * 2 * Math.PI * 347 / 44_100));
            pcm8[frame] = (byte) (value + 128);
            pcm16[frame * 2] = 0;
            pcm16[frame * 2 + 1] = (byte) value;
        }
        byte[] out8 = stretch(new PitchPreservingTimeStretcher(1, 1, 44_100), pcm8, 1);
        byte[] out16 = stretch(new PitchPreservingTimeStretcher(2, 1, 44_100), pcm16, 2);
        assertEquals(out16.length / 2, out8.length);
        // The waveform search picks the same blocks in both formats, so the outputs only differ
        // by the 8-bit rounding of each crossfade.
        int far = 0;
        for (int frame = 0; frame < out8.length; frame++) {
            int value8 = ((out8[frame] & 0xFF) - 128) * 256;
            int value16 = (short) ((out16[frame * 2] & 0xFF) | (out16[frame * 2 + 1] << 8));
            if (Math.abs(value8 - value16) > 512) far++;
        }
        assertTrue(far < out8.length / 100, far + " of " + out8.length + " samples differ");
    }

    private static byte[] stretch(PitchPreservingTimeStretcher stretcher, byte[] pcm, int bytesPerFrame) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int chunk = 2048 * bytesPerFrame;
        for (int offset = 0; offset < pcm.length; offset += chunk) {
            output.writeBytes(stretcher.process(ByteBuffer.wrap(pcm, offset, Math.min(chunk, pcm.length - offset)), 1.5f));
        }
        return output.toByteArray();
    }
}
