/*
 * Builds the client-side /tv command tree with Brigadier and turns each subcommand into calls on
 * one TvManager, reporting the outcome to chat. Most handlers find their TV by the "id" argument
 * through withTv, or by the crosshair through withLookedAtTv. Both helpers run the action, turn
 * any RuntimeException into a chat error through fail, and return 1 or 0. Commands that need a
 * screen do not open it; they set one of four pending fields, and tick() opens at most one screen
 * per call. Those fields are shared between command handlers and tick(), so queued screens appear
 * only once the owner keeps calling tick() after register() has installed the tree. Suggestion
 * providers complete TV ids, player names, qualities and emoji.
 */
package space.lorrano.urltv;

import static net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument;
import static net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_408;
import net.minecraft.class_640;

/**
 * Client-side /tv command tree. Commands that open a screen only set a pending field here, and
 * tick() opens the screen once the command screen has closed.
 */
@Environment(EnvType.CLIENT)
public final class TvCommands {
    /**
     * Every command, suggestion and tick() reads and changes TV state only through this manager,
     * and each screen that tick() opens receives it too.
     */
    private final TvManager manager;
    /**
     * Holds one TV only. A second request made before the next tick replaces the first.
     */
    private TvDefinition pendingSettings;
    /**
     * Each flag stays set until tick() actually opens its screen.
     */
    private boolean pendingRoomPlayers;
    /**
     * Set by both "room list" and "room browse". Unlike pendingRoomPlayers, no manager call has to
     * succeed before it is set.
     */
    private boolean pendingRoomBrowser;
    /**
     * Set by both "/tv advanced" and "/tv config". In tick() it is checked before the two room
     * flags, so it opens first when several were queued before the chat screen closed.
     */
    private boolean pendingAdvancedSettings;

    /**
     * Only stores the manager. No command exists until register() is called, and nothing is queued
     * until a handler runs.
     */
    public TvCommands(TvManager manager) {
        this.manager = manager;
    }

    /** Opens a queued screen once the chat screen has closed. */
    public void tick() {
        // Read before the screen check, but cleared only after it, so a request made from chat
        // waits rather than being lost.
        TvDefinition television = pendingSettings;
        // Early exit for the common case where nothing is queued, so the client instance is not
        // even fetched.
        if (television == null && !pendingRoomPlayers && !pendingRoomBrowser && !pendingAdvancedSettings)
            return;
        // The screen check, the player and world checks, and each method_1507 call below all go
        // through this one client instance.
        class_310 client = class_310.method_1551();
        // While field_1755 is a class_408, nothing is cleared, so the same request is retried on
        // every tick until that screen is gone.
        if (client.field_1755 instanceof class_408)
            return;
        // Cleared before the checks below. If the player or world is missing, or the TV no longer
        // matches, the settings request is dropped rather than retried. The three flags are not
        // cleared here.
        pendingSettings = null;

        // This compares references, not ids. A TV that was removed, or replaced by another object
        // under the same id, fails this check, so a stale definition never reaches
        // TvControlScreen.
        if (television != null && client.field_1724 != null && client.field_1687 != null
                && manager.find(television.id).orElse(null) == television) {
            // The definition passed on is the one the reference check has just matched to the
            // manager's current entry.
            client.method_1507(new TvControlScreen(manager, television));
            // At most one screen opens per tick. Any flags that are still set are left for a later
            // tick.
            return;
        }
        // When several flags are set, advanced settings win, then room players, then the room
        // browser. Each flag is cleared only in the branch that opens its screen.
        if (pendingAdvancedSettings && client.field_1724 != null && client.field_1687 != null) {
            // The flag is cleared before the screen is created, so the next tick does not open a
            // second copy.
            pendingAdvancedSettings = false;
            // Each of the three flag screens gets null as its second argument, while the settings
            // screen gets a TvDefinition.
            client.method_1507(new TvAdvancedSettingsScreen(manager, null));
        } else if (pendingRoomPlayers && client.field_1724 != null && client.field_1687 != null) {
            // This is reached only when advanced settings were not pending or could not open this
            // tick.
            pendingRoomPlayers = false;
            // openRoomPlayers has already called roomMembers() without an exception before this
            // flag could be set.
            client.method_1507(new TvRoomPlayersScreen(manager, null));
        } else if (pendingRoomBrowser && client.field_1724 != null && client.field_1687 != null) {
            // Lowest priority. If player or world is still missing, the flag stays set and this
            // branch is tried again on later ticks.
            pendingRoomBrowser = false;
            // The room browser is opened without the room check that the room-players path makes
            // first.
            client.method_1507(new TvRoomBrowserScreen(manager, null));
        }
    }

    /** Queues a GUI to open after the slash-command screen has closed. */
    private void queueSettings(TvDefinition television) {
        // Last call wins: only one TV can wait for tick().
        pendingSettings = television;
    }

    /**
     * Registers the whole /tv tree. Handlers return 1 on success and 0 after reporting an error.
     * list returns the number of TVs shown.
     */
    public void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        // The root literal also has executes(help), so "/tv" on its own prints the same text as
        // "/tv help".
        dispatcher.register(literal("tv")
                .executes(this::help)
                .then(literal("help").executes(this::help))
                .then(literal("advanced").executes(c -> {
                    // "advanced" and "config" are aliases. Both only set the flag, and the screen
                    // opens from tick().
                    pendingAdvancedSettings = true;
                    // The 1 only means the request was queued. tick() opens the screen later, once
                    // the chat screen has closed and a player and world exist.
                    return 1;
                }))
                .then(literal("config").executes(c -> {
                    // The same body as "advanced", so both literals behave identically.
                    pendingAdvancedSettings = true;
                    return 1;
                }))
                .then(literal("room")
                        .then(literal("host").executes(this::hostRoom))
                        .then(literal("list").executes(this::openRoomBrowser))
                        .then(literal("browse").executes(this::openRoomBrowser))
                        .then(literal("join").then(argument("invite", StringArgumentType.greedyString()).executes(this::joinRoom)))
                        .then(literal("leave").executes(this::leaveRoom))
                        .then(literal("destroy").executes(this::destroyRoom))
                        .then(literal("players").executes(this::openRoomPlayers))
                        .then(literal("copy").executes(this::copyInvite))
                        .then(literal("status").executes(c -> {
                            // Builds the text directly rather than through ok(), so the status
                            // line uses field_1075 instead of ok's field_1060 formatting.
                            c.getSource().sendFeedback(class_2561.method_43470("[SimpleTV] " + manager.roomStatus()).method_27692(class_124.field_1075));
                            return 1;
                        }))
                        .then(literal("invite")
                                .then(argument("address", StringArgumentType.string())
                                        .suggests(this::suggestPlayers)
                                        .executes(this::showInvite))))
                .then(literal("relay")
                        .executes(this::showRelayStatus)
                        .then(literal("status").executes(this::showRelayStatus))
                        .then(literal("reconnect").executes(c -> {
                            // This lambda has no try block, so a RuntimeException from
                            // reconnectRelay is not passed through fail. The success line is sent
                            // only after the call returns.
                            manager.reconnectRelay();
                            ok(c, TvI18n.text("방 초대 서비스에 다시 연결합니다.", "Reconnecting to room invitations."));
                            return 1;
                        }))
                        .then(literal("url").then(argument("url", StringArgumentType.greedyString()).executes(this::setRelayUrl))))
                .then(literal("global")
                        .then(literal("distance-volume")
                                .executes(c -> {
                                    // With no argument this only reports the current global
                                    // setting. The boolean child below changes it.
                                    c.getSource().sendFeedback(class_2561.method_43470(TvI18n.text("[SimpleTV] 전역 거리별 음량: ",
                                            "[SimpleTV] Global distance-based volume: ")
                                            + (manager.distanceAttenuationEnabled()
                                            ? TvI18n.text("켜짐", "enabled") : TvI18n.text("꺼짐", "disabled")))
                                            .method_27692(class_124.field_1075));
                                    return 1;
                                })
                                .then(argument("enabled", BoolArgumentType.bool()).executes(this::setGlobalDistanceVolume))))
                .then(literal("react")
                        .then(argument("targetOrEmoji", StringArgumentType.string())
                                .suggests(this::suggestReactionTargetOrEmoji)
                                .executes(this::sendLookedAtReaction)
                                .then(argument("emoji", StringArgumentType.string())
                                        .suggests(this::suggestReactions)
                                        .executes(this::sendNamedReaction))))
                .then(literal("create")
                        .then(argument("id", StringArgumentType.word())
                                .executes(c -> create(c, 4.0f, 2.25f, false))
                                .then(literal("private").executes(c -> create(c, 4.0f, 2.25f, false)))
                                .then(literal("public").executes(c -> create(c, 4.0f, 2.25f, true)))
                                .then(argument("width", FloatArgumentType.floatArg(0.5f, 128.0f))
                                        .then(argument("height", FloatArgumentType.floatArg(0.5f, 72.0f))
                                                .executes(c -> create(c, FloatArgumentType.getFloat(c, "width"),
                                                        FloatArgumentType.getFloat(c, "height"), false))
                                                .then(literal("private").executes(c -> create(c, FloatArgumentType.getFloat(c, "width"),
                                                        FloatArgumentType.getFloat(c, "height"), false)))
                                                .then(literal("public").executes(c -> create(c, FloatArgumentType.getFloat(c, "width"),
                                                        FloatArgumentType.getFloat(c, "height"), true)))))))
                .then(literal("move").then(tvArgument().executes(c -> withTv(c, tv -> {
                    // The same manager call is made for shared and private TVs. Only the message
                    // differs, telling the player that a shared TV moves in their own view only.
                    manager.move(tv);
                    ok(c, tv.shared ? TvI18n.text("내 화면에서만 TV를 현재 시선 앞으로 옮겼습니다: ", "Moved the TV in front of your view only: ") + tv.id
                            : TvI18n.text("TV를 현재 시선 앞으로 옮겼습니다: ", "Moved the TV in front of your view: ") + tv.id);
                }))))
                .then(literal("place").then(tvArgument().executes(c -> withTv(c, tv -> {
                    // This only starts placement. The TV's final position is set later, on the
                    // right-click the message asks for, not by this command.
                    manager.startGazePlacement(tv);
                    ok(c, TvI18n.text("원하는 곳을 바라보고 우클릭해 배치를 확정하세요: ", "Look where you want it and right-click to confirm placement: ") + tv.id);
                }))))
                .then(literal("follow").then(tvArgument().then(argument("enabled", BoolArgumentType.bool()).executes(c ->
                        withTv(c, tv -> {
                            // Reads the argument inside the action, after withTv has already
                            // confirmed that the id exists.
                            boolean enabled = BoolArgumentType.getBool(c, "enabled");
                            manager.setViewLocked(tv, enabled);
                            ok(c, TvI18n.text("내 화면 고정: ", "View lock: ")
                                    + (enabled ? TvI18n.text("켜짐", "enabled") : TvI18n.text("꺼짐", "disabled"))
                                    + " (" + tv.id + ")");
                        })))))
                .then(literal("pet")
                        .executes(c -> withLookedAtTv(c, tv -> togglePet(c, tv)))
                        .then(tvArgument().executes(c -> withTv(c, tv -> togglePet(c, tv)))))
                .then(literal("url").then(tvArgument().then(argument("url", StringArgumentType.greedyString()).executes(c -> withTv(c, tv -> {
                    // The URL is a greedy string, so everything after the id is passed whole,
                    // spaces included. The message says "resolving" because the result is not
                    // known when the command returns.
                    manager.setUrlAndPlay(tv, StringArgumentType.getString(c, "url"));
                    ok(c, TvI18n.text("URL/플레이리스트를 분석해 대기열에 추가합니다: ", "Resolving the URL/playlist and adding it to the queue: ") + tv.id);
                })))))
                .then(literal("queue")
                        .then(tvArgument()
                                .then(literal("list").executes(c -> withTv(c, tv -> showQueue(c, tv))))
                                .then(literal("next").executes(c -> withTv(c, tv -> {
                                    // A false result from next is reported as a skip vote. A true
                                    // result with playbackState "stopped" means the played item
                                    // was the last one in the queue.
                                    boolean advanced = manager.next(tv);
                                    ok(c, advanced ? "stopped".equals(tv.playbackState)
                                            ? TvI18n.text("재생한 항목을 제거했고 대기열 재생이 끝났습니다.", "Removed the played item and reached the end of the queue.")
                                            : TvI18n.text("다음 영상을 재생합니다: ", "Playing next video: ") + manager.currentTitle(tv)
                                            : TvI18n.text("현재 영상에 스킵 표를 보냈습니다.", "Voted to skip the current video."));
                                })))
                                .then(literal("previous").executes(c -> withTv(c, tv -> {
                                    // previous has no return value, so the message always shows
                                    // whatever currentTitle reports after the call.
                                    manager.previous(tv);
                                    ok(c, TvI18n.text("이전 영상을 재생합니다: ", "Playing previous video: ") + manager.currentTitle(tv));
                                })))
                                .then(literal("clear").executes(c -> withTv(c, tv -> {
                                    // Clears the queue of this TV only. The id is echoed rather
                                    // than a count.
                                    manager.clearQueue(tv);
                                    ok(c, TvI18n.text("대기열을 모두 비웠습니다: ", "Cleared the queue: ") + tv.id);
                                })))
                                .then(literal("play").then(argument("number", IntegerArgumentType.integer(1, 128)).executes(c -> withTv(c, tv -> {
                                    // Users count from 1 and the manager counts from 0: "play 3"
                                    // becomes index 2. Only the 1–128 bound is checked here, not
                                    // the queue length.
                                    int index = IntegerArgumentType.getInteger(c, "number") - 1;
                                    manager.playQueueIndex(tv, index);
                                    // (index + 1) turns the value back into the number the user
                                    // typed. With "play 3", index is 2 and the message says item
                                    // 3.
                                    ok(c, TvI18n.text("대기열 ", "Playing queue item ") + (index + 1) + TvI18n.text("번을 재생합니다: ", ": ") + manager.currentTitle(tv));
                                }))))
                                .then(literal("remove").then(argument("number", IntegerArgumentType.integer(1, 128)).executes(c -> withTv(c, tv -> {
                                    // Uses the same 1-based to 0-based shift as play, with the
                                    // same 1–128 argument bound.
                                    int index = IntegerArgumentType.getInteger(c, "number") - 1;
                                    manager.removeQueueEntry(tv, index);
                                    // In English the second piece is just ".", so the message
                                    // reads "Removed queue item 3.".
                                    ok(c, TvI18n.text("대기열 ", "Removed queue item ") + (index + 1) + TvI18n.text("번을 삭제했습니다.", "."));
                                }))))))
                .then(literal("play").then(tvArgument().executes(c -> withTv(c, tv -> { manager.play(tv); ok(c, TvI18n.text("재생 명령을 보냈습니다: ", "Sent play command: ") + tv.id); }))))
                .then(literal("pause").then(tvArgument().executes(c -> withTv(c, tv -> { manager.pause(tv); ok(c, TvI18n.text("일시정지했습니다: ", "Paused: ") + tv.id); }))))
                .then(literal("stop").then(tvArgument().executes(c -> withTv(c, tv -> { manager.stop(tv); ok(c, TvI18n.text("정지했습니다: ", "Stopped: ") + tv.id); }))))
                .then(literal("volume").then(tvArgument()
                        .then(argument("volume", IntegerArgumentType.integer(0, TvDefinition.MAX_VOLUME)).executes(c -> withTv(c, tv -> {
                    // Brigadier has already rejected values outside 0 to MAX_VOLUME before this
                    // line runs.
                    int volume = IntegerArgumentType.getInteger(c, "volume");
                    manager.setVolume(tv, volume);
                    // For a shared TV the message calls the volume personal; the manager call is
                    // the same in both cases.
                    ok(c, (tv.shared ? TvI18n.text("내 TV 음량을 ", "Set personal TV volume to ") : TvI18n.text("TV 음량을 ", "Set TV volume to ")) + volume + TvI18n.text("%로 설정했습니다: ", "%: ") + tv.id);
                })))))
                .then(literal("quality").then(tvArgument()
                        .then(argument("quality", StringArgumentType.word()).suggests(this::suggestQualities).executes(c -> withTv(c, tv -> {
                    // Any single word reaches the manager, not only the suggested numbers.
                    manager.setVideoQuality(tv, StringArgumentType.getString(c, "quality"));
                    // The message prints videoQuality(tv) read back after the change, so it shows
                    // the value the manager kept rather than the typed word.
                    ok(c, (tv.shared ? TvI18n.text("내 목표 화질을 ", "Set personal target quality to ") : TvI18n.text("목표 화질을 ", "Set target quality to ")) + manager.videoQuality(tv)
                            + TvI18n.text("p로 설정했습니다: ", "p: ") + tv.id);
                })))))
                .then(literal("speed").then(tvArgument()
                        .then(argument("multiplier", FloatArgumentType.floatArg(TvDefinition.MIN_PLAYBACK_SPEED, TvDefinition.MAX_PLAYBACK_SPEED)).executes(c -> withTv(c, tv -> {
                    // Bounded by the MIN_PLAYBACK_SPEED and MAX_PLAYBACK_SPEED constants at parse
                    // time.
                    float speed = FloatArgumentType.getFloat(c, "multiplier");
                    manager.setPlaybackSpeed(tv, speed);
                    // Always two decimals with a '.' because of Locale.ROOT: 1.5 prints as "1.50x"
                    // and 2 prints as "2.00x".
                    ok(c, TvI18n.text("재생 배속을 ", "Set playback speed to ")
                            + String.format(Locale.ROOT, "%.2fx", speed) + TvI18n.text("로 설정했습니다: ", ": ") + tv.id);
                })))))
                .then(literal("distance").then(tvArgument()
                        .then(argument("blocks", FloatArgumentType.floatArg(2.0f, 128.0f)).executes(c -> withTv(c, tv -> {
                    // Brigadier limits this to 2–128 blocks before the handler runs.
                    float distance = FloatArgumentType.getFloat(c, "blocks");
                    manager.setDistance(tv, distance);
                    // trim keeps the message short: 16.0 prints as "16" and 12.5 as "12.5".
                    ok(c, (tv.shared ? TvI18n.text("내 소리 도달거리를 ", "Set personal audio range to ") : TvI18n.text("소리 도달거리를 ", "Set audio range to ")) + trim(distance) + TvI18n.text("블록으로 설정했습니다: ", " blocks: ") + tv.id);
                })))))
                .then(literal("repeat").then(tvArgument().then(argument("enabled", BoolArgumentType.bool()).executes(c -> withTv(c, tv -> {
                    boolean repeat = BoolArgumentType.getBool(c, "enabled");
                    // Repeat is set per TV, and showInfo reports it under "Queue repeat".
                    manager.setRepeat(tv, repeat);
                    ok(c, TvI18n.text("반복 재생: ", "Repeat: ")
                            + (repeat ? TvI18n.text("켜짐", "enabled") : TvI18n.text("꺼짐", "disabled"))
                            + " (" + tv.id + ")");
                })))))
                .then(literal("skip").executes(c -> withLookedAtTv(c, tv -> voteSkip(c, tv)))
                        .then(tvArgument().executes(c -> withTv(c, tv -> voteSkip(c, tv)))))
                .then(literal("edit").then(tvArgument().executes(c -> withTv(c, this::queueSettings))))
                .then(literal("settings").executes(this::openLookedAtSettings)
                        .then(tvArgument().executes(c -> withTv(c, this::queueSettings))))
                .then(literal("render").then(tvArgument().then(argument("mode", StringArgumentType.word()).executes(c -> withTv(c, tv -> {
                    // The mode word is not checked here. The confirmation shows
                    // renderModeLabel(tv), read back after the call.
                    manager.setRenderMode(tv, StringArgumentType.getString(c, "mode"));
                    ok(c, TvI18n.text("렌더 모드: ", "Render mode: ") + manager.renderModeLabel(tv) + " (" + tv.id + ")");
                })))))
                .then(literal("rotate").then(tvArgument()
                        .then(argument("yaw", FloatArgumentType.floatArg(-180f, 180f))
                                .then(argument("pitch", FloatArgumentType.floatArg(-89f, 89f))
                                        .then(argument("roll", FloatArgumentType.floatArg(-180f, 180f)).executes(c -> withTv(c, tv -> {
                    // The three angles are read in yaw, pitch, roll order. Pitch is limited to
                    // −89..89, while yaw and roll allow −180..180.
                    manager.setRotation(tv, FloatArgumentType.getFloat(c, "yaw"),
                            FloatArgumentType.getFloat(c, "pitch"),
                            FloatArgumentType.getFloat(c, "roll"));
                    // As with move, a shared TV's rotation is reported as applying to this
                    // player's view only.
                    ok(c, tv.shared ? TvI18n.text("내 화면에서만 TV 회전을 설정했습니다: ", "Set TV rotation only for your view: ") + tv.id
                            : TvI18n.text("TV 회전을 설정했습니다: ", "Set TV rotation: ") + tv.id);
                })))))))
                .then(literal("info").then(tvArgument().executes(c -> withTv(c, tv -> showInfo(c, tv)))))
                .then(literal("remove").then(tvArgument().executes(c -> withTv(c, tv -> {
                    // Both values are read before remove, so the message describes the TV and the
                    // host role as they were beforehand.
                    boolean shared = tv.shared;
                    boolean host = manager.isRoomHost();
                    // After this call the TV may be gone from the manager, which is why the
                    // message uses the values read above and the local tv reference.
                    manager.remove(tv);
                    // Three outcomes. A shared TV removed by the room host keeps the room open. A
                    // shared TV removed by anyone else reports leaving the room. A private TV
                    // reports deletion by id.
                    ok(c, shared ? host
                            ? TvI18n.text("공개 TV만 제거했습니다. 방은 계속 유지됩니다.", "Removed only the public TV. The room remains open.")
                            : TvI18n.text("공개 TV 방에서 나갔습니다.", "Left the public TV room.")
                            : TvI18n.text("TV를 삭제했습니다: ", "Deleted TV: ") + tv.id);
                }))))
                .then(literal("list").executes(this::list)));
    }

    /**
     * Returns a fresh node on each call, so children added under one subcommand do not show up
     * under another. The name "id" is what withTv and create read back.
     */
    private RequiredArgumentBuilder<FabricClientCommandSource, String> tvArgument() {
        // StringArgumentType.word() stops at the first space, so ids containing spaces cannot be
        // typed here.
        return argument("id", StringArgumentType.word()).suggests(this::suggestIds);
    }

    /**
     * The shared flag picks "public" in the message. Any RuntimeException from the manager becomes
     * a chat error and result 0.
     */
    private int create(CommandContext<FabricClientCommandSource> c, float width, float height, boolean shared) {
        // Width and height arrive already bounded by the argument types (0.5–128 and 0.5–72), or
        // as the 4 × 2.25 default when only an id and visibility are given.
        try {
            String id = StringArgumentType.getString(c, "id");
            // The messages use tv.id from the returned definition rather than the typed id.
            TvDefinition tv = manager.create(id, width, height, shared);
            ok(c, (shared ? TvI18n.text("공개", "Public") : TvI18n.text("개인", "Private")) + TvI18n.text(" TV를 만들었습니다: ", " TV created: ") + tv.id
                    + " (" + trim(width) + " × " + trim(height) + TvI18n.text("블록)", " blocks)"));
            // A second, differently formatted line shows the next command to run with the new id
            // filled in.
            c.getSource().sendFeedback(class_2561.method_43470("/tv url " + tv.id + TvI18n.text(" <URL> 로 영상을 재생하세요.", " <URL> to play a video."))
                    .method_27692(class_124.field_1080));
            return 1;
        } catch (RuntimeException exception) {
            fail(c, exception);
            return 0;
        }
    }

    /**
     * The same try/fail pattern as the no-argument form, with the port passed straight to
     * manager.hostRoom.
     */
    private int hostRoom(CommandContext<FabricClientCommandSource> c, int port) {
        try {
            // The string that manager.hostRoom returns is shown as the success message.
            ok(c, manager.hostRoom(port));
            return 1;
        } catch (RuntimeException exception) {
            fail(c, exception);
            return 0;
        }
    }

    /**
     * This is the form the "room host" literal calls.
     */
    private int hostRoom(CommandContext<FabricClientCommandSource> c) {
        try {
            ok(c, manager.hostRoom());
            return 1;
        } catch (RuntimeException exception) {
            fail(c, exception);
            return 0;
        }
    }

    private int joinRoom(CommandContext<FabricClientCommandSource> c) {
        try {
            // The greedy argument keeps the whole rest of the line, so a room code or an address
            // with ':' or '/' reaches joinRoom unsplit.
            String invite = StringArgumentType.getString(c, "invite");
            manager.joinRoom(invite);
            // The message is chosen from the form of the raw invite text, not from anything
            // joinRoom returns.
            ok(c, TvRelayClient.isRoomCode(invite)
                    ? TvI18n.text("6자리 참가 코드를 중계서버에서 확인합니다.", "Looking up the six-letter room code on the relay.")
                    : TvI18n.text("공개 TV 방에 연결을 시도합니다.", "Connecting to the public TV room."));
            return 1;
        } catch (RuntimeException exception) {
            fail(c, exception);
            return 0;
        }
    }

    /**
     * On success the command prints nothing. Any feedback has to come from the manager.
     */
    private int leaveRoom(CommandContext<FabricClientCommandSource> c) {
        try {
            // No feedback is sent here on success, and the same is true for destroyRoom.
            manager.leaveRoom();
            return 1;
        } catch (RuntimeException exception) {
            fail(c, exception);
            return 0;
        }
    }

    /**
     * Same shape as leaveRoom: no success message, only errors through fail.
     */
    private int destroyRoom(CommandContext<FabricClientCommandSource> c) {
        try {
            manager.destroyRoom();
            return 1;
        } catch (RuntimeException exception) {
            fail(c, exception);
            return 0;
        }
    }

    private int showInvite(CommandContext<FabricClientCommandSource> c) {
        try {
            // string() takes either a single unquoted word or a quoted string, so an address with
            // ':' or '/' must be typed in quotes to get here.
            String value = StringArgumentType.getString(c, "address");
            // Only a whole string of 1–16 letters, digits or underscores counts as a player name.
            // Anything else, such as a value containing '.', ':' or '/', is passed to roomInvite
            // as an external address, and that address is never echoed to chat.
            if (value.matches("[A-Za-z0-9_]{1,16}")) {
                // The message names the player returned by inviteRoomPlayer, not the typed value.
                String playerName = manager.inviteRoomPlayer(value);
                ok(c, TvI18n.text(playerName + "님에게 방 초대를 보냈습니다.",
                        "Sent a room invite to " + playerName + "."));
                // A second line in field_1080 formatting follows the green confirmation and
                // explains what the invited player will see.
                c.getSource().sendFeedback(class_2561.method_43470(TvI18n.text(
                        "상대방이 SimpleTV를 사용 중이면 왼쪽 위에 수락/거절 초대가 표시됩니다.",
                        "If they use SimpleTV, an Accept/Decline card appears at the upper left."))
                        .method_27692(class_124.field_1080));
                return 1;
            }
            // Reached only when the value is not a 1–16 character name.
            manager.roomInvite(value);
            ok(c, TvI18n.text("외부 초대 주소를 클립보드에 복사했습니다. 주소는 채팅에 표시하지 않습니다.",
                    "Copied the external invite URL to the clipboard. The address is hidden from chat."));
            return 1;
        } catch (RuntimeException exception) {
            fail(c, exception);
            return 0;
        }
    }

    /**
     * No try block; relayStatus() is read and printed as is, with the prefix added here.
     */
    private int showRelayStatus(CommandContext<FabricClientCommandSource> c) {
        c.getSource().sendFeedback(class_2561.method_43470(TvI18n.text("[SimpleTV] 방 초대 연결: ",
                "[SimpleTV] Room invitations: ") + manager.relayStatus()).method_27692(class_124.field_1075));
        return 1;
    }

    private int setRelayUrl(CommandContext<FabricClientCommandSource> c) {
        try {
            // The greedy argument lets a full URL, including "://", pass without quoting.
            String url = StringArgumentType.getString(c, "url");
            manager.setRelayUrl(url);
            // Prints manager.relayUrl(), the stored value, rather than the argument as typed.
            ok(c, TvI18n.text("방 초대 서비스 주소를 저장하고 다시 연결합니다: ",
                    "Saved the room invitation service URL and reconnecting: ") + manager.relayUrl());
            return 1;
        } catch (RuntimeException exception) {
            fail(c, exception);
            return 0;
        }
    }

    /**
     * The invite comes back from the manager, so this command takes no argument.
     */
    private int copyInvite(CommandContext<FabricClientCommandSource> c) {
        try {
            String invite = manager.copyRoomInvite();
            // Only a six-letter room code is echoed. Any other invite is reported as copied
            // without showing it.
            ok(c, TvRelayClient.isRoomCode(invite)
                    ? TvI18n.text("6자리 참가 코드를 클립보드에 복사했습니다: ",
                    "Copied the six-letter room code to the clipboard: ") + invite
                    : TvI18n.text("초대 주소를 클립보드에 복사했습니다. 주소는 채팅에 표시하지 않습니다.",
                    "Copied the invite URL to the clipboard. The address is hidden from chat."));
            return 1;
        } catch (RuntimeException exception) {
            fail(c, exception);
            return 0;
        }
    }

    /**
     * No try block, unlike most handlers. The message only states the chosen setting and does not
     * read it back from the manager.
     */
    private int setGlobalDistanceVolume(CommandContext<FabricClientCommandSource> c) {
        boolean enabled = BoolArgumentType.getBool(c, "enabled");
        manager.setDistanceAttenuationEnabled(enabled);
        ok(c, enabled
                ? TvI18n.text("전역 거리별 음량을 켰습니다.", "Global distance-based volume enabled.")
                : TvI18n.text("전역 거리별 음량을 껐습니다. 같은 차원 어디서나 설정 음량으로 들립니다.",
                "Global distance-based volume disabled. It now plays at the set volume anywhere in the same dimension."));
        return 1;
    }

    /** Opens the settings screen for the TV under the crosshair. */
    private int openLookedAtSettings(CommandContext<FabricClientCommandSource> c) {
        // Reuses queueSettings, so the crosshair TV waits in pendingSettings like one named by id.
        return withLookedAtTv(c, this::queueSettings);
    }

    /**
     * Only the room-players path calls the manager before queuing.
     */
    private int openRoomPlayers(CommandContext<FabricClientCommandSource> c) {
        try {
            // The result is discarded. The call is there so that an exception keeps the screen
            // from being queued and is reported through fail.
            manager.roomMembers();
            // Set only after roomMembers() returned without throwing.
            pendingRoomPlayers = true;
            return 1;
        } catch (RuntimeException exception) {
            fail(c, exception);
            return 0;
        }
    }

    /**
     * Registered under both "room list" and "room browse".
     */
    private int openRoomBrowser(CommandContext<FabricClientCommandSource> c) {
        // No room check is made here; the browser is queued unconditionally.
        pendingRoomBrowser = true;
        return 1;
    }

    private int sendLookedAtReaction(CommandContext<FabricClientCommandSource> c) {
        // In the one-argument form the word is the emoji, and the target is the TV under the
        // crosshair.
        String emoji = StringArgumentType.getString(c, "targetOrEmoji");
        // The emoji is read before the crosshair lookup, and it is passed on as typed.
        return withLookedAtTv(c, tv -> sendReaction(c, tv, emoji));
    }

    private int sendNamedReaction(CommandContext<FabricClientCommandSource> c) {
        // In the two-argument form the first word is the TV id and the second is the emoji.
        String id = StringArgumentType.getString(c, "targetOrEmoji");
        String emoji = StringArgumentType.getString(c, "emoji");
        // An unknown id is reported and returns 0 before any reaction is sent.
        TvDefinition television = manager.find(id).orElse(null);
        // This mirrors withTv's not-found branch, because the id comes from "targetOrEmoji" rather
        // than "id".
        if (television == null) {
            c.getSource().sendError(class_2561.method_43470(TvI18n.text("TV를 찾을 수 없습니다: ", "TV not found: ") + id));
            return 0;
        }
        try {
            sendReaction(c, television, emoji);
            return 1;
        } catch (RuntimeException exception) {
            fail(c, exception);
            return 0;
        }
    }

    /**
     * Has no try of its own. The callers catch its exceptions, through withLookedAtTv or the try
     * in sendNamedReaction.
     */
    private void sendReaction(CommandContext<FabricClientCommandSource> c, TvDefinition television, String emoji) {
        manager.sendRoomReaction(television, emoji);
        ok(c, TvI18n.text("TV 주변에 반응을 보냈습니다: ", "Sent a reaction around the TV: ") + emoji
                + " (" + television.id + ")");
    }

    /**
     * Like sendReaction, this relies on the withTv or withLookedAtTv wrapper for error reporting.
     */
    private void voteSkip(CommandContext<FabricClientCommandSource> c, TvDefinition television) {
        manager.voteSkip(television);
        ok(c, TvI18n.text("현재 영상에 스킵 표를 보냈습니다: ", "Voted to skip the current video: ") + television.id);
    }

    /**
     * Used by both "/tv pet" (crosshair) and "/tv pet <id>".
     */
    private void togglePet(CommandContext<FabricClientCommandSource> c, TvDefinition television) {
        // Toggles the current state, so each call flips pet mode.
        boolean enabled = !manager.petLocked(television);
        // The new state is written before the message, so the message reflects the value just set.
        manager.setPetLocked(television, enabled);
        ok(c, enabled
                ? TvI18n.text("펫 모드를 켰습니다. TV 각도는 고정되고 이동만 따라옵니다: ",
                "Pet mode enabled. The TV keeps its angle and follows movement only: ") + television.id
                : TvI18n.text("펫 모드를 끄고 현재 월드 위치에 TV를 놓았습니다: ",
                "Pet mode disabled; the TV remains at its current world position: ") + television.id);
    }

    /**
     * Resolves the "id" argument. An unknown id is reported and returns 0 without running the
     * action. Exceptions from the action are reported and also return 0.
     */
    private int withTv(CommandContext<FabricClientCommandSource> c, Consumer<TvDefinition> action) {
        // Every TV subcommand built on tvArgument() reads the same "id" name here.
        String id = StringArgumentType.getString(c, "id");
        // An empty Optional becomes null, which selects the not-found branch.
        TvDefinition tv = manager.find(id).orElse(null);
        if (tv == null) {
            c.getSource().sendError(class_2561.method_43470(TvI18n.text("TV를 찾을 수 없습니다: ", "TV not found: ") + id));
            return 0;
        }
        try {
            action.accept(tv);
            return 1;
        } catch (RuntimeException exception) {
            fail(c, exception);
            return 0;
        }
    }

    /**
     * Used by pet, skip, settings and react when no id is given.
     */
    private int withLookedAtTv(CommandContext<FabricClientCommandSource> c, Consumer<TvDefinition> action) {
        // Same contract as withTv, but the TV comes from the crosshair instead of an argument.
        TvDefinition television = manager.findLookedAt().orElse(null);
        if (television == null) {
            c.getSource().sendError(class_2561.method_43470(TvI18n.text("바라보는 곳에 TV가 없습니다.",
                    "There is no TV under your crosshair.")));
            return 0;
        }
        try {
            action.accept(television);
            return 1;
        } catch (RuntimeException exception) {
            fail(c, exception);
            return 0;
        }
    }

    /**
     * Unlike most handlers, the result can be above 1. With three TVs it returns 3.
     */
    private int list(CommandContext<FabricClientCommandSource> c) {
        // The same source feeds suggestIds, so the list shows the ids that tab completion offers.
        List<TvDefinition> televisions = manager.currentScopeTelevisions();
        if (televisions.isEmpty()) {
            c.getSource().sendFeedback(class_2561.method_43470(TvI18n.text("[SimpleTV] 이 월드/서버에 만든 TV가 없습니다.",
                    "[SimpleTV] No TVs have been created in this world/server."))
                    .method_27692(class_124.field_1054));
            // An empty list still counts as success and returns 1, not the size of 0.
            return 1;
        }
        // The header gives the count, e.g. "TV list (3)", and one line per TV follows.
        c.getSource().sendFeedback(class_2561.method_43470(TvI18n.text("[SimpleTV] TV 목록 (", "[SimpleTV] TV list (")
                + televisions.size() + TvI18n.text("개)", ")")).method_27692(class_124.field_1075));
        for (TvDefinition tv : televisions) {
            // Each line shows the visibility, the id and manager.status(tv), in field_1080
            // formatting.
            c.getSource().sendFeedback(class_2561.method_43470("• [" + (tv.shared ? TvI18n.text("공개", "Public")
                    : TvI18n.text("개인", "Private")) + "] " + tv.id
                    + " — " + manager.status(tv)).method_27692(class_124.field_1080));
        }
        // The result equals the number of TVs printed.
        return televisions.size();
    }

    /**
     * Prints three or four lines: a header, one long settings line, the current video and
     * submitter, then the URL.
     */
    private void showInfo(CommandContext<FabricClientCommandSource> c, TvDefinition tv) {
        c.getSource().sendFeedback(class_2561.method_43470("[SimpleTV] " + tv.id).method_27692(class_124.field_1075));
        // Rotation is read through yaw(), pitch() and roll(), while size, volume, speed and range
        // are read as fields.
        c.getSource().sendFeedback(class_2561.method_43470(TvI18n.text("종류: ", "Type: ")
                + (tv.shared ? TvI18n.text("공개 (배치·음량은 개인 설정)", "Public (placement and volume are personal)") : TvI18n.text("개인", "Private"))
                + TvI18n.text(" | 상태: ", " | Status: ") + manager.status(tv)
                + TvI18n.text(" | 크기: ", " | Size: ") + trim(tv.width) + " × " + trim(tv.height)
                + TvI18n.text(" | 회전: ", " | Rotation: ") + trim(tv.yaw()) + "/" + trim(tv.pitch()) + "/" + trim(tv.roll())
                + TvI18n.text(" | 렌더: ", " | Render: ") + manager.renderModeLabel(tv)
                + TvI18n.text(" | 내 화면 고정: ", " | View lock: ")
                + (tv.viewLocked ? TvI18n.text("켜짐", "enabled") : TvI18n.text("꺼짐", "disabled"))
                + TvI18n.text(" | 펫 모드: ", " | Pet mode: ")
                + (tv.petLocked ? TvI18n.text("켜짐", "enabled") : TvI18n.text("꺼짐", "disabled"))
                + TvI18n.text(" | 음량: ", " | Volume: ") + tv.volume + "%"
                + TvI18n.text(" | 화질: ", " | Quality: ") + manager.videoQuality(tv) + "p"
                + TvI18n.text(" | 배속: ", " | Speed: ") + String.format(Locale.ROOT, "%.2fx", tv.playbackSpeed)
                + TvI18n.text(" | 거리: ", " | Range: ") + trim(tv.maxDistance)
                + TvI18n.text(" | 대기열 반복: ", " | Queue repeat: ")
                + (tv.repeat ? TvI18n.text("켜짐", "enabled") : TvI18n.text("꺼짐", "disabled"))
                + TvI18n.text(" | 대기열: ", " | Queue: ") + tv.queue.size() + TvI18n.text("개", ""))
                .method_27692(class_124.field_1080));
        // The title and submitter come from the manager rather than from fields on tv.
        c.getSource().sendFeedback(class_2561.method_43470(TvI18n.text("현재 영상: ", "Current video: ") + manager.currentTitle(tv)
                + TvI18n.text(" | 등록: ", " | Added by: ") + manager.currentSubmitter(tv)).method_27692(class_124.field_1054));
        // Both a null and a blank url show as "(none)".
        c.getSource().sendFeedback(class_2561.method_43470("URL: " + (tv.url == null || tv.url.isBlank() ? TvI18n.text("(없음)", "(none)") : tv.url))
                .method_27692(class_124.field_1063));
    }

    /**
     * Numbering starts at 1, matching the numbers that "queue play" and "queue remove" accept.
     */
    private void showQueue(CommandContext<FabricClientCommandSource> c, TvDefinition tv) {
        // The manager returns the entries, and the same list is used for both the count and the
        // rows.
        List<TvQueueEntry> entries = manager.queueEntries(tv);
        c.getSource().sendFeedback(class_2561.method_43470("[SimpleTV] " + tv.id + TvI18n.text(" 대기열 (", " queue (")
                + entries.size() + TvI18n.text("개)", ")")).method_27692(class_124.field_1075));
        // The header with a count of 0 is still printed before the empty notice.
        if (entries.isEmpty()) {
            c.getSource().sendFeedback(class_2561.method_43470(TvI18n.text("대기열이 비어 있습니다.", "The queue is empty."))
                    .method_27692(class_124.field_1080));
            return;
        }
        // index is 0-based, and (index + 1) is printed, so the first entry shows as "1.".
        for (int index = 0; index < entries.size(); index++) {
            // displayTitle() supplies the title text, and submittedBy is printed as stored.
            TvQueueEntry entry = entries.get(index);
            // The same index drives both the ▶ marker and the highlight colour below.
            String marker = index == manager.currentQueueIndex(tv) ? "▶ " : "  ";
            // A blank label means the entry has no segment, and the " · " part is left out.
            String segment = TimedMediaSpec.segmentLabel(entry.startOffset, entry.playDuration);
            c.getSource().sendFeedback(class_2561.method_43470(marker + (index + 1) + ". " + entry.displayTitle()
                    + TvI18n.text(" — 등록: ", " — Added by: ") + entry.submittedBy
                    + (segment.isBlank() ? "" : " · " + segment)
                    + (entry.resolving ? TvI18n.text(" [분석 중]", " [resolving]") : ""))
                    .method_27692(index == manager.currentQueueIndex(tv) ? class_124.field_1054 : class_124.field_1080));
        }
    }

    /**
     * The text is fixed and is not generated from the tree in register(), so a change to one is
     * not reflected in the other.
     */
    private int help(CommandContext<FabricClientCommandSource> c) {
        // The header is the only line with UrlTvClient.VERSION and field_1075 formatting; the rest
        // use field_1080.
        c.getSource().sendFeedback(class_2561.method_43470("[SimpleTV " + UrlTvClient.VERSION + "] " + TvI18n.text("명령어", "Commands"))
                .method_27692(class_124.field_1075));
        c.getSource().sendFeedback(class_2561.method_43470(TvI18n.text("/tv room host, /tv room join <6자리코드|초대주소>, /tv room leave|status|copy|players|list",
                "/tv room host, /tv room join <6-letter-code|invite>, /tv room leave|status|copy|players|list")).method_27692(class_124.field_1080));
        c.getSource().sendFeedback(class_2561.method_43470(TvI18n.text("/tv room invite <닉네임>", "/tv room invite <name>")).method_27692(class_124.field_1080));
        c.getSource().sendFeedback(class_2561.method_43470("/tv relay status|reconnect, /tv relay url <wss://...>").method_27692(class_124.field_1080));
        c.getSource().sendFeedback(class_2561.method_43470("/tv url <id> <URL> [seconds], /tv play|pause|stop <id>, /tv queue <id> list")
                .method_27692(class_124.field_1080));
        c.getSource().sendFeedback(class_2561.method_43470(TvI18n.text("/tv queue <id> next|previous|clear|play <번호>|remove <번호>",
                "/tv queue <id> next|previous|clear|play <number>|remove <number>")).method_27692(class_124.field_1080));
        c.getSource().sendFeedback(class_2561.method_43470("/tv move|place <id>, /tv follow <id> <true|false>, /tv pet [id]")
                .method_27692(class_124.field_1080));
        c.getSource().sendFeedback(class_2561.method_43470("/tv volume <id> <0-300>, /tv quality <id> <2160|1440|1080|720|480|360|240>")
                .method_27692(class_124.field_1080));
        c.getSource().sendFeedback(class_2561.method_43470("/tv speed <id> <0.25-4.00>, /tv distance <id> <2-128>")
                .method_27692(class_124.field_1080));
        c.getSource().sendFeedback(class_2561.method_43470("/tv react [id] <\"👍\"|\"❤\"|\"😂\"|\"😮\"|\"👏\"|\"💀\"|\"❓\"|\"🖕\"|\"🦉\"|\"🔥\">, /tv skip [id]")
                .method_27692(class_124.field_1080));
        c.getSource().sendFeedback(class_2561.method_43470("/tv settings [id], /tv render <id> <normal|above-blocks|always>")
                .method_27692(class_124.field_1080));
        c.getSource().sendFeedback(class_2561.method_43470("/tv edit <id>, /tv rotate <id> <yaw> <pitch> <roll>, /tv repeat <id> <true|false>")
                .method_27692(class_124.field_1080));
        c.getSource().sendFeedback(class_2561.method_43470("/tv config (alias: /tv advanced), /tv global distance-volume <true|false>")
                .method_27692(class_124.field_1080));
        c.getSource().sendFeedback(class_2561.method_43470("/tv info <id>, /tv list, /tv remove <id>").method_27692(class_124.field_1080));
        return 1;
    }

    /**
     * Completes the "id" argument for every subcommand built through tvArgument().
     */
    private CompletableFuture<Suggestions> suggestIds(CommandContext<FabricClientCommandSource> c, SuggestionsBuilder builder) {
        for (TvDefinition tv : manager.currentScopeTelevisions()) {
            // The prefix match ignores case, but the id is suggested with its original case.
            if (tv.id.toLowerCase().startsWith(builder.getRemainingLowerCase())) builder.suggest(tv.id);
        }
        return builder.buildFuture();
    }

    /**
     * Completes the "address" argument of "room invite" with names from method_2880().
     */
    private CompletableFuture<Suggestions> suggestPlayers(CommandContext<FabricClientCommandSource> c, SuggestionsBuilder builder) {
        // No names are offered while method_1562() returns null.
        if (c.getSource().getClient().method_1562() != null) {
            // method_1562() is read again here after the null check above.
            for (class_640 entry : c.getSource().getClient().method_1562().method_2880()) {
                String name = entry.method_2966().name();
                if (name.toLowerCase().startsWith(builder.getRemainingLowerCase())) builder.suggest(name);
            }
        }
        return builder.buildFuture();
    }

    /**
     * Quality words are digits, so comparing with the lowercased remainder changes nothing.
     */
    private CompletableFuture<Suggestions> suggestQualities(CommandContext<FabricClientCommandSource> c, SuggestionsBuilder builder) {
        // These are suggestions only; the quality argument accepts any word.
        for (String quality : List.of("2160", "1440", "1080", "720", "480", "360", "240")) {
            // A partial input such as "1" offers "1440" and "1080".
            if (quality.startsWith(builder.getRemainingLowerCase())) builder.suggest(quality);
        }
        return builder.buildFuture();
    }

    /**
     * Emoji come from TvReactionTextures.emojis() in the order it returns.
     */
    private CompletableFuture<Suggestions> suggestReactions(CommandContext<FabricClientCommandSource> c, SuggestionsBuilder builder) {
        for (String emoji : TvReactionTextures.emojis()) {
            // Matched against getRemaining without lowering case, since emoji have no case.
            String quoted = StringArgumentType.escapeIfRequired(emoji);
            if (quoted.startsWith(builder.getRemaining())) builder.suggest(quoted);
        }
        return builder.buildFuture();
    }

    private CompletableFuture<Suggestions> suggestReactionTargetOrEmoji(CommandContext<FabricClientCommandSource> c,
                                                                         SuggestionsBuilder builder) {
        // Offers both TV ids and emoji, because the first react argument can be either.
        for (TvDefinition television : manager.currentScopeTelevisions()) {
            // Ids are matched ignoring case, as in suggestIds.
            if (television.id.toLowerCase().startsWith(builder.getRemainingLowerCase())) builder.suggest(television.id);
        }
        for (String emoji : TvReactionTextures.emojis()) {
            // Emoji are compared as quoted, case-sensitive text, as in suggestReactions.
            String quoted = StringArgumentType.escapeIfRequired(emoji);
            if (quoted.startsWith(builder.getRemaining())) builder.suggest(quoted);
        }
        return builder.buildFuture();
    }

    /**
     * Every success message gets the same prefix and field_1060 formatting. Errors go through fail
     * and sendError instead.
     */
    private static void ok(CommandContext<FabricClientCommandSource> c, String message) {
        c.getSource().sendFeedback(class_2561.method_43470("[SimpleTV] " + message).method_27692(class_124.field_1060));
    }

    /**
     * fail handles only RuntimeException. Each handler returns 0 itself after calling it.
     */
    private static void fail(CommandContext<FabricClientCommandSource> c, RuntimeException exception) {
        // A null message falls back to the simple class name, such as "IllegalStateException".
        String message = exception.getMessage();
        c.getSource().sendError(class_2561.method_43470("[SimpleTV] " + (message == null
                ? exception.getClass().getSimpleName() : message)));
    }

    /**
     * Used for width, height, distance and angles in messages, giving at most two decimals with no
     * trailing zeros.
     */
    private static String trim(float number) {
        // Whole numbers drop the decimal part: 4.0 prints as "4".
        if (number == Math.rint(number)) return Integer.toString((int) number);
        // Locale.ROOT guarantees a '.' for the regexes to match. 2.5 → "2.50" → "2.5"; 0.333 →
        // "0.33"; 1.999 → "2.00" → "2." → "2".
        return String.format(Locale.ROOT, "%.2f", number).replaceAll("0+$", "").replaceAll("\\.$", "");
    }
}
