/*
 * A class_342 subclass that draws its own rounded frame and outline, highlighted on method_25370()
 * or method_49606(). It then lets the inherited drawing render the text, moving the widget's y
 * only for that call so the text sits vertically centred.
 */
package space.lorrano.urltv;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;

/** Borderless text field with a rounded frame and vertically centred text. */
@Environment(EnvType.CLIENT)
final class TvUiTextField extends class_342 {
    TvUiTextField(class_327 font, int x, int y, int width, int height, class_2561 name) {
        super(font, x, y, width, height, name);
        // These settings are made once here. The colours are the theme text colour and a grey
        // passed to method_1860.
        method_1858(false);
        method_1868(TvUiTheme.TEXT);
        method_1860(0xFF718091);
    }

    @Override
    public void method_48579(class_332 graphics, int mouseX, int mouseY, float delta) {
        int border = this.method_25370() || this.method_49606()
                ? TvUiTheme.ACCENT : TvUiTheme.BORDER;
        TvUiTheme.rounded(graphics, this.method_46426(), this.method_46427(), this.method_25368(), this.method_25364(),
                this.method_25370() || this.method_49606() ? 0x20373852 : 0x08373852);
        TvUiTheme.outline(graphics, this.method_46426(), this.method_46427(), this.method_25368(), this.method_25364(), border);

        int textY = this.method_46427();
        int textHeight = 8;
        // Assumes 8 px of text height. A 20 px field gives an offset of 6, and a field shorter
        // than 8 px gives no offset.
        int centeredTextY = textY + Math.max(0, (this.method_25364() - textHeight) / 2);
        // The finally block restores the original y even if the inherited drawing throws. This
        // keeps the widget's stored position for layout and input unchanged between frames.
        method_46419(centeredTextY);
        try {
            super.method_48579(graphics, mouseX, mouseY, delta);
        } finally {
            method_46419(textY);
        }
    }
}
