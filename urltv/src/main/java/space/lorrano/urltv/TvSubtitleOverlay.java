/*
 * Draws the subtitle of the TV the player is looking at as up to two centered lines on a dark
 * backing near the bottom of the screen. render stops when there is no player or world, or when
 * the manager's text is blank. It then takes lines from visibleLines and measures the widest one
 * to size the backing.
 */
package space.lorrano.urltv;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

/** Subtitle lines shown while the player looks at a TV. */
@Environment(EnvType.CLIENT)
final class TvSubtitleOverlay {
	private static final int MAX_WIDTH = 520;

	private final class_310 client;
	private final TvManager manager;

	TvSubtitleOverlay(class_310 client, TvManager manager) {
		this.client = client;
		this.manager = manager;
	}

	void render(class_332 context) {
		if (client.field_1724 == null || client.field_1687 == null) {
			return;
		}

		String subtitle = manager.lookedAtSubtitleText();
		if (subtitle.isBlank()) {
			return;
		}

		int screenWidth = client.method_22683().method_4486();
		int screenHeight = client.method_22683().method_4502();
		// A 320-wide screen gives min(520, 280) = 280; a 100-wide screen still gets 80.
		int maxWidth = Math.min(MAX_WIDTH, Math.max(80, screenWidth - 40));
		List<String> lines = visibleLines(subtitle, maxWidth);
		int lineHeight = client.field_1772.field_2000 + 2;
		int blockHeight = lines.size() * lineHeight + 6;
		// The bottom margin is 42 pixels or a seventh of the height, whichever is larger. For a
		// 240-high screen with two 11-pixel lines (block 28), y = 240 - 42 - 28 = 170. y is never
		// above 12.
		int y = Math.max(12, screenHeight - Math.max(42, screenHeight / 7) - blockHeight);
		int widest = 0;
		for (String line : lines) {
			widest = Math.max(widest, client.field_1772.method_1727(line));
		}
		// The backing extends 7 pixels past the widest line on each side.
		int left = (screenWidth - widest) / 2 - 7;
		int right = (screenWidth + widest) / 2 + 7;

		context.method_25294(left, y, right, y + blockHeight, 0xB0000000);
		for (int index = 0; index < lines.size(); index++) {
			context.method_27534(
				client.field_1772,
				class_2561.method_43470(lines.get(index)),
				screenWidth / 2,
				y + 3 + index * lineHeight,
				0xFFFFFFFF
			);
		}
	}

	private List<String> visibleLines(String subtitle, int maxWidth) {
		ArrayList<String> result = new ArrayList<>(2);
		// \R matches any line break. Blank lines are skipped, and only the first two non-empty
		// lines are kept, each fitted to maxWidth.
		for (String raw : subtitle.split("\\R")) {
			String line = raw.trim();
			if (line.isEmpty()) {
				continue;
			}
			result.add(client.field_1772.method_27523(line, maxWidth));
			if (result.size() == 2) {
				break;
			}
		}
		// A single empty line keeps the block height positive when no line survives.
		return result.isEmpty() ? List.of("") : result;
	}
}
