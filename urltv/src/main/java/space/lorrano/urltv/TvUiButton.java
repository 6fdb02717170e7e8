/*
 * A class_4185 subclass that draws itself in the TvUiTheme style instead of the inherited look. It
 * draws a rounded fill and an outline, then either a centred icon or the message text. Colours
 * come from the kind, the selected flag set through setSelected, and the inherited field_22763 and
 * field_22762 flags. TAB buttons take their own branch, which draws a bar under the text when
 * selected.
 */
package space.lorrano.urltv;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/** Rounded flat action button with optional icon and tab styling. */
@Environment(EnvType.CLIENT)
class TvUiButton extends class_4185 {
    @Environment(EnvType.CLIENT)
    enum Kind { NORMAL, ACCENT, DANGER, TAB }

    private final Kind kind;
    /**
     * May be null. When set, the icon replaces the message text entirely.
     */
    private final class_2960 icon;
    /**
     * Changes only colours. A selected NORMAL button gets the same accent colours as ACCENT, and a
     * selected TAB also gets the accent bar.
     */
    private boolean selected;

    TvUiButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 action, Kind kind) {
        this(x, y, width, height, message, action, kind, null);
    }

    TvUiButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 action,
            Kind kind, class_2960 icon) {
        super(x, y, width, height, message, action, field_40754);
        this.kind = kind;
        this.icon = icon;
    }

    void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    protected void method_48579(class_332 graphics, int mouseX, int mouseY, float delta) {
        // Tabs return early, so the icon and the general colour rules below never apply to them.
        if (this.kind == Kind.TAB) {
            int color = this.selected ? TvUiTheme.ACCENT : 0x706D6A88;
            int fill = this.selected ? 0x304B4665 : (this.field_22762 ? 0x20474865 : 0);
            TvUiTheme.rounded(graphics, this.method_46426(), this.method_46427(), this.field_22758, this.field_22759, fill);
            TvUiTheme.outline(graphics, this.method_46426(), this.method_46427(), this.field_22758, this.field_22759, color);
            // A 2 px accent bar, inset 5 px from method_46426() on the left and from
            // method_55442() on the right, ending at method_55443().
            if (this.selected)
                graphics.method_25294(this.method_46426() + 5, this.method_55443() - 2,
                        this.method_55442() - 5, this.method_55443(), TvUiTheme.ACCENT);
            this.method_52718(graphics, class_310.method_1551().field_1772, this.method_25369(),
                    this.method_46426() + 5, this.method_46427(), this.method_55442() - 5, this.method_55443() - 1,
                    this.field_22763 ? TvUiTheme.TEXT : 0xFF8B889B);
            return;
        }

        // When field_22763 is false, the border is the fixed 0x80303945 whatever the kind.
        // Otherwise DANGER wins over selected, selected or ACCENT uses the accent, and anything
        // else uses BORDER.
        int border = this.field_22763 ? (this.kind == Kind.DANGER ? TvUiTheme.DANGER
                : (this.selected || this.kind == Kind.ACCENT ? TvUiTheme.ACCENT : TvUiTheme.BORDER)) : 0x80303945;
        int fill = !this.field_22763 ? 0x10202833
                : (this.kind == Kind.DANGER ? (this.field_22762 ? 0x4073414D : TvUiTheme.DANGER_SURFACE)
                        : (this.selected || this.kind == Kind.ACCENT
                                ? (this.field_22762 ? 0x405C4E80 : TvUiTheme.ACCENT_DARK)
                                : (this.field_22762 ? TvUiTheme.SURFACE_HOVER : 0)));
        TvUiTheme.rounded(graphics, this.method_46426(), this.method_46427(), this.field_22758, this.field_22759, fill);
        TvUiTheme.outline(graphics, this.method_46426(), this.method_46427(), this.field_22758, this.field_22759, border);
        int textColor = this.field_22763 ? (this.kind == Kind.DANGER ? 0xFFFFE8EB : TvUiTheme.TEXT) : 0xFF718091;
        if (this.icon != null) {
            // The icon size is clamped to the range 8–16 and to 2 px less than the smaller side. A
            // 60×20 button gets 16, a 12×12 button gets 10, and any button 10 px or smaller still
            // gets 8.
            int iconSize = Math.min(16, Math.max(8, this.field_22759 - 2));
            iconSize = Math.min(iconSize, Math.max(8, this.field_22758 - 2));
            int x = this.method_46426() + (this.field_22758 - iconSize) / 2;
            int y = this.method_46427() + (this.field_22759 - iconSize) / 2;
            TvUiTheme.texture(graphics, this.icon, x, y, iconSize);
            return;
        }
        this.method_52718(graphics, class_310.method_1551().field_1772, this.method_25369(),
                this.method_46426() + 6, this.method_46427(), this.method_55442() - 6, this.method_55443(), textColor);
    }
}
