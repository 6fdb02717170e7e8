// Stand-in for Minecraft's SoundEvents (intermediary class_3417): the one sound the mod plays.
package net.minecraft;

public final class class_3417 {
    public static final class_6880<class_3414> field_14793 =
            () -> new class_3414(class_2960.method_60655("minecraft", "ui.button.click"));

    private class_3417() {
    }
}
