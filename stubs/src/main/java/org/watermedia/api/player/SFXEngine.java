// Stand-in for WaterMedia's org.watermedia.api.player.SFXEngine: a player's audio output. There is no
// sound device here: an engine keeps its state (format, volume, speed) and plays nothing; volume
// changes are logged at debug level (logger "WaterMedia"), so the gain can be followed.
package org.watermedia.api.player;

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

    /** Drops queued audio (after a seek). */
    public abstract void flush();

    protected abstract void destroy();

    public void release() {
        if (released) return;
        released = true;
        destroy();
    }
}
