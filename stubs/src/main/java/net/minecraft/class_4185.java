// Stand-in for Minecraft's ButtonWidget (intermediary class_4185): a pressable widget that runs its action.
package net.minecraft;

public class class_4185 extends class_4264 {
    public static final class_7841 field_40754 = supplier -> supplier.method_25369();
    private final class_4241 onPress;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress,
                         class_7841 narrationSupplier) {
        // The narration supplier is dropped, so nothing narrates this button; the game's button
        // keeps it to build its narration message.
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    /** builder(Text, PressAction). */
    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    @Override
    public void method_25306() {
        onPress.onPress(this);
    }

    /** ButtonWidget.PressAction. */
    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    /** ButtonWidget.NarrationSupplier. */
    @FunctionalInterface
    public interface class_7841 {
        class_2561 createNarrationMessage(class_4185 button);
    }

    /** ButtonWidget.Builder. */
    public static final class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** dimensions(x, y, width, height). */
        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        /** build(). */
        public class_4185 method_46431() {
            return new class_4185(x, y, width, height, message, onPress, field_40754);
        }
    }
}
