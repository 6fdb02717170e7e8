/*
 * Drives the WaterMedia installer prompt from the end-of-tick client callback. Commands and the
 * join event only set flags, and tick() turns those flags into screen opens or chat messages.
 * tick() checks in order: the one-time title-screen prompt, a requested open, a newly finished
 * install stage, then the join notice. The first three return early, so at most one of them acts
 * per tick. The installer is created lazily through installer(), and tick() reads its stage only
 * once it exists.
 */
package space.lorrano.urltv;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_442;

/**
 * Opens the WaterMedia installer from the title screen or from {@code /tv} and
 * {@code /radio}, and reports the install result in chat or on the title screen.
 */
@Environment(EnvType.CLIENT)
final class MediaSetup {
    /**
     * List.copyOf stores an unmodifiable copy, so later changes to the caller's list do not reach
     * the installer.
     */
    private static List<MediaDependencies.Artifact> missing = List.of();
    private static MediaInstaller installer;
    /**
     * Limits the automatic title-screen prompt to once for the life of the class.
     */
    private static boolean shownOnTitle;
    /**
     * The open is deferred to tick() so it happens on the client tick, and only once no screen is
     * open.
     */
    private static boolean openRequested;
    private static boolean joinNoticePending;
    /**
     * Starts at READY so that reaching DONE or FAILED is announced once.
     */
    private static MediaInstaller.Stage announcedStage = MediaInstaller.Stage.READY;

    private MediaSetup() {
    }

    static void register(List<MediaDependencies.Artifact> missingArtifacts) {
        missing = List.copyOf(missingArtifacts);
        ClientTickEvents.END_CLIENT_TICK.register(MediaSetup::tick);
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            for (String root : List.of("tv", "radio")) {
                // Any arguments also just open the installer.
                dispatcher.register(ClientCommandManager.literal(root)
                        .executes(context -> requestOpen())
                        .then(ClientCommandManager.argument("arguments", StringArgumentType.greedyString())
                                .executes(context -> requestOpen())));
            }
        });
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) ->
                joinNoticePending = true);
    }

    static MediaInstaller installer() {
        // Uses whatever list register() stored; if register() has not run yet, the installer gets
        // an empty list.
        if (installer == null) installer = MediaInstaller.forGame(missing);
        return installer;
    }

    private static int requestOpen() {
        openRequested = true;
        // Brigadier treats the returned value as the command's result count, and 1 marks success.
        return 1;
    }

    private static void tick(class_310 client) {
        class_437 screen = client.field_1755;
        if (!shownOnTitle && screen instanceof class_442) {
            shownOnTitle = true;
            client.method_1507(new MediaSetupScreen(screen));
            return;
        }
        // Waits while any screen is still open, for example the chat screen the command was typed
        // in.
        if (openRequested && screen == null) {
            openRequested = false;
            client.method_1507(new MediaSetupScreen(null));
            return;
        }

        // With no installer yet, the stage counts as READY, which never triggers a result message.
        MediaInstaller.Stage stage = installer == null ? MediaInstaller.Stage.READY : installer.status().stage();
        // The setup screen shows the stage itself while open, so no chat message follows it.
        if (screen instanceof MediaSetupScreen) {
            // Keeping announcedStage in step here means a result already seen on the setup screen
            // is not repeated in chat after the screen closes.
            announcedStage = stage;
            return;
        }
        // For example, if the stage moves from READY to DONE while playing with no setup screen
        // open, one message is sent; on the next tick the stage equals announcedStage, so nothing
        // repeats.
        if (stage != announcedStage && (stage == MediaInstaller.Stage.DONE || stage == MediaInstaller.Stage.FAILED)) {
            announcedStage = stage;
            if (screen instanceof class_442) {
                // On the title screen the result is shown in the setup screen.
                client.method_1507(new MediaSetupScreen(screen));
            } else if (client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43470(stage == MediaInstaller.Stage.DONE
                        ? TvI18n.text(
                                "[SimpleTV] WaterMedia 설치가 끝났습니다. 게임을 다시 시작하면 SimpleTV를 쓸 수 있습니다.",
                                "[SimpleTV] WaterMedia is installed. Restart the game to start using SimpleTV.")
                        : TvI18n.text(
                                "[SimpleTV] WaterMedia를 설치하지 못했습니다. /tv 를 입력해 다시 시도하세요.",
                                "[SimpleTV] WaterMedia could not be installed. Type /tv to try again."))
                        .method_27692(stage == MediaInstaller.Stage.DONE ? class_124.field_1060 : class_124.field_1054),
                        false);
            }
            return;
        }

        // A join sets the flag, and the notice waits for the first tick with a player on which no
        // earlier branch returned. Any stage other than DONE, FAILED included, gets the prompt to
        // type /tv.
        if (joinNoticePending && client.field_1724 != null) {
            joinNoticePending = false;
            boolean done = stage == MediaInstaller.Stage.DONE;
            client.field_1724.method_7353(class_2561.method_43470(done
                    ? TvI18n.text(
                            "[SimpleTV] WaterMedia가 설치되었습니다. 게임을 다시 시작하면 TV를 쓸 수 있습니다.",
                            "[SimpleTV] WaterMedia is installed. Restart the game to use TVs.")
                    : TvI18n.text(
                            "[SimpleTV] TV를 쓰려면 WaterMedia가 필요합니다. /tv 를 입력하면 설치 창이 열립니다.",
                            "[SimpleTV] TVs need WaterMedia. Type /tv to open the installer.")
            ).method_27692(class_124.field_1054), false);
        }
    }
}
