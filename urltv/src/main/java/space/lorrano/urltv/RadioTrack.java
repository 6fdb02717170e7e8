/*
 * Mutable client-side record of one queued radio track. normalize validates it in place and clamps
 * or cleans its fields. It returns false when the id or URL is unusable, so callers can drop that
 * track. copy returns a new instance with the same field values.
 */
package space.lorrano.urltv;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class RadioTrack {
    String id;
    String url;
    String title;
    String addedBy;
    String addedByUuid;
    long duration;
    long startOffset;
    long playDuration;

    /**
     * Allows instances to be created without arguments and filled in field by field afterwards.
     */
    private RadioTrack() {
    }

    RadioTrack(String id, String url, String title, String addedBy, String addedByUuid, long duration, long startOffset, long playDuration) {
        this.id = id;
        this.url = url;
        this.title = title;
        this.addedBy = addedBy;
        this.addedByUuid = addedByUuid;
        this.duration = duration;
        this.startOffset = startOffset;
        this.playDuration = playDuration;
    }

    RadioTrack copy() {
        return new RadioTrack(id, url, title, addedBy, addedByUuid, duration, startOffset, playDuration);
    }

    boolean normalize() {
        // The id must be 8–64 letters, digits, underscores or hyphens. The 2048-character URL
        // limit is checked before trimming. Failing here leaves every field untouched.
        if (id == null || !id.matches("[A-Za-z0-9_-]{8,64}") || url == null || url.isBlank() || url.length() > 2048) return false;
        url = url.trim();
        if (!MediaUrlPolicy.isPublicHttpUrl(url)) return false;
        // A blank title falls back to the URL, which is then also cut to 160 characters.
        title = clean(title, url, 160);
        addedBy = clean(addedBy, TvI18n.text("알 수 없음", "Unknown"), 32);
        // The cap is 14 days in milliseconds: 14 × 24 × 60 × 60000 = 1,209,600,000.
        duration = Math.clamp(duration, 0L, 14L * 24L * 60L * 60_000L);
        addedByUuid = addedByUuid == null ? "" : addedByUuid.trim().toLowerCase();
        // Anything other than the lower-case 8-4-4-4-12 hex form is blanked rather than rejected.
        if (!addedByUuid.isBlank() && !addedByUuid.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) addedByUuid = "";
        startOffset = Math.clamp(startOffset, 0L, 14L * 24L * 60L * 60_000L);
        playDuration = Math.clamp(playDuration, 0L, 14L * 24L * 60L * 60_000L);
        return true;
    }

    String displayTitle() {
        return title != null && !title.isBlank() ? title : url;
    }

    private static String clean(String value, String fallback, int maximum) {
        // Control characters are removed before trimming, and the fallback replaces only an empty
        // result; for example, a 200-character name is cut to the maximum.
        String cleaned = value == null ? "" : value.replaceAll("[\\p{Cntrl}\\r\\n]", "").trim();
        if (cleaned.isBlank()) cleaned = fallback;
        return cleaned.length() > maximum ? cleaned.substring(0, maximum) : cleaned;
    }
}
