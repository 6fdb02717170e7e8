/*
 * Shows one TV's queue as a paged list of row buttons, with a URL field and action buttons laid
 * out from the screen size when the widgets are built. Row buttons stand for visible slots.
 * refreshRows runs after layout and on every frame, maps those slots to queue indices through page
 * and rowsPerPage, hides unused slots and enables actions from the current selection. Queue
 * actions go through run or fail, which set the feedback line under the list and disarm the
 * two-step clear. The screen changes the queue through TvManager calls and re-reads tv.queue on
 * each refresh, so page and selection are clamped when the queue shrinks.
 */
package space.lorrano.urltv;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** TV 대기열을 확인하고 재생·삭제·순서 변경 등을 하는 화면입니다. */
@Environment(EnvType.CLIENT)
public final class TvQueueScreen extends class_437 {
	private static final int MAX_PANEL_WIDTH = 420;
	private static final int MAX_PANEL_HEIGHT = 390;
	/**
	 * Rows per page for short panels; panels at least 300 pixels tall get 10 rows instead.
	 */
	private static final int MIN_PAGE_SIZE = 8;

	private final TvManager manager;
	private final TvDefinition tv;
	private final class_437 parent;
	private final List<TvUiButton> rowButtons = new ArrayList<>();
	private TvUiTextField urlField;
	private TvUiButton previousPageButton;
	private TvUiButton nextPageButton;
	private TvUiButton playButton;
	private TvUiButton removeButton;
	private TvUiButton moveUpButton;
	private TvUiButton moveDownButton;
	private TvUiButton repeatButton;
	private TvUiButton clearButton;

	private int panelX;
	private int panelY;
	private int panelWidth;
	private int panelHeight;
	private int listTop;
	private int rowHeight;
	private int rowsPerPage = MIN_PAGE_SIZE;
	private int pagerY;
	private int page;
	/**
	 * Absolute queue index of the selected entry, or -1 for none. Because it is not a row number,
	 * it stays on the same entry across pages.
	 */
	private int selected = -1;
	/**
	 * True after the first Clear press, so the next Clear press empties the queue; other actions
	 * and page changes disarm it.
	 */
	private boolean confirmClear;
	/**
	 * Kept in a field so the typed URL survives when the widgets are rebuilt, since the field is
	 * recreated and refilled from it.
	 */
	private String urlDraft = "";
	/**
	 * Empty means no message, so the detail line falls back to the selected entry or a hint.
	 */
	private String feedback = "";
	private int feedbackColor = TvUiTheme.MUTED;

	public TvQueueScreen(TvManager manager, TvDefinition tv, class_437 parent) {
		super(class_2561.method_43470(TvI18n.text("SimpleTV 대기열 — ", "SimpleTV Queue — ") + tv.id));
		this.manager = manager;
		this.tv = tv;
		this.parent = parent;
	}

	@Override
	protected void method_25426() {
		// The panel is at most 420 wide, at least 300 wide, and never wider than the screen. Width
		// 854 gives min(420, 842) = 420, while width 250 gives max(300, 238) = 300 and then
		// min(250, 300) = 250. Height works the same way with 390 and 210.
		panelWidth = Math.min(field_22789, Math.max(300, Math.min(MAX_PANEL_WIDTH, field_22789 - 12)));
		panelHeight = Math.min(field_22790, Math.max(210, Math.min(MAX_PANEL_HEIGHT, field_22790 - 12)));
		panelX = (field_22789 - panelWidth) / 2;
		panelY = (field_22790 - panelHeight) / 2;

		rowsPerPage = panelHeight >= 300 ? 10 : MIN_PAGE_SIZE;
		int innerX = panelX + 10;
		int innerWidth = panelWidth - 20;
		int inputY = panelY + 27;
		int inputHeight = 18;
		int addWidth = 66;
		urlField = new TvUiTextField(field_22793, innerX, inputY, innerWidth - addWidth - 4, inputHeight,
				class_2561.method_43470(TvI18n.text("영상 URL", "Video URL")));
		urlField.method_1880(2048);
		urlField.method_1852(urlDraft);
		// Every edit is copied into urlDraft, which addUrl reads instead of the field.
		urlField.method_1863(value -> urlDraft = value);
		urlField.method_47404(class_2561.method_43470(TvI18n.text("영상/플레이리스트 링크 입력", "Paste a video or playlist link")));
		method_37063(urlField);
		add(innerX + innerWidth - addWidth, inputY, addWidth, inputHeight, TvI18n.text("추가", "Add"), this::addUrl,
				TvUiButton.Kind.ACCENT);

		listTop = panelY + 49;
		pagerY = panelY + panelHeight - 62;
		// Divides the list area over the rows, clamped to 11..22. A 390-tall panel gives (328 - 49
		// - 3) / 10 = 27, clamped to 22; a 210-tall panel gives (148 - 49 - 3) / 8 = 12.
		rowHeight = Math.clamp((pagerY - listTop - 3) / rowsPerPage, 11, 22);
		// The row buttons are created again with the other widgets, so earlier ones are dropped
		// first.
		rowButtons.clear();
		for (int row = 0; row < rowsPerPage; row++) {
			// A per-iteration copy for the lambda. The button keeps its visible slot, and
			// selectRow adds the page offset when it is pressed.
			int visibleRow = row;
			TvUiButton rowButton = add(innerX, listTop + row * rowHeight, innerWidth, Math.max(10, rowHeight - 1), " ",
					() -> selectRow(visibleRow), TvUiButton.Kind.NORMAL);
			rowButtons.add(rowButton);
		}

		int gap = 4;
		// The right-hand button takes the leftover width so odd widths still fill the row:
		// innerWidth 401 gives half = 198 and a right button of 199.
		int half = (innerWidth - gap) / 2;
		previousPageButton = add(innerX, pagerY, half, 18, "", () -> changePage(-1), TvUiButton.Kind.NORMAL);
		nextPageButton = add(innerX + half + gap, pagerY, innerWidth - half - gap, 18, "", () -> changePage(1),
				TvUiButton.Kind.NORMAL);

		int actionY = pagerY + 20;
		// Four columns, with the last one taking the remainder: innerWidth 401 gives quarter =
		// (401 - 12) / 4 = 97 and a last column of 401 - 303 = 98.
		int quarter = (innerWidth - gap * 3) / 4;
		playButton = add(innerX, actionY, quarter, 18, TvI18n.text("선택 재생", "Play"), this::playSelected,
				TvUiButton.Kind.ACCENT);
		removeButton = add(innerX + quarter + gap, actionY, quarter, 18, TvI18n.text("삭제", "Remove"), this::removeSelected,
				TvUiButton.Kind.DANGER);
		moveUpButton = add(innerX + (quarter + gap) * 2, actionY, quarter, 18, TvI18n.text("위로", "Up"),
				() -> moveSelected(-1), TvUiButton.Kind.NORMAL);
		moveDownButton = add(innerX + (quarter + gap) * 3, actionY, innerWidth - (quarter + gap) * 3,
				18, TvI18n.text("아래로", "Down"), () -> moveSelected(1), TvUiButton.Kind.NORMAL);

		int bottomY = pagerY + 40;
		add(innerX, bottomY, quarter, 18, TvI18n.text("이전 영상", "Previous"),
				() -> run(() -> manager.previous(tv), TvI18n.text("이전 영상을 재생합니다.", "Playing the previous video.")),
				TvUiButton.Kind.NORMAL);
		add(innerX + quarter + gap, bottomY, quarter, 18, TvI18n.text("다음·스킵", "Next"), this::nextOrVote,
				TvUiButton.Kind.NORMAL);
		clearButton = add(innerX + (quarter + gap) * 2, bottomY, quarter, 18, TvI18n.text("전체 비우기", "Clear"), this::clearQueue,
				TvUiButton.Kind.DANGER);
		repeatButton = add(innerX + (quarter + gap) * 3, bottomY, innerWidth - (quarter + gap) * 3,
				18, repeatLabel(), this::toggleRepeat, TvUiButton.Kind.NORMAL);
		// Close button in the top-right corner of the panel.
		add(panelX + panelWidth - 27, panelY + 5, 18, 18, "×", this::method_25419, TvUiButton.Kind.NORMAL);
		// Fills in labels and button states before the first frame is drawn.
		refreshRows();
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		TvUiTheme.background(context, field_22789, field_22790);
		TvUiTheme.panel(context, panelX, panelY, panelWidth, panelHeight);
		TvUiTheme.section(context, panelX + 8, listTop - 2, panelWidth - 16, Math.max(10, pagerY - listTop + 1));
		// Refreshed every frame so labels, paging and button states follow queue changes made
		// while the screen is open.
		refreshRows();

		String heading = field_22785.getString() + TvI18n.text("  ·  한 페이지 ", "  ·  ")
				+ rowsPerPage + TvI18n.text("개", " per page");
		context.method_27535(field_22793, class_2561.method_43470(field_22793.method_27523(heading, panelWidth - 48)),
				panelX + 11, panelY + 9, TvUiTheme.TEXT);

		// The detail line is drawn only when at least 10 pixels remain between the rows and the
		// pager. A 390-tall panel leaves 279 - 220 = 59, but a 210-tall panel leaves 99 - 96 = 3,
		// so the line is hidden there.
		int rowsBottom = listTop + rowHeight * rowsPerPage;
		if (pagerY - rowsBottom >= 10) {
			String detail = detailText();
			if (!detail.isBlank()) {
				context.method_27535(field_22793,
						class_2561.method_43470(field_22793.method_27523(detail, panelWidth - 24)),
						panelX + 12, rowsBottom + 2, feedback.isBlank() ? TvUiTheme.MUTED : feedbackColor);
			}
		}
		// Widgets are drawn after the panel and text so they appear on top.
		super.method_25394(context, mouseX, mouseY, delta);
	}

	@Override public boolean method_25421() { return false; }
	@Override public boolean method_25422() { return true; }
	/**
	 * Closing returns to the screen that opened this one.
	 */
	@Override public void method_25419() {
		if (field_22787 != null) field_22787.method_1507(parent);
	}

	private void refreshRows() {
		// Clamped because the queue may have shrunk since the page was chosen; a selection past
		// the end is dropped for the same reason.
		int maxPage = maxPage();
		page = Math.clamp(page, 0, maxPage);
		if (selected >= tv.queue.size()) selected = -1;
		int start = page * rowsPerPage;
		for (int row = 0; row < rowButtons.size(); row++) {
			TvUiButton button = rowButtons.get(row);
			int index = start + row;
			// Slots past the end of the queue are hidden and made inactive so they cannot be
			// pressed.
			if (index >= tv.queue.size()) {
				button.field_22764 = false;
				button.field_22763 = false;
				button.setSelected(false);
				continue;
			}
			TvQueueEntry entry = tv.queue.get(index);
			button.field_22764 = true;
			button.field_22763 = true;
			button.setSelected(index == selected);
			// The entry at tv.queueIndex gets an arrow, and positions are shown one-based.
			String marker = index == tv.queueIndex ? "▶ " : "";
			String resolving = entry.resolving ? TvI18n.text(" [분석 중]", " [resolving]") : "";
			String label = marker + (index + 1) + ". " + entry.displayTitle()
					+ TvI18n.text("  ·  등록: ", "  ·  Added by: ") + entry.submittedBy + resolving;
			// Trimmed to the button width minus 12 so long titles stay inside the button.
			button.method_25355(class_2561.method_43470(
					field_22793.method_27523(label, button.method_25368() - 12)));
		}
		previousPageButton.field_22763 = page > 0;
		nextPageButton.field_22763 = page < maxPage;
		previousPageButton.method_25355(class_2561.method_43470(
				TvI18n.text("◀ 이전", "◀ Previous") + "  " + (page + 1) + "/" + (maxPage + 1)));
		nextPageButton.method_25355(class_2561.method_43470((page + 1) + "/" + (maxPage + 1)
				+ "  " + TvI18n.text("다음 ▶", "Next ▶")));

		boolean directQueueControl = manager.canDirectQueueControl(tv);
		// Play and Remove need direct queue control and a valid selection, and Play also waits
		// until the entry has finished resolving. Up needs an entry above the selection and Down
		// needs one below it.
		playButton.field_22763 = directQueueControl && selected >= 0 && selected < tv.queue.size()
				&& !tv.queue.get(selected).resolving;
		removeButton.field_22763 = directQueueControl && selected >= 0 && selected < tv.queue.size();
		moveUpButton.field_22763 = selected > 0 && selected < tv.queue.size();
		moveDownButton.field_22763 = selected >= 0 && selected < tv.queue.size() - 1;
		repeatButton.method_25355(class_2561.method_43470(repeatLabel()));
		// While a clear is armed, the Confirm label set by clearQueue is kept.
		if (!confirmClear) {
			clearButton.method_25355(class_2561.method_43470(TvI18n.text("전체 비우기", "Clear")));
		}
	}

	private String detailText() {
		// Feedback from the last action takes priority over the entry summary.
		if (!feedback.isBlank()) return feedback;
		if (selected >= 0 && selected < tv.queue.size()) {
			TvQueueEntry entry = tv.queue.get(selected);
			// A duration of zero or less shows as --:--, and the segment part is added only when
			// it is not blank.
			String duration = entry.duration > 0 ? TvControlScreen.formatTime(entry.duration) : "--:--";
			String segment = TimedMediaSpec.segmentLabel(entry.startOffset, entry.playDuration);
			return entry.displayTitle() + "  ·  " + entry.submittedBy + "  ·  " + duration
					+ (segment.isBlank() ? "" : "  ·  " + segment);
		}
		return TvI18n.text("항목을 선택하면 재생·삭제·순서 변경을 할 수 있습니다.",
				"Select an item to play, remove, or reorder it.");
	}

	private int maxPage() {
		// Last page index: 21 entries with 10 rows give 20 / 10 = 2, and 20 entries give 1. An
		// empty queue gives -1 / 10 = 0 through integer division.
		return Math.max(0, (tv.queue.size() - 1) / rowsPerPage);
	}

	private void changePage(int delta) {
		page = Math.clamp(page + delta, 0, maxPage());
		// Selection is cleared so it never points to an entry off the current page.
		selected = -1;
		confirmClear = false;
	}

	private void selectRow(int visibleRow) {
		// Turns the visible slot into a queue index; presses beyond the end of the queue are
		// ignored.
		int index = page * rowsPerPage + visibleRow;
		if (index < tv.queue.size()) {
			selected = index;
			confirmClear = false;
			// Clearing feedback lets the detail line show the newly selected entry.
			feedback = "";
		}
	}

	private void addUrl() {
		run(() -> {
			// If enqueueUrl throws, the lines below are skipped, so the draft and the field text
			// are kept for another try.
			manager.enqueueUrl(tv, urlDraft);
			urlDraft = "";
			urlField.method_1852("");
			// Jumps to the last page and selects the last entry in the queue.
			page = maxPage();
			selected = tv.queue.size() - 1;
		}, TvI18n.text("URL을 분석해 대기열에 추가합니다.", "Resolving URL and adding it to the queue."));
	}

	private void playSelected() {
		if (selected >= 0 && manager.canDirectQueueControl(tv)) {
			run(() -> manager.playQueueIndex(tv, selected),
					TvI18n.text("선택한 영상을 재생합니다.", "Playing the selected video."));
		}
	}

	private void nextOrVote() {
		// Not routed through run because the message depends on what next returns. False means a
		// skip vote was sent; true with playbackState stopped means the queue ran out.
		try {
			boolean advancedDirectly = manager.next(tv);
			if (!advancedDirectly) {
				feedback = TvI18n.text("현재 영상에 스킵 표를 보냈습니다.", "Voted to skip the current video.");
			} else if ("stopped".equals(tv.playbackState)) {
				feedback = TvI18n.text("재생한 항목을 제거했고 대기열 재생이 끝났습니다.",
						"Removed the played item and reached the end of the queue.");
			} else {
				feedback = TvI18n.text("다음 영상을 재생합니다.", "Playing the next video.");
			}
			feedbackColor = TvUiTheme.SUCCESS;
			confirmClear = false;
		} catch (RuntimeException error) {
			fail(error);
		}
	}

	private void removeSelected() {
		if (selected >= 0 && manager.canDirectQueueControl(tv)) {
			run(() -> {
				manager.removeQueueEntry(tv, selected);
				// The selection stays on the same index, clamped to the new end: removing index 4
				// from five entries leaves four, so the selection moves to 3.
				selected = tv.queue.isEmpty() ? -1 : Math.min(selected, tv.queue.size() - 1);
			}, TvI18n.text("선택한 항목을 삭제했습니다.", "Removed the selected item."));
		}
	}

	private void moveSelected(int direction) {
		if (selected < 0) return;
		int oldIndex = selected;
		run(() -> {
			manager.moveQueueEntry(tv, oldIndex, direction);
			// The selection follows the entry toward its new slot, clamped to the queue bounds, and
			// the page changes so it stays visible. A refused move leaves both as they were.
			selected = Math.clamp(oldIndex + Integer.signum(direction), 0, Math.max(0, tv.queue.size() - 1));
			// With 10 rows per page, moving index 9 down selects 10 and turns to page 10 / 10 = 1.
			page = selected / rowsPerPage;
		}, direction < 0 ? TvI18n.text("선택 항목을 위로 옮겼습니다.", "Moved the selected item up.")
				: TvI18n.text("선택 항목을 아래로 옮겼습니다.", "Moved the selected item down."));
	}

	private void clearQueue() {
		// The first press only arms the clear and shows a warning, then returns without touching
		// the queue.
		if (!confirmClear) {
			confirmClear = true;
			clearButton.method_25355(class_2561.method_43470(TvI18n.text("확인: 삭제", "Confirm")));
			feedback = TvI18n.text("대기열을 모두 비우려면 한 번 더 누르세요.", "Press again to clear the entire queue.");
			feedbackColor = TvUiTheme.WARNING;
			return;
		}
		// On the second press, run resets confirmClear after success, and fail resets it if the
		// clear throws.
		run(() -> {
			manager.clearQueue(tv);
			selected = -1;
			page = 0;
		}, TvI18n.text("대기열을 모두 비웠습니다.", "Cleared the queue."));
	}

	private void toggleRepeat() {
		// The target state is read from tv.repeat when the button is pressed; the button label
		// follows on the next refresh.
		boolean enabled = !tv.repeat;
		run(() -> manager.setRepeat(tv, enabled), enabled
				? TvI18n.text("대기열 반복을 켰습니다.", "Queue repeat enabled.")
				: TvI18n.text("대기열 반복을 껐습니다.", "Queue repeat disabled."));
	}

	private String repeatLabel() {
		return TvI18n.text("반복 ", "Repeat ") + (tv.repeat ? "ON" : "OFF");
	}

	/**
	 * Shared wrapper for queue actions. The success message is set only if action finishes without
	 * a RuntimeException; otherwise fail shows the error instead.
	 */
	private void run(Runnable action, String success) {
		try {
			action.run();
			feedback = success;
			feedbackColor = TvUiTheme.SUCCESS;
			confirmClear = false;
		} catch (RuntimeException error) {
			fail(error);
		}
	}

	private void fail(RuntimeException error) {
		// Falls back to the exception's simple class name when the exception has no message.
		feedback = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
		feedbackColor = TvUiTheme.DANGER;
		confirmClear = false;
	}

	private TvUiButton add(int x, int y, int buttonWidth, int buttonHeight, String label, Runnable action,
	                       TvUiButton.Kind kind) {
		// Registers the button as a child widget and adapts the Runnable to the press callback,
		// ignoring the button argument.
		return method_37063(new TvUiButton(x, y, buttonWidth, buttonHeight, class_2561.method_43470(label),
				ignored -> action.run(), kind));
	}
}
