// Stand-in for WaterMedia's org.watermedia.api.player.JSEngine, the Java Sound audio engine. apply
// opens a SourceDataLine of the format: the sound device's stand-in (standin.sound.DeviceLine, as there
// is no sound device here), which plays nothing but takes frames at the sample rate. push writes to
// it what it has room for, counting framesWritten; pendingMs is what was written and not yet played.
// Unmodified, it cannot change speed; the mod's mixin (WaterMediaJavaSoundSpeedMixin) hooks the
// members declared here.
package org.watermedia.api.player;

import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import org.watermedia.api.util.SampleType;

import standin.sound.DeviceLine;

public class JSEngine extends SFXEngine {
    private SourceDataLine line;
    private long framesWritten;
    private int bytesPerFrame;
    private SampleType sampleType;
    private int channels, sampleRate;

    JSEngine() {}

    @Override
    public boolean canSpeed() {
        return false;
    }

    @Override
    public boolean speed(float speed) {
        return false;
    }

    @Override
    public synchronized boolean apply(SampleType type, int channels, int sampleRate) {
        if (released() || type == null || channels <= 0 || sampleRate <= 0) return false;
        final int bytes = switch (type) {
            case U8 -> 1;
            case S16 -> 2;
            case S32, FLOAT -> 4;
        };
        final AudioFormat.Encoding encoding = switch (type) {
            case U8 -> AudioFormat.Encoding.PCM_UNSIGNED;
            case S16, S32 -> AudioFormat.Encoding.PCM_SIGNED;
            case FLOAT -> AudioFormat.Encoding.PCM_FLOAT;
        };
        if (line != null) line.close();
        line = new DeviceLine();
        try {
            line.open(new AudioFormat(encoding, sampleRate, bytes * 8, channels, bytes * channels, sampleRate, false));
        } catch (LineUnavailableException unavailable) {
            line = null;
            return false;
        }
        line.start();
        this.sampleType = type;
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.bytesPerFrame = bytes * channels;
        this.framesWritten = 0;
        return true;
    }

    /** Writes the whole frames the line has room for; true once all of data is written. */
    @Override
    public synchronized boolean push(ByteBuffer data) {
        if (released() || line == null || bytesPerFrame <= 0 || data == null) return false;
        final int length = Math.min(data.remaining(), line.available()) / bytesPerFrame * bytesPerFrame;
        final byte[] frames = new byte[length];
        data.get(frames);
        framesWritten += line.write(frames, 0, length) / bytesPerFrame;
        return !data.hasRemaining();
    }

    /** Drops what the line has not played yet. */
    @Override
    public synchronized void flush() {
        if (line != null) line.flush();
    }

    @Override
    protected synchronized void destroy() {
        if (line != null) line.close();
        line = null;
        bytesPerFrame = 0;
        sampleType = null;
        channels = sampleRate = 0;
    }

    /** Audio written to the line and not yet heard, in ms. */
    public synchronized long pendingMs() {
        if (line == null || sampleRate <= 0) return 0L;
        return Math.max(0L, framesWritten - line.getLongFramePosition()) * 1000L / sampleRate;
    }

    /** Frames written to the line since the format was applied (for the player's debug line). */
    synchronized long framesWritten() {
        return framesWritten;
    }
}
