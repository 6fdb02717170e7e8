// Stand-in for Fabric API's ScreenEvents: BEFORE_INIT on every screen init, and each screen's own
// afterRender event (cleared whenever that screen is initialised again, as in Fabric).
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ScreenEvents {
    public static final Event<BeforeInit> BEFORE_INIT = EventFactory.createArrayBacked(BeforeInit.class,
            listeners -> (client, screen, width, height) -> listeners.forEach(listener -> listener.beforeInit(client, screen, width, height)));

    private ScreenEvents() {
    }

    public static Event<AfterRender> afterRender(class_437 screen) {
        return screen.afterRenderEvent();
    }

    /** A new per-screen afterRender event (the screen stand-in keeps one). */
    public static Event<AfterRender> newAfterRenderEvent() {
        return EventFactory.createArrayBacked(AfterRender.class, listeners -> (screen, context, mouseX, mouseY, tickDelta) ->
                listeners.forEach(listener -> listener.afterRender(screen, context, mouseX, mouseY, tickDelta)));
    }

    @FunctionalInterface
    public interface BeforeInit {
        void beforeInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterRender {
        void afterRender(class_437 screen, class_332 context, int mouseX, int mouseY, float tickDelta);
    }
}
