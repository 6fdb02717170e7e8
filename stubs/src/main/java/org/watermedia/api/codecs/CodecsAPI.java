// Stand-in for WaterMedia's org.watermedia.api.codecs.CodecsAPI: whether the FFmpeg natives (here
// the served org.bytedeco FFmpeg build) could be loaded. The load is tried once.
package org.watermedia.api.codecs;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.global.swresample;
import org.bytedeco.ffmpeg.global.swscale;
import org.bytedeco.javacpp.Loader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CodecsAPI {
    private static final Logger LOGGER = LoggerFactory.getLogger("WaterMedia");
    private static boolean tried;
    private static Throwable loadError;

    private CodecsAPI() {}

    public static boolean ffmpegLoaded() {
        return load() == null;
    }

    /** True when loading was tried and failed. */
    public static boolean ffmpegError() {
        return load() != null;
    }

    /** Stand-in plumbing: null when FFmpeg is usable, else why it is not. */
    static synchronized Throwable load() {
        if (!tried) {
            tried = true;
            try {
                Loader.load(avutil.class);
                Loader.load(avcodec.class);
                Loader.load(avformat.class);
                Loader.load(swscale.class);
                Loader.load(swresample.class);
                avformat.avformat_network_init();
            } catch (Throwable error) {
                loadError = error;
                LOGGER.error("Failed to load FFMPEG: {}", error.toString());
            }
        }
        return loadError;
    }
}
