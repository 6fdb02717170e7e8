/*
 * Screen that lists the relay TV rooms from TvManager in pages, each row with a room button and a
 * Join button, plus paging arrows, Refresh and Close. method_25426 requests the directory once,
 * records its revision and lays out buttons for the current page. method_25393 compares
 * TvManager's revision with the one recorded and, when they differ, updates the feedback line and
 * calls method_41843. method_25394 draws the panel, subtitle, empty-list message, page counter and
 * feedback text each frame. Sizes follow field_22789 and field_22790, so the panel and the row
 * count depend on them.
 */
package space.lorrano.urltv;

import java.util.List;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
final class TvRoomBrowserScreen extends class_437 {
    private static final int MAX_PANEL_WIDTH = 390;
    private static final int MAX_PAGE_SIZE = 8;
    /**
     * Rows are 22 apart while buttons are 19 tall, leaving a 3-unit gap.
     */
    private static final int ROW_HEIGHT = 22;

    private final TvManager manager;
    private final class_437 parent;
    private int page;
    /**
     * Revision seen at the last layout; method_25393 compares it with TvManager's current one.
     */
    private long directoryRevision;
    /**
     * Makes only the first method_25426 call fetch the directory, not every later call.
     */
    private boolean requested;
    /**
     * Stays true after a successful joinRoom call; it disables the row buttons at later layouts
     * and makes join() ignore further clicks.
     */
    private boolean joining;
    private String feedback = "";
    private int feedbackColor = TvUiTheme.MUTED;

    TvRoomBrowserScreen(TvManager manager, class_437 parent) {
        super(class_2561.method_43470(TvI18n.text("SimpleTV 방 목록", "SimpleTV Rooms")));
        this.manager = manager;
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        if (!requested) {
            requested = true;
            refresh();
        }
        final List<TvRelayRoomInfo> rooms = manager.roomDirectory();
        directoryRevision = manager.roomDirectoryRevision();
        final int pageSize = pageSize();
        final int maxPage = maxPage(rooms.size(), pageSize);
        // The list may have shrunk since the last layout: with page 2 and 17 rooms falling to 5 at
        // 8 per page, maxPage becomes 0 and page drops to 0.
        page = Math.clamp(page, 0, maxPage);
        final int panelWidth = panelWidth();
        final int panelLeft = field_22789 / 2 - panelWidth / 2;
        final int contentLeft = panelLeft + 10;
        final int contentWidth = panelWidth - 20;
        final int rowsTop = panelTop() + 44;
        final int from = page * pageSize;
        final int to = Math.min(rooms.size(), from + pageSize);
        for (int index = from; index < to; index++) {
            final TvRelayRoomInfo room = rooms.get(index);
            final int y = rowsTop + (index - from) * ROW_HEIGHT;
            final int requestWidth = 82;
            // Leaves room for the 82-wide Join button and a 6 gap; with panel width 390,
            // contentWidth is 370 and roomWidth 282.
            final int roomWidth = contentWidth - requestWidth - 6;
            // The "/100" is fixed text, not read from the room.
            final String label = room.id() + "  ·  " + room.hostName() + "  ·  "
                    + room.memberCount() + "/100"
                    + (room.inviteOnly() ? "  ·  " + TvI18n.text("초대됨", "Invited") : "")
                    + (room.hostReconnecting()
                    ? TvI18n.text("  ·  방장 재연결 중", "  ·  Host reconnecting") : "");
            // The label is cut to roomWidth - 10, but never to less than 20.
            final var roomButton = method_37063(new TvUiButton(
                    contentLeft, y, roomWidth, 19,
                    class_2561.method_43470(field_22793.method_27523(label, Math.max(20, roomWidth - 10))),
                    ignored -> join(room),
                    TvUiButton.Kind.NORMAL
            ));
            final var joinButton = method_37063(new TvUiButton(
                    contentLeft + roomWidth + 6, y, requestWidth, 19,
                    class_2561.method_43470(TvI18n.text("참가", "Join")),
                    ignored -> join(room),
                    TvUiButton.Kind.ACCENT
            ));
            // Both buttons call join, so both are disabled when the room is not joinable or a join
            // is already under way.
            roomButton.field_22763 = room.canJoin() && !joining;
            joinButton.field_22763 = room.canJoin() && !joining;
        }
        // Controls sit below a full page of rows whatever the row count, so they stay put on a
        // short last page.
        final int controlsY = rowsTop + pageSize * ROW_HEIGHT + 7;
        final var previous = method_37063(new TvUiButton(
                contentLeft, controlsY, 28, 19, class_2561.method_43470("‹"),
                ignored -> changePage(-1), TvUiButton.Kind.NORMAL
        ));
        previous.field_22763 = page > 0;
        final var next = method_37063(new TvUiButton(
                contentLeft + 32, controlsY, 28, 19, class_2561.method_43470("›"),
                ignored -> changePage(1), TvUiButton.Kind.NORMAL
        ));
        next.field_22763 = page < maxPage;
        method_37063(new TvUiButton(
                contentLeft + 66, controlsY, 88, 19,
                class_2561.method_43470(TvI18n.text("새로고침", "Refresh")),
                ignored -> refresh(), TvUiButton.Kind.NORMAL
        ));
        method_37063(new TvUiButton(
                contentLeft + contentWidth - 70, controlsY, 70, 19,
                class_2561.method_43470(TvI18n.text("닫기", "Close")),
                ignored -> method_25419(), TvUiButton.Kind.NORMAL
        ));
    }

    @Override
    public void method_25393() {
        if (manager.roomDirectoryRevision() != directoryRevision) {
            syncDirectoryFeedback();
            method_41843();
        }
    }

    @Override
    public void method_25394(
            class_332 context, int mouseX, int mouseY,
            float delta
    ) {
        TvUiTheme.background(context, field_22789, field_22790);
        final int panelWidth = panelWidth();
        final int panelHeight = panelHeight();
        final int panelLeft = field_22789 / 2 - panelWidth / 2;
        final int panelTop = panelTop();
        final int contentLeft = panelLeft + 10;
        final int contentWidth = panelWidth - 20;
        final int rowsTop = panelTop + 44;
        final int pageSize = pageSize();
        TvUiTheme.panel(context, panelLeft, panelTop, panelWidth, panelHeight);
        TvUiTheme.section(
                context, contentLeft - 2, rowsTop - 3, contentWidth + 4,
                pageSize * ROW_HEIGHT + 6
        );
        context.method_27534(field_22793, field_22785, field_22789 / 2, panelTop + 10, TvUiTheme.TEXT);
        final List<TvRelayRoomInfo> rooms = manager.roomDirectory();
        final boolean loading = manager.roomDirectoryLoading();
        final String directoryError = manager.roomDirectoryError();
        final String subtitle;
        // A failed load only replaces the subtitle when the list is empty; with cached rooms the
        // count is shown and the error appears through the feedback line.
        if (loading) {
            subtitle = rooms.isEmpty()
                    ? TvI18n.text("현재 서버의 TV 방을 불러오는 중입니다.", "Loading TV rooms on this server.")
                    : TvI18n.text("저장된 방 ", "Cached rooms: ") + rooms.size()
                    + TvI18n.text(" · 최신 목록 확인 중", " · checking for updates");
        } else if (rooms.isEmpty() && !directoryError.isBlank()) {
            subtitle = TvI18n.text("TV 방 목록을 불러오지 못했습니다.", "Could not load the TV room list.");
        } else {
            subtitle = rooms.isEmpty()
                    ? TvI18n.text("현재 서버에 생성된 TV 방이 없습니다.", "There are no TV rooms on this server.")
                    : TvI18n.text("현재 서버의 TV 방 ", "TV rooms on this server: ") + rooms.size();
        }
        context.method_27534(field_22793, class_2561.method_43470(subtitle), field_22789 / 2, panelTop + 25, TvUiTheme.MUTED);
        if (rooms.isEmpty()) {
            // The error text is shown only when not loading; it is centered in the rows area, so 8
            // rows place it 84 below rowsTop.
            final String emptyMessage = loading
                    ? TvI18n.text("중계 서버의 연결 또는 응답을 기다리는 중입니다.",
                    "Waiting for the relay connection or response.")
                    : !directoryError.isBlank()
                            ? directoryError
                            : TvI18n.text("새로고침 후 생성된 방이 여기에 표시됩니다.",
                            "Created rooms appear here after refresh.");
            context.method_27534(
                    field_22793,
                    class_2561.method_43470(field_22793.method_27523(emptyMessage, Math.max(20, contentWidth - 12))),
                    field_22789 / 2, rowsTop + Math.max(4, pageSize * ROW_HEIGHT / 2 - 4), TvUiTheme.MUTED
            );
        }
        final int maxPage = maxPage(rooms.size(), pageSize);
        // Shown 1-based, so an empty list reads "1 / 1".
        context.method_27534(
                field_22793, class_2561.method_43470((page + 1) + " / " + (maxPage + 1)),
                field_22789 / 2, rowsTop + pageSize * ROW_HEIGHT + 12, TvUiTheme.MUTED
        );
        if (!feedback.isBlank()) {
            context.method_27534(
                    field_22793, class_2561.method_43470(field_22793.method_27523(feedback, contentWidth)),
                    field_22789 / 2, panelTop + panelHeight - 14, feedbackColor
            );
        }
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }

    private void changePage(int direction) {
        // Re-reads the room count because the directory can change between layouts.
        final int maxPage = maxPage(manager.roomDirectory().size(), pageSize());
        page = Math.clamp(page + direction, 0, maxPage);
        method_41843();
    }

    private void refresh() {
        // An exception from refreshRoomDirectory becomes red feedback using its message, or its
        // class name when the message is null.
        try {
            manager.refreshRoomDirectory();
            syncDirectoryFeedback();
        } catch (RuntimeException error) {
            feedback = Objects.toString(error.getMessage(), error.getClass().getSimpleName());
            feedbackColor = TvUiTheme.DANGER;
        }
    }

    private void syncDirectoryFeedback() {
        // Loading wins over an error, but a loading error text is still shown in place of the
        // progress message.
        final String error = manager.roomDirectoryError();
        if (manager.roomDirectoryLoading()) {
            feedback = error.isBlank()
                    ? TvI18n.text("방 목록을 새로 불러오는 중입니다.", "Refreshing the TV room list.")
                    : error;
            feedbackColor = 0xFFCAB8F0;
        } else if (!error.isBlank()) {
            feedback = error;
            feedbackColor = TvUiTheme.DANGER;
        } else {
            feedback = TvI18n.text("방 목록을 갱신했습니다.", "The TV room list is up to date.");
            feedbackColor = TvUiTheme.SUCCESS;
        }
    }

    private void join(TvRelayRoomInfo room) {
        // Ignores clicks while a join is in progress, and a room that cannot be joined shows
        // feedback instead of joining.
        if (joining) {
            return;
        }
        if (!room.canJoin()) {
            feedback = TvI18n.text("현재 이 TV 방에는 참가할 수 없습니다.", "This TV room is not currently joinable.");
            feedbackColor = TvUiTheme.DANGER;
            return;
        }
        try {
            joining = true;
            manager.joinRoom(room.id());
            feedback = TvI18n.text(
                    "TV 방에 바로 참가하는 중입니다.",
                    "Joining the TV room now."
            );
            feedbackColor = TvUiTheme.SUCCESS;
            if (field_22787 != null) {
                field_22787.method_1507(parent);
            }
        } catch (RuntimeException error) {
            // Only a failed join clears joining, so the buttons can be used again.
            joining = false;
            feedback = Objects.toString(error.getMessage(), error.getClass().getSimpleName());
            feedbackColor = TvUiTheme.DANGER;
        }
    }

    private int panelWidth() {
        // field_22789 - 28 bounded to 280..390: 300 gives 280 and 500 gives 390.
        return Math.min(MAX_PANEL_WIDTH, Math.max(280, field_22789 - 28));
    }

    private int pageSize() {
        // Rows that fit after 104 units of chrome, bounded to 3..8: 240 gives 136 / 22 = 6 and 150
        // gives 2, raised to 3.
        return Math.clamp((field_22790 - 104) / ROW_HEIGHT, 3, MAX_PAGE_SIZE);
    }

    private int panelHeight() {
        // 44 above the rows for title and subtitle plus 50 below for controls and feedback; 6 rows
        // give 226.
        return 94 + pageSize() * ROW_HEIGHT;
    }

    private int panelTop() {
        // Centers the panel but keeps its top at least 8 from the edge when it is taller than the
        // screen.
        return Math.max(8, (field_22790 - panelHeight()) / 2);
    }

    private static int maxPage(int roomCount, int pageSize) {
        // Zero-based index of the last page: 0 rooms and 8 rooms both give 0 at 8 per page, since
        // (0 - 1) / 8 truncates to 0, and 9 rooms give 1.
        return Math.max(0, (roomCount - 1) / Math.max(1, pageSize));
    }
}
