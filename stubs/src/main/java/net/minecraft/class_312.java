// Stand-in for Minecraft's Mouse (intermediary class_312): clicks, drags and the wheel go to the open
// screen; without one, right click is the use action and the wheel moves the hotbar selection.
package net.minecraft;

public class class_312 {
    private final class_310 client;
    private double x;
    private double y;
    /** The selected hotbar slot, 0..8, which the wheel moves when no screen is open. */
    public int selectedSlot;

    class_312(class_310 client) {
        this.client = client;
    }

    /** onMouseButton(window, button, action, modifiers) at the pointer; x and y in scaled GUI units. */
    public void method_1601(long window, int button, int action, int modifiers) {
        class_437 screen = client.field_1755;
        if (screen == null) {
            if (button == 1 && action == 1) client.useKeyPressed();
            return;
        }
        if (action == 1) {
            if (screen.allowMouseClickEvent().invoker().allowMouseClick(screen, x, y, button)) {
                screen.method_25402(x, y, button);
            }
        } else {
            screen.method_25406(x, y, button);
        }
    }

    /** onCursorPos(window, x, y): drags the focused widget while a button is down. */
    public void method_1600(long window, double x, double y, boolean buttonDown) {
        double deltaX = x - this.x;
        double deltaY = y - this.y;
        this.x = x;
        this.y = y;
        if (buttonDown && client.field_1755 != null) client.field_1755.method_25403(x, y, 0, deltaX, deltaY);
    }

    /** onMouseScroll(window, horizontal, vertical). */
    public void method_1598(long window, double horizontal, double vertical) {
        if (client.field_1755 != null) {
            client.field_1755.method_25401(x, y, horizontal, vertical);
        } else if (client.field_1724 != null && vertical != 0.0) {
            selectedSlot = Math.floorMod(selectedSlot - (int) Math.signum(vertical), 9);
        }
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }
}
