// Stand-in for Minecraft's GameMenuScreen (intermediary class_433): what Esc opens in a world.
package net.minecraft;

public class class_433 extends class_437 {
    public class_433() {
        super(class_2561.method_43470("Game Menu"));
    }

    @Override
    protected void method_25426() {
        // Only Back to Game exists; the game's menu also offers options and quitting.
        method_37063(class_4185.method_46430(class_2561.method_43470("Back to Game"), button -> method_25419())
                .method_46434(field_22789 / 2 - 102, field_22790 / 4 + 24, 204, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_27534(field_22793, field_22785, field_22789 / 2, 40, 0xFFFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
