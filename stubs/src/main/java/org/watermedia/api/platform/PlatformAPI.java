// Stand-in for WaterMedia's org.watermedia.api.platform.PlatformAPI: the list of platforms an MRL
// is offered to. Registered platforms come first, in order, then the built-in ones: YouTube (via
// yt-dlp) and plain http(s) media probed with FFmpeg.
package org.watermedia.api.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.watermedia.api.platform.web.YouTubePlatform;

public final class PlatformAPI {
    private static final List<Platform> REGISTERED = new CopyOnWriteArrayList<>();
    private static final List<Platform> BUILT_IN = List.of(new YouTubePlatform(), new HttpPlatform());

    private PlatformAPI() {}

    public static synchronized void register(Platform platform) {
        if (platform != null && !REGISTERED.contains(platform)) REGISTERED.add(platform);
    }

    /** Stand-in plumbing for MRL: the registered platforms, then the built-in ones. */
    public static List<Platform> platforms() {
        final List<Platform> all = new ArrayList<>(REGISTERED);
        all.addAll(BUILT_IN);
        return all;
    }
}
