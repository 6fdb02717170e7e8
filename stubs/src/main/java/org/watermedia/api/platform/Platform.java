// Stand-in for WaterMedia's org.watermedia.api.platform.Platform: a resolver that turns a link it
// recognises into playable sources. Implementers return null for links that are not theirs.
package org.watermedia.api.platform;

import java.net.URI;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.watermedia.api.util.MediaType;
import org.watermedia.api.util.Track;

public interface Platform {
    String name();

    /** Null means "not mine"; a PlatformException fails the MRL with it. */
    Resolution resolve(URI uri) throws PlatformException;

    /** expiresAt null means the links do not expire. */
    record Resolution(Instant expiresAt, Source source) {}

    /** Null track lists or headers mean none. */
    record Source(MediaType type, URI thumbnail, Metadata metadata, Map<String, String> headers,
                  List<Quality> qualities, List<Track> audioTracks, List<Track> subtitleTracks) {
        public Source {
            headers = headers == null ? Map.of() : Map.copyOf(headers);
            qualities = qualities == null ? List.of() : List.copyOf(qualities);
            audioTracks = audioTracks == null ? List.of() : List.copyOf(audioTracks);
            subtitleTracks = subtitleTracks == null ? List.of() : List.copyOf(subtitleTracks);
        }
    }

    /** One stream of a source; width and height 0 mean unknown (or audio). */
    record Quality(URI uri, int width, int height) {}

    /** durationMs 0 or less means unknown (live). */
    record Metadata(String title, long durationMs) {}
}
