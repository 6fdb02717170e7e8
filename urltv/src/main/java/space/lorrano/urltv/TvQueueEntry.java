/*
 * A mutable entry in a TV play queue: a URL with an id, title, submitter, duration and an optional
 * start offset and play length. normalize must run before an entry from outside is trusted. It
 * fills in or rejects fields, cleans text and clamps numbers to fixed ranges. stableKey identifies
 * an entry by its id, source index, offsets and URL only.
 */
package space.lorrano.urltv;

import java.util.Locale;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class TvQueueEntry {
    public String id;
    public String url;
    public int sourceIndex;

    public String title;
    public String submittedBy;
    public long duration;
    public long startOffset; // milliseconds
    public long playDuration; // milliseconds

    public boolean resolving;

    /**
     * A new entry gets a random id, no source index (-1), a loading title, zero duration, and is
     * marked as still resolving.
     */
    public TvQueueEntry(String url, String submittedBy) {
        this(UUID.randomUUID().toString(), url, -1,
                TvI18n.text("불러오는 중…", "Loading…"), submittedBy, 0L, true);
    }

    public TvQueueEntry(String id, String url, int sourceIndex, String title,
                        String submittedBy, long duration, boolean resolving) {
        this.id = id;
        this.url = url;
        this.sourceIndex = sourceIndex;
        this.title = title;
        this.submittedBy = submittedBy;
        this.duration = duration;
        this.resolving = resolving;
    }

    private TvQueueEntry() { }

    public TvQueueEntry copy() {
        TvQueueEntry copy = new TvQueueEntry(id, url, sourceIndex, title, submittedBy,
                duration, resolving);
        // The offsets are not constructor arguments, so they are copied separately.
        copy.startOffset = startOffset;
        copy.playDuration = playDuration;
        return copy;
    }

    /**
     * Returns false, leaving the entry partly changed, when the id is over 64 characters or the
     * URL is blank or longer than 2048; otherwise it repairs the fields in place and returns true.
     */
    public boolean normalize() {
        if (id == null || id.isBlank()) id = UUID.randomUUID().toString();
        if (id.length() > 64) return false;
        if (url == null || url.isBlank() || url.length() > 2048) return false;
        sourceIndex = Math.clamp(sourceIndex, -1, 255);
        // A blank title falls back to the loading text while resolving and to the URL once
        // resolved, and is capped at 160 characters.
        title = clean(title,
                resolving ? TvI18n.text("불러오는 중…", "Loading…") : url, 160);
        submittedBy = clean(submittedBy, TvI18n.text("알 수 없음", "Unknown"), 32);
        // Durations are capped at fourteen days, 1,209,600,000 ms, and negative values become 0.
        duration = Math.clamp(duration, 0L, 14L * 24L * 60L * 60L * 1000L);
        startOffset = Math.clamp(startOffset, 0L, 14L * 24L * 60L * 60L * 1000L);
        playDuration = Math.clamp(playDuration, 0L, 14L * 24L * 60L * 60L * 1000L);
        // A resolving entry has no source yet, so this overrides the clamp above.
        if (resolving) sourceIndex = -1;
        return true;
    }

    public String displayTitle() {
        return title == null || title.isBlank() ? url : title;
    }

    /**
     * Title, submitter, duration and resolving state are left out, so an entry whose metadata
     * changes after resolving keeps the same key.
     */
    public String stableKey() {
        return (id == null ? "" : id.toLowerCase(java.util.Locale.ROOT))
                + "\n" + sourceIndex
                + "\n" + startOffset
                + "\n" + playDuration
                + "\n" + (url == null ? "" : url);
    }

    private static String clean(String value, String fallback, int max) {
        // Strips control characters, trims, uses the fallback when nothing is left, then cuts the
        // text to max characters.
        String text = value == null ? "" : value.replaceAll("[\\p{Cntrl}\\r\\n]", "").trim();
        if (text.isBlank()) text = fallback == null ? "" : fallback.trim();
        return text.length() > max ? text.substring(0, max) : text;
    }
}
