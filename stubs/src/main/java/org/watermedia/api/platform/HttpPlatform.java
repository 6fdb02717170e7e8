// Stand-in for WaterMedia's built-in platform for plain http(s) media links: probes the media with
// FFmpeg and offers it as one VIDEO or AUDIO source (title from the media's tags or the file name,
// duration from the media).
package org.watermedia.api.platform;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.watermedia.api.codecs.CodecsAPI;
import org.watermedia.api.codecs.FFmpegInput;
import org.watermedia.api.util.MediaType;

final class HttpPlatform implements Platform {
    private static final String NAME = "HTTP media";

    @Override
    public String name() { return NAME; }

    @Override
    public Resolution resolve(URI uri) throws PlatformException {
        final String scheme = uri == null ? null : uri.getScheme();
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) return null;
        if (!CodecsAPI.ffmpegLoaded()) {
            // Nothing to probe with: offer the link as it is and let playback report the missing FFmpeg.
            return new Resolution(null, new Source(MediaType.VIDEO, null, new Metadata(fileName(uri), 0L),
                    null, List.of(new Quality(uri, 0, 0)), null, null));
        }
        try (FFmpegInput input = new FFmpegInput()) {
            input.open(uri, null);
            final String tagged = input.title();
            final Metadata metadata = new Metadata(tagged != null ? tagged : fileName(uri), input.durationMs());
            final boolean video = input.videoStream() >= 0;
            final Quality quality = new Quality(uri, input.width(), input.height());
            return new Resolution(null, new Source(video ? MediaType.VIDEO : MediaType.AUDIO, null, metadata,
                    null, List.of(quality), null, null));
        } catch (IOException error) {
            final PlatformException failure = new PlatformException(NAME, error.getMessage());
            failure.initCause(error);
            throw failure;
        }
    }

    /** The last path segment, decoded; the host when the path has none. */
    private static String fileName(URI uri) {
        final String path = uri.getRawPath();
        if (path != null) {
            final String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            final String last = trimmed.substring(trimmed.lastIndexOf('/') + 1);
            if (!last.isBlank()) {
                try {
                    return URLDecoder.decode(last.replace("+", "%2B"), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException malformed) {
                    return last;
                }
            }
        }
        return uri.getHost() == null ? uri.toString() : uri.getHost();
    }
}
