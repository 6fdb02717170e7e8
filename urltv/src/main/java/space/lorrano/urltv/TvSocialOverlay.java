/*
 * Keeps a short queue of timed text notices for reactions, skip votes and passed skips, and draws
 * them stacked down from the top-right corner, fading each one out near the end of its life.
 * Callers add notices through the show methods. Both tick and render drop expired entries against
 * the wall clock, so notices expire on time even when nothing is drawn. The notices list is the
 * only shared state and runs from oldest to newest.
 */
package space.lorrano.urltv;

import java.util.ArrayList;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

/** Brief notifications rendered in the top-right corner without using Minecraft chat. */
@Environment(EnvType.CLIENT)
final class TvSocialOverlay {
	/**
	 * When this cap is reached, adding a notice evicts the oldest ones first.
	 */
	private static final int MAX_NOTICES = 6;
	/**
	 * Lifetime is fixed when a notice is added, not when it is first drawn.
	 */
	private static final long NOTICE_LIFETIME_MS = 4_000L;
	/**
	 * Alpha ramps down linearly over the last 800 ms of a notice's life.
	 */
	private static final long FADE_TIME_MS = 800L;

	private final class_310 client;
	private final ArrayList<Notice> notices = new ArrayList<>();

	TvSocialOverlay(class_310 client) {
		this.client = client;
	}

	void showReaction(String playerName, String emoji) {
		add(playerName + "  " + emoji, 0xFF80FFFF);
	}

	void showVote(String playerName, int votes, int required) {
		add("🗳 " + playerName + " · " + votes + "/" + required, 0xFFFFE080);
	}

	void showSkipPassed(String title) {
		add("⏭ " + TvI18n.text("과반수 스킵: ", "Majority skip: ") + title, 0xFF80FF80);
	}

	void tick() {
		prune(System.currentTimeMillis());
	}

	void clear() {
		notices.clear();
	}

	void render(class_332 context) {
		long now = System.currentTimeMillis();
		prune(now);
		if (notices.isEmpty()) {
			return;
		}

		int screenWidth = client.method_22683().method_4486();
		int y = 8;
		for (Notice notice : notices) {
			// prune has already removed entries with expiresAt <= now, so remaining is positive
			// here. For example, 400 ms left gives an alpha of 400*255/800 = 127.
			long remaining = notice.expiresAt() - now;
			int alpha = remaining >= FADE_TIME_MS
				? 0xFF
				: Math.clamp(remaining * 0xFFL / FADE_TIME_MS, 0, 0xFF);
			String text = client.field_1772.method_27523(notice.text(), 220);
			int textWidth = client.field_1772.method_1727(text);
			int width = textWidth + 12;
			int x = screenWidth - width - 8;
			// Background alpha is three quarters of the text alpha but never below 0x28, so the
			// plate stays faintly visible while the text fades. At alpha 127 this gives 95 (0x5F).
			int background = (Math.max(0x28, alpha * 3 / 4) << 24) | 0x181B24;
			// Masking drops any alpha in the caller's color so the fade alpha replaces it.
			int foreground = (alpha << 24) | (notice.color() & 0xFFFFFF);
			context.method_25294(x, y, x + width, y + 17, background);
			context.method_25294(x, y, x + 2, y + 17, foreground);
			context.method_27535(
				client.field_1772,
				class_2561.method_43470(text),
				x + 7,
				y + 4,
				foreground
			);
			// A 21-pixel step leaves a 4-pixel gap below each 17-pixel-tall row.
			y += 21;
		}
	}

	private void add(String text, int color) {
		// A loop rather than a single removal keeps the size below the cap before the add.
		while (notices.size() >= MAX_NOTICES) {
			notices.removeFirst();
		}
		notices.add(new Notice(text, color, System.currentTimeMillis() + NOTICE_LIFETIME_MS));
	}

	private void prune(long now) {
		notices.removeIf(notice -> notice.expiresAt() <= now);
	}

	@Environment(EnvType.CLIENT)
	private record Notice(String text, int color, long expiresAt) {
	}
}
