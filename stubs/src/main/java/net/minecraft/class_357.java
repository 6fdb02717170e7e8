// Stand-in for Minecraft's SliderWidget (intermediary class_357): a value in 0..1 set by clicking,
// dragging or the arrow keys.
package net.minecraft;

public abstract class class_357 extends class_339 {
    protected double field_22753;

    protected class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    /** updateMessage(). */
    protected abstract void method_25346();

    /** applyValue(). */
    protected abstract void method_25344();

    /**
     * No sound plays on click or release, unlike the game's slider, which plays the click sound
     * when the mouse is released.
     */
    @Override
    public void method_25348(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void method_25349(double mouseX, double mouseY, double deltaX, double deltaY) {
        setValueFromMouse(mouseX);
    }

    @Override
    public boolean method_25404(int key, int scancode, int modifiers) {
        if (key != 263 && key != 262) return false;
        setValue(field_22753 + (key == 263 ? -1.0 : 1.0) / (field_22758 - 8));
        return true;
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (method_46426() + 4)) / (field_22758 - 8));
    }

    private void setValue(double value) {
        double previous = field_22753;
        field_22753 = Math.clamp(value, 0.0, 1.0);
        if (previous != field_22753) method_25344();
        method_25346();
    }

    /** The plain game slider: a box, the handle and the message. */
    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(method_46426(), method_46427(), method_55442(), method_55443(), 0xFF3F3F3F);
        int handle = method_46426() + (int) (field_22753 * (field_22758 - 8));
        context.method_25294(handle, method_46427(), handle + 8, method_55443(), 0xFFA0A0A0);
        method_52718(context, class_310.method_1551().field_1772, method_25369(), method_46426() + 2, method_46427(),
                method_55442() - 2, method_55443(), 0xFFFFFFFF);
    }
}
