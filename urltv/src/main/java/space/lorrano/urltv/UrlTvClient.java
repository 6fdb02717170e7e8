/*
 * Acts as the client entry point. On start it checks whether WaterMedia's Java Sound engine can
 * change playback speed, registers a key binding that is unbound by default, and builds one
 * TvManager with the overlays, renderer, commands, invite receiver, update checker and server
 * audio that share it. Each part is then hooked to Fabric tick, HUD, screen, world-render,
 * connection and lifecycle events. The static manager field is read by every public static helper,
 * and each of them returns false while it is still null. Leaving a world releases media through
 * cleanUpAfterLeaving, and stopping the client shuts everything down.
 */
package space.lorrano.urltv;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_408;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.watermedia.api.player.PlayerAPI;

@Environment(EnvType.CLIENT)
public final class UrlTvClient implements ClientModInitializer {
    public static final String MOD_ID = "url_tv";
    /**
     * Resolved once at class load from the mod container's metadata, and falls back to "unknown"
     * when no container with MOD_ID is found.
     */
    public static final String VERSION = FabricLoader.getInstance()
            .getModContainer(MOD_ID)
            .map(c -> c.getMetadata().getVersion().getFriendlyString())
            .orElse("unknown");
    private static final Logger LOGGER = LoggerFactory.getLogger("SimpleTV");
    private static final long TICK_ERROR_LOG_INTERVAL_MS = 5_000L;
    private static final String KEY_CATEGORY = "key.categories.url_tv";
    /**
     * Keyed by the component label given to runTickSafely, with one entry per label created on its
     * first failure; it is only touched from the end-of-tick handler.
     */
    private static final Map<String, TickErrorState> TICK_ERRORS = new HashMap<>();

    private static TvManager manager;
    private static class_304 openSettingsKey;

    /**
     * Throws instead of returning null, so package code used before onInitializeClient fails at
     * the call rather than later with a NullPointerException.
     */
    static TvManager manager() {
        if (manager == null) throw new IllegalStateException("SimpleTV has not finished initializing");
        return manager;
    }

    @Override
    public void onInitializeClient() {
        SimpleTvAudioPlatform.register();
        SimpleTvHlsBridge.register();

        // The probe engine exists only to ask canSpeed(), and the finally block releases it even
        // if canSpeed() throws; when verify() fails, speed support is left untouched and only a
        // warning is logged.
        if (JavaSoundSpeedSupport.verify()) {
            var audioProbe = PlayerAPI.jsEngine();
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

        var client = class_310.method_1551();
        // Unbound by default (-1 is the unknown key code).
        openSettingsKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.url_tv.open_settings",
                class_3675.class_307.field_1668,
                -1,
                KEY_CATEGORY));
        // The manager is built before every other component because each takes it. The invite and
        // social overlays are then handed back to it through the setters.
        manager = new TvManager(client);
        var inviteOverlay = new TvInviteOverlay(client, manager);
        manager.setInviteOverlay(inviteOverlay);
        var socialOverlay = new TvSocialOverlay(client);
        manager.setSocialOverlay(socialOverlay);
        var placementOverlay = new TvPlacementOverlay(client, manager);
        var renderer = new TvRenderer(manager);
        var commands = new TvCommands(manager);
        var radioCommands = new RadioCommands(manager.radio());
        var inviteReceiver = new TvInviteReceiver(client, manager);
        var updateChecker = new TvUpdateChecker(client);
        var serverAudio = new ServerAudioManager(client, manager);
        serverAudio.registerNetworking();
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            commands.register(dispatcher);
            radioCommands.register(dispatcher);
        });
        // Returning false from ALLOW_CHAT cancels display, so any message the invite receiver
        // consumes never reaches chat; game messages take the same path with a null sender.
        ClientReceiveMessageEvents.ALLOW_CHAT.register((message, signedMessage, sender, params, receptionTimestamp) ->
                !inviteReceiver.consume(message, sender));
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) ->
                !inviteReceiver.consume(message, null));
        ClientTickEvents.END_CLIENT_TICK.register(ignored -> {
            // Each component runs in its own runTickSafely call, so an exception in one is logged
            // and the remaining components still tick in the same frame.
            runTickSafely("settings shortcut", () -> {
                while (openSettingsKey.method_1436()) openSettingsShortcut(client);
            });
            runTickSafely("manager", manager::tick);
            runTickSafely("server audio", serverAudio::tick);
            runTickSafely("commands", commands::tick);
            runTickSafely("invite overlay", inviteOverlay::tick);
            runTickSafely("social overlay", socialOverlay::tick);
            runTickSafely("update notices", updateChecker::tick);
        });
        HudElementRegistry.addLast(class_2960.method_60655(MOD_ID, "room_invites"),
                (context, tickCounter) -> {
                    // Draws from the HUD only while field_1755 is null, with -1,-1 and false as
                    // placeholder pointer values. Otherwise the afterRender hook registered below
                    // draws the overlay with the real mouse position, so it is never drawn twice.
                    if (client.field_1755 == null) inviteOverlay.render(context, -1, -1, false);
                });
        HudElementRegistry.addLast(class_2960.method_60655(MOD_ID, "room_social"),
                (context, tickCounter) -> {
                    if (client.field_1755 == null) socialOverlay.render(context);
                });
        HudElementRegistry.addLast(class_2960.method_60655(MOD_ID, "placement_mode"),
                (context, tickCounter) -> placementOverlay.render(context));
        // Runs on each screen init and attaches per-screen hooks. For class_408 screens,
        // allowMouseClick returns false, blocking the click, whenever the invite overlay reports
        // that it handled it.
        ScreenEvents.BEFORE_INIT.register((screenClient, screen, scaledWidth, scaledHeight) -> {
            ScreenEvents.afterRender(screen).register((renderedScreen, context, mouseX, mouseY, tickDelta) -> {
                inviteOverlay.render(context, mouseX, mouseY, renderedScreen instanceof class_408);
                socialOverlay.render(context);
            });
            if (screen instanceof class_408) {
                ScreenMouseEvents.allowMouseClick(screen).register((clickedScreen, mouseX, mouseY, button) ->
                        !inviteOverlay.mouseClicked(mouseX, mouseY, button));
            }
        });
        WorldRenderEvents.LAST.register(renderer::renderLast);
        ClientPlayConnectionEvents.JOIN.register((handler, sender, joinedClient) -> {
            // The update checker is told about a join only when method_45734() is non-null.
            if (handler.method_45734() != null) updateChecker.onMultiplayerJoin();
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, ignored) -> {
            // Cleanup runs immediately when method_18854() is true and is otherwise queued with
            // client.execute, so it always runs through the client's own executor.
            if (client.method_18854()) cleanUpAfterLeaving(serverAudio);
            else client.execute(() -> cleanUpAfterLeaving(serverAudio));
        });
        ClientLifecycleEvents.CLIENT_STARTED.register(ignored -> updateChecker.start());
        // Server audio is closed before the manager shuts down and the renderer closes.
        // applyOnExit also runs from the JVM shutdown hook registered next, so it can be called
        // twice.
        ClientLifecycleEvents.CLIENT_STOPPING.register(ignored -> {
            serverAudio.close();
            manager.shutdown();
            renderer.close();
            updateChecker.applyOnExit();
        });
        Runtime.getRuntime().addShutdownHook(new Thread(updateChecker::applyOnExit, "SimpleTV update"));
        LOGGER.info("SimpleTV {} initialized (compact-tv-controls)", VERSION);
    }

    /** Releases world resources after leaving a world and logs how long it took. */
    private static void cleanUpAfterLeaving(ServerAudioManager serverAudio) {
        // Elapsed nanoseconds divided by 1_000_000 give whole milliseconds, truncated; for
        // example, 2_700_000 ns is logged as 2 ms.
        long startedAt = System.nanoTime();
        serverAudio.onDisconnected();
        manager.releaseAll();
        LOGGER.info("SimpleTV cleanup after leaving the world took {} ms",
                (System.nanoTime() - startedAt) / 1_000_000L);
    }

    /**
     * Returns false before initialization, when field_1724 or field_1687 is null, or when
     * field_1755 is set. Finishing a pending gaze placement takes priority over opening controls
     * and counts as handled.
     */
    public static boolean tryOpenControls() {
        var client = class_310.method_1551();
        if (manager == null || client.field_1724 == null || client.field_1687 == null || client.field_1755 != null) {
            return false;
        }
        if (manager.finishGazePlacement().isPresent()) return true;
        var definition = manager.findLookedAt().orElse(null);
        if (definition == null) return false;
        client.method_1507(new TvControlScreen(manager, definition));
        return true;
    }

    private static void openSettingsShortcut(class_310 client) {
        if (manager == null || client.field_1724 == null || client.field_1687 == null || client.field_1755 != null) return;
        // TVs are sorted by id, ignoring case, so the order is stable. One TV opens its controls
        // directly. None shows a yellow notice and then still opens the selection screen. Two or
        // more open the selection screen.
        var visibleTelevisions = manager.currentTelevisions().stream()
                .sorted(Comparator.comparing(
                        tv -> tv.id,
                        String.CASE_INSENSITIVE_ORDER))
                .toList();
        if (visibleTelevisions.isEmpty()) {
            client.field_1724.method_7353(class_2561.method_43470(TvI18n.text(
                    "[SimpleTV] 설정할 TV가 없습니다.",
                    "[SimpleTV] There are no TVs to configure.")).method_27692(class_124.field_1054), false);
            client.method_1507(new TvSelectionScreen(manager));
        } else if (visibleTelevisions.size() == 1) {
            client.method_1507(new TvControlScreen(manager, visibleTelevisions.getFirst()));
        } else {
            client.method_1507(new TvSelectionScreen(manager));
        }
    }

    /**
     * Only RuntimeException is caught; Errors still propagate. Logging is rate-limited per
     * component. For example, failures at 0 ms and 1000 ms after lastLoggedAt=0 give: 0-0 is not
     * ≥5000, so the first is suppressed too. At 6000 ms, 6000-0 ≥5000 logs with "(2 similar errors
     * suppressed)" and resets the count.
     */
    private static void runTickSafely(String component, Runnable action) {
        try {
            action.run();
        } catch (RuntimeException error) {
            long now = System.currentTimeMillis();
            var state = TICK_ERRORS.computeIfAbsent(component, ignored -> new TickErrorState());
            if (now - state.lastLoggedAt >= TICK_ERROR_LOG_INTERVAL_MS) {
                int suppressed = state.suppressed;
                state.lastLoggedAt = now;
                state.suppressed = 0;
                LOGGER.warn("SimpleTV {} tick failed{}", component,
                        suppressed == 0 ? "" : " (" + suppressed + " similar errors suppressed)", error);
            } else {
                state.suppressed++;
            }
        }
    }

    /**
     * Holds mutable per-component counters. lastLoggedAt starts at 0, so the first failure is
     * logged once the wall-clock time exceeds 5000 ms, which is effectively immediate.
     */
    @Environment(EnvType.CLIENT)
    private static final class TickErrorState {
        private long lastLoggedAt;
        private int suppressed;
    }

    public static boolean shouldHideCrosshair() {
        var client = class_310.method_1551();
        // The conditions short-circuit in order, so findLookedAt(), the only lookup, runs only
        // after every cheaper check has passed.
        return manager != null
                && manager.hideCrosshairOverTvEnabled()
                && client.field_1724 != null
                && client.field_1687 != null
                && client.field_1755 == null
                && manager.findLookedAt().isPresent();
    }

    public static boolean tryAdjustPlacementDistance(double wheelDelta) {
        var client = class_310.method_1551();
        // True means the manager accepted the wheel delta for a gaze placement, letting the caller
        // treat the scroll as consumed.
        return manager != null && client.field_1755 == null
                && manager.adjustGazePlacementDistance(wheelDelta);
    }

    public static boolean tryCancelPlacement() {
        var client = class_310.method_1551();
        return manager != null && client.field_1755 == null && manager.cancelGazePlacement();
    }

    /** Casts a skip vote for the shared TV the player is looking at, if the room supports it. */
    public static boolean trySkipLookedAtTv() {
        var client = class_310.method_1551();
        if (manager == null
                || !manager.lookAtTvFSkipEnabled()
                || client.field_1724 == null
                || client.field_1687 == null
                || client.field_1755 != null) {
            return false;
        }
        // Votes only for a shared TV while in a room that supports social features. Once a vote is
        // attempted it returns true even if voteSkip throws, because the failure is shown to the
        // player in red instead. The exception's class name is used when its message is null.
        TvDefinition definition = manager.findLookedAt().orElse(null);
        if (definition == null || !definition.shared || !manager.inRoom() || !manager.supportsRoomSocial()) {
            return false;
        }

        try {
            manager.voteSkip(definition);
            client.field_1724.method_7353(class_2561.method_43470(TvI18n.text(
                    "[SimpleTV] F키로 현재 영상에 스킵 표를 보냈습니다.",
                    "[SimpleTV] Cast a skip vote for the current video with F."))
                    .method_27692(class_124.field_1060), false);
        } catch (RuntimeException error) {
            String reason = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
            client.field_1724.method_7353(class_2561.method_43470("[SimpleTV] " + reason)
                    .method_27692(class_124.field_1061), false);
        }
        return true;
    }
}
