// Stand-in for Minecraft's ClientPlayNetworkHandler (intermediary class_634): the connection to the
// game server. There is no server process: what the client sends is printed as [to server], and
// client commands run through the dispatcher the mods registered (Fabric's client command API).
package net.minecraft;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;

public class class_634 {
    private final class_310 client;
    private final class_642 serverInfo;
    private final class_2535 connection;
    private final List<class_640> playerList = new CopyOnWriteArrayList<>();

    public class_634(class_310 client, class_642 serverInfo, class_2535 connection) {
        this.client = client;
        this.serverInfo = serverInfo;
        this.connection = connection;
    }

    /** getServerInfo(): null in singleplayer. */
    public class_642 method_45734() {
        return serverInfo;
    }

    /** getPlayerList(). */
    public Collection<class_640> method_2880() {
        return playerList;
    }

    /** The server's tab list changed. */
    public void setPlayerList(List<class_640> entries) {
        playerList.clear();
        playerList.addAll(entries);
    }

    /** getConnection(). */
    public class_2535 method_48296() {
        return connection;
    }

    /** sendChatCommand(command): a client command runs here; any other goes to the server. */
    public void method_45730(String command) {
        if (!ClientCommandManager.executeClientCommand(client, command)) client.output("[to server] command /" + command);
    }

    /** sendChatMessage(message). */
    public void method_45729(String message) {
        client.output("[to server] chat " + message);
    }
}
