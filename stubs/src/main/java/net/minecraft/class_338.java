// Stand-in for Minecraft's ChatHud (intermediary class_338): prints each line as [chat] and draws the
// latest lines above the hotbar.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

public class class_338 {
    private final class_310 client;
    private final Deque<Line> lines = new ArrayDeque<>();

    class_338(class_310 client) {
        this.client = client;
    }

    /** addMessage(Text). */
    public void method_1812(class_2561 message) {
        // Each message is kept as one line without wrapping, unlike the game's chat, which splits
        // long messages to the chat width.
        lines.addFirst(new Line(message, System.currentTimeMillis()));
        while (lines.size() > 100) lines.removeLast();
        client.output("[chat] " + message.getString());
    }

    void render(class_332 context, boolean chatOpen) {
        int y = context.method_51443() - 40;
        int index = 0;
        long now = System.currentTimeMillis();
        for (Line line : lines) {
            if (index >= 10 || (!chatOpen && now - line.shownAt() > 10_000L)) break;
            context.method_25294(2, y - 1, 2 + 320, y + 8, 0x80000000);
            context.method_27535(client.field_1772, line.text(), 4, y, colour(line.text()));
            y -= 9;
            index++;
        }
    }

    private static int colour(class_2561 line) {
        class_124 formatting = line.method_10866().color();
        return formatting == null ? 0xFFFFFFFF : 0xFF000000 | formatting.method_532();
    }

    private record Line(class_2561 text, long shownAt) {
    }
}
