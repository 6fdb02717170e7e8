// Stand-in for WaterMedia's org.watermedia.api.player.JSEngine, the Java Sound audio engine. No
// SourceDataLine is opened here (there is no sound device): line stays null, the format and volume
// are kept, pushed PCM is dropped. Unmodified, it cannot change speed; the mod's mixin
// (WaterMediaJavaSoundSpeedMixin) hooks the members declared here.
package org.watermedia.api.player;

import java.nio.ByteBuffer;

import javax.sound.sampled.SourceDataLine;

import org.watermedia.api.util.SampleType;

public class JSEngine extends SFXEngine {
    /** Never opened here: there is no sound device. */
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
        this.sampleType = type;
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.bytesPerFrame = bytes * channels;
        this.framesWritten = 0;
        return true;
    }

    /** There is no line: the data is consumed and dropped. False before a format is applied. */
    public synchronized boolean push(ByteBuffer data) {
        if (released() || bytesPerFrame <= 0 || data == null) return false;
        data.position(data.limit());
        return true;
    }

    /** Nothing is queued without a line. */
    @Override
    public synchronized void flush() {
    }

    @Override
    protected synchronized void destroy() {
        bytesPerFrame = 0;
        sampleType = null;
        channels = sampleRate = 0;
    }

    /** Audio written to the line and not yet heard, in ms: none, as no line is ever opened. */
    public synchronized long pendingMs() {
        return 0L;
    }
}
