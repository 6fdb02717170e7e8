package space.lorrano.urltv;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientStartTest {
    @TempDir
    Path gameDir;

    @Test
    void createdTvIsListedThroughTheRegisteredCommands() throws Exception {
        try (TestClient client = new TestClient(gameDir)) {
            client.run("world demo", "/tv create demo", "/tv list", "/tv create demo");
            client.await("\\[chat\\] • \\[Private\\] demo — ", Duration.ofSeconds(5));
            client.await("A TV with this ID already exists: demo", Duration.ofSeconds(5));
            assertTrue(client.output().contains("[chat] [SimpleTV] TV list (1)"));
        }
    }
}
