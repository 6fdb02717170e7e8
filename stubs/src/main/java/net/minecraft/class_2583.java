// Stand-in for Minecraft's Style (intermediary class_2583): colour, click and hover of a text.
package net.minecraft;

public record class_2583(class_124 color, boolean underlined, class_2558 clickEvent, class_2568 hoverEvent) {
    public static final class_2583 field_24360 = new class_2583(null, false, null, null);

    /** withColor(Formatting). */
    public class_2583 method_10977(class_124 formatting) {
        return new class_2583(formatting, underlined, clickEvent, hoverEvent);
    }

    /** withUnderline(boolean). */
    public class_2583 method_30938(boolean underline) {
        return new class_2583(color, underline, clickEvent, hoverEvent);
    }

    /** withClickEvent(ClickEvent). */
    public class_2583 method_10958(class_2558 event) {
        return new class_2583(color, underlined, event, hoverEvent);
    }

    /** withHoverEvent(HoverEvent). */
    public class_2583 method_10949(class_2568 event) {
        return new class_2583(color, underlined, clickEvent, event);
    }
}
