// Stand-in for Minecraft's InGameHud (intermediary class_329): crosshair, chat lines, the action bar
// and the HUD elements mods add. Chat and action-bar lines are printed as [chat] and [actionbar].
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;

public class class_329 {
    private final class_310 client;
    private final class_338 chat;
    private class_2561 overlayMessage;
    private long overlayUntil;
    /** Whether the last HUD pass drew the crosshair. */
    public boolean crosshairDrawn;

    class_329(class_310 client) {
        this.client = client;
        this.chat = new class_338(client);
    }

    /** getChatHud(). */
    public class_338 method_1743() {
        return chat;
    }

    /** setOverlayMessage(Text, tinted): the action bar. */
    public void method_1758(class_2561 message, boolean tinted) {
        overlayMessage = message;
        overlayUntil = System.currentTimeMillis() + 3000L;
        client.output("[actionbar] " + message.getString());
    }

    /** render(context, tickCounter): crosshair (no screen open), chat, action bar, then mod elements. */
    public void method_1753(class_332 context, class_9779 tickCounter) {
        crosshairDrawn = false;
        if (client.field_1755 == null) method_1736(context, tickCounter);
        chat.render(context, client.field_1755 instanceof class_408);
        if (overlayMessage != null && System.currentTimeMillis() < overlayUntil) {
            context.method_27534(client.field_1772, overlayMessage, context.method_51421() / 2,
                    context.method_51443() - 59, 0xFFFFFFFF);
        }
        HudElementRegistry.render(context, tickCounter);
    }

    /** renderCrosshair(context, tickCounter). */
    private void method_1736(class_332 context, class_9779 tickCounter) {
        int x = context.method_51421() / 2;
        int y = context.method_51443() / 2;
        context.method_25294(x - 4, y, x + 5, y + 1, 0xFFFFFFFF);
        context.method_25294(x, y - 4, x + 1, y + 5, 0xFFFFFFFF);
        crosshairDrawn = true;
    }
}
