/*
 * Shows an update screen built from the checker's current status. Setup reads one status snapshot
 * and records it with the checker. It then turns the stage's paragraphs into wrapped, coloured
 * lines and lays out that stage's buttons under the text. Each tick compares the checker's stage
 * with the snapshot's and rebuilds when they differ, so a download in progress turns into the
 * staged layout without reopening. Rendering draws the backdrop, the panel, the title and the
 * lines, plus a progress bar that reads fresh status every frame. The Later and Close buttons go
 * back to the parent screen and leave the checker's work running.
 */
package space.lorrano.urltv;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_407;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/// SimpleTV 업데이트 안내 화면 — 현재 업데이트 상태에 맞는 안내와 버튼을 보여준다:
/// - AVAILABLE: [업데이트] + [다운로드 사이트 / 나중에]
/// - STAGED: [게임 종료하고 설치 / 나중에]
/// - NEEDS_DEPENDENCIES: 먼저 업데이트할 모드 안내 + [다운로드 사이트 / 닫기]
/// - FAILED: [다시 시도] + [다운로드 사이트 / 나중에]
/// - NONE / DOWNLOADING: [닫기] (DOWNLOADING은 화면을 닫아도 계속 받음)
@Environment(EnvType.CLIENT)
final class TvUpdateScreen extends class_437 {
    /**
     * Upper bound for the panel width; on narrower windows the panel takes the window width less
     * 16 pixels.
     */
    private static final int MAX_PANEL_WIDTH = 430;
    private static final int LINE_HEIGHT = 11;
    private static final int BUTTON_HEIGHT = 22;
    private static final int ROW_GAP = 6;

    /**
     * One wrapped row of text. It keeps the colour of the paragraph it came from, so a paragraph
     * that wraps onto several rows stays one colour.
     */
    private record Line(class_5481 text, int color) {
    }

    private final class_437 parent;
    private final TvUpdateChecker checker;
    private final List<Line> lines = new ArrayList<>();

    /**
     * Stage of the snapshot this layout was built from. The tick handler compares the live stage
     * against it to decide when to rebuild.
     */
    private SimpleTvUpdater.Stage stage;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    /**
     * Top of the progress area. It is computed during layout so the bar drawn in render sits
     * exactly in the gap reserved above the buttons.
     */
    private int progressY;

    TvUpdateScreen(class_437 parent, TvUpdateChecker checker) {
        super(class_2561.method_43470(TvI18n.text("SimpleTV \uc5c5\ub370\uc774\ud2b8", "SimpleTV update")));
        this.parent = parent;
        this.checker = checker;
    }

    @Override
    protected void method_25426() {
        // Because a rebuild runs this again, each stage the screen passes through is marked as
        // prompted. Returning to the title screen with the same stage and version then does not
        // open the popup again.
        SimpleTvUpdater.Status status = checker.status();
        this.stage = status.stage();
        checker.markPrompted(status); // 이 상태에 대해 팝업을 처리함 — 버튼으로 닫혀도 재팝업 방지

        // Example: a 300-pixel-wide window gives min(430, 284) = 284 for the panel and 284 - 32 =
        // 252 for the content. The floor of 40 keeps text wrapping usable on a very small panel.
        panelWidth = Math.max(0, Math.min(MAX_PANEL_WIDTH, this.field_22789 - 16));
        int contentWidth = Math.max(40, panelWidth - 24 - 8);
        lines.clear();
        for (Paragraph paragraph : paragraphs(status)) {
            for (class_5481 wrapped : this.field_22793.method_1728(class_2561.method_43470(paragraph.text()), contentWidth)) {
                lines.add(new Line(wrapped, paragraph.color()));
            }
        }

        // These two stages put a full-width main button on one row and a pair of half-width
        // buttons on a second row. The other stages need only one row.
        boolean twoButtonRows = stage == SimpleTvUpdater.Stage.AVAILABLE || stage == SimpleTvUpdater.Stage.FAILED;
        int rows = twoButtonRows ? 2 : 1;
        int progressHeight = stage == SimpleTvUpdater.Stage.DOWNLOADING ? 26 : 0;
        // Vertical budget: 34 for the title area, then the lines, 4 of spacing, the optional
        // 26-pixel progress area, 6, the button rows with a gap between them, and 14 of bottom
        // padding. Example: AVAILABLE with four lines gives 34+44+4+0+6+44+6+14 = 152.
        int contentHeight = 34 + lines.size() * LINE_HEIGHT + 4 + progressHeight + 6
            + rows * BUTTON_HEIGHT + (rows - 1) * ROW_GAP + 14;
        // The panel never grows taller than the window less 8 pixels, and its top stays at least 4
        // pixels from the window edge.
        panelHeight = Math.min(contentHeight, Math.max(0, this.field_22790 - 8));
        panelX = (this.field_22789 - panelWidth) / 2;
        panelY = Math.max(4, (this.field_22790 - panelHeight) / 2);
        progressY = panelY + 34 + lines.size() * LINE_HEIGHT + 4;

        int buttonY = panelY + 34 + lines.size() * LINE_HEIGHT + 4 + progressHeight + 6;
        int buttonX = panelX + 16;
        int buttonWidth = contentWidth;
        // Example: with a content width of 252, each half button is (252 - 6) / 2 = 123 wide. The
        // right-hand one starts at buttonX + 129, so its right edge lines up with the full-width
        // button.
        int halfWidth = (buttonWidth - ROW_GAP) / 2;
        int rightX = buttonX + halfWidth + ROW_GAP;
        switch (stage) {
            case AVAILABLE -> {
                add(buttonX, buttonY, buttonWidth, TvI18n.format("\uc5c5\ub370\uc774\ud2b8 (\uc57d %sMB)", "Update (about %s MB)", megabytes(status.size())), this::download, TvUiButton.Kind.ACCENT);
                buttonY += BUTTON_HEIGHT + ROW_GAP;
                add(buttonX, buttonY, halfWidth, TvI18n.text("\ub2e4\uc6b4\ub85c\ub4dc \uc0ac\uc774\ud2b8", "Download site"), this::openSite, TvUiButton.Kind.NORMAL);
                add(rightX, buttonY, halfWidth, TvI18n.text("\ub098\uc911\uc5d0", "Later"), this::method_25419, TvUiButton.Kind.NORMAL);
            }
            case STAGED -> {
                add(buttonX, buttonY, halfWidth, TvI18n.text("\uac8c\uc784 \uc885\ub8cc\ud558\uace0 \uc124\uce58", "Quit and install"), this::quit, TvUiButton.Kind.ACCENT);
                add(rightX, buttonY, halfWidth, TvI18n.text("\ub098\uc911\uc5d0", "Later"), this::method_25419, TvUiButton.Kind.NORMAL);
            }
            case NEEDS_DEPENDENCIES -> {
                add(buttonX, buttonY, halfWidth, TvI18n.text("\ub2e4\uc6b4\ub85c\ub4dc \uc0ac\uc774\ud2b8", "Download site"), this::openSite, TvUiButton.Kind.ACCENT);
                add(rightX, buttonY, halfWidth, TvI18n.text("\ub2eb\uae30", "Close"), this::method_25419, TvUiButton.Kind.NORMAL);
            }
            case FAILED -> {
                // 다시 시도하거나 다운로드 사이트에서 직접 받는다
                add(buttonX, buttonY, buttonWidth,
                    TvI18n.text("\ub2e4\uc2dc \uc2dc\ub3c4", "Try again"), this::download, TvUiButton.Kind.ACCENT);
                buttonY += BUTTON_HEIGHT + ROW_GAP;
                add(buttonX, buttonY, halfWidth, TvI18n.text("\ub2e4\uc6b4\ub85c\ub4dc \uc0ac\uc774\ud2b8", "Download site"), this::openSite, TvUiButton.Kind.NORMAL);
                add(rightX, buttonY, halfWidth, TvI18n.text("\ub098\uc911\uc5d0", "Later"), this::method_25419, TvUiButton.Kind.NORMAL);
            }
            default -> {
                // NONE / DOWNLOADING: 닫기만
                add(buttonX, buttonY, buttonWidth, TvI18n.text("\ub2eb\uae30", "Close"), this::method_25419, TvUiButton.Kind.NORMAL);
            }
        }
    }

    /**
     * Only the stage is compared here. A new version number arriving within the same stage does
     * not rebuild the text or buttons.
     */
    @Override
    public void method_25393() {
        // 단계가 바뀌면 (예: DOWNLOADING → STAGED) 안내와 버튼을 다시 구성
        if (checker.status().stage() != stage) this.method_41843();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Drawing order matters: backdrop, then panel, then text. The buttons are drawn last by
        // the super call so they sit on top.
        TvUiTheme.background(context, this.field_22789, this.field_22790);
        TvUiTheme.panel(context, panelX, panelY, panelWidth, panelHeight);
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, panelY + 14, TvUiTheme.TEXT);

        int y = panelY + 34;
        for (Line line : lines) {
            context.method_35719(this.field_22793, line.text(), this.field_22789 / 2, y, line.color());
            y += LINE_HEIGHT;
        }

        if (stage == SimpleTvUpdater.Stage.DOWNLOADING) {
            // The status is read again each frame, not taken from the setup snapshot, so the byte
            // counts and the bar keep moving while the stage stays the same.
            SimpleTvUpdater.Status status = checker.status();
            int barX = panelX + 16;
            int barWidth = panelWidth - 32;
            context.method_25294(barX, progressY, barX + barWidth, progressY + 6, 0xFF17212D);
            // The fill width scales with the percentage. Example: a 252-pixel bar at 40 percent
            // fills 252 * 40 / 100 = 100 pixels, using integer division.
            context.method_25294(barX, progressY, barX + (barWidth * status.percent()) / 100, progressY + 6, TvUiTheme.ACCENT);
            String progress = String.format(
                "SimpleTV %s  %s / %s MB (%d%%)",
                status.version(), megabytes(status.done()), megabytes(status.size()), status.percent());
            context.method_25300(this.field_22793, progress, this.field_22789 / 2, progressY + 11, TvUiTheme.TEXT);
        }

        super.method_25394(context, mouseX, mouseY, delta); // 버튼만 그림
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean method_25422() {
        return true;
    }

    /// "나중에/닫기" — 체커의 설치 예약과 백그라운드 다운로드는 영향 없다.
    @Override
    public void method_25419() {
        // Goes back to whatever screen opened this one. Downloads and staged installs continue
        // untouched because only the visible screen changes.
        if (this.field_22787 != null) this.field_22787.method_1507(this.parent);
    }

    private void download() {
        checker.download();
    }

    /// 확인 대화상자를 거쳐 다운로드 사이트를 연다.
    private void openSite() {
        class_407.method_61033(this, TvUpdateChecker.UPDATE_PAGE);
    }

    /// 게임을 종료한다 — 받아 둔 업데이트는 종료 시 설치된다.
    private void quit() {
        if (this.field_22787 != null) this.field_22787.method_1592();
    }

    /// 화면 본문용 문단 — 색으로 단락을 구분한다.
    private record Paragraph(String text, int color) {
    }

    /**
     * Builds the body text for one status. It returns one headline in a stage-specific colour,
     * followed by dimmed explanation paragraphs. The AVAILABLE and STAGED stages also put the
     * running version next to the offered one.
     */
    private static List<Paragraph> paragraphs(SimpleTvUpdater.Status status) {
        int body = TvUiTheme.TEXT;
        int dim = TvUiTheme.MUTED;
        int warn = TvUiTheme.WARNING;
        int ok = TvUiTheme.SUCCESS;
        String version = status.version();
        String current = UrlTvClient.VERSION;
        List<Paragraph> paragraphs = new ArrayList<>();
        switch (status.stage()) {
            case AVAILABLE -> {
                paragraphs.add(new Paragraph(TvI18n.format(
                    "\uc0c8 \ubc84\uc804 %s\uc774(\uac00) \ub098\uc654\uc2b5\ub2c8\ub2e4. \uc9c0\uae08 \uc4f0\ub294 \ubc84\uc804\uc740 %s\uc785\ub2c8\ub2e4.",
                    "SimpleTV %s is out. You are using %s.", version, current), body));
                paragraphs.add(new Paragraph(TvI18n.text(
                    "\uacf5\uc2dd \ub2e4\uc6b4\ub85c\ub4dc \uc0ac\uc774\ud2b8\uc5d0\uc11c \uc11c\uba85\uc744 \ud655\uc778\ud558\uace0 \ubc1b\uc2b5\ub2c8\ub2e4. \ubc1b\uc740 \ub4a4 \uac8c\uc784\uc744 \ud55c \ubc88 \ub2e4\uc2dc \uc2dc\uc791\ud558\uba74 \uc124\uce58\ub429\ub2c8\ub2e4.",
                    "It comes from the official download site and is checked against its signature. Restart the game once afterwards to install it."
                ), dim));
            }
            case STAGED -> {
                paragraphs.add(new Paragraph(TvI18n.format(
                    "SimpleTV %s\uc744(\ub97c) \ubc1b\uc544 \ub450\uc5c8\uc2b5\ub2c8\ub2e4. \uc9c0\uae08 \uc4f0\ub294 \ubc84\uc804\uc740 %s\uc785\ub2c8\ub2e4.",
                    "SimpleTV %s is downloaded. You are using %s.", version, current), ok));
                paragraphs.add(new Paragraph(TvI18n.text(
                    "\uac8c\uc784\uc744 \uc885\ub8cc\ud558\uba74 \uc124\uce58\ub418\uace0, \ub2e4\uc74c\uc5d0 \ucf24 \ub54c\ubd80\ud130 \uc0c8 \ubc84\uc804\uc73c\ub85c \uc2e4\ud589\ub429\ub2c8\ub2e4. \uc9c0\uae08 \ub044\uc9c0 \uc54a\uc544\ub3c4 \ub098\uc911\uc5d0 \uac8c\uc784\uc744 \ub04c \ub54c \uc124\uce58\ub429\ub2c8\ub2e4.",
                    "It installs when the game exits and runs from the next launch. If you keep playing, it installs whenever you quit."), dim));
            }
            case NEEDS_DEPENDENCIES -> {
                paragraphs.add(new Paragraph(TvI18n.format(
                    "\uc0c8 \ubc84\uc804 %s\uc744(\ub97c) \uc4f0\ub824\uba74 \uba3c\uc800 \uc5c5\ub370\uc774\ud2b8\ud560 \ubaa8\ub4dc\uac00 \uc788\uc2b5\ub2c8\ub2e4.",
                    "SimpleTV %s needs newer versions of other mods first.", version), warn));
                paragraphs.add(new Paragraph(status.detail(), dim));
                paragraphs.add(new Paragraph(TvI18n.text(
                    "\ub2e4\uc6b4\ub85c\ub4dc \uc0ac\uc774\ud2b8\uc758 \uc548\ub0b4\ub300\ub85c \ud574\ub2f9 \ubaa8\ub4dc\ub97c \uc5c5\ub370\uc774\ud2b8\ud55c \ub4a4 \uac8c\uc784\uc744 \ub2e4\uc2dc \uc2dc\uc791\ud558\uc138\uc694.",
                    "Update those mods as the download site describes, then restart the game."), dim));
            }
            case FAILED -> {
                paragraphs.add(new Paragraph(TvI18n.format(
                    "\uc0c8 \ubc84\uc804 %s\uc744(\ub97c) \ubc1b\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4. \uc778\ud130\ub137 \uc5f0\uacb0\uc744 \ud655\uc778\ud558\uace0 \ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc138\uc694.",
                    "SimpleTV %s could not be downloaded. Check your internet connection and try again.", version), warn));
                // An empty failure detail is skipped so it does not add a blank gap between the
                // headline and the advice.
                if (!status.detail().isEmpty()) paragraphs.add(new Paragraph(status.detail(), dim));
                paragraphs.add(new Paragraph(TvI18n.text(
                    "\ub2e4\uc6b4\ub85c\ub4dc \uc0ac\uc774\ud2b8\uc5d0\uc11c \uc9c1\uc811 \ubc1b\uc544 mods \ud3f4\ub354\uc758 SimpleTV \ud30c\uc77c\uc744 \ubc14\uafd4\ub3c4 \ub429\ub2c8\ub2e4.",
                    "You can also download it from the site and replace the SimpleTV file in your mods folder."
                ), dim));
            }
            case DOWNLOADING -> paragraphs.add(new Paragraph(TvI18n.text(
                "\ubc1b\ub294 \uc911\uc785\ub2c8\ub2e4. \uc774 \ucc3d\uc744 \ub2eb\uc544\ub3c4 \uacc4\uc18d \ubc1b\uc2b5\ub2c8\ub2e4.",
                "Downloading. You can close this window; the download continues."), dim));
            default -> paragraphs.add(new Paragraph(TvI18n.text(
                "\uc124\uce58\ud560 \uc5c5\ub370\uc774\ud2b8\uac00 \uc5c6\uc2b5\ub2c8\ub2e4.",
                "There is no update to install."), dim));
        }
        return paragraphs;
    }

    private static String megabytes(long bytes) {
        // Converts bytes to binary megabytes with one decimal place; for example, 5,242,880 bytes
        // becomes "5.0". Locale.ROOT keeps the decimal point a dot whatever the player's locale
        // is.
        return String.format(Locale.ROOT, "%.1f", bytes / 1_048_576.0);
    }

    private void add(int x, int y, int width, String label, Runnable action, TvUiButton.Kind kind) {
        // Every button gets the same fixed height. The press handler ignores the button argument
        // and just runs the given action.
        this.method_37063(new TvUiButton(x, y, width, BUTTON_HEIGHT, class_2561.method_43470(label), button -> action.run(), kind));
    }
}
