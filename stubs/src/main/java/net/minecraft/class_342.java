// Stand-in for Minecraft's TextFieldWidget (intermediary class_342): one line of editable text with a
// cursor, a maximum length, a placeholder and a change listener.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_DELETE = 261;
    private static final int KEY_RIGHT = 262;
    private static final int KEY_LEFT = 263;
    private static final int KEY_HOME = 268;
    private static final int KEY_END = 269;

    private final class_327 font;
    private String text = "";
    private int maxLength = 32;
    private int cursor;
    private int firstVisible;
    private boolean drawsBackground = true;
    private int editableColor = 0xFFE0E0E0;
    private int uneditableColor = 0xFF707070;
    private Consumer<String> changedListener;
    private class_2561 placeholder;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setDrawsBackground(boolean). */
    public void method_1858(boolean drawsBackground) {
        this.drawsBackground = drawsBackground;
    }

    /** setEditableColor(int). */
    public void method_1868(int color) {
        this.editableColor = color;
    }

    /** setUneditableColor(int). */
    public void method_1860(int color) {
        this.uneditableColor = color;
    }

    /** setMaxLength(int): longer text is cut. */
    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) setTextAndNotify(text.substring(0, maxLength));
    }

    /** setText(String): cut to the maximum length; the listener hears it. */
    public void method_1852(String text) {
        setTextAndNotify(text.length() > maxLength ? text.substring(0, maxLength) : text);
        cursor = this.text.length();
    }

    /** getText(). */
    public String method_1882() {
        return text;
    }

    /** setChangedListener(Consumer&lt;String&gt;). */
    public void method_1863(Consumer<String> listener) {
        this.changedListener = listener;
    }

    /** setPlaceholder(Text). */
    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        firstVisible = Math.min(firstVisible, text.length());
        cursor = firstVisible + font.method_27523(text.substring(firstVisible), (int) (mouseX - textX())).length();
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!method_25370() || chr < ' ' || chr == 127) return false;
        insert(String.valueOf(chr));
        return true;
    }

    @Override
    public boolean method_25404(int key, int scancode, int modifiers) {
        if (!method_25370()) return false;
        // Only single-character edits and cursor moves are handled; there is no selection, Shift
        // or Ctrl word moves, select-all, copy, cut or paste, which the game's text field
        // supports.
        switch (key) {
            case KEY_BACKSPACE -> {
                if (cursor > 0) {
                    cursor--;
                    setTextAndNotify(text.substring(0, cursor) + text.substring(cursor + 1));
                }
            }
            case KEY_DELETE -> {
                if (cursor < text.length()) setTextAndNotify(text.substring(0, cursor) + text.substring(cursor + 1));
            }
            case KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case KEY_RIGHT -> cursor = Math.min(text.length(), cursor + 1);
            case KEY_HOME -> cursor = 0;
            case KEY_END -> cursor = text.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Inserts at the cursor what still fits under the maximum length. */
    public void insert(String typed) {
        String fitting = typed.substring(0, Math.min(typed.length(), Math.max(0, maxLength - text.length())));
        if (fitting.isEmpty()) return;
        setTextAndNotify(text.substring(0, cursor) + fitting + text.substring(cursor));
        cursor += fitting.length();
    }

    private void setTextAndNotify(String value) {
        text = value;
        cursor = Math.min(cursor, text.length());
        if (changedListener != null) changedListener.accept(text);
    }

    private int textX() {
        return drawsBackground ? method_46426() + 4 : method_46426();
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int y = drawsBackground ? method_46427() + (field_22759 - 8) / 2 : method_46427();
        if (drawsBackground) {
            context.method_25294(method_46426(), method_46427(), method_55442(), method_55443(),
                    method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
            context.method_25294(method_46426() + 1, method_46427() + 1, method_55442() - 1, method_55443() - 1,
                    0xFF000000);
        }
        int room = field_22758 - (drawsBackground ? 8 : 0);
        if (text.isEmpty() && placeholder != null && !method_25370()) {
            context.method_27535(font, class_2561.method_43470(font.method_27523(placeholder.getString(), room)), textX(), y,
                    0xFF808080);
            return;
        }
        // The text scrolls so that the cursor stays in view.
        firstVisible = Math.min(firstVisible, cursor);
        while (font.method_1727(text.substring(firstVisible, cursor)) > room) firstVisible++;
        String visible = font.method_27523(text.substring(firstVisible), room);
        // Colour follows the active flag here; the game chooses it by a separate editable flag,
        // which this stub does not have.
        context.method_25303(font, visible, textX(), y, field_22763 ? editableColor : uneditableColor);
        if (method_25370()) {
            int cursorX = textX() + font.method_1727(text.substring(firstVisible, cursor));
            // The cursor is drawn steadily while focused, unlike the game's text field, where it
            // blinks.
            context.method_25294(cursorX, y - 1, cursorX + 1, y + 9, 0xFFD0D0D0);
        }
    }
}
