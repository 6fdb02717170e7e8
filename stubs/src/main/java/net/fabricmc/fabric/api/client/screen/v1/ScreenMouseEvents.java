// Stand-in for Fabric API's ScreenMouseEvents: a screen's allowMouseClick; false cancels the click.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_437;

public final class ScreenMouseEvents {
    private ScreenMouseEvents() {
    }

    public static Event<AllowMouseClick> allowMouseClick(class_437 screen) {
        return screen.allowMouseClickEvent();
    }

    /** A new per-screen allowMouseClick event (the screen stand-in keeps one). */
    public static Event<AllowMouseClick> newAllowMouseClickEvent() {
        return EventFactory.createArrayBacked(AllowMouseClick.class, listeners -> (screen, mouseX, mouseY, button) -> {
            for (AllowMouseClick listener : listeners) {
                if (!listener.allowMouseClick(screen, mouseX, mouseY, button)) return false;
            }
            return true;
        });
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(class_437 screen, double mouseX, double mouseY, int button);
    }
}
