// Stand-in for Minecraft's ClickableWidget (intermediary class_339): a box with a message that
// takes clicks while active and visible.
package net.minecraft;

public abstract class class_339 implements class_364, class_4068, class_6379 {
    public int field_22758;
    public int field_22759;
    protected boolean field_22762;
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    private int x;
    private int y;
    private class_2561 message;
    private boolean focused;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.message = message;
    }

    /** render(): sets the hovered flag, then draws the widget when visible. */
    @Override
    public final void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        // Hover goes through isMouseOver here, so an inactive widget is never hovered; the game
        // tests only the bounds and scissor area.
        field_22762 = method_25405(mouseX, mouseY);
        method_48579(context, mouseX, mouseY, delta);
    }

    /** renderWidget(context, mouseX, mouseY, delta). */
    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    /**
     * drawScrollableText(context, font, text, left, top, right, bottom, color): centred in the box,
     * clipped to it when it is too wide.
     */
    protected static void method_52718(class_332 context, class_327 font, class_2561 text, int left, int top,
                                       int right, int bottom, int color) {
        int width = font.method_27525(text);
        int y = (top + bottom - font.field_2000) / 2 + 1;
        if (width <= right - left) {
            context.method_27534(font, text, (left + right) / 2, y, color);
            return;
        }
        // Text that is too wide is clipped at the left edge and stays still, unlike the game,
        // which scrolls it back and forth.
        context.method_44379(left, top, right, bottom);
        context.method_27535(font, text, left, y, color);
        context.method_44380();
    }

    /** onClick(x, y). */
    public void method_25348(double mouseX, double mouseY) {
    }

    /** onRelease(x, y). */
    public void method_25357(double mouseX, double mouseY) {
    }

    /** onDrag(x, y, dx, dy). */
    protected void method_25349(double mouseX, double mouseY, double deltaX, double deltaY) {
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!field_22763 || !field_22764 || button != 0 || !method_25405(mouseX, mouseY)) return false;
        // No sound plays here, unlike the game's widget, which plays the button click sound before
        // onClick.
        method_25348(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        method_25357(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (button != 0) return false;
        method_25349(mouseX, mouseY, deltaX, deltaY);
        return true;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22763 && field_22764 && mouseX >= x && mouseY >= y && mouseX < x + field_22758
                && mouseY < y + field_22759;
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean method_25370() {
        return focused;
    }

    /** isHovered(). */
    public boolean method_49606() {
        return field_22762;
    }

    /** getX(). */
    public int method_46426() {
        return x;
    }

    /** getY(). */
    public int method_46427() {
        return y;
    }

    /** setY(int). */
    public void method_46419(int y) {
        this.y = y;
    }

    /** getRight(). */
    public int method_55442() {
        return x + field_22758;
    }

    /** getBottom(). */
    public int method_55443() {
        return y + field_22759;
    }

    /** getWidth(). */
    public int method_25368() {
        return field_22758;
    }

    /** getHeight(). */
    public int method_25364() {
        return field_22759;
    }

    /** getMessage(). */
    public class_2561 method_25369() {
        return message;
    }

    /** setMessage(Text). */
    public void method_25355(class_2561 message) {
        this.message = message;
    }
}
