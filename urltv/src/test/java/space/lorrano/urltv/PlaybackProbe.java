package space.lorrano.urltv;

import java.net.URI;
import java.util.List;

import org.watermedia.api.platform.Platform;
import org.watermedia.api.platform.PlatformAPI;
import org.watermedia.api.util.MediaType;
import org.watermedia.api.util.Track;

/** Runs inside a test client (TestClient.call): a source that offers subtitles, and the TV's subtitle state. */
final class PlaybackProbe {
    private PlaybackProbe() {
    }

    /** link resolves to one video source played from media, offering the subtitle track at subtitles. */
    static void offerSubtitles(String link, String media, String subtitles) {
        PlatformAPI.register(new Platform() {
            @Override
            public String name() {
                return "Test page";
            }

            @Override
            public Resolution resolve(URI uri) {
                return !uri.toString().equals(link) ? null : new Resolution(null, new Source(MediaType.VIDEO, null,
                    new Metadata("page", 0L), null, List.of(new Quality(URI.create(media), 160, 120)), null,
                    List.of(new Track(URI.create(subtitles), "en"))));
            }
        });
    }

    static void setSubtitles(String id, boolean enabled) {
        TvManager manager = UrlTvClient.manager();
        manager.setSubtitlesEnabled(manager.find(id).orElseThrow(), enabled);
    }

    static String subtitleText(String id) {
        TvManager manager = UrlTvClient.manager();
        return manager.subtitleText(manager.find(id).orElseThrow());
    }
}
