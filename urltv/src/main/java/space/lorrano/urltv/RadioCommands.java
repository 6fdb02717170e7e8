/*
 * Registers a client-side /radio command tree whose subcommands call a shared RadioManager and
 * report the outcome as chat feedback. Subcommands that change state go through run, which invokes
 * the manager call and then prints either the success text or the exception's message. Bare
 * /radio, list and help instead read the manager or print fixed text directly. Every handler
 * returns 1, except run, which returns 0 when the wrapped call threw a RuntimeException.
 */
package space.lorrano.urltv;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_124;
import net.minecraft.class_2561;

@Environment(EnvType.CLIENT)
final class RadioCommands {
    /**
     * Set once in the constructor and shared by every handler; all reads and changes to radio
     * state go through it.
     */
    private final RadioManager radio;

    RadioCommands(RadioManager radio) { this.radio = radio; }

    void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(ClientCommandManager.literal("radio")
                .executes(context -> status(context.getSource()))
                .then(ClientCommandManager.literal("join")
                        .then(ClientCommandManager.argument("channel", StringArgumentType.word())
                                .executes(context -> run(context.getSource(),
                                        () -> radio.join(StringArgumentType.getString(context, "channel")),
                                        TvI18n.text("라디오 채널에 연결 중입니다: ", "Connecting to radio channel: ")
                                                + StringArgumentType.getString(context, "channel")))))
                .then(ClientCommandManager.literal("leave").executes(context -> run(context.getSource(), radio::leave,
                        TvI18n.text("라디오 채널에서 나갔습니다.", "Left the radio channel."))))
                .then(ClientCommandManager.literal("add")
                        .then(ClientCommandManager.argument("url", StringArgumentType.greedyString())
                                .executes(context -> run(context.getSource(),
                                        () -> radio.add(StringArgumentType.getString(context, "url")),
                                        TvI18n.text("노래를 대기열에 요청했습니다.", "Requested the track for the queue.")))))
                .then(ClientCommandManager.literal("volume")
                        .then(ClientCommandManager.argument("percent", IntegerArgumentType.integer(0, 300))
                                .executes(context -> {
                                    // The parser already limits percent to 0..300, so input like
                                    // 301 is rejected before this handler runs and the manager
                                    // only receives values in that range.
                                    int value = IntegerArgumentType.getInteger(context, "percent");
                                    return run(context.getSource(), () -> radio.setVolume(value),
                                            TvI18n.text("개인 라디오 음량: ", "Personal radio volume: ") + value + "%");
                                })))
                .then(ClientCommandManager.literal("list").executes(context -> list(context.getSource())))
                .then(ClientCommandManager.literal("queue").executes(context -> run(context.getSource(), radio::openQueueScreen, TvI18n.text("라디오 대기열 창을 열었습니다.", "Opened the radio queue."))))
                .then(ClientCommandManager.literal("skip").executes(context -> run(context.getSource(), radio::voteSkip, TvI18n.text("현재 곡에 스킵 투표했습니다.", "Voted to skip the current track."))))
                .then(ClientCommandManager.literal("help").executes(context -> help(context.getSource()))));
    }

    private int status(FabricClientCommandSource source) {
        // Not being in a channel is still reported as success (1), with a hint on how to join.
        if (!radio.joined()) {
            message(source, TvI18n.text("[SimpleTV 라디오] 참가 중인 채널이 없습니다. /radio join <채널>", "[SimpleTV Radio] Not in a channel. /radio join <channel>"), class_124.field_1054);
            return 1;
        }
        message(source, TvI18n.text("[SimpleTV 라디오] 채널: ", "[SimpleTV Radio] Channel: ") + radio.channel()
                + TvI18n.text(" · 개인 음량: ", " · Personal volume: ") + radio.volume() + "%", class_124.field_1075);
        return 1;
    }

    private int list(FabricClientCommandSource source) {
        // The header is printed before the empty check, so an empty queue still shows "(0)"
        // followed by the empty notice.
        List<RadioTrack> tracks = radio.tracks();
        message(source, TvI18n.text("[SimpleTV 라디오] 노래 목록 (", "[SimpleTV Radio] Track list (") + tracks.size() + ")", class_124.field_1075);
        if (tracks.isEmpty()) {
            message(source, TvI18n.text("대기열이 비어 있습니다.", "The queue is empty."), class_124.field_1080);
            return 1;
        }
        for (int index = 0; index < tracks.size(); index++) {
            RadioTrack track = tracks.get(index);
            // The track whose id equals the manager's current track id gets the arrow marker; the
            // others get two spaces so the numbers line up. Numbering is one-based (index 0 prints
            // "1.").
            String marker = track.id.equals(radio.currentTrackId()) ? "▶ " : "  ";
            // A blank segment label leaves out the trailing " · segment" part, so tracks without a
            // timed segment show only their title and who added them.
            String segment = TimedMediaSpec.segmentLabel(track.startOffset, track.playDuration);
            message(source, marker + (index + 1) + ". " + track.displayTitle()
                            + TvI18n.text(" · 추가: ", " · Added by: ") + track.addedBy
                            + (segment.isBlank() ? "" : " · " + segment),
                    class_124.field_1080);
        }
        return 1;
    }

    private int help(FabricClientCommandSource source) {
        message(source, "/radio join <channel>, /radio leave, /radio add <URL> [seconds]", class_124.field_1075);
        message(source, "/radio list, /radio queue, /radio skip, /radio volume <0-300>", class_124.field_1075);
        return 1;
    }

    /**
     * The success text is sent only if the action returns normally. For a RuntimeException, its
     * message is shown, or its simple class name if the message is null, and 0 is returned instead
     * of 1. Checked exceptions cannot arise here because Runnable.run declares none.
     */
    private static int run(FabricClientCommandSource source, Runnable action, String success) {
        try {
            action.run();
            message(source, TvI18n.text("[SimpleTV 라디오] ", "[SimpleTV Radio] ") + success, class_124.field_1060);
            return 1;
        } catch (RuntimeException error) {
            message(source, TvI18n.text("[SimpleTV 라디오] ", "[SimpleTV Radio] ") + (error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage()), class_124.field_1061);
            return 0;
        }
    }

    /**
     * All feedback goes through here, so each line is sent as one component carrying the given
     * formatting constant.
     */
    private static void message(FabricClientCommandSource source, String value, class_124 formatting) {
        source.sendFeedback(class_2561.method_43470(value).method_27692(formatting));
    }
}
