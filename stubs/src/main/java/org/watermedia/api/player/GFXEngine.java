// Stand-in for WaterMedia's org.watermedia.api.player.GFXEngine: where a player's decoded video
// frames go (a GL texture from PlayerAPI.glEngine, an image from PlayerAPI.awtEngine).
package org.watermedia.api.player;

import java.nio.ByteBuffer;

public abstract class GFXEngine {
    GFXEngine() {}

    /** The FFmpeg pixel format frames are converted to for this engine (4 bytes a pixel). */
    abstract int pixelFormat();

    /** Called on the player's decoder thread with width*height*4 bytes; the buffer is reused after return. */
    abstract void frame(ByteBuffer pixels, int width, int height);

    /** GL texture name, 0 when there is none. */
    int texture() { return 0; }

    void release() {}
}
