/*
 * Client entry point that builds the TV manager and the objects around it, then hooks them into
 * Fabric events for commands, chat filtering, ticking, HUD and screen drawing, world rendering,
 * connection changes and shutdown. The manager is held in a static field so the static try and
 * should methods can reach it; each of them returns false while the field is still null. Per-tick
 * work runs each component through runTickSafely, so a failure in one does not stop the others
 * from ticking. Repeated failures are logged at most once per interval for each component.
 */
package space.lorrano.urltv;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.watermedia.api.player.JSEngine;
import org.watermedia.api.player.PlayerAPI;

public final class UrlTvClient implements ClientModInitializer {
    public static final String MOD_ID = "url_tv";
    /**
     * Falls back to "unknown" when no mod container with this id is loaded.
     */
    public static final String VERSION = FabricLoader.getInstance()
            .getModContainer(MOD_ID)
            .map(container -> container.getMetadata().getVersion().getFriendlyString())
            .orElse("unknown");

    private static final Logger LOGGER = LoggerFactory.getLogger("SimpleTV");
    private static final long TICK_ERROR_LOG_INTERVAL_MS = 5_000L;
    /**
     * Per-component throttling state for runTickSafely, keyed by the component label.
     */
    private static final Map<String, TickErrorState> TICK_ERRORS = new HashMap<>();
    private static TvManager manager;
    private static KeyMapping openSettingsKey;
    /**
     * Throws until onInitializeClient has assigned the manager.
     */
    static TvManager manager() {
        if (manager == null) {
            throw new IllegalStateException("SimpleTV has not finished initializing");
        }
        return manager;
    }

    @Override
    public void onInitializeClient() {
        SimpleTvAudioPlatform.register();
        SimpleTvHlsBridge.register();
        // The probe engine is released in finally so it is freed even when canSpeed throws; if the
        // probe reports no speed support, the speed hooks are switched off.
        if (JavaSoundSpeedSupport.verify()) {
            JSEngine audioProbe = PlayerAPI.jsEngine();
            try {
                if (!audioProbe.canSpeed()) {
                    JavaSoundSpeedSupport.disable();
                    LOGGER.warn("SimpleTV pitch-preserving speed hooks did not apply; playback stays at 1.0x.");
                }
            } finally {
                audioProbe.release();
            }
        } else {
            LOGGER.warn("This WaterMedia version changed its Java Sound engine; SimpleTV playback speed stays at 1.0x until SimpleTV is updated.");
        }
        Minecraft client = Minecraft.getInstance();
        // Registered with no default key, so the settings shortcut does nothing until the player
        // binds it.
        openSettingsKey = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.url_tv.open_settings", InputConstants.Type.KEYBOARD, InputConstants.UNKNOWN.getValue(), KeyMapping.Category.MISC));
        // The manager must exist before the overlays, renderer, commands and audio manager, since
        // each takes it in its constructor; the two overlays are then handed back to it.
        manager = new TvManager(client);
        TvInviteOverlay inviteOverlay = new TvInviteOverlay(client, manager);
        manager.setInviteOverlay(inviteOverlay);
        TvSocialOverlay socialOverlay = new TvSocialOverlay(client);
        manager.setSocialOverlay(socialOverlay);
        TvPlacementOverlay placementOverlay = new TvPlacementOverlay(client, manager);
        TvRenderer renderer = new TvRenderer(manager);
        TvCommands commands = new TvCommands(manager);
        RadioCommands radioCommands = new RadioCommands(manager.radio());
        TvInviteReceiver inviteReceiver = new TvInviteReceiver(client, manager);
        TvUpdateChecker updateChecker = new TvUpdateChecker(client);
        ServerAudioManager serverAudio = new ServerAudioManager(client, manager);
        serverAudio.registerNetworking();

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            commands.register(dispatcher);
            radioCommands.register(dispatcher);
        });
        // Fabric hides a message when the callback returns false, so any chat or game message the
        // invite receiver consumes is not shown; game messages have no sender, so null is passed.
        ClientReceiveMessageEvents.ALLOW_CHAT.register((message, signedMessage, sender, params, timestamp) ->
                !inviteReceiver.consume(message, sender));
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) ->
                !inviteReceiver.consume(message, null));
        ClientTickEvents.END_CLIENT_TICK.register(ignored -> {
            runTickSafely("settings shortcut", () -> {
                // Drains every queued press in one tick; a press after the first finds a screen
                // already open and does nothing.
                while (openSettingsKey.consumeClick()) {
                    openSettingsShortcut(client);
                }
            });
            runTickSafely("manager", manager::tick);
            runTickSafely("server audio", serverAudio::tick);
            runTickSafely("commands", commands::tick);
            runTickSafely("invite overlay", inviteOverlay::tick);
            runTickSafely("social overlay", socialOverlay::tick);
            runTickSafely("update notices", updateChecker::tick);
        });
        // The invite and social overlays draw on the HUD only when no screen is open, with -1, -1
        // and false passed as mouse position and chat flag. While a screen is open, the
        // after-extract hook below draws them instead, with the real mouse position.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(MOD_ID, "room_invites"), (graphics, tickCounter) -> {
            if (client.gui.screen() == null) {
                inviteOverlay.render(graphics, -1, -1, false);
            }
        });
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(MOD_ID, "room_social"), (graphics, tickCounter) -> {
            if (client.gui.screen() == null) {
                socialOverlay.render(graphics);
            }
        });
        // Placement mode is drawn whether or not a screen is open.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(MOD_ID, "placement_mode"), (graphics, tickCounter) ->
                placementOverlay.render(graphics));
        // Registered on each screen before it initializes, so the overlays draw on top of every
        // screen. Only chat screens also route clicks to the invite overlay, and a click that the
        // overlay handles returns false so the screen does not act on it.
        ScreenEvents.BEFORE_INIT.register((ignored, screen, width, height) -> {
            ScreenEvents.afterExtract(screen).register((renderedScreen, graphics, mouseX, mouseY, tickDelta) -> {
                inviteOverlay.render(graphics, mouseX, mouseY, renderedScreen instanceof ChatScreen);
                socialOverlay.render(graphics);
            });
            if (screen instanceof ChatScreen) {
                ScreenMouseEvents.allowMouseClick(screen).register((clickedScreen, click) ->
                        !inviteOverlay.mouseClicked(click.x(), click.y(), click.button()));
            }
        });
        LevelRenderEvents.AFTER_OPAQUE_TERRAIN.register(renderer::renderBeforeEntities);
        LevelRenderEvents.END_MAIN.register(renderer::renderLast);

        ClientPlayConnectionEvents.JOIN.register((handler, sender, joinedClient) -> {
            // The update checker's join handling runs only when the connection carries server
            // data.
            if (handler.getServerData() != null) {
                updateChecker.onMultiplayerJoin();
            }
        });
        // Disconnect may fire off the client thread; cleanup always runs on it.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, disconnectedClient) -> {
            if (client.isSameThread()) {
                cleanUpAfterLeaving(serverAudio);
            } else {
                client.execute(() -> cleanUpAfterLeaving(serverAudio));
            }
        });
        ClientLifecycleEvents.CLIENT_STARTED.register(ignored -> updateChecker.start());
        ClientLifecycleEvents.CLIENT_STOPPING.register(ignored -> {
            serverAudio.close();
            manager.shutdown();
            renderer.close();
            updateChecker.applyOnExit();
        });
        // applyOnExit runs both in the stopping handler above and from this JVM shutdown hook,
        // which also fires on exits that skip the stopping event.
        Runtime.getRuntime().addShutdownHook(new Thread(updateChecker::applyOnExit, "SimpleTV update"));

        LOGGER.info("SimpleTV {} initialized (compact-tv-controls)", VERSION);
    }

    private static void cleanUpAfterLeaving(ServerAudioManager serverAudio) {
        // Timed with nanoTime and reported in whole milliseconds; for example, 2,500,000 ns logs
        // as 2 ms.
        long started = System.nanoTime();
        serverAudio.onDisconnected();
        manager.releaseAll();
        LOGGER.info("SimpleTV cleanup after leaving the world took {} ms", (System.nanoTime() - started) / 1_000_000L);
    }

    /**
     * Returns true when it handled the request. A pending gaze placement is finished first and
     * counts as handled without opening a screen; otherwise the looked-at TV's control screen
     * opens. Returns false before initialization, outside a world, while a screen is open, or when
     * nothing is looked at.
     */
    public static boolean tryOpenControls() {
        Minecraft client = Minecraft.getInstance();
        if (manager == null || client.player == null || client.level == null || client.gui.screen() != null) {
            return false;
        }
        TvDefinition placed = manager.finishGazePlacement().orElse(null);
        if (placed != null) {
            return true;
        }
        TvDefinition television = manager.findLookedAt().orElse(null);
        if (television == null) {
            return false;
        }
        client.gui.setScreen(new TvControlScreen(manager, television));
        return true;
    }

    private static void openSettingsShortcut(Minecraft client) {
        if (manager == null || client.player == null || client.level == null || client.gui.screen() != null) {
            return;
        }
        List<TvDefinition> televisions = manager.currentTelevisions().stream()
                .sorted(Comparator.comparing(tv -> tv.id, String.CASE_INSENSITIVE_ORDER))
                .toList();
        // With no TVs the player gets a warning and the selection screen still opens; exactly one
        // TV opens its controls directly, and two or more open the selection screen.
        if (televisions.isEmpty()) {
            client.player.sendSystemMessage(Component.literal(TvI18n.text("[SimpleTV] 설정할 TV가 없습니다.", "[SimpleTV] There are no TVs to configure.")).withStyle(ChatFormatting.YELLOW));
            client.gui.setScreen(new TvSelectionScreen(manager));
            return;
        }
        if (televisions.size() == 1) {
            client.gui.setScreen(new TvControlScreen(manager, televisions.getFirst()));
            return;
        }
        client.gui.setScreen(new TvSelectionScreen(manager));
    }

    /**
     * Only RuntimeException is caught. With the 5000 ms interval, a failure at 0 ms is logged,
     * failures at 1000 and 2000 ms only raise suppressed to 2, and a failure at 5000 ms logs again
     * with "2 similar errors suppressed" and resets the count. lastLoggedAt starts at 0, so the
     * first failure for a component is logged.
     */
    private static void runTickSafely(String component, Runnable action) {
        try {
            action.run();
        } catch (RuntimeException error) {
            long now = System.currentTimeMillis();
            TickErrorState state = TICK_ERRORS.computeIfAbsent(component, ignored -> new TickErrorState());
            if (now - state.lastLoggedAt >= TICK_ERROR_LOG_INTERVAL_MS) {
                int suppressed = state.suppressed;
                state.lastLoggedAt = now;
                state.suppressed = 0;
                LOGGER.warn("SimpleTV {} tick failed{}", component, suppressed == 0 ? "" : " (" + suppressed + " similar errors suppressed)", error);
            } else {
                state.suppressed++;
            }
        }
    }

    private static final class TickErrorState {
        private long lastLoggedAt;
        private int suppressed;
    }

    public static boolean shouldHideCrosshair() {
        Minecraft client = Minecraft.getInstance();
        // The conditions short-circuit, so the looked-at search runs only when the setting is on,
        // a world is loaded and no screen is open.
        return manager != null
                && manager.hideCrosshairOverTvEnabled()
                && client.player != null
                && client.level != null
                && client.gui.screen() == null
                && manager.findLookedAt().isPresent();
    }

    public static boolean tryAdjustPlacementDistance(double wheelDelta) {
        Minecraft client = Minecraft.getInstance();
        return manager != null && client.gui.screen() == null && manager.adjustGazePlacementDistance(wheelDelta);
    }

    public static boolean tryCancelPlacement() {
        Minecraft client = Minecraft.getInstance();
        return manager != null && client.gui.screen() == null && manager.cancelGazePlacement();
    }

    public static boolean trySkipLookedAtTv() {
        Minecraft client = Minecraft.getInstance();
        if (manager == null || !manager.lookAtTvFSkipEnabled() || client.player == null || client.level == null
                || client.gui.screen() != null) {
            return false;
        }
        TvDefinition television = manager.findLookedAt().orElse(null);
        // A skip vote applies only to a shared TV while the player is in a room and room social is
        // supported.
        if (television == null || !television.shared || !manager.inRoom() || !manager.supportsRoomSocial()) {
            return false;
        }
        try {
            manager.voteSkip(television);
            client.player.sendSystemMessage(Component.literal(TvI18n.text(
                    "[SimpleTV] F키로 현재 영상에 스킵 표를 보냈습니다.",
                    "[SimpleTV] Cast a skip vote for the current video with F.")).withStyle(ChatFormatting.GREEN));
        } catch (RuntimeException error) {
            String reason = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
            client.player.sendSystemMessage(Component.literal("[SimpleTV] " + reason).withStyle(ChatFormatting.RED));
        }
        // Returns true once a vote was attempted, even if it failed and the player was shown the
        // error instead; an exception without a message is reported by its class name.
        return true;
    }
}
