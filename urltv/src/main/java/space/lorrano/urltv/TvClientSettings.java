/*
 * Keeps client options in memory and persists them as pretty-printed JSON under the config
 * directory at url-tv/client-settings.json. current() lazily loads a shared instance kept in a
 * volatile field, and load() always rereads the file and replaces that instance. Each setter
 * changes one field and saves the whole object immediately. A missing, oversized, empty or
 * unreadable file yields defaults. After a successful read, normalize clamps the radio volume and
 * repairs the relay URL.
 */
package space.lorrano.urltv;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
final class TvClientSettings {
    /**
     * A file larger than 262,144 bytes is ignored rather than parsed.
     */
    private static final long MAX_SETTINGS_BYTES = 256L * 1024L;
    static final String DEFAULT_RELAY_URL = "wss://relay.example/ws";
    /**
     * A stored relay equal to this value is rewritten to DEFAULT_RELAY_URL on load and saved at
     * once.
     */
    private static final String LEGACY_RELAY_URL = "wss://legacy-relay.example/ws";
    private static final Logger LOGGER = LoggerFactory.getLogger("SimpleTV");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * If two threads call current() before any load, each may read the file, and the last
     * assignment wins.
     */
    private static volatile TvClientSettings current;

    private boolean distanceAttenuation = true;
    /**
     * Left null until set. The getters treat null as enabled, so only an explicit false disables
     * the feature.
     */
    private Boolean autoUpdate;
    private Boolean lookAtTvFSkip;
    private boolean muteWhenUnfocused = true;
    private boolean hideCrosshairOverTv = true;
    private boolean serverAudioEnabled = true;
    private int radioVolume = 80;
    private String relayUrl = DEFAULT_RELAY_URL;

    static TvClientSettings load() {
        TvClientSettings loaded = read();
        current = loaded;
        return loaded;
    }

    static TvClientSettings current() {
        TvClientSettings settings = current;
        return settings != null ? settings : load();
    }

    private static TvClientSettings read() {
        Path file = settingsFile();
        // Defaults for a missing file are not written to disk until some setter runs.
        if (!Files.isRegularFile(file)) return new TvClientSettings();
        try {
            if (Files.size(file) > MAX_SETTINGS_BYTES) {
                LOGGER.warn("Ignoring oversized client settings {}", file);
                return new TvClientSettings();
            }
            TvClientSettings settings = GSON.fromJson(
                    Files.readString(file, StandardCharsets.UTF_8), TvClientSettings.class);
            // An empty file deserializes to null and is treated like a missing one.
            if (settings == null) return new TvClientSettings();
            settings.normalize();
            return settings;
        } catch (Exception error) {
            // Malformed JSON lands here; the bad file stays on disk until the next save overwrites
            // it.
            LOGGER.error("Failed to load {}", file, error);
            return new TvClientSettings();
        }
    }

    // Missing values in older settings files default to enabled.
    boolean autoUpdate() { return autoUpdate == null || autoUpdate; }
    void setAutoUpdate(boolean enabled) { autoUpdate = enabled; save(); }
    boolean distanceAttenuation() {return distanceAttenuation;}
    void setDistanceAttenuation(boolean enabled) {distanceAttenuation = enabled; save();}
    boolean lookAtTvFSkip() { return lookAtTvFSkip == null || lookAtTvFSkip; }
    void setLookAtTvFSkip(boolean enabled) { lookAtTvFSkip = enabled; save(); }
    boolean muteWhenUnfocused() { return muteWhenUnfocused; }
    void setMuteWhenUnfocused(boolean enabled) { muteWhenUnfocused = enabled; save(); }
    boolean hideCrosshairOverTv() { return hideCrosshairOverTv; }
    void setHideCrosshairOverTv(boolean enabled) { hideCrosshairOverTv = enabled; save(); }
    boolean serverAudioEnabled() {return serverAudioEnabled;}
    void setServerAudioEnabled(boolean enabled) {serverAudioEnabled = enabled; save();}
    int radioVolume() { return radioVolume; }
    /**
     * Values are clamped to 0–300, so 350 is stored as 300.
     */
    void setRadioVolume(int volume) { radioVolume = Math.clamp(volume, 0, 300); save(); }
    String relayUrl() { return relayUrl; }
    /**
     * Validation throws before the assignment, so an invalid value leaves relayUrl unchanged and
     * nothing is saved.
     */
    void setRelayUrl(String value) { relayUrl = validateRelayUrl(value); save(); }

    private void normalize() {
        radioVolume = Math.clamp(radioVolume, 0, 300);
        String configured = relayUrl == null ? "" : relayUrl.trim();
        // The match ignores case and surrounding spaces. The return skips validation because the
        // default is assigned directly.
        if (LEGACY_RELAY_URL.equalsIgnoreCase(configured)) {
            relayUrl = DEFAULT_RELAY_URL;
            save();
            return;
        }
        // An invalid stored URL is replaced in memory only; the file keeps the old value until
        // another save.
        try { relayUrl = validateRelayUrl(relayUrl); } catch (RuntimeException ignored) { relayUrl = DEFAULT_RELAY_URL; }
    }

    private static String validateRelayUrl(String value) {
        try {
            String cleaned = value == null ? "" : value.trim();
            URI uri = URI.create(cleaned);
            String scheme = uri.getScheme();
            boolean secure = "wss".equalsIgnoreCase(scheme);
            boolean local = "ws".equalsIgnoreCase(scheme)
                    && ("127.0.0.1".equals(uri.getHost()) || "localhost".equalsIgnoreCase(uri.getHost()));
            if (!secure && !local || uri.getHost() == null
                    || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null) {
                throw new IllegalArgumentException();
            }
            while (cleaned.endsWith("/")) cleaned = cleaned.substring(0, cleaned.length() - 1);
            return cleaned;
        } catch (RuntimeException error) {
            throw new IllegalArgumentException(TvI18n.text(
                    "중계 주소는 wss:// 주소여야 합니다. 로컬 테스트만 ws://127.0.0.1을 허용합니다.",
                    "Relay URL must use wss://. Only ws://127.0.0.1 is allowed for local testing."));
        }
    }
    /**
     * The whole object is written to a .tmp sibling and then moved over the real file. A plain
     * replace is the fallback when atomic moves are unsupported. IOException is only logged, so a
     * setter keeps its in-memory change even when the disk write fails.
     */
    private void save() {
        Path file = settingsFile();
        try {
            Files.createDirectories(file.getParent());
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temporary, GSON.toJson(this), StandardCharsets.UTF_8);
            try {
                Files.move(temporary, file,
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException error) {
            LOGGER.error("Failed to save {}", file, error);
        }
    }
    private static Path settingsFile() {
        return FabricLoader.getInstance().getConfigDir()
                .resolve("url-tv").resolve("client-settings.json");
    }
}
