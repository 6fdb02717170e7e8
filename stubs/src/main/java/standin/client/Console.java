// Part of the start: the console lines of the stand-in client (see the README). Each runs on the
// client thread; it plays the user's input and the game server's part, as the game would see them.
package standin.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import com.mojang.authlib.GameProfile;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1132;
import net.minecraft.class_2535;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_364;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_5219;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_642;
import net.minecraft.class_746;
import net.minecraft.class_7471;

import org.lwjgl.glfw.GLFW;

import standin.launch.LaunchContext;

final class Console {
    private static final Map<String, Integer> KEYS = Map.ofEntries(
            Map.entry("escape", GLFW.GLFW_KEY_ESCAPE), Map.entry("esc", GLFW.GLFW_KEY_ESCAPE),
            Map.entry("enter", GLFW.GLFW_KEY_ENTER), Map.entry("tab", GLFW.GLFW_KEY_TAB),
            Map.entry("backspace", GLFW.GLFW_KEY_BACKSPACE), Map.entry("delete", GLFW.GLFW_KEY_DELETE),
            Map.entry("space", GLFW.GLFW_KEY_SPACE), Map.entry("left", GLFW.GLFW_KEY_LEFT),
            Map.entry("right", GLFW.GLFW_KEY_RIGHT), Map.entry("up", GLFW.GLFW_KEY_UP),
            Map.entry("down", GLFW.GLFW_KEY_DOWN), Map.entry("home", GLFW.GLFW_KEY_HOME),
            Map.entry("end", GLFW.GLFW_KEY_END), Map.entry("slash", GLFW.GLFW_KEY_SLASH));

    private final GameClient game;
    private final class_310 client;
    private final LaunchContext context;
    private boolean buttonDown;

    Console(GameClient game, class_310 client, LaunchContext context) {
        this.game = game;
        this.client = client;
        this.context = context;
    }

    static void waitSeconds(String line) throws InterruptedException {
        String[] parts = line.split("\\s+");
        Thread.sleep(Math.round(Double.parseDouble(parts.length > 1 ? parts[1] : "1") * 1000.0));
    }

    void execute(String line) throws IOException {
        if (line.startsWith("/")) {
            typeInChat(line);
            return;
        }
        String[] words = line.split("\\s+");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).strip() : "";
        switch (words[0]) {
            case "world" -> joinSingleplayer(rest.isEmpty() ? "world" : rest);
            case "connect" -> connect(rest);
            case "players" -> players(Arrays.asList(words).subList(1, words.length));
            case "disconnect" -> disconnect();
            case "hear" -> hear(words[1], rest.substring(words[1].length()).strip());
            case "game" -> game(rest);
            case "payload" -> payload(words[1], rest.substring(words[1].length()).strip());
            case "pos" -> player().setPosition(new class_243(number(words[1]), number(words[2]), number(words[3])));
            case "look" -> player().setRotation((float) number(words[1]), (float) number(words[2]));
            case "dim" -> world().setDimension(identifier(words[1]));
            case "key" -> key(keyCode(words[1]));
            case "bind" -> bind(words[1], words[2]);
            case "use" -> {
                client.field_1729.method_1601(0L, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_PRESS, 0);
                client.field_1729.method_1601(0L, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_RELEASE, 0);
            }
            case "scroll" -> client.field_1729.method_1598(0L, 0.0, number(words[1]));
            case "click" -> click(number(words[1]), number(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 0);
            case "drag" -> drag(number(words[1]), number(words[2]));
            case "release" -> release(number(words[1]), number(words[2]));
            case "type" -> rest.codePoints().forEach(codePoint -> client.field_1774.method_1457(0L, codePoint, 0));
            case "suggest" -> suggest(line.substring("suggest".length()).stripLeading());
            case "screen" -> describeScreen();
            case "shot" -> shot(Path.of(rest));
            case "mods" -> openModConfig();
            default -> throw new IllegalArgumentException("Unknown console line: " + line);
        }
    }

    /** As a user does: opens chat, types the line and presses Enter. */
    private void typeInChat(String line) {
        if (client.field_1687 == null) throw new IllegalStateException("Join a world first (world NAME or connect HOST:PORT)");
        client.method_1507(new class_408(""));
        line.codePoints().forEach(codePoint -> client.field_1774.method_1457(0L, codePoint, 0));
        key(GLFW.GLFW_KEY_ENTER);
    }

    /** What the chat screen lists for text typed so far (a command, with its slash): the completions at its end. */
    private void suggest(String text) {
        if (client.field_1687 == null) throw new IllegalStateException("Join a world first (world NAME or connect HOST:PORT)");
        List<String> completions = text.startsWith("/") ? ClientCommandManager.suggestions(client, text.substring(1)) : List.of();
        client.output("[suggestions] " + String.join(" ", completions));
    }

    private void joinSingleplayer(String name) {
        if (client.field_1687 != null) disconnect();
        class_634 handler = new class_634(client, null, new class_2535(new java.net.SocketAddress() {
            @Override
            public String toString() {
                return "local:E:" + name;
            }
        }));
        join(new class_638(name, identifier("minecraft:overworld")), handler, null, new class_1132(new class_5219(name)));
    }

    private void connect(String address) {
        if (client.field_1687 != null) disconnect();
        int colon = address.lastIndexOf(':');
        String host = colon < 0 ? address : address.substring(0, colon);
        int port = colon < 0 ? 25565 : Integer.parseInt(address.substring(colon + 1));
        class_642 server = new class_642(address);
        class_634 handler = new class_634(client, server, new class_2535(InetSocketAddress.createUnresolved(host, port)));
        join(new class_638("server", identifier("minecraft:overworld")), handler, server, null);
    }

    private void join(class_638 world, class_634 handler, class_642 server, class_1132 integrated) {
        GameProfile profile = profile(context.username());
        class_746 player = new class_746(client, profile);
        // The player always starts at 0.5, 64, 0.5 and, just below, as the only entry in the tab
        // list. When connected to a real server, the game takes both from what the server sends,
        // so the pos and players lines set them here.
        player.setPosition(new class_243(0.5, 64.0, 0.5));
        client.joinWorld(world, player, handler, server, integrated);
        handler.setPlayerList(List.of(new class_640(profile)));
        client.method_1507(null);
        ClientCommandManager.refreshCommands();
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, ClientPlayNetworking::send, client);
    }

    void disconnect() {
        class_634 handler = client.method_1562();
        if (handler == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, client);
        client.leaveWorld();
        // Leaving always opens the title screen, even from a server. The game's own menu would
        // instead open its server list over the title screen after leaving a server.
        client.method_1507(new class_442());
    }

    /** The server's tab list: this player and the named ones. */
    private void players(List<String> names) {
        List<class_640> entries = new ArrayList<>();
        entries.add(new class_640(player().method_7334()));
        for (String name : names) {
            if (!name.equalsIgnoreCase(context.username())) entries.add(new class_640(profile(name)));
        }
        handler().setPlayerList(entries);
    }

    /**
     * A chat line from another player; shown unless a listener drops it. The game only takes player
     * chat from someone in the tab list, so a line from anyone else arrives as the server's own
     * (game) message, as servers relay it.
     */
    private void hear(String name, String text) {
        class_2561 message = class_2561.method_43470("<" + name + "> " + text);
        GameProfile sender = handler().method_2880().stream().map(class_640::method_2966)
                .filter(profile -> profile.name().equalsIgnoreCase(name)).findFirst().orElse(null);
        if (sender == null) {
            game(message.getString());
            return;
        }
        boolean shown = ClientReceiveMessageEvents.ALLOW_CHAT.invoker().allowReceiveChatMessage(message,
                new class_7471(sender.id(), text), sender, new class_2556.class_7602(class_2561.method_43470(sender.name())),
                Instant.now());
        if (shown) client.field_1705.method_1743().method_1812(message);
    }

    private void game(String text) {
        class_2561 message = class_2561.method_43470(text);
        if (ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(message, false)) {
            client.field_1705.method_1743().method_1812(message);
        }
    }

    private void payload(String id, String text) {
        if (client.method_1558() == null) throw new IllegalStateException("Connect to a server first (connect HOST:PORT)");
        ClientPlayNetworking.receive(identifier(id), text.getBytes(StandardCharsets.UTF_8));
    }

    private void key(int code) {
        client.field_1774.method_1466(0L, code, 0, GLFW.GLFW_PRESS, 0);
        client.field_1774.method_1466(0L, code, 0, GLFW.GLFW_RELEASE, 0);
    }

    private void bind(String id, String key) {
        class_304 binding = class_304.byId(id);
        if (binding == null) throw new IllegalArgumentException("No key binding " + id);
        binding.bind(keyCode(key));
    }

    private void click(double x, double y, int button) {
        client.field_1729.method_1600(0L, x, y, false);
        client.field_1729.method_1601(0L, button, GLFW.GLFW_PRESS, 0);
        client.field_1729.method_1601(0L, button, GLFW.GLFW_RELEASE, 0);
        buttonDown = false;
    }

    /** Moves with the left button held; pressed first at the pointer when it was up. */
    private void drag(double x, double y) {
        if (!buttonDown) {
            client.field_1729.method_1601(0L, 0, GLFW.GLFW_PRESS, 0);
            buttonDown = true;
        }
        client.field_1729.method_1600(0L, x, y, true);
    }

    private void release(double x, double y) {
        client.field_1729.method_1600(0L, x, y, buttonDown);
        client.field_1729.method_1601(0L, 0, GLFW.GLFW_RELEASE, 0);
        buttonDown = false;
    }

    /** The open screen and each widget: kind, x, y, width, height, text or value, active. */
    private void describeScreen() {
        class_437 screen = client.field_1755;
        client.output("[screen] " + (screen == null ? "none" : screen.getClass().getName() + " \"" + screen.field_22785.getString() + "\""));
        if (screen == null) return;
        for (class_364 child : screen.method_25396()) {
            if (!(child instanceof class_339 widget) || !widget.field_22764) continue;
            String kind = widget instanceof class_342 ? "field" : widget instanceof class_357 ? "slider" : "button";
            String text = widget instanceof class_342 field ? "\"" + field.method_1882() + "\"" : "\"" + widget.method_25369().getString() + "\"";
            client.output(String.format(Locale.ROOT, "  %s %d %d %d %d %s%s%s", kind, widget.method_46426(), widget.method_46427(),
                    widget.field_22758, widget.field_22759, text, widget.field_22763 ? "" : " inactive",
                    child == screen.method_25399() ? " focused" : ""));
        }
    }

    private void shot(Path file) throws IOException {
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        ImageIO.write(game.screenshot(), "png", file.toFile());
        client.output("[shot] " + file.toAbsolutePath());
    }

    /** What ModMenu's config button does: the mod's config screen over the current one. */
    private void openModConfig() {
        for (ModMenuApi api : FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class)) {
            class_437 screen = api.getModConfigScreenFactory().create(client.field_1755);
            if (screen != null) client.method_1507(screen);
        }
    }

    private class_746 player() {
        if (client.field_1724 == null) throw new IllegalStateException("Join a world first");
        return client.field_1724;
    }

    private class_638 world() {
        if (client.field_1687 == null) throw new IllegalStateException("Join a world first");
        return client.field_1687;
    }

    private class_634 handler() {
        if (client.method_1562() == null) throw new IllegalStateException("Join a world first");
        return client.method_1562();
    }

    private static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    private static int keyCode(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        if (KEYS.containsKey(key)) return KEYS.get(key);
        if (key.length() == 1 && Character.isLetterOrDigit(key.charAt(0))) return Character.toUpperCase(key.charAt(0));
        if (key.matches("f([1-9]|1[0-2])")) return GLFW.GLFW_KEY_F1 + Integer.parseInt(key.substring(1)) - 1;
        throw new IllegalArgumentException("Unknown key " + name);
    }

    private static class_2960 identifier(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? class_2960.method_60655("minecraft", text) : class_2960.method_60655(text.substring(0, colon), text.substring(colon + 1));
    }

    private static double number(String text) {
        return Double.parseDouble(text);
    }
}
