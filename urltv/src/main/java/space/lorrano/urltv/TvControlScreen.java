/*
 * Builds the client-side control panel for one TV. A centered, tabbed panel holds playback,
 * display and position controls. When the window is wide enough, a queue sidebar sits on its left
 * and a room-member sidebar on its right. method_25426 computes all geometry, resets every widget
 * reference, then adds the tab strip, the active tab's widgets, the sidebars and the footer
 * buttons; tab switches and some toggles change state and then call method_41843. Most actions go
 * through run, edit or nextOrVote, which call TvManager and write into the shared
 * feedback/feedbackColor pair that method_25394 draws in the footer each frame, while the nested
 * sliders reload live TV values every frame and push user changes back to the manager.
 */
package space.lorrano.urltv;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class TvControlScreen extends class_437 {
    /**
     * Upper bounds for the central panel: method_25426 shrinks the panel below these on narrow or
     * short windows but never makes it larger than them.
     */
    private static final int MAX_PANEL_WIDTH = 280;
    private static final int MAX_PANEL_HEIGHT = 210;
    /**
     * Smallest gap kept between the panel and the window edge; it is also the outer margin counted
     * into each sidebar's side space.
     */
    private static final int EDGE_MARGIN = 8;
    private static final int TAB_GAP = 2;
    /**
     * A sidebar is shown only when its width plus its gap plus EDGE_MARGIN fits on both sides of a
     * panel at least 250 px wide.
     */
    private static final int QUEUE_PANEL_WIDTH = 110;
    private static final int QUEUE_PANEL_GAP = 6;
    /**
     * Queue entries per sidebar page; also the divisor in maxQueueSidebarPage.
     */
    private static final int QUEUE_SIDEBAR_ROWS = 8;
    private static final int MEMBER_PANEL_WIDTH = 110;
    private static final int MEMBER_PANEL_GAP = 6;
    /**
     * Member rows per sidebar page, shared by maxMemberPage and renderMemberSidebar.
     */
    private static final int MEMBER_ROWS = 6;
    /**
     * Control icons resolve to PNG textures under textures/gui/controls in the url_tv namespace.
     */
    private static final class_2960 ICON_PREVIOUS = icon("previous");
    private static final class_2960 ICON_PLAY = icon("play");
    private static final class_2960 ICON_PAUSE = icon("pause");
    private static final class_2960 ICON_STOP = icon("stop");
    private static final class_2960 ICON_NEXT = icon("next");
    private static final class_2960 ICON_CROWN = icon("crown");
    /**
     * Reaction keys copied once into an array: its length sets how many emoji buttons the reaction
     * strip gets, and its order sets their left-to-right order.
     */
    private static final String[] EMOJIS = TvReactionTextures.emojis().toArray(String[]::new);

    private final TvManager manager;
    private final TvDefinition tv;
    /**
     * Row buttons of the paged queue list built by initQueueLegacy; the list is cleared on each
     * layout pass, and refreshQueueRows returns at once while it is empty.
     */
    private final List<TvUiButton> queueRowButtons = new ArrayList<>();

    /**
     * Kept across layout passes: method_25426 reads it to choose which tab's widgets to add, and
     * selectTab changes it.
     */
    private Tab activeTab = Tab.PLAYBACK;
    /**
     * The widget fields below are set back to null at the start of each layout pass, so any of
     * them may be null when the current tab did not create that widget; code that relabels them
     * checks for null first.
     */
    private TvUiTextField urlField;
    private TvUiButton deleteButton;
    private TvUiButton attenuationButton;
    private TvUiButton viewLockButton;
    private TvUiButton petLockButton;
    private TvUiButton renderModeButton;
    private TvUiButton qualityButton;
    private TvUiButton openQueueButton;
    private TvUiButton reactionMenuButton;
    private TvUiButton memberPreviousButton;
    private TvUiButton memberNextButton;
    private TvUiButton manageMembersButton;
    private TvUiButton compactMembersButton;
    private TvUiButton queueSidebarPreviousButton;
    private TvUiButton queueSidebarNextButton;
    private TvUiButton previousPageButton;
    private TvUiButton nextPageButton;
    private TvUiButton queuePlayButton;
    private TvUiButton queueRemoveButton;
    private TvUiButton queueMoveUpButton;
    private TvUiButton queueMoveDownButton;
    private TvUiButton repeatButton;
    private TvUiButton clearButton;
    private VolumeSlider volumeSlider;
    private SpeedSlider speedSlider;
    private SeekSlider seekSlider;

    /**
     * Geometry written by method_25426 and read while rendering; the content fields describe the
     * inner section below the tab row and status line.
     */
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int memberPanelX;
    private int queuePanelX;
    private int contentX;
    private int contentY;
    private int contentWidth;
    private int contentHeight;
    /**
     * True when contentHeight is under 190; it tightens row spacing and suppresses the per-tab
     * caption text.
     */
    private boolean compactLayout;
    private boolean queuePanelVisible;
    private boolean memberPanelVisible;
    /**
     * Kept across layout passes so the emoji strip stays open after method_41843 is called.
     */
    private boolean reactionMenuOpen;
    /**
     * Set by initPlayback when the emoji strip needs the footer's left corner; method_25426 then
     * skips adding the delete button, and resetWidgetReferences clears it before each pass.
     */
    private boolean hideDeleteForReaction;
    private int memberPage;
    private int queueSidebarPage;
    /**
     * Member list cached from the manager; empty while the member sidebar is hidden or when the
     * lookup throws.
     */
    private List<TvRoomMember> sidebarMembers = List.of();
    private int queuePage;
    /**
     * -1 means no queue row is selected; otherwise an index into tv.queue.
     */
    private int queueSelected = -1;
    /**
     * Rows per page of the paged list; initQueueLegacy keeps it between 1 and 6, and page math
     * also guards it with Math.max(1, ...).
     */
    private int queueRows = 1;
    /**
     * The URL text field is recreated on every layout pass and seeded from this value, so typed
     * text survives tab switches and menu toggles.
     */
    private String urlDraft = "";
    /**
     * Footer message shared by every action; when it is blank, method_25394 shows the Esc hint
     * instead.
     */
    private String feedback = "";
    private int feedbackColor = TvUiTheme.MUTED;
    /**
     * Translation step and rotation step used by the position tab; cycleStep moves the pair
     * through 0.25/5, 1.0/15 and 0.05/1.
     */
    private float editStep = 0.25F;
    private int angleStep = 5;
    /**
     * A first press of delete or clear arms these flags and a second press performs the action;
     * selectTab and any successful run disarm both.
     */
    private boolean confirmDelete;
    private boolean confirmClear;

    public TvControlScreen(TvManager manager, TvDefinition tv) {
        super(class_2561.method_43470("SimpleTV — " + tv.id));
        this.manager = manager;
        this.tv = tv;
    }

    private static class_2960 icon(String name) {
        return class_2960.method_60655("url_tv", "textures/gui/controls/" + name + ".png");
    }

    /**
     * Computes the layout, then adds widgets in a fixed order: tabs, the active tab's controls,
     * the sidebars, then the footer. The footer comes last because initPlayback may set
     * hideDeleteForReaction, which decides whether the delete button is added.
     */
    @Override
    protected void method_25426() {
        int fullWidth = Math.max(0, field_22789 - EDGE_MARGIN * 2);
        boolean membersAvailable = membersAvailable();
        int minimumPanelWidth = 250;
        int queueSideSpace = QUEUE_PANEL_WIDTH + QUEUE_PANEL_GAP + EDGE_MARGIN;
        int memberSideSpace = MEMBER_PANEL_WIDTH + MEMBER_PANEL_GAP + EDGE_MARGIN;
        // Each sidebar needs 250 + 2 × (110 + 6 + 8) = 498 px of field_22789: at 480 both stay
        // hidden, and at 500 both can show, the member panel only when membersAvailable holds.
        queuePanelVisible = field_22789 >= minimumPanelWidth + queueSideSpace * 2;
        memberPanelVisible = membersAvailable && field_22789 >= minimumPanelWidth + memberSideSpace * 2;
        // The panel loses the larger of the needed side spaces on each side, so it stays centered
        // with room for any visible sidebar; for example, 600 px with the queue sidebar gives 600
        // − 2 × 124 = 352, then capped to 280.
        int requiredSideSpace = Math.max(
            queuePanelVisible ? queueSideSpace : EDGE_MARGIN,
            memberPanelVisible ? memberSideSpace : EDGE_MARGIN
        );
        int centeredPanelWidth = Math.max(0, field_22789 - requiredSideSpace * 2);
        panelWidth = Math.min(MAX_PANEL_WIDTH, Math.min(fullWidth, centeredPanelWidth));
        // The height aims at field_22790 − 16, held within 190..210, but never exceeds
        // field_22790; for example, 180 gives min(180, max(190, 164)) = 180.
        panelHeight = Math.min(field_22790, Math.max(190, Math.min(MAX_PANEL_HEIGHT, field_22790 - EDGE_MARGIN * 2)));
        panelX = (field_22789 - panelWidth) / 2;
        panelY = (field_22790 - panelHeight) / 2;
        // The queue panel ends 6 px left of the main panel, and the member panel starts 6 px right
        // of it.
        queuePanelX = panelX - QUEUE_PANEL_GAP - QUEUE_PANEL_WIDTH;
        memberPanelX = panelX + panelWidth + MEMBER_PANEL_GAP;
        contentX = panelX + 8;
        // The 45 px offset leaves room for the tab row at panelY + 4 and the status line drawn at
        // panelY + 31.
        contentY = panelY + 45;
        contentWidth = panelWidth - 16;
        // contentHeight never drops below 60, even when the panel is shorter than 125.
        contentHeight = Math.max(60, panelHeight - 65);
        compactLayout = contentHeight < 190;

        // Clearing first means a reference from an earlier pass never survives when the current
        // tab does not create that widget.
        resetWidgetReferences();
        addTabs();
        // Only these three tabs exist; the default branch adds nothing.
        switch (activeTab) {
            case PLAYBACK -> initPlayback();
            case DISPLAY -> initDisplay();
            case TRANSFORM -> initTransform();
            default -> {
            }
        }

        initQueueSidebar();
        initMemberSidebar();

        // The delete button's position and 74 px width are the same numbers the emoji strip layout
        // in initPlayback uses to find free footer space.
        if (!hideDeleteForReaction) {
            deleteButton = addButton(panelX + 9, panelY + panelHeight - 20, 74, 16, removalLabel(), this::delete, TvUiButton.Kind.DANGER);
        }
        // When members exist but the window is too narrow for the sidebar, a footer button opens
        // the member screen instead, taking the footer's right end from panelX + panelWidth − 91.
        if (membersAvailable && !memberPanelVisible) {
            compactMembersButton = addButton(
                panelX + panelWidth - 91,
                panelY + panelHeight - 20,
                82,
                16,
                TvI18n.text("참가자", "Members"),
                this::openRoomPlayers,
                TvUiButton.Kind.ACCENT
            );
        }
        // The × button calls the method_25419 override, which passes null to method_1507.
        addButton(panelX + panelWidth - 27, panelY + 4, 18, 20, "×", this::method_25419, TvUiButton.Kind.NORMAL);
    }

    /**
     * Also clears hideDeleteForReaction and the paged-list rows, because the tab setup that
     * follows rebuilds both.
     */
    private void resetWidgetReferences() {
        urlField = null;
        deleteButton = null;
        attenuationButton = null;
        viewLockButton = null;
        petLockButton = null;
        renderModeButton = null;
        qualityButton = null;
        openQueueButton = null;
        reactionMenuButton = null;
        memberPreviousButton = null;
        memberNextButton = null;
        manageMembersButton = null;
        compactMembersButton = null;
        queueSidebarPreviousButton = null;
        queueSidebarNextButton = null;
        previousPageButton = null;
        nextPageButton = null;
        queuePlayButton = null;
        queueRemoveButton = null;
        queueMoveUpButton = null;
        queueMoveDownButton = null;
        repeatButton = null;
        clearButton = null;
        volumeSlider = null;
        speedSlider = null;
        seekSlider = null;
        hideDeleteForReaction = false;
        queueRowButtons.clear();
    }

    /**
     * The tab row spans the panel minus 44 px kept free on the right for the close button; with
     * panelWidth 280 and three tabs, each tab is (236 − 4) / 3 = 77 px wide.
     */
    private void addTabs() {
        int available = panelWidth - 44;
        int tabWidth = (available - TAB_GAP * (Tab.values().length - 1)) / Tab.values().length;
        int x = panelX + 8;
        int y = panelY + 4;
        for (Tab tab : Tab.values()) {
            TvUiButton button = addButton(x, y, tabWidth, 22, tab.label(), () -> selectTab(tab), TvUiButton.Kind.TAB);
            button.setSelected(tab == activeTab);
            x += tabWidth + TAB_GAP;
        }
    }

    /**
     * Saves the typed URL before the field is rebuilt, and disarms both confirmations so a pending
     * delete or clear does not carry over to another tab.
     */
    private void selectTab(Tab tab) {
        if (urlField != null) {
            urlDraft = urlField.method_1882();
        }
        activeTab = tab;
        confirmDelete = false;
        confirmClear = false;
        method_41843();
    }

    /**
     * Stacks the URL row, the transport icons, the seek slider, the volume and speed sliders, then
     * the queue and reaction buttons, with fixed offsets chosen by compactLayout.
     */
    private void initPlayback() {
        int x = contentX + 10;
        int y = contentY + (compactLayout ? 3 : 8);
        int width = contentWidth - 20;
        int gap = 4;

        y = addUrlInputRow(x, y, width, true);

        int controlHeight = compactLayout ? 20 : 22;
        int sliderHeight = compactLayout ? 22 : 25;
        int compactControlHeight = 18;
        int iconButtonWidth = 28;
        // Five 28 px icon buttons and four 4 px gaps take 156 px, centered in the row width.
        int controlsWidth = iconButtonWidth * 5 + gap * 4;
        int controlsX = x + (width - controlsWidth) / 2;
        addIconButton(controlsX, y, iconButtonWidth, compactControlHeight, TvI18n.text("이전", "Previous"), ICON_PREVIOUS,
            () -> run(() -> manager.previous(tv), TvI18n.text("이전 영상을 재생합니다.", "Playing the previous video.")));
        int controlX = controlsX + iconButtonWidth + gap;
        addIconButton(
            controlX,
            y,
            iconButtonWidth,
            compactControlHeight,
            TvI18n.text("재생", "Play"),
            ICON_PLAY,
            () -> run(() -> manager.play(tv), TvI18n.text("재생합니다.", "Playback started.")),
            TvUiButton.Kind.ACCENT
        );
        controlX += iconButtonWidth + gap;
        addIconButton(controlX, y, iconButtonWidth, compactControlHeight, TvI18n.text("일시정지", "Pause"), ICON_PAUSE,
            () -> run(() -> manager.pause(tv), TvI18n.text("일시정지했습니다.", "Playback paused.")));
        controlX += iconButtonWidth + gap;
        addIconButton(controlX, y, iconButtonWidth, compactControlHeight, TvI18n.text("정지", "Stop"), ICON_STOP,
            () -> run(() -> manager.stop(tv), TvI18n.text("정지했습니다.", "Playback stopped.")));
        controlX += iconButtonWidth + gap;
        // Next goes through nextOrVote because manager.next may cast a skip vote instead of
        // advancing.
        addIconButton(controlX, y, iconButtonWidth, compactControlHeight, TvI18n.text("다음", "Next"), ICON_NEXT, this::nextOrVote);

        // The seek slider sits 22 px (compact) or 30 px below the icon row, and the volume/speed
        // pair sits 46 or 63 px below it.
        seekSlider = method_37063(new SeekSlider(x, y + (compactLayout ? 22 : 30), width, sliderHeight));

        // The row is split into two halves with a 4 px gap, and the right part takes any odd
        // pixel; width 245 gives 120 and 121.
        int half = (width - gap) / 2;
        volumeSlider = method_37063(
            new VolumeSlider(x, y + (compactLayout ? 46 : 63), half, sliderHeight)
        );
        speedSlider = method_37063(
            new SpeedSlider(x + half + gap, y + (compactLayout ? 46 : 63), width - half - gap, sliderHeight)
        );

        int rowY = y + (compactLayout ? 70 : 96);
        // With the queue sidebar visible there is no queue button here, so the reaction button is
        // centered at up to 118 px; otherwise it takes the right half beside the queue button.
        int reactionWidth = queuePanelVisible ? Math.min(118, width) : width - half - gap;
        int reactionX = queuePanelVisible ? x + (width - reactionWidth) / 2 : x + half + gap;
        if (!queuePanelVisible) {
            openQueueButton = addButton(x, rowY, half, controlHeight, queueButtonLabel(), this::openQueueScreen, TvUiButton.Kind.ACCENT);
        }
        reactionMenuButton = addButton(reactionX, rowY, reactionWidth, controlHeight, reactionMenuLabel(), this::toggleReactionMenu);
        // field_22763 follows canReact here, and method_25394 sets it again every frame as the
        // room state changes.
        reactionMenuButton.field_22763 = canReact();

        // The emoji strip is built only while the menu is open and reactions are allowed, with one
        // button per EMOJIS entry, each at least 15 px wide.
        if (reactionMenuOpen && canReact()) {
            int emojiY = rowY + controlHeight + 3;
            int emojiGap = 2;
            int columns = EMOJIS.length;
            int emojiHeight = 18;
            int availableX = x;
            int availableWidth = width;
            // Narrowest strip the buttons can form; for example, six emojis give 6 × 15 + 5 × 2 =
            // 100 px.
            int minimumStripWidth = columns * 15 + emojiGap * (columns - 1);
            int footerTop = panelY + panelHeight - 20;
            // When the strip would overlap the footer, move it beside the delete button or hide that button.
            if (emojiY + emojiHeight > footerTop) {
                // 87 px is the delete button's 9 px offset plus its 74 px width plus a 4 px gap:
                // the first free x to its right.
                int afterDeleteX = panelX + 9 + 74 + 4;
                // The compact members button, when shown, keeps the footer's right end (from
                // panelX + panelWidth - 91) with a 4 px gap.
                int footerRight = membersAvailable() && !memberPanelVisible ? panelX + panelWidth - 95 : x + width;
                int footerWidth = footerRight - afterDeleteX;
                // If the space between the delete button and the footer's right end fits the
                // minimum strip, the strip moves there; otherwise it spans the footer from x and
                // the delete button is left out for this pass.
                if (footerWidth >= minimumStripWidth) {
                    availableX = afterDeleteX;
                    availableWidth = footerWidth;
                } else {
                    availableWidth = footerRight - x;
                    hideDeleteForReaction = true;
                }
            }
            // Widths are spread evenly and rounded down, but never below 15; for example, 244 px
            // with six emojis gives (244 − 10) / 6 = 39, a 244 px strip.
            int emojiWidth = Math.max(15, (availableWidth - emojiGap * (columns - 1)) / columns);
            int stripWidth = emojiWidth * columns + emojiGap * (columns - 1);
            // Centers the strip in the available space; when the 15 px floor makes it wider than
            // that space, the offset turns negative and the strip extends past both ends.
            int emojiX = availableX + (availableWidth - stripWidth) / 2;
            for (int index = 0; index < EMOJIS.length; index++) {
                // emoji is a new local on each loop pass, so each button's lambda sends its own
                // reaction.
                String emoji = EMOJIS[index];
                addIconButton(
                    emojiX + index * (emojiWidth + emojiGap),
                    emojiY,
                    emojiWidth,
                    emojiHeight,
                    TvReactionTextures.label(emoji),
                    TvReactionTextures.identifier(emoji),
                    () -> react(emoji)
                );
            }
        }
    }

    /**
     * Builds a queue section with a full-queue button showing the item count, previous/next
     * buttons, a repeat toggle and a two-press clear.
     */
    private void initQueue() {
        int x = contentX + 10;
        int y = contentY + 10;
        int width = contentWidth - 20;
        int gap = 4;

        addButton(
            x,
            y,
            width,
            24,
            TvI18n.text("대기열 전체 보기 · ", "Open full queue · ") + tv.queue.size() + TvI18n.text("개", " items"),
            this::openQueueScreen,
            TvUiButton.Kind.ACCENT
        );
        y += 30;
        int half = (width - gap) / 2;
        addButton(
            x,
            y,
            half,
            22,
            TvI18n.text("이전 영상", "Previous"),
            () -> run(() -> manager.previous(tv), TvI18n.text("이전 영상을 재생합니다.", "Playing the previous video."))
        );
        addButton(x + half + gap, y, width - half - gap, 22, TvI18n.text("다음·스킵", "Next / Skip"), this::nextOrVote);
        y += 28;
        repeatButton = addButton(x, y, half, 22, repeatLabel(), this::toggleRepeat);
        clearButton = addButton(
            x + half + gap,
            y,
            width - half - gap,
            22,
            TvI18n.text("전체 비우기", "Clear all"),
            this::clearQueue,
            TvUiButton.Kind.DANGER
        );
    }

    /**
     * Opens TvQueueScreen with this screen passed along; does nothing when field_22787 is null.
     */
    private void openQueueScreen() {
        if (field_22787 != null) {
            field_22787.method_1507(new TvQueueScreen(manager, tv, this));
        }
    }

    /**
     * Does nothing unless the queue sidebar fits. Otherwise it clamps the saved page first, since
     * the queue may have shrunk since the last pass, then lays out ‹, Open all and › along the
     * sidebar's bottom within 6 px insets.
     */
    private void initQueueSidebar() {
        if (!queuePanelVisible) {
            return;
        }
        queueSidebarPage = Math.clamp(queueSidebarPage, 0, maxQueueSidebarPage());
        int buttonY = panelY + panelHeight - 22;
        int gap = 3;
        int navWidth = 20;
        // 110 − 12 − 2 × (20 + 3) = 52 px are left for the middle button.
        int openWidth = QUEUE_PANEL_WIDTH - 12 - (navWidth + gap) * 2;
        queueSidebarPreviousButton = addButton(queuePanelX + 6, buttonY, navWidth, 18, "‹", () -> changeQueueSidebarPage(-1));
        openQueueButton = addButton(
            queuePanelX + 6 + navWidth + gap,
            buttonY,
            openWidth,
            18,
            TvI18n.text("전체 보기", "Open all"),
            this::openQueueScreen,
            TvUiButton.Kind.ACCENT
        );
        queueSidebarNextButton = addButton(
            queuePanelX + QUEUE_PANEL_WIDTH - 6 - navWidth,
            buttonY,
            navWidth,
            18,
            "›",
            () -> changeQueueSidebarPage(1)
        );
        refreshQueueSidebarButtons();
    }

    /**
     * Steps one page and clamps, so pressing past either end leaves the page unchanged.
     */
    private void changeQueueSidebarPage(int direction) {
        queueSidebarPage = Math.clamp(queueSidebarPage + direction, 0, maxQueueSidebarPage());
        refreshQueueSidebarButtons();
    }

    /**
     * Zero-based last page: 0 for an empty queue (integer division of −1 by 8 gives 0) and for 1–8
     * entries, 1 for 9–16.
     */
    private int maxQueueSidebarPage() {
        return Math.max(0, (tv.queue.size() - 1) / QUEUE_SIDEBAR_ROWS);
    }

    /**
     * Clamps again because the queue can change between frames; method_25394 calls this every
     * frame while the sidebar shows, so the arrows follow the current page count.
     */
    private void refreshQueueSidebarButtons() {
        queueSidebarPage = Math.clamp(queueSidebarPage, 0, maxQueueSidebarPage());
        if (queueSidebarPreviousButton != null) {
            queueSidebarPreviousButton.field_22763 = queueSidebarPage > 0;
        }
        if (queueSidebarNextButton != null) {
            queueSidebarNextButton.field_22763 = queueSidebarPage < maxQueueSidebarPage();
        }
    }

    /**
     * Returns early when the sidebar is hidden, and empties sidebarMembers so no old list is kept.
     */
    private void initMemberSidebar() {
        if (!memberPanelVisible) {
            sidebarMembers = List.of();
            return;
        }
        refreshSidebarMembers();
        // The page arrows sit 43 px above the panel bottom, with the manage button below them at
        // 22 px.
        int buttonY = panelY + panelHeight - 43;
        int gap = 3;
        // (110 − 12 − 3) / 2 = 47 px for the left arrow; the right one gets the remaining 48.
        int half = (MEMBER_PANEL_WIDTH - 12 - gap) / 2;
        memberPreviousButton = addButton(memberPanelX + 6, buttonY, half, 18, "◀", () -> changeMemberPage(-1));
        memberNextButton = addButton(
            memberPanelX + 6 + half + gap,
            buttonY,
            MEMBER_PANEL_WIDTH - 12 - half - gap,
            18,
            "▶",
            () -> changeMemberPage(1)
        );
        manageMembersButton = addButton(
            memberPanelX + 6,
            panelY + panelHeight - 22,
            MEMBER_PANEL_WIDTH - 12,
            18,
            manager.isRoomHost() ? TvI18n.text("방 관리", "Manage") : TvI18n.text("참가자 보기", "Members"),
            this::openRoomPlayers,
            TvUiButton.Kind.ACCENT
        );
        refreshMemberButtons();
    }

    /**
     * Called every frame from method_25394 while the sidebar shows, so the list follows the room.
     * A failed lookup empties the list and shows the error in the footer, and the page is clamped
     * so a shorter list never leaves memberPage past its end.
     */
    private void refreshSidebarMembers() {
        if (!memberPanelVisible) {
            return;
        }
        try {
            sidebarMembers = manager.roomMembers();
        } catch (RuntimeException error) {
            sidebarMembers = List.of();
            feedback = friendly(error);
            feedbackColor = TvUiTheme.DANGER;
        }
        memberPage = Math.clamp(memberPage, 0, maxMemberPage());
        refreshMemberButtons();
    }

    /**
     * Each button is updated only when it exists, so this is harmless when the sidebar was never
     * built.
     */
    private void refreshMemberButtons() {
        if (memberPreviousButton != null) {
            memberPreviousButton.field_22763 = memberPage > 0;
        }
        if (memberNextButton != null) {
            memberNextButton.field_22763 = memberPage < maxMemberPage();
        }
        if (manageMembersButton != null) {
            // The manage button is usable only while in a room whose members the manager can list.
            manageMembersButton.field_22763 = manager.inRoom() && manager.supportsRoomMembers();
        }
    }

    private void changeMemberPage(int direction) {
        memberPage = Math.clamp(memberPage + direction, 0, maxMemberPage());
        refreshMemberButtons();
    }

    /**
     * With six rows per page: page 0 for 0–6 members, 1 for 7–12.
     */
    private int maxMemberPage() {
        return Math.max(0, (sidebarMembers.size() - 1) / MEMBER_ROWS);
    }

    private String queueButtonLabel() {
        return TvI18n.text("대기열 ", "Queue ") + tv.queue.size();
    }

    /**
     * Reactions need a shared TV, an active room and social support from the manager. All three
     * are checked on each call, so the result can change while the screen is open.
     */
    private boolean canReact() {
        return tv.shared && manager.inRoom() && manager.supportsRoomSocial();
    }

    /**
     * Same test as canReact but with member support; it decides both the member sidebar and the
     * compact Members button.
     */
    private boolean membersAvailable() {
        return tv.shared && manager.inRoom() && manager.supportsRoomMembers();
    }

    private String reactionMenuLabel() {
        return canReact()
            ? TvI18n.text("반응 ", "Reactions ") + (reactionMenuOpen ? "▴" : "▾")
            : TvI18n.text("반응 사용 불가", "No reactions");
    }

    /**
     * Ignored when reactions are not allowed; otherwise it saves the URL draft before calling
     * method_41843, because the strip is added only by initPlayback while reactionMenuOpen is set.
     */
    private void toggleReactionMenu() {
        if (!canReact()) {
            return;
        }
        if (urlField != null) {
            urlDraft = urlField.method_1882();
        }
        reactionMenuOpen = !reactionMenuOpen;
        method_41843();
    }

    /**
     * Builds a paged queue list with as many rows as fit, followed by three action rows: paging;
     * play, remove and move; and clear, repeat, previous and next.
     */
    private void initQueueLegacy() {
        int x = contentX + 10;
        int y = contentY + (compactLayout ? 5 : 8);
        int width = contentWidth - 20;
        int gap = 4;

        y = addUrlInputRow(x, y, width, false);

        int queueRowHeight = compactLayout ? 18 : 19;
        int queueRowStride = compactLayout ? 19 : 21;
        int actionHeight = compactLayout ? 19 : 20;
        int actionStride = actionHeight + (compactLayout ? 2 : 3);
        int contentBottom = contentY + contentHeight - (compactLayout ? 5 : 8);
        // Rows get the height left after three action rows, but at least one row stride; for
        // example, 120 px left, with an action stride of 21 and a row stride of 19, gives (120 −
        // 63) / 19 = 3 rows.
        int availableRowsHeight = Math.max(queueRowStride, contentBottom - y - actionStride * 3);
        // Between one and six rows, so queueRows is never zero.
        queueRows = Math.clamp(availableRowsHeight / queueRowStride, 1, 6);
        for (int row = 0; row < queueRows; row++) {
            // Copied into a local that does not change, so each row's lambda keeps its own row
            // number.
            int visibleRow = row;
            TvUiButton button = addButton(x, y + row * queueRowStride, width, queueRowHeight, " ", () -> selectQueueRow(visibleRow));
            queueRowButtons.add(button);
        }
        y += queueRows * queueRowStride;

        int half = (width - gap) / 2;
        // Paging clears the selection; queuePage is clamped back into range by refreshQueueRows.
        previousPageButton = addButton(x, y, half, actionHeight, TvI18n.text("◀ 이전 페이지", "◀ Previous page"), () -> {
            queuePage = Math.max(0, queuePage - 1);
            queueSelected = -1;
        });
        nextPageButton = addButton(x + half + gap, y, width - half - gap, actionHeight, TvI18n.text("다음 페이지 ▶", "Next page ▶"), () -> {
            queuePage++;
            queueSelected = -1;
        });
        y += actionStride;

        // The row is split into four with three 4 px gaps, and the last button takes the remainder
        // so the row ends exactly at x + width.
        int quarter = (width - gap * 3) / 4;
        queuePlayButton = addButton(x, y, quarter, actionHeight, TvI18n.text("선택 재생", "Play"), this::playQueueSelected);
        queueRemoveButton = addButton(
            x + quarter + gap,
            y,
            quarter,
            actionHeight,
            TvI18n.text("선택 삭제", "Remove"),
            this::removeQueueSelected,
            TvUiButton.Kind.DANGER
        );
        queueMoveUpButton = addButton(x + (quarter + gap) * 2, y, quarter, actionHeight, TvI18n.text("위로", "Move up"), () -> moveQueueSelected(-1));
        queueMoveDownButton = addButton(x + (quarter + gap) * 3, y, width - (quarter + gap) * 3, actionHeight, TvI18n.text("아래로", "Move down"), () -> moveQueueSelected(1));
        y += actionStride;

        clearButton = addButton(x, y, quarter, actionHeight, TvI18n.text("전체 비우기", "Clear all"), this::clearQueue, TvUiButton.Kind.DANGER);
        repeatButton = addButton(x + quarter + gap, y, quarter, actionHeight, repeatLabel(), this::toggleRepeat);
        addButton(
            x + (quarter + gap) * 2,
            y,
            quarter,
            actionHeight,
            TvI18n.text("이전 영상", "Previous"),
            () -> run(() -> manager.previous(tv), TvI18n.text("이전 영상을 재생합니다.", "Playing the previous video."))
        );
        addButton(x + (quarter + gap) * 3, y, width - (quarter + gap) * 3, actionHeight, TvI18n.text("다음·스킵", "Next / Skip"), this::nextOrVote);

        // Fills the new row buttons from the queue and sets which actions are usable.
        refreshQueueRows();
    }

    /**
     * The Add button is a quarter of the row width held within 64..82 px: width 244 gives 64 (61
     * raised) and 400 gives 82 (100 lowered). Returns the y just below the row plus a 2 or 5 px
     * gap.
     */
    private int addUrlInputRow(int x, int y, int width, boolean playbackTab) {
        int gap = 4;
        int fieldHeight = compactLayout ? 20 : 22;
        int addWidth = Math.min(82, Math.max(64, width / 4));
        urlField = new TvUiTextField(
            field_22793,
            x,
            y,
            width - addWidth - gap,
            fieldHeight,
            class_2561.method_43470(TvI18n.text("영상 URL", "Video URL"))
        );
        // Input is capped at 2048 characters. The field is seeded from urlDraft, and every edit is
        // copied back into it, so the text survives the next layout pass.
        urlField.method_1880(2048);
        urlField.method_1852(urlDraft);
        urlField.method_1863(value -> urlDraft = value);
        urlField.method_47404(class_2561.method_43470(TvI18n.text("영상/플레이리스트 링크 입력", "Paste a video or playlist link")));
        method_37063(urlField);
        addButton(
            x + width - addWidth,
            y,
            addWidth,
            fieldHeight,
            playbackTab ? TvI18n.text("영상 추가", "Add video") : TvI18n.text("추가", "Add"),
            this::addQueueUrl,
            TvUiButton.Kind.ACCENT
        );
        return y + fieldHeight + (compactLayout ? 2 : 5);
    }

    /**
     * Lays out six equal rows: width and height sliders, opacity, then three rows of paired toggle
     * buttons.
     */
    private void initDisplay() {
        int x = contentX + 10;
        int width = contentWidth - 20;
        int gap = 4;
        int rowGap = contentHeight >= 140 ? 3 : 2;
        // Row height divides contentHeight across six rows and five gaps, held within 17..22; for
        // example, 145 gives rowGap 3 and (145 − 6 − 15) / 6 = 20.
        int rowHeight = Math.clamp((contentHeight - 6 - rowGap * 5) / 6, 17, 22);
        int rowsHeight = rowHeight * 6 + rowGap * 5;
        // The block of rows is centered vertically but starts at least 2 px below contentY; 145 −
        // 135 leaves a 5 px top offset.
        int y = contentY + Math.max(2, (contentHeight - rowsHeight) / 2);
        int rowStride = rowHeight + rowGap;

        method_37063(new SizeSlider(x, y, width, rowHeight, true));
        method_37063(new SizeSlider(x, y + rowStride, width, rowHeight, false));
        method_37063(new OpacitySlider(x, y + rowStride * 2, width, rowHeight));

        int half = (width - gap) / 2;
        int firstButtonY = y + rowStride * 3;
        int secondButtonY = y + rowStride * 4;
        viewLockButton = addButton(x, firstButtonY, half, rowHeight, viewLockLabel(), this::toggleViewLock);
        renderModeButton = addButton(x + half + gap, firstButtonY, width - half - gap, rowHeight, renderModeLabel(), this::cycleRenderMode);
        qualityButton = addButton(x, secondButtonY, half, rowHeight, qualityLabel(), this::cycleVideoQuality);
        attenuationButton = addButton(x + half + gap, secondButtonY, width - half - gap, rowHeight, attenuationLabel(), this::toggleAttenuation);
        int thirdButtonY = y + rowStride * 5;
        addButton(x, thirdButtonY, half, rowHeight, theaterModeLabel(), this::toggleTheaterMode);
        addButton(x + half + gap, thirdButtonY, width - half - gap, rowHeight, subtitlesLabel(), this::toggleSubtitles);
    }

    /**
     * Flips the manager's current value through run. No field holds this button, so instead of
     * relabeling it in place the code calls method_41843.
     */
    private void toggleTheaterMode() {
        run(
            () -> manager.setTheaterMode(tv, !manager.theaterMode(tv)),
            TvI18n.text("극장 모드 설정을 변경했습니다.", "Theater mode setting changed.")
        );
        method_41843();
    }

    private String theaterModeLabel() {
        return TvI18n.text("극장 모드 ", "Theater ") + (manager.theaterMode(tv) ? "ON" : "OFF");
    }

    /**
     * Works like toggleTheaterMode, with subtitles in place of theater mode.
     */
    private void toggleSubtitles() {
        run(
            () -> manager.setSubtitlesEnabled(tv, !manager.subtitlesEnabled(tv)),
            TvI18n.text("자막 설정을 변경했습니다.", "Subtitle setting changed.")
        );
        method_41843();
    }

    private String subtitlesLabel() {
        return TvI18n.text("자막 ", "Subtitles ") + (manager.subtitlesEnabled(tv) ? "ON" : "OFF");
    }

    /**
     * Labels and actions are matched by array index in addSix, so both arrays must keep the same
     * order and hold six entries. Each pair moves one axis in opposite directions by editStep.
     */
    private void initTransform() {
        int x = contentX + 10;
        int y = contentY + (compactLayout ? 8 : 26);
        int width = contentWidth - 20;
        addSix(
            x,
            y,
            width,
            TvI18n.korean()
                ? new String[]{"왼쪽", "오른쪽", "위", "아래", "앞", "뒤"}
                : new String[]{"Left", "Right", "Up", "Down", "Front", "Back"},
            new Runnable[]{
                () -> edit(() -> manager.translateLocal(tv, -editStep, 0.0D, 0.0D)),
                () -> edit(() -> manager.translateLocal(tv, editStep, 0.0D, 0.0D)),
                () -> edit(() -> manager.translateLocal(tv, 0.0D, editStep, 0.0D)),
                () -> edit(() -> manager.translateLocal(tv, 0.0D, -editStep, 0.0D)),
                () -> edit(() -> manager.translateLocal(tv, 0.0D, 0.0D, editStep)),
                () -> edit(() -> manager.translateLocal(tv, 0.0D, 0.0D, -editStep))
            }
        );
        y += compactLayout ? 27 : 48;
        // The second row rotates by angleStep: the first argument pairs with the Yaw labels, the
        // second with Pitch and the third with Roll, each as a minus/plus pair.
        addSix(
            x,
            y,
            width,
            TvI18n.korean()
                ? new String[]{"좌회전", "우회전", "위기울임", "아래기울임", "↶ 비틀기", "↷ 비틀기"}
                : new String[]{"Yaw L", "Yaw R", "Pitch U", "Pitch D", "↶ Roll", "↷ Roll"},
            new Runnable[]{
                () -> edit(() -> manager.rotate(tv, -angleStep, 0.0F, 0.0F)),
                () -> edit(() -> manager.rotate(tv, angleStep, 0.0F, 0.0F)),
                () -> edit(() -> manager.rotate(tv, 0.0F, -angleStep, 0.0F)),
                () -> edit(() -> manager.rotate(tv, 0.0F, angleStep, 0.0F)),
                () -> edit(() -> manager.rotate(tv, 0.0F, 0.0F, -angleStep)),
                () -> edit(() -> manager.rotate(tv, 0.0F, 0.0F, angleStep))
            }
        );
        y += compactLayout ? 27 : 34;
        int gap = 4;
        int quarter = (width - gap * 3) / 4;
        addButton(
            x,
            y,
            quarter,
            22,
            TvI18n.text("시선 앞으로", "In front"),
            () -> run(() -> manager.move(tv), TvI18n.text("TV를 시선 앞으로 옮겼습니다.", "Moved the TV in front of your view."))
        );
        // Face me and Reset rotation go through edit, so on a shared TV the message says the
        // change applies only to this player's screen.
        addButton(x + quarter + gap, y, quarter, 22, TvI18n.text("나를 보기", "Face me"), () -> edit(() -> manager.facePlayer(tv)));
        addButton(x + (quarter + gap) * 2, y, quarter, 22, TvI18n.text("회전 초기화", "Reset rotation"), () -> edit(() -> manager.resetRotation(tv)));
        // The step button's label shows the current step pair; cycleStep calls method_41843 after
        // changing the pair.
        addButton(x + (quarter + gap) * 3, y, width - (quarter + gap) * 3, 22, stepLabel(), this::cycleStep);
        y += compactLayout ? 27 : 28;
        int third = (width - gap * 2) / 3;
        addButton(x, y, third, 22, TvI18n.text("위치 조정 모드", "Placement mode"), this::startGazePlacement, TvUiButton.Kind.ACCENT);
        // initDisplay also assigns viewLockButton, but only one tab is built per pass, so the
        // field refers to whichever button exists.
        viewLockButton = addButton(x + third + gap, y, third, 22, viewLockLabel(), this::toggleViewLock);
        petLockButton = addButton(x + (third + gap) * 2, y, width - (third + gap) * 2, 22, petLockLabel(), this::togglePetLock);
    }

    /**
     * Draws the background, the panels and the text, refreshes sidebar data and state-dependent
     * labels, then calls the superclass last, after the panel backgrounds are drawn.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        TvUiTheme.background(context, field_22789, field_22790);
        TvUiTheme.panel(context, panelX, panelY, panelWidth, panelHeight);
        TvUiTheme.section(context, contentX, contentY, contentWidth, contentHeight);
        if (queuePanelVisible) {
            // Sidebar state is refreshed every frame, so page arrows and member rows follow
            // changes made elsewhere.
            refreshQueueSidebarButtons();
            renderQueueSidebar(context);
        }
        if (memberPanelVisible) {
            refreshSidebarMembers();
            renderMemberSidebar(context);
        }

        // The status line joins visibility, playback status, id, current title and submitter; it
        // is passed to method_27523 with panelWidth − 24 and drawn in one of two colors depending
        // on tv.shared.
        String status = (tv.shared ? TvI18n.text("공개 TV", "PUBLIC TV") : TvI18n.text("개인 TV", "PRIVATE TV"))
            + "  •  " + manager.status(tv)
            + "  •  " + tv.id
            + "  •  " + manager.currentTitle(tv)
            + TvI18n.text("  •  등록: ", "  •  Added by: ") + manager.currentSubmitter(tv);
        context.method_27535(
            field_22793,
            class_2561.method_43470(field_22793.method_27523(status, panelWidth - 24)),
            panelX + 12,
            panelY + 31,
            tv.shared ? 0xFFCAB8F0 : 0xFF9DDBCA
        );
        renderTabText(context);
        // Labels that depend on live state are reassigned every frame; the queue button reads Open
        // all in the sidebar and shows the queue count inside the panel.
        if (openQueueButton != null) {
            openQueueButton.method_25355(class_2561.method_43470(
                queuePanelVisible ? TvI18n.text("전체 보기", "Open all") : queueButtonLabel()
            ));
        }
        if (reactionMenuButton != null) {
            reactionMenuButton.method_25355(class_2561.method_43470(reactionMenuLabel()));
            reactionMenuButton.field_22763 = canReact();
        }
        if (repeatButton != null) {
            repeatButton.method_25355(class_2561.method_43470(repeatLabel()));
        }

        // Footer text starts at panelX + 90, right of the delete button, and leaves 100 px at the
        // right, or 190 when the compact Members button takes the corner, never below 40; with
        // panelWidth 280 and that button, 90 px.
        if (!feedback.isBlank()) {
            int feedbackWidth = Math.max(40, panelWidth - (compactMembersButton == null ? 100 : 190));
            context.method_27535(
                field_22793,
                class_2561.method_43470(field_22793.method_27523(feedback, feedbackWidth)),
                panelX + 90,
                panelY + panelHeight - 17,
                feedbackColor
            );
        } else {
            context.method_27535(field_22793, class_2561.method_43470(TvI18n.text("Esc로 닫기", "Press Esc to close")), panelX + 90, panelY + panelHeight - 17, TvUiTheme.MUTED);
        }
        super.method_25394(context, mouseX, mouseY, delta);
    }

    /**
     * The page label is one-based. An empty queue shows a placeholder and no rows; otherwise 16 px
     * rows are spaced 18 px apart from panelY + 32, and the entry at tv.queueIndex gets an accent
     * fill and outline.
     */
    private void renderQueueSidebar(class_332 context) {
        TvUiTheme.panel(context, queuePanelX, panelY, QUEUE_PANEL_WIDTH, panelHeight);
        String heading = TvI18n.text("대기열 ", "Queue ") + tv.queue.size();
        context.method_27534(field_22793, class_2561.method_43470(heading), queuePanelX + QUEUE_PANEL_WIDTH / 2, panelY + 8, 0xFFCAB8F0);
        String page = (queueSidebarPage + 1) + "/" + (maxQueueSidebarPage() + 1);
        context.method_27534(field_22793, class_2561.method_43470(page), queuePanelX + QUEUE_PANEL_WIDTH / 2, panelY + 20, TvUiTheme.MUTED);
        if (tv.queue.isEmpty()) {
            context.method_27534(field_22793, class_2561.method_43470(TvI18n.text("등록된 영상 없음", "Queue is empty")), queuePanelX + QUEUE_PANEL_WIDTH / 2, panelY + 88, TvUiTheme.MUTED);
            return;
        }

        int start = queueSidebarPage * QUEUE_SIDEBAR_ROWS;
        for (int row = 0; row < QUEUE_SIDEBAR_ROWS; row++) {
            int index = start + row;
            // The last page may be partly filled, so the loop stops at the queue's end.
            if (index >= tv.queue.size()) {
                break;
            }
            TvQueueEntry entry = tv.queue.get(index);
            boolean current = index == tv.queueIndex;
            int rowY = panelY + 32 + row * 18;
            TvUiTheme.rounded(context, queuePanelX + 6, rowY, QUEUE_PANEL_WIDTH - 12, 16, current ? TvUiTheme.ACCENT_DARK : TvUiTheme.SURFACE);
            if (current) {
                TvUiTheme.outline(context, queuePanelX + 6, rowY, QUEUE_PANEL_WIDTH - 12, 16, TvUiTheme.ACCENT);
            }
            String label = (index + 1) + ". " + entry.displayTitle();
            // Each label is numbered from 1 and centered vertically by an offset of (16 −
            // field_2000) / 2, never negative.
            context.method_27534(
                field_22793,
                class_2561.method_43470(field_22793.method_27523(label, QUEUE_PANEL_WIDTH - 24)),
                queuePanelX + QUEUE_PANEL_WIDTH / 2,
                rowY + Math.max(0, (16 - field_22793.field_2000) / 2),
                current ? TvUiTheme.TEXT : TvUiTheme.MUTED
            );
        }
    }

    /**
     * Member rows are 16 px high every 19 px from panelY + 35; the host's row gets the accent fill
     * plus a crown.
     */
    private void renderMemberSidebar(class_332 context) {
        TvUiTheme.panel(context, memberPanelX, panelY, MEMBER_PANEL_WIDTH, panelHeight);
        String heading = TvI18n.text("참가자 ", "Members ") + sidebarMembers.size();
        context.method_27534(field_22793, class_2561.method_43470(heading), memberPanelX + MEMBER_PANEL_WIDTH / 2, panelY + 9, 0xFFCAB8F0);
        String page = (memberPage + 1) + "/" + (maxMemberPage() + 1);
        context.method_27534(field_22793, class_2561.method_43470(page), memberPanelX + MEMBER_PANEL_WIDTH / 2, panelY + 21, TvUiTheme.MUTED);
        int start = memberPage * MEMBER_ROWS;
        for (int row = 0; row < MEMBER_ROWS; row++) {
            int index = start + row;
            if (index >= sidebarMembers.size()) {
                break;
            }
            TvRoomMember member = sidebarMembers.get(index);
            int rowY = panelY + 35 + row * 19;
            TvUiTheme.rounded(context, memberPanelX + 6, rowY, MEMBER_PANEL_WIDTH - 12, 16, member.host() ? TvUiTheme.ACCENT_DARK : TvUiTheme.SURFACE);
            int textY = rowY + Math.max(0, (16 - field_22793.field_2000) / 2);
            // The host row centers crown and name as one group: a 12 px crown, a 2 px gap, then
            // the name measured with method_27525; a 50 px name gives a 64 px group starting at
            // memberPanelX + 23.
            if (member.host()) {
                int crownSize = 12;
                int gap = 2;
                String name = field_22793.method_27523(member.name(), MEMBER_PANEL_WIDTH - 40);
                class_2561 nameText = class_2561.method_43470(name);
                int groupWidth = crownSize + gap + field_22793.method_27525(nameText);
                int groupX = memberPanelX + (MEMBER_PANEL_WIDTH - groupWidth) / 2;
                TvUiTheme.texture(context, ICON_CROWN, groupX, rowY + 2, crownSize);
                context.method_27535(field_22793, nameText, groupX + crownSize + gap, textY, 0xFFF0D19B);
            } else {
                context.method_27534(
                    field_22793,
                    class_2561.method_43470(field_22793.method_27523(member.name(), MEMBER_PANEL_WIDTH - 22)),
                    memberPanelX + MEMBER_PANEL_WIDTH / 2,
                    textY,
                    TvUiTheme.TEXT
                );
            }
        }
    }

    /**
     * Per-tab captions are drawn only outside compactLayout. The playback caption shows
     * position/duration, with --:-- while the duration is unknown, plus the queue count.
     */
    private void renderTabText(class_332 context) {
        int x = contentX + 12;
        int y = contentY + 9;
        switch (activeTab) {
            case PLAYBACK -> {
                if (compactLayout) {
                    break;
                }
                String detail = formatTime(manager.playbackTime(tv)) + " / "
                    + (manager.playbackDuration(tv) > 0L ? formatTime(manager.playbackDuration(tv)) : "--:--")
                    + TvI18n.text("  •  대기열 ", "  •  Queue ") + tv.queue.size() + TvI18n.text("개", " items");
                // Drawn at contentY + 143, or higher when the content section ends within 16 px of
                // that.
                context.method_27535(field_22793, class_2561.method_43470(field_22793.method_27523(detail, contentWidth - 24)), x, Math.min(contentY + contentHeight - 16, contentY + 143), TvUiTheme.MUTED);
            }
            case DISPLAY -> {
                if (compactLayout) {
                    break;
                }
                context.method_27535(
                    field_22793,
                    class_2561.method_43470(personalLabel("화면 크기와 표시 방식", "Screen size and presentation")),
                    x,
                    y,
                    TvUiTheme.MUTED
                );
            }
            case TRANSFORM -> {
                if (compactLayout) {
                    break;
                }
                context.method_27535(field_22793, class_2561.method_43470(personalLabel("위치 이동", "Move position") + TvI18n.text(" (화면 기준)", " (view-relative)")), x, y, TvUiTheme.MUTED);
                context.method_27535(field_22793, class_2561.method_43470(personalLabel("3축 회전", "3-axis rotation")), x, y + 48, TvUiTheme.MUTED);
            }
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean method_25422() {
        return true;
    }

    /**
     * Does nothing when field_22787 is null; the × button, placement mode and a confirmed delete
     * all end here.
     */
    @Override
    public void method_25419() {
        if (field_22787 != null) {
            field_22787.method_1507(null);
        }
    }

    /**
     * Shortcut for a NORMAL-kind button.
     */
    private TvUiButton addButton(int x, int y, int width, int height, String label, Runnable action) {
        return addButton(x, y, width, height, label, action, TvUiButton.Kind.NORMAL);
    }

    /**
     * Width is raised to at least 20 px, and the action is wrapped so it ignores the button
     * argument.
     */
    private TvUiButton addButton(int x, int y, int width, int height, String label, Runnable action, TvUiButton.Kind kind) {
        return method_37063(new TvUiButton(x, y, Math.max(20, width), height, class_2561.method_43470(label), button -> action.run(), kind));
    }

    /**
     * Shortcut for a NORMAL-kind icon button.
     */
    private TvUiButton addIconButton(int x, int y, int width, int height, String narration, class_2960 icon, Runnable action) {
        return addIconButton(x, y, width, height, narration, icon, action, TvUiButton.Kind.NORMAL);
    }

    /**
     * Icon buttons may be as narrow as 15 px, the same floor the emoji strip uses; the text is
     * passed as the button's label component while the icon draws the face.
     */
    private TvUiButton addIconButton(
        int x,
        int y,
        int width,
        int height,
        String narration,
        class_2960 icon,
        Runnable action,
        TvUiButton.Kind kind
    ) {
        return method_37063(new TvUiButton(
            x,
            y,
            Math.max(15, width),
            height,
            class_2561.method_43470(narration),
            button -> action.run(),
            kind,
            icon
        ));
    }

    /**
     * Five equal widths, then a last button that takes the remainder, so the row ends exactly at x
     * + width; width 244 gives (244 − 15) / 6 = 38 for five buttons and 244 − 205 = 39 for the
     * last.
     */
    private void addSix(int x, int y, int width, String[] labels, Runnable[] actions) {
        int gap = 3;
        int buttonWidth = (width - gap * 5) / 6;
        for (int index = 0; index < 6; index++) {
            addButton(x + index * (buttonWidth + gap), y, index == 5 ? width - (buttonWidth + gap) * 5 : buttonWidth, 22, labels[index], actions[index]);
        }
    }

    /**
     * On success it shows the given message, disarms both confirmations and restores the delete
     * label; a RuntimeException becomes a red message and leaves the confirmations as they were.
     * The success text is built before the action runs, so it cannot reflect state the action
     * changes.
     */
    private void run(Runnable action, String success) {
        try {
            action.run();
            feedback = success;
            feedbackColor = TvUiTheme.SUCCESS;
            confirmDelete = false;
            confirmClear = false;
            if (deleteButton != null) {
                deleteButton.method_25355(class_2561.method_43470(removalLabel()));
            }
        } catch (RuntimeException error) {
            feedback = friendly(error);
            feedbackColor = TvUiTheme.DANGER;
        }
    }

    /**
     * Reports a shared TV's change as applying only to this player's screen, and a private TV's
     * change as saved.
     */
    private void edit(Runnable action) {
        run(
            action,
            tv.shared
                ? TvI18n.text("내 화면에만 적용했습니다.", "Applied only to your screen.")
                : TvI18n.text("설정을 저장했습니다.", "Settings saved.")
        );
    }

    /**
     * manager.next returns false when it only cast a skip vote. A true result with playbackState
     * stopped is reported as the end of the queue, and any other true result as the next video.
     * Unlike run, this leaves both confirmations armed.
     */
    private void nextOrVote() {
        try {
            boolean advancedDirectly = manager.next(tv);
            if (!advancedDirectly) {
                feedback = TvI18n.text("현재 영상에 스킵 표를 보냈습니다.", "Voted to skip the current video.");
            } else if ("stopped".equals(tv.playbackState)) {
                feedback = TvI18n.text("재생한 항목을 제거했고 대기열 재생이 끝났습니다.", "Removed the played item and reached the end of the queue.");
            } else {
                feedback = TvI18n.text("다음 영상을 재생합니다.", "Playing the next video.");
            }
            feedbackColor = TvUiTheme.SUCCESS;
        } catch (RuntimeException error) {
            feedback = friendly(error);
            feedbackColor = TvUiTheme.DANGER;
        }
    }

    /**
     * The draft and field are cleared only after enqueueUrl returns, so a failed enqueue keeps the
     * text for editing; afterwards the last page and the new last entry are selected in the paged
     * list.
     */
    private void addQueueUrl() {
        run(() -> {
            manager.enqueueUrl(tv, urlDraft);
            urlDraft = "";
            if (urlField != null) {
                urlField.method_1852("");
            }
            queuePage = maxQueuePage();
            queueSelected = tv.queue.size() - 1;
        }, TvI18n.text("URL을 분석해 대기열에 추가합니다.", "Resolving URL and adding it to the queue."));
    }

    /**
     * Rows past the queue end are hidden and disabled. Each label shows ▶ on the current entry, a
     * one-based number, title, submitter and a resolving tag, passed to method_27523 with the
     * button width minus 12.
     */
    private void refreshQueueRows() {
        if (queueRowButtons.isEmpty()) {
            return;
        }
        queuePage = Math.clamp(queuePage, 0, maxQueuePage());
        if (queueSelected >= tv.queue.size()) {
            queueSelected = -1;
        }
        // The first index on the page; page 2 with 4 rows starts at index 8.
        int start = queuePage * queueRows;
        for (int row = 0; row < queueRowButtons.size(); row++) {
            TvUiButton button = queueRowButtons.get(row);
            int index = start + row;
            if (index >= tv.queue.size()) {
                button.field_22764 = false;
                button.field_22763 = false;
                button.setSelected(false);
                continue;
            }
            TvQueueEntry entry = tv.queue.get(index);
            button.field_22764 = true;
            button.field_22763 = true;
            button.setSelected(index == queueSelected);
            String marker = index == tv.queueIndex ? "▶ " : "";
            String resolving = entry.resolving ? TvI18n.text(" [분석 중]", " [resolving]") : "";
            String label = marker + (index + 1) + ". " + entry.displayTitle() + TvI18n.text("  •  ", "  •  ") + entry.submittedBy + resolving;
            button.method_25355(class_2561.method_43470(field_22793.method_27523(label, button.method_25368() - 12)));
        }
        previousPageButton.field_22763 = queuePage > 0;
        nextPageButton.field_22763 = queuePage < maxQueuePage();
        // Play needs direct queue control, a selection and an entry that is not still resolving;
        // remove needs only control and a selection.
        boolean directQueueControl = manager.canDirectQueueControl(tv);
        queuePlayButton.field_22763 = directQueueControl && queueSelected >= 0 && queueSelected < tv.queue.size() && !tv.queue.get(queueSelected).resolving;
        queueRemoveButton.field_22763 = directQueueControl && queueSelected >= 0 && queueSelected < tv.queue.size();
        // Move up is usable unless the first entry is selected, and move down unless the last one
        // is.
        queueMoveUpButton.field_22763 = queueSelected > 0 && queueSelected < tv.queue.size();
        queueMoveDownButton.field_22763 = queueSelected >= 0 && queueSelected < tv.queue.size() - 1;
        // Puts back the plain Clear label unless a clear is armed.
        if (!confirmClear && clearButton != null) {
            clearButton.method_25355(class_2561.method_43470(TvI18n.text("전체 비우기", "Clear all")));
        }
    }

    /**
     * Zero-based last page; 10 entries with 4 rows per page give (10 − 1) / 4 = 2.
     */
    private int maxQueuePage() {
        return Math.max(0, (tv.queue.size() - 1) / Math.max(1, queueRows));
    }

    /**
     * Clicks on rows past the queue end are ignored; a new selection disarms a pending clear.
     */
    private void selectQueueRow(int visibleRow) {
        int index = queuePage * queueRows + visibleRow;
        if (index < tv.queue.size()) {
            queueSelected = index;
            confirmClear = false;
        }
    }

    /**
     * Nothing happens without a selection; queueSelected is read when the action runs.
     */
    private void playQueueSelected() {
        if (queueSelected < 0) {
            return;
        }
        run(
            () -> manager.playQueueIndex(tv, queueSelected),
            TvI18n.text("선택한 영상을 재생합니다.", "Playing the selected video.")
        );
    }

    /**
     * After removal the selection stays on the same index. It moves to the new last entry when the
     * removed one was last, and becomes -1 once the queue is empty.
     */
    private void removeQueueSelected() {
        if (queueSelected < 0) {
            return;
        }
        run(() -> {
            manager.removeQueueEntry(tv, queueSelected);
            if (tv.queue.isEmpty()) {
                queueSelected = -1;
            } else {
                queueSelected = Math.min(queueSelected, tv.queue.size() - 1);
            }
        }, TvI18n.text("선택한 항목을 삭제했습니다.", "Removed the selected item."));
    }

    private void moveQueueSelected(int direction) {
        if (queueSelected < 0) {
            return;
        }
        // The index is captured because queueSelected is reassigned after run returns.
        int oldIndex = queueSelected;
        run(
            () -> manager.moveQueueEntry(tv, oldIndex, direction),
            direction < 0
                ? TvI18n.text("선택 항목을 한 칸 위로 옮겼습니다.", "Moved the selected item up.")
                : TvI18n.text("선택 항목을 한 칸 아래로 옮겼습니다.", "Moved the selected item down.")
        );
        // The selection follows the item one step and stays within the queue, and the page becomes
        // the one holding it; moving index 4 down in a six-entry queue with 4 rows selects 5 on
        // page 1.
        queueSelected = Math.clamp(oldIndex + Integer.signum(direction), 0, Math.max(0, tv.queue.size() - 1));
        queuePage = queueSelected / Math.max(1, queueRows);
    }

    /**
     * The first press arms the confirmation, relabels the button and shows a warning; the second
     * press clears the queue and resets selection and page.
     */
    private void clearQueue() {
        if (!confirmClear) {
            confirmClear = true;
            if (clearButton != null) {
                clearButton.method_25355(class_2561.method_43470(TvI18n.text("확인: 모두 삭제", "Confirm clear")));
            }
            feedback = TvI18n.text(
                "대기열을 모두 비우려면 버튼을 한 번 더 누르세요.",
                "Press the button again to clear the entire queue."
            );
            feedbackColor = TvUiTheme.WARNING;
            return;
        }
        run(() -> {
            manager.clearQueue(tv);
            queueSelected = -1;
            queuePage = 0;
        }, TvI18n.text("대기열을 모두 비웠습니다.", "Cleared the queue."));
        // Disarmed after the attempt whatever its outcome, so a failed clear needs two presses
        // again.
        confirmClear = false;
    }

    /**
     * The new state is computed from tv.repeat before the call, so the message matches the
     * requested state.
     */
    private void toggleRepeat() {
        boolean enabled = !tv.repeat;
        run(
            () -> manager.setRepeat(tv, enabled),
            enabled
                ? TvI18n.text("대기열 반복을 켰습니다.", "Queue repeat enabled.")
                : TvI18n.text("대기열 반복을 껐습니다.", "Queue repeat disabled.")
        );
        if (repeatButton != null) {
            repeatButton.method_25355(class_2561.method_43470(repeatLabel()));
        }
    }

    private String repeatLabel() {
        return TvI18n.text("반복 ", "Repeat ") + (tv.repeat ? "ON" : "OFF");
    }

    /**
     * Reads and sets the manager's distance-attenuation setting, which takes no TV argument, then
     * relabels the button and reports the new state.
     */
    private void toggleAttenuation() {
        boolean enabled = !manager.distanceAttenuationEnabled();
        manager.setDistanceAttenuationEnabled(enabled);
        if (attenuationButton != null) {
            attenuationButton.method_25355(class_2561.method_43470(attenuationLabel()));
        }
        feedback = enabled
            ? TvI18n.text("거리별 음량을 켰습니다.", "Distance-based volume enabled.")
            : TvI18n.text(
                "거리별 음량을 껐습니다. 같은 차원 어디서나 설정 음량으로 들립니다.",
                "Distance-based volume disabled. It plays at the set volume across the dimension."
            );
        feedbackColor = TvUiTheme.SUCCESS;
    }

    private String attenuationLabel() {
        return TvI18n.text("거리별 음량 ", "Distance audio ")
            + (manager.distanceAttenuationEnabled() ? "ON" : "OFF");
    }

    /**
     * On shared TVs, setting labels get a Personal prefix, matching edit's message that such
     * changes apply only to this player's screen.
     */
    private String personalLabel(String korean, String english) {
        return tv.shared
            ? TvI18n.text("개인 " + korean, "Personal " + english)
            : TvI18n.text(korean, english);
    }

    /**
     * Both lock buttons are relabeled after the change, since either can exist on the position
     * tab.
     */
    private void toggleViewLock() {
        boolean enabled = !manager.viewLocked(tv);
        run(
            () -> manager.setViewLocked(tv, enabled),
            enabled
                ? TvI18n.text(
                    "내 화면 기준으로 고정했습니다. 움직이거나 화면을 돌려도 따라옵니다.",
                    "Locked to your view. It follows movement and view rotation."
                )
                : TvI18n.text(
                    "화면 고정을 해제하고 현재 월드 위치에 놓았습니다.",
                    "View lock disabled and placed at its current world position."
                )
        );
        if (viewLockButton != null) {
            viewLockButton.method_25355(class_2561.method_43470(viewLockLabel()));
        }
        if (petLockButton != null) {
            petLockButton.method_25355(class_2561.method_43470(petLockLabel()));
        }
    }

    private String viewLockLabel() {
        return TvI18n.text("화면 고정 ", "View lock ") + (manager.viewLocked(tv) ? "ON" : "OFF");
    }

    /**
     * Works like toggleViewLock for pet mode, and also refreshes both lock labels.
     */
    private void togglePetLock() {
        boolean enabled = !manager.petLocked(tv);
        run(
            () -> manager.setPetLocked(tv, enabled),
            enabled
                ? TvI18n.text(
                    "펫 모드를 켰습니다. 시선을 돌려도 각도는 고정되고 이동만 따라옵니다.",
                    "Pet mode enabled. It keeps its angle and follows movement only."
                )
                : TvI18n.text(
                    "펫 모드를 끄고 현재 월드 위치에 놓았습니다.",
                    "Pet mode disabled and placed at its current world position."
                )
        );
        if (petLockButton != null) {
            petLockButton.method_25355(class_2561.method_43470(petLockLabel()));
        }
        if (viewLockButton != null) {
            viewLockButton.method_25355(class_2561.method_43470(viewLockLabel()));
        }
    }

    private String petLockLabel() {
        return TvI18n.text("펫 모드 ", "Pet mode ") + (manager.petLocked(tv) ? "ON" : "OFF");
    }

    /**
     * The message argument is evaluated before run calls cycleRenderMode, so it names the mode as
     * it was before cycling.
     */
    private void cycleRenderMode() {
        run(
            () -> manager.cycleRenderMode(tv),
            TvI18n.text("렌더 모드: ", "Render mode: ") + manager.renderModeLabel(tv)
        );
        // On success the message is replaced with the bare mode label, so feedback shows the mode
        // after cycling; a failure keeps run's error.
        if (feedbackColor == TvUiTheme.SUCCESS) feedback = manager.renderModeLabel(tv);
        if (renderModeButton != null) {
            renderModeButton.method_25355(class_2561.method_43470(renderModeLabel()));
        }
    }

    /**
     * Any mode other than normal and above_blocks is shown as always on top.
     */
    private String renderModeLabel() {
        String prefix = TvI18n.text("렌더 ", "Render ");
        String modeText = switch (manager.renderMode(tv)) {
            case "normal" -> TvI18n.text("일반", "Normal");
            case "above_blocks" -> TvI18n.text("블록 위·플레이어 아래", "Above blocks");
            default -> TvI18n.text("항상 위", "Always on top");
        };
        return prefix + modeText;
    }

    private void cycleVideoQuality() {
        run(
            () -> manager.cycleVideoQuality(tv),
            TvI18n.text(
                "목표 화질을 변경했습니다. 재생 중이면 현재 위치부터 다시 연결합니다.",
                "Target quality changed. Active playback reconnects from the current position."
            )
        );
        if (qualityButton != null) {
            qualityButton.method_25355(class_2561.method_43470(qualityLabel()));
        }
    }

    /**
     * The manager's quality value is shown with a p suffix.
     */
    private String qualityLabel() {
        return TvI18n.text("화질 ", "Quality ") + manager.videoQuality(tv) + "p";
    }

    /**
     * The screen closes only when placement starts; a failure stays on the screen with the error
     * in the footer.
     */
    private void startGazePlacement() {
        try {
            manager.startGazePlacement(tv);
            method_25419();
        } catch (RuntimeException error) {
            feedback = friendly(error);
            feedbackColor = TvUiTheme.DANGER;
        }
    }

    /**
     * Threshold tests move 0.05 → 0.25, 0.25 → 1.0 and 1.0 → 0.05, with the angle step following
     * as 1, 5 and 15; any other value still lands in the cycle.
     */
    private void cycleStep() {
        if (editStep < 0.1F) {
            editStep = 0.25F;
            angleStep = 5;
        } else if (editStep < 0.5F) {
            editStep = 1.0F;
            angleStep = 15;
        } else {
            editStep = 0.05F;
            angleStep = 1;
        }
        feedback = TvI18n.text("조절 폭을 변경했습니다.", "Adjustment step changed.");
        feedbackColor = TvUiTheme.SUCCESS;
        method_41843();
    }

    /**
     * 0.25 shows as 0.25/5°, 1.0 as 1/15° and 0.05 as 0.05/1°, because number drops trailing
     * zeros.
     */
    private String stepLabel() {
        return TvI18n.text("간격 ", "Step ") + number(editStep) + "/" + angleStep + "°";
    }

    /**
     * Opens TvRoomPlayersScreen with this screen passed along; does nothing when field_22787 is
     * null.
     */
    private void openRoomPlayers() {
        if (field_22787 != null) {
            field_22787.method_1507(new TvRoomPlayersScreen(manager, this));
        }
    }

    /**
     * The confirmation message ends with the emoji key that was sent.
     */
    private void react(String emoji) {
        run(
            () -> manager.sendRoomReaction(tv, emoji),
            TvI18n.text("TV 주변에 반응을 보냈습니다: ", "Sent a reaction around the TV: ") + emoji
        );
    }

    private void voteSkip() {
        run(() -> manager.voteSkip(tv), TvI18n.text("현재 영상에 스킵 표를 보냈습니다.", "Voted to skip the current video."));
    }

    /**
     * Shows votes over required, plus a marker when this player has already voted.
     */
    private String skipLabel() {
        TvSkipVoteStatus status = manager.skipVoteStatus(tv);
        return TvI18n.text("스킵 투표 ", "Skip vote ")
            + status.votes() + "/" + status.required()
            + (status.voted() ? TvI18n.text(" · 투표 완료", " · voted") : "");
    }

    /**
     * The first press arms the confirmation and shows a message that depends on ownership. A
     * confirmed removal closes the screen; on failure it disarms and restores the label, so two
     * presses are needed again.
     */
    private void delete() {
        if (!confirmDelete) {
            confirmDelete = true;
            if (deleteButton != null) {
                deleteButton.method_25355(class_2561.method_43470(confirmRemovalLabel()));
            }
            feedback = removalConfirmation();
            feedbackColor = TvUiTheme.WARNING;
            return;
        }
        try {
            manager.remove(tv);
            method_25419();
        } catch (RuntimeException error) {
            feedback = friendly(error);
            feedbackColor = TvUiTheme.DANGER;
            confirmDelete = false;
            if (deleteButton != null) {
                deleteButton.method_25355(class_2561.method_43470(removalLabel()));
            }
        }
    }

    /**
     * A private TV is deleted; on a shared TV the host removes it and any other member leaves the
     * room.
     */
    private String removalLabel() {
        if (!tv.shared) {
            return TvI18n.text("TV 삭제", "Delete TV");
        }
        return manager.isRoomHost()
            ? TvI18n.text("공개 TV 제거", "Remove public TV")
            : TvI18n.text("공개 방 나가기", "Leave public room");
    }

    private String confirmRemovalLabel() {
        if (!tv.shared) {
            return TvI18n.text("확인: TV 삭제", "Confirm: delete TV");
        }
        return manager.isRoomHost()
            ? TvI18n.text("확인: TV 제거", "Confirm: remove TV")
            : TvI18n.text("확인: 방 나가기", "Confirm: leave room");
    }

    /**
     * Explains the confirmed action: for the host, only the TV goes and the room stays; for other
     * members, a second press leaves the room.
     */
    private String removalConfirmation() {
        if (!tv.shared) {
            return TvI18n.text("삭제하려면 버튼을 한 번 더 누르세요.", "Press again to delete this TV.");
        }
        return manager.isRoomHost()
            ? TvI18n.text(
                "TV만 제거하며 공개 방과 참가자 연결은 유지됩니다.",
                "Only the TV is removed; the room and member connections remain."
            )
            : TvI18n.text(
                "참가자는 공개 TV를 삭제할 수 없으며, 한 번 더 누르면 방에서 나갑니다.",
                "Members cannot remove the public TV. Press again to leave the room."
            );
    }

    /**
     * Falls back to the exception's simple class name when its message is null or blank.
     */
    private static String friendly(Throwable error) {
        String message = error.getMessage();
        return message == null || message.isBlank() ? error.getClass().getSimpleName() : message;
    }

    /**
     * Negative input is shown as 0:00, and hours appear only when nonzero; 3,725,000 ms gives
     * 1:02:05 and 65,000 ms gives 1:05.
     */
    static String formatTime(long milliseconds) {
        long seconds = Math.max(0L, milliseconds / 1000L);
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long remainder = seconds % 60L;
        return hours > 0L
            ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, remainder)
            : String.format(Locale.ROOT, "%d:%02d", minutes, remainder);
    }

    /**
     * Formats to two decimals with Locale.ROOT, then strips trailing zeros and a trailing dot:
     * 0.50 becomes 0.5 and 1.00 becomes 1.
     */
    private static String number(float value) {
        return String.format(Locale.ROOT, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /**
     * Declaration order sets the order of the tab buttons.
     */
    @Environment(EnvType.CLIENT)
    private enum Tab {
        PLAYBACK,
        DISPLAY,
        TRANSFORM;

        String label() {
            return switch (this) {
                case PLAYBACK -> TvI18n.text("재생", "Playback");
                case DISPLAY -> TvI18n.text("화면", "Display");
                case TRANSFORM -> TvI18n.text("위치", "Position");
            };
        }
    }

    /**
     * Maps slider position 0..1 to 0..300 percent; tv.volume 150 sits at 0.5.
     */
    @Environment(EnvType.CLIENT)
    private final class VolumeSlider extends TvUiSlider {
        /**
         * Set while the value is reloaded from tv.volume, so method_25344 does not send that value
         * back to the manager.
         */
        private boolean syncing;

        private VolumeSlider(int x, int y, int width, int height) {
            super(x, y, width, height, class_2561.method_43473(), tv.volume / 300.0);
            method_25346();
        }

        @Override
        public void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
            // Reloads the live volume every frame before drawing, so changes made elsewhere show
            // up here.
            syncing = true;
            field_22753 = tv.volume / 300.0;
            method_25346();
            syncing = false;
            super.method_48579(context, mouseX, mouseY, delta);
        }

        @Override
        protected void method_25346() {
            // Rounded to a whole percent; position 0.333 gives 100.
            int volume = (int) Math.round(field_22753 * 300.0);
            method_25355(class_2561.method_43470(personalLabel("음량 ", "Volume ") + volume + "% / 300%"));
        }

        @Override
        protected void method_25344() {
            if (syncing) {
                return;
            }
            int volume = (int) Math.round(field_22753 * 300.0);
            try {
                manager.setVolume(tv, volume);
                feedback = personalLabel("음량 ", "Volume ") + volume + "%";
                feedbackColor = TvUiTheme.SUCCESS;
            } catch (RuntimeException error) {
                feedback = friendly(error);
                feedbackColor = TvUiTheme.DANGER;
            }
        }
    }

    /**
     * Maps 0..1 linearly to 0.25..4.00 speed. The value is sent on release, or on a change made
     * outside a drag, and a failed send puts the slider back to tv.playbackSpeed.
     */
    @Environment(EnvType.CLIENT)
    private final class SpeedSlider extends TvUiSlider {
        private boolean syncing;
        private boolean dragging;

        private SpeedSlider(int x, int y, int width, int height) {
            // The same mapping as speedValue; for example, speed 2.125 sits at (2.125 − 0.25) /
            // 3.75 = 0.5.
            super(x, y, width, height, class_2561.method_43473(), Math.clamp((tv.playbackSpeed - 0.25F) / 3.75F, 0.0, 1.0));
            method_25346();
        }

        private double speedValue() {
            return Math.clamp((tv.playbackSpeed - 0.25F) / 3.75F, 0.0, 1.0);
        }

        /**
         * Snaps to 0.05 steps; position 0.5 gives 2.125, then round(42.5) / 20 = 2.15.
         */
        private float selectedSpeed() {
            float raw = 0.25F + (float) field_22753 * 3.75F;
            return Math.round(raw * 20.0F) / 20.0F;
        }

        @Override
        public void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
            // While dragging, the thumb keeps the user's position; otherwise it follows
            // tv.playbackSpeed each frame.
            if (!dragging) {
                syncing = true;
                field_22753 = speedValue();
                syncing = false;
            }
            method_25346();
            super.method_48579(context, mouseX, mouseY, delta);
        }

        @Override
        protected void method_25346() {
            method_25355(class_2561.method_43470(String.format(
                Locale.ROOT,
                TvI18n.text("배속 %.2fx / 0.25~4.00", "Speed %.2fx / 0.25–4.00"),
                selectedSpeed()
            )));
        }

        /**
         * dragging is set before delegating, so the changes made during the drag do not send
         * speeds.
         */
        @Override
        public void method_25348(double mouseX, double mouseY) {
            dragging = true;
            super.method_25348(mouseX, mouseY);
        }

        /**
         * The drag flag is cleared after the superclass handles the release, then the final
         * position is sent once.
         */
        @Override
        public void method_25357(double mouseX, double mouseY) {
            super.method_25357(mouseX, mouseY);
            dragging = false;
            applySpeed();
        }

        @Override
        protected void method_25344() {
            if (!syncing && !dragging) {
                applySpeed();
            }
        }

        /**
         * On failure the position is reloaded with syncing set, so method_25344 does not try
         * again.
         */
        private void applySpeed() {
            float speed = selectedSpeed();
            try {
                manager.setPlaybackSpeed(tv, speed);
                feedback = TvI18n.format("재생 배속 %.2fx", "Playback speed %.2fx", speed);
                feedbackColor = TvUiTheme.SUCCESS;
            } catch (RuntimeException error) {
                feedback = friendly(error);
                feedbackColor = TvUiTheme.DANGER;
                syncing = true;
                field_22753 = speedValue();
                syncing = false;
            }
        }
    }

    /**
     * The slider covers MIN_OPACITY_PERCENT to MIN_OPACITY_PERCENT + 100 and sends each change as
     * it happens.
     */
    @Environment(EnvType.CLIENT)
    private final class OpacitySlider extends TvUiSlider {
        private OpacitySlider(int x, int y, int width, int height) {
            super(x, y, width, height, class_2561.method_43473(), Math.clamp((manager.opacityPercent(tv) - TvDefinition.MIN_OPACITY_PERCENT) / 100.0, 0.0, 1.0));
            method_25346();
        }

        /**
         * Rounded to whole percent above the minimum; position 0.25 gives MIN_OPACITY_PERCENT +
         * 25.
         */
        private int selectedOpacity() {
            return TvDefinition.MIN_OPACITY_PERCENT + (int) Math.round(field_22753 * 100.0);
        }

        @Override
        protected void method_25346() {
            method_25355(class_2561.method_43470(personalLabel("투명도 ", "Opacity ") + selectedOpacity() + "%"));
        }

        @Override
        protected void method_25344() {
            int opacity = selectedOpacity();
            manager.setOpacityPercent(tv, opacity);
            feedback = personalLabel("투명도 ", "Opacity ") + opacity + "%";
            feedbackColor = TvUiTheme.SUCCESS;
        }
    }

    /**
     * Maps the slider linearly to 0.5..128 blocks for width or 0.5..72 for height; one class
     * serves both, chosen by widthAxis.
     */
    @Environment(EnvType.CLIENT)
    private final class SizeSlider extends TvUiSlider {
        private static final float MIN_WIDTH = 0.5F;
        private static final float MAX_WIDTH = 128.0F;
        private static final float MIN_HEIGHT = 0.5F;
        private static final float MAX_HEIGHT = 72.0F;

        private final boolean widthAxis;
        private boolean syncing;

        private SizeSlider(int x, int y, int width, int height, boolean widthAxis) {
            super(x, y, width, height, class_2561.method_43473(), 0.0);
            this.widthAxis = widthAxis;
            // Set after widthAxis is assigned, because sizeValue reads it; the superclass is first
            // given 0.0.
            field_22753 = sizeValue();
            method_25346();
        }

        private double sizeValue() {
            float minimum = widthAxis ? MIN_WIDTH : MIN_HEIGHT;
            float maximum = widthAxis ? MAX_WIDTH : MAX_HEIGHT;
            float current = widthAxis ? tv.width : tv.height;
            // Width 16 sits at (16 − 0.5) / 127.5 ≈ 0.12.
            return Math.clamp((current - minimum) / (maximum - minimum), 0.0, 1.0);
        }

        private float selectedSize() {
            float minimum = widthAxis ? MIN_WIDTH : MIN_HEIGHT;
            float maximum = widthAxis ? MAX_WIDTH : MAX_HEIGHT;
            return minimum + (float) field_22753 * (maximum - minimum);
        }

        @Override
        public void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
            // The value is reloaded from the TV every frame unless method_25370() is true.
            if (!method_25370()) {
                syncing = true;
                field_22753 = sizeValue();
                syncing = false;
            }
            method_25346();
            super.method_48579(context, mouseX, mouseY, delta);
        }

        @Override
        protected void method_25346() {
            method_25355(class_2561.method_43470(personalLabel(
                widthAxis ? "가로 크기 " : "세로 크기 ",
                widthAxis ? "Width " : "Height "
            ) + String.format(Locale.ROOT, "%.2f", selectedSize()) + TvI18n.text(" 블록", " blocks")));
        }

        @Override
        protected void method_25344() {
            if (syncing) {
                return;
            }
            float size = selectedSize();
            try {
                // Only the axis this slider controls changes; the other size is passed through
                // from tv.
                manager.setSize(tv, widthAxis ? size : tv.width, widthAxis ? tv.height : size);
                feedback = (widthAxis ? TvI18n.text("가로 크기 ", "Width ") : TvI18n.text("세로 크기 ", "Height "))
                    + String.format(Locale.ROOT, "%.2f", size);
                feedbackColor = TvUiTheme.SUCCESS;
            } catch (RuntimeException error) {
                feedback = friendly(error);
                feedbackColor = TvUiTheme.DANGER;
            }
        }
    }

    /**
     * Shows and sets the playback position as a fraction of the duration. It is usable only when
     * manager.canSeek allows it, and seeks once on release or on a change made outside a drag.
     */
    @Environment(EnvType.CLIENT)
    private final class SeekSlider extends TvUiSlider {
        private boolean dragging;
        private boolean syncing;

        private SeekSlider(int x, int y, int width, int height) {
            super(x, y, width, height, class_2561.method_43473(), 0.0);
            method_25346();
        }

        @Override
        public void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
            // The position is reloaded only when not dragging and the duration is known; with
            // duration 0 the last position stays as it was.
            long duration = manager.playbackDuration(tv);
            field_22763 = manager.canSeek(tv);
            if (!dragging && duration > 0L) {
                syncing = true;
                field_22753 = Math.clamp((double) manager.playbackTime(tv) / duration, 0.0, 1.0);
                syncing = false;
            }
            method_25346();
            super.method_48579(context, mouseX, mouseY, delta);
        }

        /**
         * dragging is set before delegating, so changes during the drag only preview a time in the
         * label.
         */
        @Override
        public void method_25348(double mouseX, double mouseY) {
            dragging = true;
            super.method_25348(mouseX, mouseY);
        }

        /**
         * The drag flag is cleared after the superclass handles the release, then the seek is sent
         * once.
         */
        @Override
        public void method_25357(double mouseX, double mouseY) {
            super.method_25357(mouseX, mouseY);
            dragging = false;
            applySeek();
        }

        @Override
        protected void method_25346() {
            // While dragging, the label previews the time under the thumb instead of the live
            // time; an unknown duration shows --:-- / --:--.
            long duration = manager.playbackDuration(tv);
            long position = dragging && duration > 0L
                ? Math.round(field_22753 * duration)
                : manager.playbackTime(tv);
            String time = duration > 0L
                ? formatTime(position) + " / " + formatTime(duration)
                : "--:-- / --:--";
            method_25355(class_2561.method_43470(TvI18n.text("재생 위치 ", "Position ") + time));
        }

        @Override
        protected void method_25344() {
            if (syncing || dragging) {
                return;
            }
            applySeek();
        }

        /**
         * Skips when the slider is not usable or the duration is unknown; position 0.25 of 240,000
         * ms seeks to 60,000 ms, reported as 1:00.
         */
        private void applySeek() {
            long duration = manager.playbackDuration(tv);
            if (!field_22763 || duration <= 0L) {
                return;
            }
            try {
                long target = Math.round(field_22753 * duration);
                manager.seek(tv, target);
                feedback = TvI18n.text(
                    "재생 위치를 " + formatTime(target) + "(으)로 옮겼습니다.",
                    "Moved playback to " + formatTime(target) + "."
                );
                feedbackColor = TvUiTheme.SUCCESS;
            } catch (RuntimeException error) {
                feedback = friendly(error);
                feedbackColor = TvUiTheme.DANGER;
            }
        }
    }
}
