// Stand-in for WaterMedia's org.watermedia.api.player.SFXEngine: a player's audio output. There is no
// sound device here: an engine keeps its state (format, volume, speed) and plays nothing.
package org.watermedia.api.player;

import org.watermedia.api.util.SampleType;

public abstract class SFXEngine {
    private volatile boolean released;
    private volatile float volume = 1.0f;

    public boolean released() { return released; }

    /** 1.0 is unity; above 1.0 boosts. */
    public void volume(float volume) {
        if (Float.isFinite(volume)) this.volume = Math.max(0f, volume);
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
