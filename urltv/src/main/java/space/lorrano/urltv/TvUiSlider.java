/*
 * An abstract class_357 subclass whose drawing uses the shared theme. It draws a rounded frame, a
 * 2 px track 7 px inside each side, a filled part proportional to field_22753 and a small knob,
 * then the message text above the track. Value handling is left to class_357 and the subclasses.
 */
package space.lorrano.urltv;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_357;

/** Rounded flat slider drawn with the shared TV UI theme. */
@Environment(EnvType.CLIENT)
abstract class TvUiSlider extends class_357 {
    TvUiSlider(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message, value);
    }

    @Override
    public void method_48579(class_332 graphics, int mouseX, int mouseY, float delta) {
        // The border is highlighted when field_22762 or method_25370() holds, but only while
        // field_22763 is set.
        int border = this.field_22763
                ? (this.field_22762 || this.method_25370() ? TvUiTheme.ACCENT : TvUiTheme.BORDER)
                : 0xFF303945;
        int fill = this.field_22763 && (this.field_22762 || this.method_25370()) ? 0x20373852 : 0;
        TvUiTheme.rounded(graphics, this.method_46426(), this.method_46427(), this.field_22758, this.field_22759, fill);
        TvUiTheme.outline(graphics, this.method_46426(), this.method_46427(), this.field_22758, this.field_22759, border);
        int trackLeft = this.method_46426() + 7;
        int trackRight = this.method_55442() - 7;
        int y = this.method_55443() - 6;
        graphics.method_25294(trackLeft, y, trackRight, y + 2, 0xFF17212D);
        // The fill ends in proportion to field_22753 along the track. For a 100 px track and a
        // value of 0.25, progress is trackLeft + 25.
        int progress = trackLeft + (int) Math.round((trackRight - trackLeft) * this.field_22753);
        // Math.max keeps the fill from being drawn inverted if progress falls left of the track
        // start.
        graphics.method_25294(trackLeft, y, Math.max(trackLeft, progress), y + 2,
                this.field_22763 ? TvUiTheme.ACCENT : 0xFF53606D);
        // The knob is 4 px wide and 6 px tall, centred on progress, and extends 2 px above and
        // below the track.
        graphics.method_25294(progress - 2, y - 2, progress + 2, y + 4,
                this.field_22763 ? 0xFFCAB8F0 : 0xFF65717D);
        class_327 font = class_310.method_1551().field_1772;
        this.method_52718(graphics, font, this.method_25369(), this.method_46426() + 6, this.method_46427() - 1,
                this.method_55442() - 6, this.method_55443() - 4, this.field_22763 ? TvUiTheme.TEXT : 0xFF718091);
    }
}
