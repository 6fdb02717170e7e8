// Stand-in for Minecraft's ChatScreen (intermediary class_408): a text field at the bottom; Enter
// sends the line (a /command or a chat message) and closes the screen.
package net.minecraft;

public class class_408 extends class_437 {
    private final String initial;
    private class_342 field;

    public class_408(String initial) {
        super(class_2561.method_43470("Chat screen"));
        this.initial = initial;
    }

    @Override
    protected void method_25426() {
        field = new class_342(field_22793, 4, field_22790 - 12, field_22789 - 4, 12, class_2561.method_43470("Chat"));
        field.method_1880(256);
        field.method_1852(initial);
        method_37063(field);
        method_25395(field);
    }

    @Override
    public boolean method_25404(int key, int scancode, int modifiers) {
        // Enter sends without recording the line in sent history, and Up/Down history and command
        // suggestions are absent, unlike the game's chat screen.
        if (key == 257 || key == 335) {
            String text = field.method_1882().trim();
            if (!text.isEmpty() && field_22787.method_1562() != null) {
                if (text.startsWith("/")) field_22787.method_1562().method_45730(text.substring(1));
                else field_22787.method_1562().method_45729(text);
            }
            field_22787.method_1507(null);
            return true;
        }
        return super.method_25404(key, scancode, modifiers);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(2, field_22790 - 14, field_22789 - 2, field_22790 - 2, 0x80000000);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
