/*
 * Draws a centred top-of-screen banner while TvManager's gaze placement mode is active, showing
 * the current distance to one decimal place and the wheel, right-click and Esc controls. Nothing
 * is drawn while any screen is open.
 */
package space.lorrano.urltv;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
final class TvPlacementOverlay {
    private final class_310 client;
    private final TvManager manager;

    TvPlacementOverlay(class_310 client, TvManager manager) {
        this.client = client;
        this.manager = manager;
    }

    void render(class_332 context) {
        if (!manager.gazePlacementActive() || client.field_1755 != null) return;
        String distance = String.format(Locale.ROOT, "%.1f", manager.gazePlacementDistance());
        String message = TvI18n.text(
                "위치 조정  " + distance + "블록  ·  휠 거리  ·  우클릭 완료  ·  Esc 취소",
                "Placement  " + distance + " blocks  ·  Wheel distance  ·  "
                        + "Right-click done  ·  Esc cancel"
        );
        int screenWidth = client.method_22683().method_4486();
        // The text gets the screen width less 32 px, but never less than 120, and is cut to that
        // width. On a 320 px screen a 400 px message is trimmed to 288 px, inside a 306 px panel
        // at x = 7.
        int textWidth = Math.min(client.field_1772.method_1727(message),
                Math.max(120, screenWidth - 32));
        String visible = client.field_1772.method_27523(message, textWidth);
        int panelWidth = textWidth + 18;
        int x = (screenWidth - panelWidth) / 2;
        int y = 8;
        TvUiTheme.floatingGradient(context, x, y, panelWidth, 22);
        context.method_27534(client.field_1772, class_2561.method_43470(visible),
                screenWidth / 2, y + 7, TvUiTheme.TEXT);
    }
}
