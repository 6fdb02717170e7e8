/*
 * Shows a panel explaining that the playback mods are missing, and drives MediaInstaller through
 * install, cancel, retry and the final restart. The layout pass reads the installer status once
 * and stores its stage. It wraps that stage's paragraphs and the credit text to the panel width,
 * then computes the panel geometry and adds the buttons for that stage. method_25393 compares the
 * live stage with the stored one and calls method_41843 when they differ, so text and buttons
 * follow the installer. Rendering draws the stored rows; only while downloading does it read the
 * status again each frame for the progress bar.
 */
package space.lorrano.urltv;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_407;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/** Setup flow shown when SimpleTV's playback dependencies are absent. */
@Environment(EnvType.CLIENT)
final class MediaSetupScreen extends class_437 {
    /**
     * Panel and row sizes are in pixels; ROW_GAP separates the button rows, the two button
     * columns, and the progress area from the buttons.
     */
    private static final int MAX_PANEL_WIDTH = 430;
    private static final int LINE_HEIGHT = 11;
    private static final int BUTTON_HEIGHT = 22;
    private static final int ROW_GAP = 6;
    private static final int CREDIT_COLOR = -7632741;

    /** One laid-out row of the explanation. */
    @Environment(EnvType.CLIENT)
    private record Line(class_5481 text, int color) {
    }

    /** An unwrapped explanatory paragraph, wrapped to the panel width before rendering. */
    @Environment(EnvType.CLIENT)
    private record Paragraph(String text, int color) {
    }

    /**
     * Passed back through field_22787.method_1507 when the panel is closed via method_25419.
     */
    private final class_437 parent;
    private final MediaInstaller installer;
    private final List<Line> lines = new ArrayList<>();
    private final List<class_5481> credit = new ArrayList<>();
    /**
     * Stage the current layout was built for; method_25393 compares it with the live stage to
     * decide when to rebuild.
     */
    private MediaInstaller.Stage stage;
    /**
     * Geometry computed in the layout pass and reused by rendering; progressY and creditY are
     * absolute coordinates, already offset by panelY.
     */
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int progressY;
    private int creditY;

    MediaSetupScreen(class_437 parent) {
        super(class_2561.method_43470(TvI18n.text("SimpleTV 설치 마무리", "Finish setting up SimpleTV")));
        this.parent = parent;
        this.installer = MediaSetup.installer();
    }

    @Override
    protected void method_25426() {
        // Status is read once here, so stage, paragraphs and button labels all come from one
        // snapshot and agree with each other even if the installer moves on.
        MediaInstaller.Status status = installer.status();
        stage = status.stage();
        // Cap the panel width so wrapping stays readable on wide windows.
        this.panelWidth = Math.max(0, Math.min(MAX_PANEL_WIDTH, this.field_22789 - 16));
        // Text is inset 16 pixels on each side; the floor of 40 keeps wrapping possible on very
        // narrow windows, even if it is then wider than the panel.
        int wrapWidth = Math.max(40, this.panelWidth - 32);
        lines.clear();
        for (Paragraph paragraph : paragraphs(status)) {
            for (class_5481 line : this.field_22793.method_1728(class_2561.method_43470(paragraph.text()), wrapWidth)) {
                lines.add(new Line(line, paragraph.color()));
            }
        }
        // The credit line is always present, so the layout passes below rely on it.
        credit.clear();
        credit.addAll(this.field_22793.method_1728(class_2561.method_43470(
                "WaterMedia © WaveKeeper42 · Defensive Public Source (Non-Commercial) License v1.0.1"), wrapWidth));

        // Downloading needs one full-width cancel row, and done one row of two half-width buttons;
        // the other stages need an install row plus a row of two.
        int buttonRows = stage == MediaInstaller.Stage.DOWNLOADING || stage == MediaInstaller.Stage.DONE ? 1 : 2;
        // 26 pixels hold the 6-pixel bar plus the status text drawn 11 pixels below the bar's top.
        int progressHeight = stage == MediaInstaller.Stage.DOWNLOADING ? 26 : 0;

        // Offsets below are relative to panelY. With five wrapped rows in READY: afterLines 89,
        // progressTop 93, buttonsTop 99, creditTop 99 + 2*22 + 6 + 8 = 157.
        int lineTop = 34;
        int afterLines = lineTop + lines.size() * LINE_HEIGHT;
        int progressTop = afterLines + 4;
        int buttonsTop = progressTop + progressHeight + ROW_GAP;
        int creditTop = buttonsTop + buttonRows * BUTTON_HEIGHT + (buttonRows - 1) * ROW_GAP + 8;
        // Height is the bottom of the credit rows plus 6, but never more than the window height
        // minus 8; when it is cut down, content can extend below the panel.
        this.panelHeight = Math.min(creditTop + credit.size() * 10 + 6, Math.max(0, this.field_22790 - 8));
        this.panelX = (this.field_22789 - panelWidth) / 2;
        // Centred vertically, but kept at least 4 pixels from the top.
        this.panelY = Math.max(4, (this.field_22790 - panelHeight) / 2);
        this.progressY = panelY + progressTop;
        this.creditY = panelY + creditTop;
        int buttonsY = panelY + buttonsTop;
        int left = panelX + 16;
        // Two columns split the text width around one gap; with wrapWidth 398, each is 196 wide
        // and the right one starts 202 pixels after left.
        int columnWidth = (wrapWidth - ROW_GAP) / 2;
        int rightColumn = left + columnWidth + ROW_GAP;

        // A stage not listed here adds no buttons.
        switch (stage) {
            case READY, CANCELLED, FAILED -> {
                // FAILED only changes the label to a retry; the same install action runs in all
                // three stages.
                add(left, buttonsY, wrapWidth, stage == MediaInstaller.Stage.FAILED
                                ? TvI18n.text("다시 시도", "Try again")
                                : TvI18n.format("설치 (약 %dMB)", "Install (about %d MB)", megabytes(status.total())),
                        this::install, TvUiButton.Kind.ACCENT);
                buttonsY += BUTTON_HEIGHT + ROW_GAP;
                add(left, buttonsY, columnWidth, TvI18n.text("Modrinth에서 직접 받기", "Get it on Modrinth"), this::openModrinth, TvUiButton.Kind.NORMAL);
                add(rightColumn, buttonsY, columnWidth, TvI18n.text("나중에", "Later"), this::method_25419, TvUiButton.Kind.NORMAL);
            }
            // Cancel calls the installer directly; method_25393 rebuilds the layout once the stage
            // it leaves behind differs from the stored one.
            case DOWNLOADING -> add(left, buttonsY, wrapWidth,
                    TvI18n.text("다운로드 취소", "Cancel download"), installer::cancel, TvUiButton.Kind.DANGER);
            case DONE -> {
                add(left, buttonsY, columnWidth, TvI18n.text("게임 종료", "Quit game"), this::quit, TvUiButton.Kind.ACCENT);
                add(rightColumn, buttonsY, columnWidth, TvI18n.text("나중에", "Later"), this::method_25419, TvUiButton.Kind.NORMAL);
            }
        }
    }

    @Override
    public void method_25393() {
        // Rebuild the layout when the installer moves to another stage.
        if (installer.status().stage() != stage) {
            method_41843();
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        TvUiTheme.background(context, this.field_22789, this.field_22790);
        TvUiTheme.panel(context, panelX, panelY, panelWidth, panelHeight);
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, panelY + 14,
                TvUiTheme.TEXT);
        // Must match lineTop in the layout pass, or the text rows would overlap the progress area
        // and buttons.
        int lineY = panelY + 34;
        for (Line line : lines) {
            context.method_35719(this.field_22793, line.text(), this.field_22789 / 2, lineY, line.color());
            lineY += LINE_HEIGHT;
        }
        if (stage == MediaInstaller.Stage.DOWNLOADING) {
            // The status is read fresh each frame so the bar moves, while stage stays the stored
            // value until the next rebuild.
            MediaInstaller.Status status = installer.status();
            int barX = panelX + 16;
            int barWidth = panelWidth - 32;
            context.method_25294(barX, progressY, barX + barWidth, progressY + 6, -15261395);
            // Fill width uses integer math: barWidth 398 at 50 percent fills 199 pixels.
            context.method_25294(barX, progressY, barX + barWidth * status.percent() / 100, progressY + 6,
                    TvUiTheme.ACCENT);
            // An empty current name falls back to a fixed label.
            String progress = String.format("%s  %d / %d MB (%d%%)",
                    status.current().isEmpty() ? "WaterMedia" : status.current(), megabytes(status.done()),
                    megabytes(status.total()), status.percent());
            context.method_25300(this.field_22793, progress, this.field_22789 / 2, progressY + 11, TvUiTheme.TEXT);
        }
        int creditLineY = creditY;
        for (class_5481 creditLine : credit) {
            context.method_35719(this.field_22793, creditLine, this.field_22789 / 2, creditLineY, CREDIT_COLOR);
            creditLineY += 10;
        }
        // Called last, so the buttons draw over the panel and text.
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
        // The Later buttons also end here, so every close path hands the stored parent to
        // field_22787.method_1507.
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }

    /** Starts the Modrinth download and rebuilds the layout. */
    private void install() {
        // Rebuilding at once reads whatever status start() left behind, instead of waiting for
        // method_25393 to notice a stage change.
        installer.start();
        method_41843();
    }

    private void openModrinth() {
        class_407.method_61033(this, MediaDependencies.WATERMEDIA_PAGE);
    }

    private void quit() {
        if (field_22787 != null) field_22787.method_1592();
    }

    /**
     * Builds the unwrapped text for one status; the layout pass wraps each paragraph and keeps its
     * colour on every resulting row.
     */
    private List<Paragraph> paragraphs(MediaInstaller.Status status) {
        int muted = TvUiTheme.MUTED;
        int warning = TvUiTheme.WARNING;
        int success = TvUiTheme.SUCCESS;
        List<Paragraph> paragraphs = new ArrayList<>();
        switch (status.stage()) {
            case READY, CANCELLED -> {
                if (status.stage() == MediaInstaller.Stage.CANCELLED) {
                    paragraphs.add(new Paragraph(TvI18n.text("다운로드를 취소했습니다.", "Download cancelled."), warning));
                }
                paragraphs.add(new Paragraph(TvI18n.text(
                        "SimpleTV는 영상과 음악을 WaterMedia와 WaterMedia: Binaries로 재생하는데, "
                                + "아직 설치되어 있지 않습니다.",
                        "SimpleTV plays videos and music through WaterMedia and WaterMedia: Binaries, "
                                + "which are not installed yet."), TvUiTheme.TEXT));
                paragraphs.add(new Paragraph(TvI18n.text(
                        "WaveKeeper42가 만든 별도 모드라서, Modrinth의 공식 파일을 그대로 받아 "
                                + "mods 폴더에 넣습니다.",
                        "They are separate mods by WaveKeeper42, so SimpleTV downloads the official files "
                                + "from Modrinth into your mods folder."), muted));
                // The version notice appears only when MediaDependencies reports that an override
                // is expected for these artifacts and this game version.
                if (MediaDependencies.overrideExpected(installer.artifacts(), installer.minecraftVersion())) {
                    paragraphs.add(new Paragraph(TvI18n.format(
                            "WaterMedia 목록에 아직 Minecraft %s가 없어서, "
                                    + "Fabric 의존성 예외 설정도 함께 추가합니다.",
                            "WaterMedia does not list Minecraft %s yet, so a Fabric dependency override "
                                    + "is added as well.", installer.minecraftVersion()), warning));
                }
                paragraphs.add(new Paragraph(TvI18n.text("설치가 끝나면 게임을 한 번 다시 시작해야 합니다.",
                        "Restart the game once when it finishes."), muted));
            }
            case FAILED -> {
                // Failures other than NETWORK, CHECKSUM and DISK get the generic message.
                String reason = switch (status.failure()) {
                    case NETWORK -> TvI18n.text(
                            "Modrinth에서 받지 못했습니다. 인터넷 연결을 확인하고 다시 시도해 주세요.",
                            "Could not download from Modrinth. Check your internet connection and try again.");
                    case CHECKSUM -> TvI18n.text(
                            "받은 파일이 Modrinth의 공식 파일과 달라서 설치하지 않았습니다. "
                                    + "다시 시도해 주세요.",
                            "The download did not match Modrinth's official file, so it was not installed. "
                                    + "Please try again.");
                    case DISK -> TvI18n.text(
                            "mods 폴더에 파일을 쓸 수 없습니다. 게임 폴더 권한과 남은 공간을 확인해 주세요.",
                            "Could not write to the mods folder. Check the game folder's permissions and free space.");
                    default -> TvI18n.text("설치하지 못했습니다.", "The installation failed.");
                };
                paragraphs.add(new Paragraph(reason, warning));
                // The raw detail is added only when non-empty, so an empty detail adds no blank
                // row.
                if (!status.detail().isEmpty()) paragraphs.add(new Paragraph(status.detail(), muted));
                paragraphs.add(new Paragraph(TvI18n.text(
                        "Modrinth에서 두 파일을 직접 받아 mods 폴더에 넣어도 됩니다.",
                        "You can also download both files from Modrinth and put them in your mods folder."), muted));
            }
            case DOWNLOADING -> paragraphs.add(new Paragraph(TvI18n.text(
                    "Modrinth에서 받는 중입니다. 이 창을 닫아도 다운로드는 계속됩니다.",
                    "Downloading from Modrinth. You can close this window; the download continues."), muted));
            case DONE -> {
                paragraphs.add(new Paragraph(TvI18n.text(
                        "설치가 끝났습니다. 게임을 다시 시작하면 SimpleTV를 쓸 수 있습니다.",
                        "All set. Restart the game to start using SimpleTV."), success));
                // Only WRITTEN and UNREADABLE add a line; any other override result stays silent.
                switch (status.override()) {
                    case WRITTEN -> paragraphs.add(new Paragraph(TvI18n.format(
                            "Minecraft %s용 예외 설정을 config/fabric_loader_dependencies.json에 "
                                    + "추가했습니다.",
                            "Added the Minecraft %s override to config/fabric_loader_dependencies.json.",
                            installer.minecraftVersion()), muted));
                    case UNREADABLE -> paragraphs.add(new Paragraph(TvI18n.text(
                            "config/fabric_loader_dependencies.json을 읽을 수 없어 그대로 두었습니다. "
                                    + "다운로드 사이트의 직접 설치 안내대로 예외 설정을 추가해 주세요.",
                            "config/fabric_loader_dependencies.json could not be read, so it was left "
                                    + "unchanged. Add the override by hand as the download site describes."),
                            warning));
                    default -> { } // Nothing to report.
                }
            }
            default -> { }
        }
        return paragraphs;
    }

    /** Binary megabytes (2^20 bytes), shown with an MB label. */
    private static long megabytes(long bytes) {
        // Rounds to the nearest whole MB: 52,428,800 bytes gives exactly 50, and 1,572,864 bytes
        // (1.5 MB) rounds up to 2.
        return Math.round(bytes / 1_048_576.0);
    }

    private void add(int x, int y, int width, String label, Runnable action, TvUiButton.Kind kind) {
        // Wraps the Runnable in the button's press callback, ignoring the button argument, and
        // hands the button to method_37063.
        method_37063(new TvUiButton(x, y, width, BUTTON_HEIGHT, class_2561.method_43470(label),
                ignored -> action.run(), kind));
    }
}
