/*
 * Checks that TvSubtitles.parse reads four cue formats (WebVTT with a byte-order mark, SubRip,
 * TTML and a JSON event list) into tracks with the same text at the same times, dropping tags, cue
 * settings and entities but keeping line breaks.
 */
package space.lorrano.urltv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TvSubtitlesTest {
    @Test
    void eachFormatGivesItsCuesAtTheirTimes() {
        String[] samples = {
            "\uFEFFWEBVTT\n\n00:01.000 --> 00:02.500 align:start\n<c.yellow>Hello</c> &amp; welcome\n\n"
                + "00:02.500 --> 00:04.000\nSecond\nline\n",
            "1\n00:00:01,000 --> 00:00:02,500\nHello &amp; welcome\n\n2\n00:00:02,500 --> 00:00:04,000\nSecond\nline\n",
            "<tt xmlns=\"http://www.w3.org/ns/ttml\"><body><div>"
                + "<p begin=\"00:00:01.000\" end=\"2500ms\">Hello &amp; <span>welcome</span></p>"
                + "<p begin=\"2.5s\" end=\"00:00:04.000\">Second<br/>line</p></div></body></tt>",
            "{\"events\":[{\"tStartMs\":1000,\"dDurationMs\":1500,\"segs\":[{\"utf8\":\"Hello \"},{\"utf8\":\"& welcome\"}]},"
                + "{\"tStartMs\":2500,\"dDurationMs\":1500,\"segs\":[{\"utf8\":\"Second\\nline\"}]}]}"
        };
        for (String sample : samples) {
            TvSubtitles.Track track = TvSubtitles.parse(sample);
            // A cue runs from its start inclusive to its end exclusive: 999 ms precedes the first
            // cue, and by 4000 ms the second cue (2500 to 4000) has ended.
            assertEquals("", track.textAt(999), sample);
            assertEquals("Hello & welcome", track.textAt(1_000), sample);
            assertEquals("Second\nline", track.textAt(3_999), sample);
            assertEquals("", track.textAt(4_000), sample);
        }
    }
}
