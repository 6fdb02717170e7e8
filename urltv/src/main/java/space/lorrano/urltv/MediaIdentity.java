package space.lorrano.urltv;

import java.net.URI;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Duplicate checks of TV and radio queues compare these keys, not the raw URL text.
 */
@Environment(EnvType.CLIENT)
final class MediaIdentity {
    /**
     * The canonical form TimedMediaSpec gives every YouTube video link it recognises.
     */
    private static final String YOUTUBE_WATCH = "https://www.youtube.com/watch?v=";

    private MediaIdentity() {
    }

    /**
     * One key for every form of one media link. YouTube video links (watch, youtu.be, shorts,
     * live, embed) become "youtube:ID" through TimedMediaSpec. Other links keep their path and
     * query, with scheme and host lower-cased and no default port, userinfo or fragment. A start
     * time or play length never changes the key. Text that is no URL, as old saves may hold, is
     * its own key, trimmed; nothing here throws.
     */
    static String key(String url) {
        String text = url == null ? "" : url.trim();
        try {
            String media = TimedMediaSpec.parse(text).url();
            if (media.startsWith(YOUTUBE_WATCH)) {
                return "youtube:" + media.substring(YOUTUBE_WATCH.length());
            }
            URI uri = URI.create(media);
            if (uri.getScheme() == null || uri.getHost() == null) {
                return media;
            }
            String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
            String host = uri.getHost().toLowerCase(Locale.ROOT).replaceFirst("\\.$", "");
            int port = uri.getPort();
            boolean defaultPort = port < 0 || port == 80 && scheme.equals("http")
                || port == 443 && scheme.equals("https");
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            return scheme + "://" + host + (defaultPort ? "" : ":" + port) + path
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        } catch (RuntimeException ignored) {
            // TimedMediaSpec rejects a zero play length and URI rejects malformed text.
            return text;
        }
    }

    /**
     * The media key plus the source index. The sources of one resolved link share its URL (0 to
     * n-1, or -1 while it resolves), so they stay apart, while a second copy of any of them is
     * caught. Title, submitter and timing are left out, as in key.
     */
    static String queueKey(TvQueueEntry entry) {
        return entry == null ? "" : key(entry.url) + "\n" + entry.sourceIndex;
    }
}
