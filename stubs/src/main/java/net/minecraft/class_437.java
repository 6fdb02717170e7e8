// Stand-in for Minecraft's Screen (intermediary class_437): children drawn and clicked in the order
// they were added, the focused child takes keys, drags and the release, Esc closes. The host draws
// the background before render, as the game does since 1.21.6.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.event.Event;

public class class_437 implements class_364, class_4068 {
    public final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789;
    public int field_22790;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private class_364 focused;
    private boolean dragging;
    private final Event<ScreenEvents.AfterRender> afterRender = ScreenEvents.newAfterRenderEvent();
    private final Event<ScreenMouseEvents.AllowMouseClick> allowMouseClick = ScreenMouseEvents.newAllowMouseClickEvent();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** init(client, width, height): per-screen events are cleared, BEFORE_INIT fires, then init(). */
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        afterRender.clear();
        allowMouseClick.clear();
        // Only BEFORE_INIT fires here; Fabric's screen events also fire AFTER_INIT once init() has
        // run, which this stub never does.
        ScreenEvents.BEFORE_INIT.invoker().beforeInit(client, this, width, height);
        method_41843();
    }

    /** init(). */
    protected void method_25426() {
    }

    /** clearAndInit(). */
    protected void method_41843() {
        children.clear();
        drawables.clear();
        focused = null;
        dragging = false;
        method_25426();
    }

    /** addDrawableChild(T). */
    protected <T extends class_364 & class_4068 & class_6379> T method_37063(T child) {
        drawables.add(child);
        children.add(child);
        return child;
    }

    /** children(). */
    public List<class_364> method_25396() {
        return List.copyOf(children);
    }

    /** render(): draws the widgets, in the order they were added. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_4068 drawable : List.copyOf(drawables)) drawable.method_25394(context, mouseX, mouseY, delta);
    }

    /** tick(). */
    public void method_25393() {
    }

    /** close(): back to the game. */
    public void method_25419() {
        field_22787.method_1507(null);
    }

    /** shouldPause(). */
    public boolean method_25421() {
        return true;
    }

    /** shouldCloseOnEsc(). */
    public boolean method_25422() {
        return true;
    }

    /** getFocused(). */
    public class_364 method_25399() {
        return focused;
    }

    /** setFocused(Element). */
    public void method_25395(class_364 element) {
        if (focused != null && focused != element) focused.method_25365(false);
        focused = element;
        if (element != null) element.method_25365(true);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : List.copyOf(children)) {
            if (child.method_25402(mouseX, mouseY, button)) {
                method_25395(child);
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            if (focused != null) return focused.method_25406(mouseX, mouseY, button);
        }
        return false;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return focused != null && dragging && button == 0
                && focused.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        for (class_364 child : List.copyOf(children)) {
            if (child.method_25405(mouseX, mouseY) && child.method_25401(mouseX, mouseY, horizontal, vertical)) return true;
        }
        return false;
    }

    /** keyPressed: Esc closes when allowed, Tab moves the focus, anything else goes to the focused child. */
    @Override
    public boolean method_25404(int key, int scancode, int modifiers) {
        if (key == 256 && method_25422()) {
            method_25419();
            return true;
        }
        // Tab steps forward through active, visible children in the order they were added and
        // ignores Shift, and arrow keys move no focus; the game's navigation goes backwards on
        // Shift+Tab and moves focus with the arrow keys.
        if (key == 258) {
            List<class_364> candidates = children.stream()
                    .filter(child -> !(child instanceof class_339 widget) || widget.field_22763 && widget.field_22764)
                    .toList();
            if (candidates.isEmpty()) return false;
            int index = candidates.indexOf(focused);
            method_25395(candidates.get((index + 1) % candidates.size()));
            return true;
        }
        return focused != null && focused.method_25404(key, scancode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        return focused != null && focused.method_25400(chr, modifiers);
    }

    @Override
    public void method_25365(boolean focused) {
    }

    @Override
    public boolean method_25370() {
        return true;
    }

    /** The screen's afterRender event (Fabric keeps it per screen). */
    public Event<ScreenEvents.AfterRender> afterRenderEvent() {
        return afterRender;
    }

    /** The screen's allowMouseClick event (Fabric keeps it per screen). */
    public Event<ScreenMouseEvents.AllowMouseClick> allowMouseClickEvent() {
        return allowMouseClick;
    }
}
