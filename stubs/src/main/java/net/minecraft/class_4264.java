// Stand-in for Minecraft's PressableWidget (intermediary class_4264): pressed by a click, Enter or Space.
package net.minecraft;

public abstract class class_4264 extends class_339 {
    protected class_4264(int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    /** onPress(). */
    public abstract void method_25306();

    @Override
    public void method_25348(double mouseX, double mouseY) {
        method_25306();
    }

    @Override
    public boolean method_25404(int key, int scancode, int modifiers) {
        // No click sound plays before onPress here, unlike the game, which plays it on Enter,
        // Space or keypad Enter.
        if (!field_22763 || !field_22764 || (key != 257 && key != 32 && key != 335)) return false;
        method_25306();
        return true;
    }

    /** The plain game button: a grey box with its message centred. */
    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(method_46426(), method_46427(), method_55442(), method_55443(),
                !field_22763 ? 0xFF2A2A2A : field_22762 ? 0xFF7F7FA0 : 0xFF6F6F6F);
        context.method_25294(method_46426(), method_55443() - 1, method_55442(), method_55443(), 0xFF000000);
        method_52718(context, class_310.method_1551().field_1772, method_25369(), method_46426() + 2, method_46427(),
                method_55442() - 2, method_55443(), field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
