package space.lorrano.urltv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class MediaIdentityTest {
    @Test
    void everyFormOfOneYouTubeVideoSharesOneKey() {
        String key = MediaIdentity.key("https://www.youtube.com/watch?v=dQw4w9WgXcQ");
        for (String form : new String[] {
            "https://youtu.be/dQw4w9WgXcQ?t=42",
            "http://m.youtube.com/shorts/dQw4w9WgXcQ",
            "https://www.youtube.com/embed/dQw4w9WgXcQ",
            " https://youtube.com/watch?list=PL1234&v=dQw4w9WgXcQ#t=1m30s "
        }) {
            assertEquals(key, MediaIdentity.key(form), form);
        }
        assertNotEquals(key, MediaIdentity.key("https://www.youtube.com/watch?v=aaaaaaaaaaa"));
    }

    @Test
    void otherLinksDifferOnlyByPathAndQuery() {
        String key = MediaIdentity.key("https://media.example.com/show/a.mp4?quality=hd");
        assertEquals(key, MediaIdentity.key("HTTPS://Media.Example.COM:443/show/a.mp4?quality=hd#t=10"));
        assertNotEquals(key, MediaIdentity.key("https://media.example.com/show/A.mp4?quality=hd"));
        assertNotEquals(key, MediaIdentity.key("https://media.example.com/show/a.mp4?quality=sd"));
        assertNotEquals(key, MediaIdentity.key("https://media.example.com:8443/show/a.mp4?quality=hd"));
    }

    @Test
    void oddSavedTextIsItsOwnKey() {
        assertEquals("", MediaIdentity.key(null));
        assertEquals("not a link", MediaIdentity.key(" not a link "));
        assertEquals("http://[broken", MediaIdentity.key("http://[broken"));
        // TimedMediaSpec rejects a zero play length; the key must not.
        assertEquals("https://example.com/a.mp4 0", MediaIdentity.key("https://example.com/a.mp4 0"));
    }

    @Test
    void queueKeySeparatesTheSourcesOfOneLinkButNotTheirTiming() {
        TvQueueEntry first = new TvQueueEntry("a-0", "https://example.com/list.m3u8", 0, "One", "Alex", 0L, false);
        TvQueueEntry second = new TvQueueEntry("a-1", "https://example.com/list.m3u8", 1, "Two", "Alex", 0L, false);
        TvQueueEntry again = new TvQueueEntry("b-0", "https://EXAMPLE.com/list.m3u8", 0, "Other", "Sam", 5L, false);
        again.startOffset = 30_000L;
        again.playDuration = 10_000L;
        assertNotEquals(MediaIdentity.queueKey(first), MediaIdentity.queueKey(second));
        assertEquals(MediaIdentity.queueKey(first), MediaIdentity.queueKey(again));
        assertEquals(MediaIdentity.queueKey(new TvQueueEntry("c", null, 0, "", "", 0L, false)),
            MediaIdentity.queueKey(new TvQueueEntry("d", " ", 0, "", "", 0L, false)));
    }
}
