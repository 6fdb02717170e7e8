// Stand-in for WaterMedia's org.watermedia.api.player.SFXEngine: a player's audio output, which takes
// the player's PCM in the format applied. Volume changes are logged at debug level (logger
// "WaterMedia"), so the gain can be followed.
package org.watermedia.api.player;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.watermedia.api.util.SampleType;

public abstract class SFXEngine {
    private static final Logger LOGGER = LoggerFactory.getLogger("WaterMedia");
    private volatile boolean released;
    private volatile float volume = 1.0f;

    public boolean released() { return released; }

    /** 1.0 is unity; above 1.0 boosts. */
    public void volume(float volume) {
        if (!Float.isFinite(volume)) return;
        this.volume = Math.max(0f, volume);
        LOGGER.debug("Audio engine {} volume {}", Integer.toHexString(System.identityHashCode(this)), this.volume);
    }

    public abstract boolean canSpeed();

    public abstract boolean speed(float speed);

    /** Sets the PCM format of what will be pushed. */
    public abstract boolean apply(SampleType type, int channels, int sampleRate);

    /** Takes PCM of the applied format; false when it takes no more now (the rest is pushed again later). */
    public abstract boolean push(ByteBuffer data);

    /** Drops queued audio (after a seek). */
    public abstract void flush();

    protected abstract void destroy();

    public void release() {
        if (released) return;
        released = true;
        destroy();
    }
}
