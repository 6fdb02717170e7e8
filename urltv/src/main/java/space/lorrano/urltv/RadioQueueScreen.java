/*
 * Shows a RadioManager's queue as a centred panel with a URL field, a page of track rows, paging
 * buttons and remove and skip actions. method_25426 builds the layout, and refresh is called on
 * every render, so row labels, page bounds and enabled states follow the queue without any
 * listener. The selection is held by track id rather than by row, so it survives reordering and is
 * dropped once that track leaves the queue. Each action goes through run, which turns a
 * RuntimeException into red feedback text at the bottom of the panel.
 */
package space.lorrano.urltv;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
final class RadioQueueScreen extends class_437 {
    /**
     * Upper bound for rows per page; method_25426 may choose 6 or 4 on shorter panels.
     */
    private static final int MAX_ROWS_PER_PAGE = 8;

    private final RadioManager radio;
    private final class_437 parent;
    private final List<TvUiButton> rows = new ArrayList<>();
    private TvUiTextField urlField;
    private TvUiButton previousButton;
    private TvUiButton nextButton;
    private TvUiButton removeButton;
    private TvUiButton skipButton;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int rowsPerPage = MAX_ROWS_PER_PAGE;
    private int page;
    /**
     * An empty string means nothing is selected; refresh resets it to this when the id no longer
     * matches a queued track.
     */
    private String selectedTrackId = "";
    /**
     * Holds typed text outside the widget so it survives the layout being built again.
     */
    private String urlDraft = "";
    private String feedback = "";
    private int feedbackColor = TvUiTheme.MUTED;

    RadioQueueScreen(RadioManager radio, class_437 parent) {
        super(class_2561.method_43470(TvI18n.text("SimpleTV 라디오 대기열", "SimpleTV Radio Queue")));
        this.radio = radio;
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Keeps a 6-pixel margin within 280–420, but never wider than the screen: a width of 300
        // gives 288, while 250 gives 250.
        panelWidth = Math.min(this.field_22789, Math.max(280, Math.min(420, this.field_22789 - 12)));
        panelHeight = Math.min(this.field_22790, Math.max(210, Math.min(310, this.field_22790 - 12)));
        // A panel height of 310 gives 8 rows, 250 gives 6 and 210 gives 4.
        rowsPerPage = panelHeight >= 285 ? MAX_ROWS_PER_PAGE : panelHeight >= 235 ? 6 : 4;
        panelX = (this.field_22789 - panelWidth) / 2;
        panelY = (this.field_22790 - panelHeight) / 2;
        int contentLeft = panelX + 10;
        int contentWidth = panelWidth - 20;
        urlField = new TvUiTextField(this.field_22793, contentLeft, panelY + 28, contentWidth - 70, 18,
                class_2561.method_43470(TvI18n.text("노래 URL", "Track URL")));
        urlField.method_1880(2048);
        // Restores the draft into the new field, and the listener below keeps the draft in step
        // with every edit.
        urlField.method_1852(urlDraft);
        urlField.method_1863(value -> urlDraft = value);
        urlField.method_47404(class_2561.method_43470(TvI18n.text("노래 링크 입력", "Paste a track link")));
        method_37063(urlField);
        add(contentLeft + contentWidth - 66, panelY + 28, 66, 18, TvI18n.text("추가", "Add"), this::addTrack, TvUiButton.Kind.ACCENT);

        // Without this clear, a rebuilt layout would keep the old row buttons, and refresh would
        // iterate over stale ones.
        rows.clear();
        int rowTop = panelY + 51;
        int rowHeight = 20;
        for (int row = 0; row < rowsPerPage; row++) {
            // Copied per iteration so that each lambda keeps its own row index.
            int visibleRow = row;
            rows.add(add(contentLeft, rowTop + row * rowHeight, contentWidth, 19, " ", () -> select(visibleRow), TvUiButton.Kind.NORMAL));
        }

        // With 8 rows, the paging buttons start 163 pixels below rowTop.
        int bottomTop = rowTop + rowsPerPage * rowHeight + 3;
        int pageButtonWidth = (contentWidth - 4) / 2;
        // These lambdas can push page out of range; refresh clamps it on the next frame.
        previousButton = add(contentLeft, bottomTop, pageButtonWidth, 18, "", () -> page--, TvUiButton.Kind.NORMAL);
        nextButton = add(contentLeft + pageButtonWidth + 4, bottomTop, contentWidth - pageButtonWidth - 4, 18, "", () -> page++, TvUiButton.Kind.NORMAL);

        int actionTop = bottomTop + 22;
        removeButton = add(contentLeft, actionTop, pageButtonWidth, 18, TvI18n.text("내 곡 삭제", "Remove my track"), this::removeSelected, TvUiButton.Kind.DANGER);
        skipButton = add(contentLeft + pageButtonWidth + 4, actionTop, contentWidth - pageButtonWidth - 4, 18, skipLabel(), this::voteSkip, TvUiButton.Kind.ACCENT);
        add(panelX + panelWidth - 27, panelY + 5, 18, 18, "×", this::method_25419, TvUiButton.Kind.NORMAL);
        refresh();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        TvUiTheme.background(context, this.field_22789, this.field_22790);
        TvUiTheme.panel(context, panelX, panelY, panelWidth, panelHeight);
        // Runs every frame, so queue changes from elsewhere show up without explicit notification.
        refresh();
        String header = TvI18n.text("라디오 #", "Radio #") + radio.channel() + TvI18n.text("  ·  참가자 ", "  ·  Listeners ") + radio.memberCount();
        context.method_27535(this.field_22793, class_2561.method_43470(this.field_22793.method_27523(header, panelWidth - 48)),
                panelX + 11, panelY + 10, TvUiTheme.TEXT);
        if (!feedback.isBlank()) {
            context.method_27534(this.field_22793,
                    class_2561.method_43470(this.field_22793.method_27523(feedback, panelWidth - 24)),
                    panelX + panelWidth / 2, panelY + panelHeight - 14, feedbackColor);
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

    private void refresh() {
        List<RadioTrack> tracks = radio.tracks();
        // Integer division gives 0 for an empty queue (-1 / 8 truncates to 0); 17 tracks at 8 rows
        // give 16 / 8 = 2, so pages 0 to 2.
        int maxPage = Math.max(0, (tracks.size() - 1) / rowsPerPage);
        page = Math.clamp(page, 0, maxPage);
        RadioTrack selected = selected(tracks);
        if (selected == null) {
            selectedTrackId = "";
        }
        int first = page * rowsPerPage;
        for (int row = 0; row < rows.size(); row++) {
            TvUiButton button = rows.get(row);
            int index = first + row;
            if (index >= tracks.size()) {
                // Rows past the end of the queue are hidden rather than removed, so the row list
                // keeps its size.
                button.field_22764 = false;
                continue;
            }
            RadioTrack track = tracks.get(index);
            button.field_22764 = true;
            button.field_22763 = true;
            button.setSelected(track.id.equals(selectedTrackId));
            String prefix = track.id.equals(radio.currentTrackId()) ? "▶ " : "";
            // Numbers run across the whole queue: row 2 on page 1 with 8 rows is index 10, shown
            // as "11.".
            String label = prefix + (index + 1) + ". " + track.displayTitle()
                    + TvI18n.text("  ·  등록: ", "  ·  Added by: ") + track.addedBy;
            button.method_25355(class_2561.method_43470(this.field_22793.method_27523(label, button.method_25368() - 12)));
        }
        previousButton.field_22763 = page > 0;
        nextButton.field_22763 = page < maxPage;
        previousButton.method_25355(class_2561.method_43470(TvI18n.text("← 이전", "← Previous") + "  " + (page + 1) + "/" + (maxPage + 1)));
        nextButton.method_25355(class_2561.method_43470((page + 1) + "/" + (maxPage + 1) + "  " + TvI18n.text("다음 →", "Next →")));
        // Remove is enabled only for a selected track that radio.canRemove accepts.
        removeButton.field_22763 = selected != null && radio.canRemove(selected);
        skipButton.field_22763 = !radio.currentTrackId().isBlank() && !radio.votedToSkip();
        skipButton.method_25355(class_2561.method_43470(skipLabel()));
    }

    private void select(int visibleRow) {
        List<RadioTrack> tracks = radio.tracks();
        // Maps the clicked row onto the current page; a row without a track leaves the selection
        // unchanged.
        int index = page * rowsPerPage + visibleRow;
        if (index < tracks.size()) {
            selectedTrackId = tracks.get(index).id;
            feedback = "";
        }
    }

    private RadioTrack selected(List<RadioTrack> tracks) {
        for (RadioTrack track : tracks) {
            if (track.id.equals(selectedTrackId)) return track;
        }
        return null;
    }

    private String skipLabel() {
        // Vote counts such as " 2/3" are appended only when radio.skipRequired is positive.
        String votes = radio.skipRequired() > 0 ? " " + radio.skipVotes() + "/" + radio.skipRequired() : "";
        return radio.votedToSkip() ? TvI18n.text("스킵 투표 완료", "Skip vote cast") + votes : TvI18n.text("스킵 투표", "Vote to skip") + votes;
    }

    private void addTrack() {
        run(() -> {
            radio.add(urlDraft);
            // Reached only if radio.add returns normally, so a rejected URL stays in the field for
            // editing.
            urlDraft = "";
            urlField.method_1852("");
        }, TvI18n.text("대기열에 추가를 요청했습니다.", "Requested the track for the queue."));
    }

    private void removeSelected() {
        RadioTrack selected = selected(radio.tracks());
        if (selected != null) {
            // The track is resolved again at click time rather than taken from the last refresh.
            run(() -> radio.remove(selected), TvI18n.text("내 곡 삭제를 요청했습니다.", "Requested removal of your track."));
        }
    }

    private void voteSkip() {
        run(radio::voteSkip, TvI18n.text("스킵 투표를 보냈습니다.", "Skip vote sent."));
    }

    private void run(Runnable action, String success) {
        try {
            action.run();
            feedback = success;
            feedbackColor = TvUiTheme.SUCCESS;
        } catch (RuntimeException error) {
            // Falls back to the exception's simple class name when there is no message, so the
            // feedback is never blank.
            feedback = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
            feedbackColor = TvUiTheme.DANGER;
        }
    }

    /**
     * Wraps a plain Runnable as the button's press handler and returns the registered button so
     * callers can keep it.
     */
    private TvUiButton add(int x, int y, int width, int height, String label, Runnable action, TvUiButton.Kind kind) {
        return method_37063(new TvUiButton(x, y, width, height, class_2561.method_43470(label), button -> action.run(), kind));
    }
}
