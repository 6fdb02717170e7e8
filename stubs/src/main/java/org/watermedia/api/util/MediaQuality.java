// Stand-in for WaterMedia's org.watermedia.api.util.MediaQuality: the quality steps a source offers,
// each with the video height it stands for.
package org.watermedia.api.util;

public enum MediaQuality {
    HIGHEST(2160), HIGHER(1440), HIGH(1080), MEDIUM(720), LOWISH(480), LOW(360), LOWER(240), LOWEST(144);

    private final int height;

    MediaQuality(int height) { this.height = height; }

    public int height() { return height; }
}
