/*
 * Each call buffers the appended frames; once a full window is present, the first hop is emitted
 * unchanged and the following overlap is saved as the tail. Each step then picks a block start
 * near the fractional analysis position whose opening best matches that tail. It crossfades the
 * tail into that block and saves the block's second half as the next tail. The analysis position
 * advances speed times the hop per step while output grows by one hop, so output is about input
 * length divided by speed. After each call, consumed frames are dropped and every stored position
 * is shifted back by the same count.
 */
package space.lorrano.urltv;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Streaming WSOLA time stretcher for interleaved unsigned 8-bit or signed 16-bit PCM.
 *
 * Input chunks are buffered. Once enough audio is available, overlapping blocks are searched
 * around the requested analysis position for the best waveform continuity, which changes the
 * tempo without shifting pitch. Callers may change speed between appended chunks.
 */
@Environment(EnvType.CLIENT)
public final class PitchPreservingTimeStretcher {
    /**
     * The coarse search tests every 4th candidate start; the similarity check samples every 8th
     * frame of the overlap.
     */
    private static final int CANDIDATE_STEP = 4;
    private static final int CORRELATION_STEP = 8;

    private final int bytesPerSample;
    private final int channels;
    private final int sampleRate;
    private final int bytesPerFrame;
    /**
     * Sizes are in frames: windowFrames is twice overlapFrames, and each step writes overlapFrames
     * frames, which is why synthesisHop equals the overlap.
     */
    private final int windowFrames;
    private final int overlapFrames;
    private final int synthesisHop;
    private final int searchFrames;

    /**
     * Holds the retained input frames; its capacity can exceed inputFrames * bytesPerFrame.
     */
    private byte[] input = new byte[0];
    private int inputFrames;
    /**
     * The last overlapFrames frames of the most recently chosen block, faded out against the next
     * block.
     */
    private byte[] previousTail;
    private boolean primed;
    /**
     * Fractional frame index in input where the next block should start, kept as a double so
     * fractional advances accumulate instead of being rounded each step.
     */
    private double analysisPosition;
    /**
     * Start of the last chosen block; each later block must start after it.
     */
    private int lastCandidate;

    /** @param bytesPerSample 1 for unsigned PCM8 or 2 for signed little-endian PCM16. */
    public PitchPreservingTimeStretcher(int bytesPerSample, int channels, int sampleRate) {
        if (bytesPerSample != 1 && bytesPerSample != 2) {
            throw new IllegalArgumentException("Only unsigned 8-bit and signed 16-bit PCM are supported");
        }
        if (channels < 1 || channels > 2) {
            throw new IllegalArgumentException("Only mono and stereo PCM are supported");
        }
        if (sampleRate < 4_000) {
            throw new IllegalArgumentException("Invalid sample rate: " + sampleRate);
        }
        this.bytesPerSample = bytesPerSample;
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.bytesPerFrame = bytesPerSample * channels;

        // Windows of about 40 ms, aligned to 16 frames.
        windowFrames = Math.max(256, align(sampleRate * 40 / 1_000, 16));
        // At 48,000 Hz this gives a 1,920-frame window, a 960-frame overlap and hop, and a
        // 384-frame search. At 44,100 Hz, 1,764 aligns down to 1,760. At 4,000 Hz, 160 is raised
        // to the 256-frame floor.
        overlapFrames = windowFrames / 2;
        synthesisHop = overlapFrames;
        // The search spans about 8 ms on either side of the target, at least 32 frames, on the
        // coarse step grid.
        searchFrames = Math.max(32, align(sampleRate * 8 / 1_000, CANDIDATE_STEP));
        previousTail = new byte[overlapFrames * bytesPerFrame];
    }

    /** Appends a chunk and returns all audio that can be completed without seeing future PCM. */
    public byte[] process(ByteBuffer source, float speed) {
        // Speed is checked, then source, both before any state changes, so a rejected call leaves
        // the buffer untouched.
        if (!Float.isFinite(speed) || speed <= 0.0f) {
            throw new IllegalArgumentException("Invalid playback speed: " + speed);
        }
        if (source == null) throw new IllegalArgumentException("PCM source cannot be null");

        append(source);
        // With less than one window buffered, nothing is emitted yet and the chunk stays buffered.
        if (inputFrames < windowFrames) return new byte[0];

        // This only sizes the initial capacity: speeds below 0.25 are estimated as 0.25, and
        // multiplyExact throws ArithmeticException if the byte count overflows an int.
        int estimatedFrames = Math.max(synthesisHop,
                (int) Math.ceil(inputFrames / Math.max(0.25f, speed)));
        ByteArrayOutputStream output = new ByteArrayOutputStream(
                Math.multiplyExact(estimatedFrames, bytesPerFrame));

        // The first call that has a full window emits the first hop verbatim and saves the next
        // overlap as the tail, so the first crossfade has something to blend with; the start
        // position uses this call's speed.
        if (!primed) {
            writeFrames(output, 0, synthesisHop);
            copyFrames(input, synthesisHop, previousTail, 0, overlapFrames);
            primed = true;
            lastCandidate = 0;
            analysisPosition = speed * synthesisHop;
        }

        while (canProcessNext()) {
            int expected = Math.max(lastCandidate + 1, (int) Math.round(analysisPosition));
            // At speed 1 the search is skipped. The first expected start is 960 with a 960 hop, so
            // the tail and the incoming block are the same input frames 960..1919, and the
            // crossfade reproduces the input.
            int candidate = speed == 1.0f ? expected : bestCandidate(expected, speed);
            crossfade(output, candidate);
            // The new tail is the second half of the chosen block, ending at candidate +
            // windowFrames, which canProcessNext keeps inside the buffer.
            copyFrames(input, candidate + synthesisHop, previousTail, 0, overlapFrames);
            lastCandidate = candidate;
            // A different speed on a later call changes only this step size from then on.
            analysisPosition += speed * synthesisHop;
        }
        discardConsumedPrefix();
        return output.toByteArray();
    }

    /** Input frames retained pending the next lookahead window. */
    public int bufferedInputFrames() {
        // Before priming, every appended frame is still pending.
        if (!primed) return inputFrames;
        int nextCandidate = Math.max(lastCandidate, (int) Math.floor(analysisPosition));
        return Math.max(0, inputFrames - nextCandidate);
    }

    public int sampleRate() {
        return sampleRate;
    }

    public void reset() {
        input = new byte[0];
        inputFrames = 0;
        primed = false;
        analysisPosition = 0.0;
        lastCandidate = 0;
        Arrays.fill(previousTail, (byte) 0);
    }

    private void append(ByteBuffer source) {
        // The duplicate reads with its own position, leaving the caller's buffer position
        // unchanged; bytes of a trailing partial frame are dropped, not kept for the next chunk.
        ByteBuffer copy = source.duplicate();
        int completeBytes = copy.remaining() - (copy.remaining() % bytesPerFrame);
        if (completeBytes <= 0) return;

        int appendedFrames = completeBytes / bytesPerFrame;
        int oldBytes = inputFrames * bytesPerFrame;
        int requiredBytes = oldBytes + completeBytes;
        if (input.length < requiredBytes) {
            // Capacity at least doubles, with a 4,096-byte minimum, so repeated appends rarely
            // copy.
            int expanded = Math.max(requiredBytes, Math.max(4_096, input.length * 2));
            input = Arrays.copyOf(input, expanded);
        }
        copy.get(input, oldBytes, completeBytes);
        inputFrames += appendedFrames;
    }

    private boolean canProcessNext() {
        int expected = Math.max(lastCandidate + 1, (int) Math.round(analysisPosition));
        // Requires room for the full forward search plus a whole window, so both the candidate's
        // overlap and the tail copied after it lie inside the buffer.
        return expected + searchFrames + windowFrames <= inputFrames;
    }

    private int bestCandidate(int expected, float speed) {
        // Each block must advance at least half the nominal step, and at least one frame; at speed
        // 1.5 with a 960 hop, that is 720 frames past the last block.
        int minimumProgress = Math.max(1, (int) Math.floor(speed * synthesisHop * 0.5));
        int minimum = Math.max(lastCandidate + minimumProgress, expected - searchFrames);
        int maximum = Math.min(inputFrames - windowFrames, expected + searchFrames);
        // When the range is empty, the lower bound is returned, clamped to a valid window start.
        if (minimum >= maximum) return Math.min(Math.max(minimum, 0), inputFrames - windowFrames);

        // The expected position, snapped to the coarse grid, is the baseline; a candidate replaces
        // it only with a strictly lower cost, so ties keep the earlier one.
        int best = clampAligned(expected, minimum, maximum);
        double bestCost = comparisonCost(best, expected);
        for (int candidate = alignUp(minimum, CANDIDATE_STEP); candidate <= maximum; candidate += CANDIDATE_STEP) {
            double cost = comparisonCost(candidate, expected);
            if (cost < bestCost) {
                best = candidate;
                bestCost = cost;
            }
        }

        int refined = best;
        // Refines around the coarse winner one frame at a time, covering the three frames on each
        // side that the coarse step skipped.
        for (int candidate = Math.max(minimum, best - CANDIDATE_STEP + 1);
             candidate <= Math.min(maximum, best + CANDIDATE_STEP - 1); candidate++) {
            double cost = comparisonCost(candidate, expected);
            if (cost < bestCost) {
                refined = candidate;
                bestCost = cost;
            }
        }
        return refined;
    }

    private double comparisonCost(int candidate, int expected) {
        long difference = 0;
        int comparisons = 0;
        for (int frame = 0; frame < overlapFrames; frame += CORRELATION_STEP) {
            for (int channel = 0; channel < channels; channel++) {
                int previous = sample(previousTail, frame, channel);
                int current = sample(input, candidate + frame, channel);
                difference += Math.abs(previous - current);
                comparisons++;
            }
        }
        // Scaled by the full range of the sample format: 255 for PCM8, 65,535 for PCM16.
        double normalizedDifference = comparisons == 0 ? 1.0
                : difference / (comparisons * (bytesPerSample == 1 ? 255.0 : 65_535.0));
        // The penalty grows linearly with distance from the target, 0.08 at a full searchFrames
        // away and 0.04 at half, so nearer candidates win close contests.
        double positionPenalty = (Math.abs(candidate - expected) / (double) Math.max(1, searchFrames)) * 0.08;
        return normalizedDifference + positionPenalty;
    }

    private void crossfade(ByteArrayOutputStream output, int candidate) {
        for (int frame = 0; frame < overlapFrames; frame++) {
            // Linear fade: frame 0 is entirely tail, and the last frame gives the incoming block a
            // weight of (overlapFrames - 1) / overlapFrames.
            double incomingWeight = frame / (double) overlapFrames;
            double previousWeight = 1.0 - incomingWeight;
            for (int channel = 0; channel < channels; channel++) {
                int previous = sample(previousTail, frame, channel);
                int incoming = sample(input, candidate + frame, channel);
                writeSample(output, (int) Math.round(previous * previousWeight + incoming * incomingWeight));
            }
        }
    }

    private void discardConsumedPrefix() {
        int nextExpected = Math.max(lastCandidate, (int) Math.floor(analysisPosition));
        // Keeps searchFrames frames before the next target, so the next search's lower bound,
        // expected - searchFrames, is still buffered.
        int discardFrames = Math.min(inputFrames, Math.max(0, nextExpected - searchFrames));
        if (discardFrames <= 0) return;

        int remainingFrames = inputFrames - discardFrames;
        System.arraycopy(input, discardFrames * bytesPerFrame, input, 0, remainingFrames * bytesPerFrame);
        inputFrames = remainingFrames;
        // Both positions shift with the buffer so they keep pointing at the same audio;
        // lastCandidate may drop below zero, and it only ever feeds lower bounds through max.
        lastCandidate -= discardFrames;
        analysisPosition -= discardFrames;
    }

    private void writeFrames(ByteArrayOutputStream output, int startFrame, int frames) {
        output.write(input, startFrame * bytesPerFrame, frames * bytesPerFrame);
    }

    private void copyFrames(byte[] source, int sourceFrame, byte[] target, int targetFrame, int frames) {
        System.arraycopy(source, sourceFrame * bytesPerFrame,
                target, targetFrame * bytesPerFrame, frames * bytesPerFrame);
    }

    private int sample(byte[] samples, int frame, int channel) {
        int offset = (frame * channels + channel) * bytesPerSample;
        // PCM8 is unsigned; subtracting 128 centres it on zero as -128..127, so both formats are
        // handled as signed values.
        if (bytesPerSample == 1) return (samples[offset] & 0xFF) - 128;
        // Little-endian: the high byte is shifted without masking, and the short cast keeps its
        // sign.
        return (short) ((samples[offset] & 0xFF) | (samples[offset + 1] << 8));
    }

    private void writeSample(ByteArrayOutputStream output, int value) {
        if (bytesPerSample == 1) {
            // Adds back the 128 offset and clamps to the unsigned byte range.
            output.write(Math.max(0, Math.min(255, value + 128)));
            return;
        }
        int clamped = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
        output.write(clamped & 0xFF);
        output.write((clamped >>> 8) & 0xFF);
    }

    private static int align(int value, int alignment) {
        // Rounds down to a multiple but never below alignment: align(1764, 16) is 1760, and
        // align(10, 16) is 16.
        return Math.max(alignment, value - (value % alignment));
    }

    private static int alignUp(int value, int alignment) {
        // floorMod keeps negative inputs correct: alignUp(-3, 4) is 0, and alignUp(5, 4) is 8.
        int remainder = Math.floorMod(value, alignment);
        return remainder == 0 ? value : value + alignment - remainder;
    }

    private static int clampAligned(int value, int minimum, int maximum) {
        int clamped = Math.max(minimum, Math.min(maximum, value));
        // The rounded-down value is clamped again, so the result stays within the bounds even if
        // that takes it off the grid.
        return Math.max(minimum, Math.min(maximum, align(clamped, CANDIDATE_STEP)));
    }
}
