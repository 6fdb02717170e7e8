/*
 * Starts two clients in separate game folders and checks which screen the mods command opens:
 * TvAdvancedSettingsScreen with WaterMedia, MediaSetupScreen without it, where that screen also
 * appears by itself at start.
 */
package space.lorrano.urltv;

import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SimpleTvModMenuTest {
    @TempDir
    Path gameDir;

    @Test
    void configOpensTheSettingsWithWaterMediaAndTheSetupWithout() throws Exception {
        try (TestClient client = new TestClient(gameDir.resolve("with"))) {
            client.run("mods");
            client.await("\\[screen\\] space.lorrano.urltv.TvAdvancedSettingsScreen", Duration.ofSeconds(20));
        }
        try (TestClient client = new TestClient(gameDir.resolve("without"), "--without", "watermedia")) {
            client.await("\\[screen\\] space.lorrano.urltv.MediaSetupScreen", Duration.ofSeconds(20));
            client.run("key escape");
            // Clearing first means the next await can match only the reopened screen.
            client.clear();
            client.run("mods");
            client.await("\\[screen\\] space.lorrano.urltv.MediaSetupScreen", Duration.ofSeconds(20));
        }
    }
}
