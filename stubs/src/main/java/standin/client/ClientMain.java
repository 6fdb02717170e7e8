// Part of the start: the entry the launcher calls inside a new client's own class loader.
package standin.client;

import standin.launch.ClientControl;
import standin.launch.LaunchContext;

public final class ClientMain {
    private ClientMain() {
    }

    public static ClientControl start(LaunchContext context) {
        return GameClient.start(context);
    }
}
