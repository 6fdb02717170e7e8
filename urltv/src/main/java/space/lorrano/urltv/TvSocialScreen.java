/*
 * Lets the player send emoji reactions and vote to skip the current video on one shared TV, then
 * return to the parent screen. Setup lays out a five-column emoji grid, a skip button and a back
 * button. Every frame, render checks that the player is still in a room with social support and
 * that the TV is still the same shared instance; if any check fails, it goes back to the parent.
 * It also refreshes the skip label and enabled state from the manager's vote status. Button
 * actions go through run, which turns a RuntimeException into a red feedback line instead of
 * letting it propagate.
 */
package space.lorrano.urltv;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Room-scoped reactions and skip-vote controls for a shared TV. */
@Environment(EnvType.CLIENT)
final class TvSocialScreen extends class_437 {
	private static final int PANEL_WIDTH = 300;
	/**
	 * The emoji list is captured once, when the class loads.
	 */
	private static final String[] EMOJIS =
		TvReactionTextures.emojis().toArray(String[]::new);

	private final TvManager manager;
	private final TvDefinition tv;
	private final class_437 parent;
	private class_4185 skipButton;
	/**
	 * An empty or blank feedback string means no feedback line is drawn.
	 */
	private String feedback = "";
	private int feedbackColor = 0xFFE0E0E0;

	TvSocialScreen(TvManager manager, TvDefinition tv, class_437 parent) {
		super(class_2561.method_43470(
			TvI18n.text("SimpleTV 반응과 스킵 투표", "SimpleTV Reactions & Skip Vote")
		));
		this.manager = manager;
		this.tv = tv;
		this.parent = parent;
	}

	@Override
	protected void method_25426() {
		int left = field_22789 / 2 - PANEL_WIDTH / 2;
		int top = Math.max(38, field_22790 / 2 - 82);
		int gap = 5;
		int columns = 5;
		// With a 300-pixel panel and 5-pixel gaps, each of the five buttons is (300 - 20) / 5 = 56
		// pixels wide.
		int buttonWidth = (PANEL_WIDTH - gap * (columns - 1)) / columns;

		for (int index = 0; index < EMOJIS.length; index++) {
			String emoji = EMOJIS[index];
			int column = index % columns;
			// Emoji rows are 24 pixels apart, starting 38 pixels below the panel top.
			int row = index / columns;
			add(
				left + column * (buttonWidth + gap),
				top + 38 + row * 24,
				buttonWidth,
				emoji,
				() -> react(emoji)
			);
		}

		// The reference is kept so render can rewrite its label and enabled state each frame.
		skipButton = add(left, top + 94, PANEL_WIDTH, skipLabel(), this::voteSkip);
		add(
			left,
			top + 120,
			PANEL_WIDTH,
			TvI18n.text("TV 설정으로 돌아가기", "Back to TV settings"),
			this::method_25419
		);
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		// The identity check also closes the screen when the manager now holds a different
		// definition under the same id.
		if (!manager.inRoom()
			|| !manager.supportsRoomSocial()
			|| manager.find(tv.id).orElse(null) != tv
			|| !tv.shared) {
			if (field_22787 != null) {
				field_22787.method_1507(parent);
			}
			return;
		}

		int top = Math.max(38, field_22790 / 2 - 82);
		context.method_27534(field_22793, field_22785, field_22789 / 2, top, 0xFFFFFFFF);
		context.method_27534(
			field_22793,
			class_2561.method_43470(
				TvI18n.text(
					"반응은 방 참가자 화면에 잠시 표시되며 Minecraft 채팅을 사용하지 않습니다.",
					"Reactions briefly appear for room members and do not use Minecraft chat."
				)
			).method_27692(class_124.field_1080),
			field_22789 / 2,
			top + 16,
			0xFFFFFFFF
		);

		if (skipButton != null) {
			skipButton.method_25355(class_2561.method_43470(skipLabel()));
			// Enablement follows canVoteSkip on every frame, so it changes without reopening the
			// screen.
			skipButton.field_22763 = manager.canVoteSkip(tv);
		}

		if (!feedback.isBlank()) {
			context.method_27534(
				field_22793,
				class_2561.method_43470(field_22793.method_27523(feedback, PANEL_WIDTH)),
				field_22789 / 2,
				top + 132,
				feedbackColor
			);
		}

		// The superclass draws last, so its widgets are drawn after the title and feedback text.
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

	/**
	 * Every button is 20 pixels tall and is registered through method_37063, whose result is
	 * returned to the caller.
	 */
	private class_4185 add(int x, int y, int buttonWidth, String label, Runnable action) {
		return method_37063(
			class_4185.method_46430(class_2561.method_43470(label), ignored -> action.run())
				.method_46434(x, y, buttonWidth, 20)
				.method_46431()
		);
	}

	private void react(String emoji) {
		run(
			() -> manager.sendRoomReaction(tv, emoji),
			TvI18n.text("TV 주변에 반응을 보냈습니다: ", "Sent a reaction around the TV: ") + emoji
		);
	}

	private void voteSkip() {
		run(
			() -> manager.voteSkip(tv),
			TvI18n.text("현재 영상에 스킵 표를 보냈습니다.", "Voted to skip the current video.")
		);
	}

	private String skipLabel() {
		TvSkipVoteStatus status = manager.skipVoteStatus(tv);
		return TvI18n.text("스킵 투표 ", "Skip vote ")
			+ status.votes()
			+ "/" + status.required()
			+ (status.voted() ? TvI18n.text(" · 투표 완료", " · voted") : "");
	}

	/**
	 * The success text is set only if the action returns normally. A RuntimeException shows its
	 * message instead, or its simple class name when the message is null.
	 */
	private void run(Runnable action, String success) {
		try {
			action.run();
			feedback = success;
			feedbackColor = 0xFF80FF80;
		} catch (RuntimeException error) {
			feedback = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
			feedbackColor = 0xFFFF6060;
		}
	}
}
