// Stand-in for Minecraft's TitleScreen (intermediary class_442): the screen the client starts on.
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43470("Title screen"));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Draws only a gradient and label, unlike the game's panorama and logo.
        context.method_25296(0, 0, field_22789, field_22790, 0xFF20324A, 0xFF0B1018);
        context.method_25300(field_22793, "Minecraft (stand-in)", field_22789 / 2, field_22790 / 3, 0xFFFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25422() {
        return false;
    }
}
