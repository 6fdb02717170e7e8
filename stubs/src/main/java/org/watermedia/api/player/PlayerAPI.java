// Stand-in for WaterMedia's org.watermedia.api.player.PlayerAPI: makes MRLs (one per link, kept while
// recently used), players and their video/audio engines.
package org.watermedia.api.player;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

public final class PlayerAPI {
    private static final int CACHED_MRLS = 256;
    private static final Map<URI, MRL> MRLS = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<URI, MRL> eldest) { return size() > CACHED_MRLS; }
    };

    private PlayerAPI() {}

    /** The MRL for uri; one that failed or expired starts resolving again. */
    public static MRL mrl(URI uri) {
        Objects.requireNonNull(uri, "uri");
        final MRL mrl;
        synchronized (MRLS) {
            final MRL known = MRLS.get(uri);
            if (known == null) {
                mrl = new MRL(uri);
                MRLS.put(uri, mrl);
                return mrl;
            }
            mrl = known;
        }
        final MRL.Status status = mrl.status();
        if (status == MRL.Status.FAILED || status == MRL.Status.EXPIRED) mrl.reload();
        return mrl;
    }

    /** gfx may supply null (audio only); both suppliers are called here, on the caller's thread. */
    public static MediaPlayer player(MRL mrl, int sourceIndex, Supplier<GFXEngine> gfx, Supplier<SFXEngine> sfx) {
        Objects.requireNonNull(mrl, "mrl");
        return new MediaPlayer(mrl, sourceIndex, gfx == null ? null : gfx.get(), sfx == null ? null : sfx.get());
    }

    /** Frames go to a GL texture, uploaded on renderThread (tasks are posted to executor). */
    public static GFXEngine glEngine(Thread renderThread, Executor executor) {
        return new GLEngine(renderThread, executor);
    }

    public static JSEngine jsEngine() {
        return new JSEngine();
    }

    public static AWTEngine awtEngine(Runnable onFrame) {
        return new AWTEngine(onFrame);
    }
}
