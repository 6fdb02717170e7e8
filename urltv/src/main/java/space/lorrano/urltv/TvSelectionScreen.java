/*
 * Lists the TVs that the manager reports as a paged set of buttons, and pressing one replaces this
 * screen with a TvControlScreen for that TV. Each time method_25426 runs, it reloads and sorts the
 * list and works out the panel geometry. It then fixes the rows per page, clamps the stored page
 * and adds the buttons. Only the page field carries over between rebuilds, so changePage moves it
 * and triggers a rebuild. The render method draws only the panel, text and empty-list message, and
 * reuses the geometry computed in method_25426.
 */
package space.lorrano.urltv;

import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class TvSelectionScreen extends class_437 {
    private static final int MAX_PANEL_WIDTH = 340;
    private static final int MAX_PANEL_HEIGHT = 300;

    private final TvManager manager;
    private List<TvDefinition> televisions = List.of();
    private int page;
    private int rowsPerPage;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int rowsTop;
    private int bottomControlsY;

    public TvSelectionScreen(TvManager manager) {
        super(class_2561.method_43470(TvI18n.text("SimpleTV 선택", "Select a SimpleTV")));
        this.manager = manager;
    }

    @Override
    protected void method_25426() {
        // Sorting by id, ignoring case, keeps the order stable across rebuilds, so pages don't
        // reshuffle.
        televisions = manager.currentTelevisions().stream()
                .sorted(Comparator.comparing(tv -> tv.id, String.CASE_INSENSITIVE_ORDER))
                .toList();
        // Width is 240 to 340, with an 8 px margin when there is room, but never wider than the
        // screen. A 300-wide screen gives min(300, max(240, 284)) = 284, and a 200-wide screen
        // gives 200.
        panelWidth = Math.min(field_22789, Math.max(240, Math.min(MAX_PANEL_WIDTH, field_22789 - 16)));
        // Height follows the same rule with 150 to 300: a 250-tall screen gives min(250, max(150,
        // 234)) = 234.
        panelHeight = Math.min(field_22790, Math.max(150, Math.min(MAX_PANEL_HEIGHT, field_22790 - 16)));
        panelX = (field_22789 - panelWidth) / 2;
        panelY = (field_22790 - panelHeight) / 2;
        // The 48 px offset leaves room for the title drawn at panelY + 11 and the summary at
        // panelY + 29.
        rowsTop = panelY + 48;
        // The 20 px bottom buttons sit 28 px above the panel's bottom edge, leaving an 8 px margin
        // below them.
        bottomControlsY = panelY + panelHeight - 28;
        // Rows are 24 px, with 4 px kept above the bottom buttons. A 300 px panel gives (272 - 48
        // - 4) / 24 = 9 rows, the cap.
        rowsPerPage = Math.clamp((bottomControlsY - rowsTop - 4) / 24, 1, 9);
        int pageCount = pageCount();
        // pageCount() is at least 1, so the upper bound is never negative, even with no
        // televisions.
        page = Math.clamp(page, 0, pageCount - 1);

        // Only the current page's slice is shown, and the last page may be partial: 10 televisions
        // at 9 rows on page 1 give start 9 and end 10, so one row.
        int start = page * rowsPerPage;
        int end = Math.min(televisions.size(), start + rowsPerPage);
        for (int index = start; index < end; index++) {
            TvDefinition television = televisions.get(index);
            int rowY = rowsTop + (index - start) * 24;
            String visibility = television.shared
                    ? TvI18n.text("공개 TV", "Public TV")
                    : TvI18n.text("개인 TV", "Private TV");
            // Each row is one full-width button, and shared TVs get the accent style.
            this.method_37063(new TvUiButton(panelX + 12, rowY, panelWidth - 24, 20,
                    class_2561.method_43470(television.id + "  ·  " + visibility),
                    ignored -> open(television),
                    television.shared ? TvUiButton.Kind.ACCENT : TvUiButton.Kind.NORMAL));
        }

        TvUiButton previous = add(panelX + 12, bottomControlsY, 64,
                TvI18n.text("이전", "Previous"), () -> changePage(-1), TvUiButton.Kind.NORMAL);
        TvUiButton next = add(panelX + 80, bottomControlsY, 64,
                TvI18n.text("다음", "Next"), () -> changePage(1), TvUiButton.Kind.NORMAL);
        // Previous is enabled only past page 0, and Next only when a later page exists.
        previous.field_22763 = page > 0;
        next.field_22763 = page + 1 < pageCount;
        // Close is right-aligned with the same 12 px inset as Previous on the left.
        add(panelX + panelWidth - 76, bottomControlsY, 64,
                TvI18n.text("닫기", "Close"), this::method_25419, TvUiButton.Kind.ACCENT);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        TvUiTheme.background(context, field_22789, field_22790);
        TvUiTheme.panel(context, panelX, panelY, panelWidth, panelHeight);
        context.method_27534(field_22793, field_22785, field_22789 / 2, panelY + 11, TvUiTheme.TEXT);
        String summary = TvI18n.text("설정할 TV를 선택하세요", "Choose a TV to configure")
                + "  ·  " + televisions.size();
        context.method_27534(field_22793, class_2561.method_43470(summary),
                field_22789 / 2, panelY + 29, 0xFFCAB8F0);

        if (televisions.isEmpty()) {
            // The message is centred vertically in the panel by subtracting half the font's line
            // height.
            context.method_27534(field_22793,
                    class_2561.method_43470(TvI18n.text("현재 차원에 표시할 수 있는 TV가 없습니다.",
                            "There are no visible TVs in this dimension.")),
                    field_22789 / 2, panelY + panelHeight / 2 - field_22793.field_2000 / 2,
                    TvUiTheme.MUTED);
        }
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean method_25422() {
        return true;
    }

    @Override
    public void method_25419() {
        if (field_22787 != null) {
            // Closing goes to no screen rather than back to a parent screen.
            field_22787.method_1507(null);
        }
    }

    private void open(TvDefinition television) {
        if (field_22787 != null) {
            // The chosen TvDefinition is handed over directly, so the control screen works on the
            // object from this list.
            field_22787.method_1507(new TvControlScreen(manager, television));
        }
    }

    private void changePage(int delta) {
        // The bound uses the rowsPerPage from the last layout, and the rebuild that follows
        // recomputes and clamps again.
        page = Math.clamp(page + delta, 0, pageCount() - 1);
        this.method_41843();
    }

    private int pageCount() {
        // Ceiling division: 10 televisions at 9 rows gives (10 + 8) / 9 = 2 pages. An empty list
        // still has 1 page.
        return Math.max(1, (televisions.size() + Math.max(1, rowsPerPage) - 1)
                / Math.max(1, rowsPerPage));
    }

    private TvUiButton add(int x, int y, int buttonWidth, String label, Runnable action,
                           TvUiButton.Kind kind) {
        // Every helper button is 20 px tall, and the press callback ignores the button argument
        // and just runs the action.
        return this.method_37063(new TvUiButton(x, y, buttonWidth, 20, class_2561.method_43470(label),
                ignored -> action.run(), kind));
    }
}
